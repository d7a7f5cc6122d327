/*
 * Same fields as the record statistics body. idr is 0 unless it is set.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * Statistics body of promotion_show and promotion_record_from_promotion.
 */
public class OnShowPromotionRequest {
    public int promoId;
    public int medorgId;
    public String barcode;
    public String phone;
    public int idr;
}
