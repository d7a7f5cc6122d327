/*
 * Top-level FAQ data. FAQPage treats a null categories list as empty.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model;

import java.util.List;

/**
 * Response of all_faq: the FAQ sections of the clinic.
 */
public class FAQDataModel {
    public List<FAQCategoryDataModel> categories;
}
