/*
 * Plain data holder for a reception's payment order; orderSum is nullable, and paymentStatus
 * defaults to false.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * Payment order of a reception: paymentUrl is the bank's page opened by OrderPaymentActivity.
 */
public class Order {
    public String orderDate;
    public String orderNumber;
    public Double orderSum;
    public boolean paymentStatus;
    public String paymentUrl;
}
