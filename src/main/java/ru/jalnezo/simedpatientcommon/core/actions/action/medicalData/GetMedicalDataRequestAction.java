/*
 * Builds and submits a request action asking for one clinic patient's medical data. The model must
 * be set, through the three-argument constructor or setModel, before run is called. setModel
 * stores the GUID and barcode payload and the base request, and loads the clinic-patient record
 * from the database by the base model's medorgId and barcode. run serializes the payload to JSON
 * and wraps it, with the base request and the get_medical_data_request type code, in a
 * CreateActionRequest. It then passes that to ActionsRepositoryManager.createAction together with
 * the patient's Id, the GUID and the optional listener.
 */
package ru.jalnezo.simedpatientcommon.core.actions.action.medicalData;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;
import ru.jalnezo.simedpatientcommon.core.actions.models.CreateActionRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.GuidBarcodeActionRequestData;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper;

public class GetMedicalDataRequestAction implements Runnable{
    private final Context context;
    private GuidBarcodeActionRequestData model;
    private BaseActionRequestModel baseModel;
    private Clinic_PatientDataModel clinic_patient;
    private OnAsynchronousProcessingChangesListener<ActionEntity> listener;

    public GetMedicalDataRequestAction(Context context) {

        this.context = context;
    }

    /**
     * Pairs the caller's GUID with the base model's barcode, so the payload and the patient lookup
     * use the same barcode.
     */
    public GetMedicalDataRequestAction(Context context, BaseActionRequestModel model, String guid) {
        this(context);

        GuidBarcodeActionRequestData requestData = new GuidBarcodeActionRequestData(guid, model.barcode);
        this.setModel(requestData, model);
    }

    public void setModel(GuidBarcodeActionRequestData model, BaseActionRequestModel baseModel)
    {
        this.model = model;
        this.baseModel = baseModel;

        // The database read happens here, on whatever thread sets the model, not later in run.
        this.clinic_patient = getClinicPatient(baseModel);
        
    }



    private Clinic_PatientDataModel getClinicPatient(BaseActionRequestModel model) {
        return new DBHelper(context).ReadClinic_Patient(model.medorgId, model.barcode);
    }

    /**
     * Returns this so the listener can be chained onto construction; a null listener is stored as
     * given.
     */
    public GetMedicalDataRequestAction setlistener(OnAsynchronousProcessingChangesListener<ActionEntity> listener)
    {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        JsonHelper<GuidBarcodeActionRequestData> jsonHelper = new JsonHelper<>();
        String requestJson = jsonHelper.ExportToJSON(model);

        CreateActionRequest createActionRequest = new CreateActionRequest(
                baseModel,
                PatientActionType.get_medical_data_request.getPatientActionTypeCode(),
                requestJson
        );

        // clinic_patient.Id is dereferenced here, so the lookup in setModel must have found a
        // record before run is called.
        ActionsRepositoryManager.createAction(context, clinic_patient.Id, model.guid, createActionRequest, listener);

    }
}
