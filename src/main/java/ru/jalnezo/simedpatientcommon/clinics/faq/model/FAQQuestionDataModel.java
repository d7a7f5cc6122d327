/*
 * A question and its answer, read only through the getters. FAQPage shows a null value as empty
 * text.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model;

/**
 * One question of the FAQ with its answer.
 */
public class FAQQuestionDataModel {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
