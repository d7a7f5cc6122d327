/*
 * The fields are public and mutable, with a no-argument constructor: callers fill the patient's
 * identity fields directly, and nothing here checks or formats them.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain.model;

/**
 * Request of the personal data processing agreement of the legacy chain (res personal_agreement).
 */
public class PersonalAgreementRequest {
    public int medorgId;
    public String surname;
    public String name;
    public String patronimic;
    public String bornDate;
    public String sex;

    public PersonalAgreementRequest() {
    }
}
