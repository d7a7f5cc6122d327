/*
 * Body fields: the clinic, the patient's barcode and phone, and the promoContId of the material
 * requested.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

/**
 * Body of promotion_get_contentItem sent by PromotionItemHTTPLoader.
 */
public class GetPromotionContentItem {
    public int medorgId;
    public String barcode;
    public String phone;
    public int promoContId;
}
