/*
 * A promotion material. The page shows content as HTML and falls back to text when content is
 * null.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * One material of a promotion (promotion_get_contentItem): its title, plain text and HTML content.
 */
public class PromotionContentItem {
    public int promoContId;
    public int promoId;
    public String title;
    public String text;
    public String content;
}
