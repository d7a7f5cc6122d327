/*
 * Wraps the list of promotions returned for a clinic.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

import java.util.List;

/**
 * Response of promotions_get_all.
 */
public class GetPromotionsRequestResponse {
    public List<Promotion> promotions;
}
