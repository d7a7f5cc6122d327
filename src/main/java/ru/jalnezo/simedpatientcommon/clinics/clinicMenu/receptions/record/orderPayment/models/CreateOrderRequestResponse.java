/*
 * Two-level holder: the HTML sits in document.content, so readers must check document, which stays
 * null unless it is set.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.models;

/**
 * Server answer that carries a printed document: {"document": {"content": "..."}} (the personal
 * data agreement as HTML).
 */
public class CreateOrderRequestResponse {
    public Document document;

    public CreateOrderRequestResponse() {
    }

    public static class Document {
        public String content;

        public Document() {
        }
    }
}
