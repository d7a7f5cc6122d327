/*
 * A promotion as the server sends it, plus one field that exists only on the device. The promotion
 * page matches entries by id and reads title, bannerText, description, contentItems and
 * decodedBitmap. contentItems only supply the promoContId by which each material is then loaded in
 * full.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

import androidx.compose.ui.graphics.ImageBitmap;

import java.util.List;

/**
 * A clinic promotion (promotions_get_all / promotions_get_one). bannerImage is the base64 banner;
 * the list call may leave it out, promotions_get_one sends it.
 */
public class Promotion {
    public int id;
    public int medorgId;
    public String title;
    public String bannerText;
    public String bannerImage;
    public String description;
    public String dateStart;
    public String dateEnd;
    public List<PromotionContentItem> contentItems;

    /** bannerImage decoded for Compose; filled on the device, never sent or received. */
    public transient ImageBitmap decodedBitmap;
}
