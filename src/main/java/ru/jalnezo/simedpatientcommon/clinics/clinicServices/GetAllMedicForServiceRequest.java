/*
 * Plain holder of public fields with a no-argument constructor, filled by the caller one field at
 * a time.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import java.util.List;

/**
 * Workers of a specialty who perform all of the given services (all_medic_for_servies).
 */
public class GetAllMedicForServiceRequest {
    public int medorgId;
    public int doctId;
    public int branchId;
    public int receptionKind;
    public List<Integer> services;

    public GetAllMedicForServiceRequest() { }
}
