/*
 * Clinic and patient fields of the promotions request. promoContId is 0 unless it is set.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * Body of promotions_get_all; promotion_get_contentItem also takes it with promoContId set.
 */
public class GetPromotionsRequest {
    public int medorgId;
    public String barcode;
    public String phone;
    public int promoContId;
}
