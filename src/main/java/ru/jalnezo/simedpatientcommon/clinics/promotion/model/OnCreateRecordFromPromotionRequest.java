/*
 * Statistics payload: the promotion, the clinic, the patient's barcode and phone, and the idr of
 * the record made.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * Statistics body of promotion_create_record: a record (idr) was made from the promotion.
 */
public class OnCreateRecordFromPromotionRequest {
    public int promoId;
    public int medorgId;
    public String barcode;
    public String phone;
    public int idr;
}
