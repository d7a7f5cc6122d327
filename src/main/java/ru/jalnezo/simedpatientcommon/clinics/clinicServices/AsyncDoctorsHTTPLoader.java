/*
 * Loads every doctor of a medical organization on a background thread and forwards each AsyncTask
 * stage to an optional listener. Both constructors fill the organization id and reception kind
 * into a string-resource URL template. doInBackground sends a GET, and its list, or null, goes to
 * onPostExecute on the main thread. A cancelled task reports through onCancelled instead.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncDoctorsHTTPLoader extends AsyncTask<Void, Void, List<DoctorModel>> {

    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;

    /**
     * Fixes the reception kind at "0"; every "{MEDORG_ID}" becomes the id, so 7 gives "7".
     */
    public AsyncDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId)
    {
        this.medorganizationId = medorganizationId;
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.all_medorg_doctors);
        url = url.replace("{MEDORG_ID}", medorganizationId + "");
        url = url.replace("{RECEPTION_KIND}", "0");
        this.listener = listener;
    }

    /**
     * Same as the three-argument form, but the caller's receptionKind replaces "{RECEPTION_KIND}".
     */
    public AsyncDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int receptionKind)
    {
        this.medorganizationId = medorganizationId;
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.all_medorg_doctors);
        url = url.replace("{MEDORG_ID}", medorganizationId + "");
        url = url.replace("{RECEPTION_KIND}", receptionKind + "");
        this.listener = listener;
    }

    /**
     * Declared after the constructors, but its "" initializer runs before any constructor body, so
     * the URL they build is not overwritten.
     */
    private String url = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(this.listener != null) {
            this.listener.onPreExecute();
        }
    }

    @Override
    protected List<DoctorModel> doInBackground(Void... voids) {
        if(this.listener != null){
            // Runs on the worker thread, not the main thread.
            this.listener.doInBackground();
        }
        String uuid = UUID.randomUUID().toString();
        ClientGUID GUIDHeader = new ClientGUID();
        GUIDHeader.GUID = uuid;
        HttpHelper httpHelper = new HttpHelper<DoctorModel[]>();
        ResponseModel<DoctorModel[]> responseModel = httpHelper.SendGet(url, DoctorModel[].class);
        if(responseModel.exception != null && this.listener != null) {
            // Reported from the worker thread; onPostExecute still runs afterwards with the
            // returned value.
            this.listener.onError(httpHelper.LastException);
        }
        // A null body becomes a null result, and otherwise the list is a fixed-size view over the
        // parsed array.
        return responseModel.data != null ? Arrays.asList(responseModel.data): null;
    }

    @Override
    protected void onPostExecute(List<DoctorModel> doctorModels) {
        super.onPostExecute(doctorModels);
        if(this.listener != null) {
            // doctorModels may be null here after a failure.
            this.listener.onPostExecute(doctorModels);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(List<DoctorModel> doctorModels) {
        super.onCancelled(doctorModels);
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }
}
