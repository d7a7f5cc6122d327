/*
 * One FAQ section. name is read only through getName, and the public questions list may be null or
 * empty.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model;

import java.util.List;

/**
 * A section of the FAQ: its name and questions.
 */
public class FAQCategoryDataModel {
    private String name;
    public List<FAQQuestionDataModel> questions;

    public String getName() {
        return name;
    }
}
