/*
 * Callback contract for loading the agreement: two calls toggle the loading state, one delivers
 * the returned document and one reports the failure.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.models.CreateOrderRequestResponse;

/**
 * A screen that loads the personal data processing agreement through PersonalAgreementPresenter.
 */
public interface IPersonalAgreementLoadingView {
    void loadedDocument(CreateOrderRequestResponse document);

    void onError(Exception e);

    void showLoading();

    void hideLoading();
}
