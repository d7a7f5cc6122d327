/*
 * Body for fetching one promotion or one material. Set promoId or promoContId; the other stays 0.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * Body of promotions_get_one (promoId) and promotion_get_contentItem (promoContId).
 */
public class GetPromotionRequest {
    public int medorgId;
    public int promoId;
    public int promoContId;
    public String barcode;
    public String phone;
}
