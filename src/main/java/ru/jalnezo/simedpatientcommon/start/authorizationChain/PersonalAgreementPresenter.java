/*
 * Requests the personal agreement document for a clinic. It builds a PersonalAgreementRequest from
 * the clinic id and the user's names, birth date and sex, then posts it through HttpAsyncHelper.
 * It stores the returned HTML content in a file and hands the response to the view. The view's
 * loading indicator is shown before the request and hidden on success, cancellation and error
 * alike.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.models.CreateOrderRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.model.PersonalAgreementRequest;

public class PersonalAgreementPresenter {

    private IPersonalAgreementLoadingView view;
    /**
     * Used only for writing the file; the URL is built from the context passed to
     * startPersonalAgreement instead.
     */
    private final Context context;

    public PersonalAgreementPresenter(Context context, IPersonalAgreementLoadingView view) {
        this.view = view;
        this.context = context;
    }

    public void startPersonalAgreement(Context context, final int medorgId, final UserDataModel userModel) {
        // The endpoint is the configured server URL followed by the path held in the
        // personal_agreement string resource.
        String serverUrl = DataPathDefault.getServerUrl(context)
                + context.getResources().getString(R.string.personal_agreement);
        PersonalAgreementRequest request = new PersonalAgreementRequest();
        request.medorgId = medorgId;
        request.bornDate = userModel.Birthdate;
        request.name = userModel.Name;
        request.patronimic = userModel.Patronymic;
        request.sex = userModel.Gender;
        request.surname = userModel.Surname;

        new HttpAsyncHelper<>(serverUrl,
                new OnAsynchronousProcessingChangesListener<CreateOrderRequestResponse>() {
                    @Override
                    public void onPreExecute() {
                        showProgress();
                    }

                    @Override
                    public void doInBackground() {
                    }

                    @Override
                    public void onPostExecute(CreateOrderRequestResponse outObj) {
                        // The file is written only when both the response and its document are
                        // present; the view still receives the response, which may be null.
                        if (outObj != null && outObj.document != null) {
                            saveFile(outObj.document.content);
                        }

                        // The indicator is hidden before the view gets the result, so the view's
                        // handling runs with loading already finished.
                        hideProgress();
                        view.loadedDocument(outObj);
                    }

                    public void onCancelled() {
                        hideProgress();
                    }

                    public void onError(Exception e) {
                        hideProgress();
                        showError(e);
                    }
                }).post(request, CreateOrderRequestResponse.class);
    }

    private void saveFile(String content) {
        if(context != null) {
            // Written through FileHelper under the fixed name doc.html, so every response uses the
            // same file name; nothing is written without a context.
            FileHelper.writeFile(context, "doc.html", content);
        }
    }

    private void showError(Exception e) {
        if (view != null) {
            view.onError(e);
        }
    }

    void showProgress() {
        if (view != null) {
            view.showLoading();
        }
    }

    void hideProgress() {
        if (view != null) {
            view.hideLoading();
        }
    }
}
