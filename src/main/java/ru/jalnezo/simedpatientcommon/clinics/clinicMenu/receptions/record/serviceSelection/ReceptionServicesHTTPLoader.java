/*
 * Fetches a list of services from the server in the background and hands the result to an optional
 * listener. Each constructor builds the request URL once, from the configured server URL plus a
 * path template from string resources, and fills the template's placeholders with the given ids.
 * One template takes doctor, worker, reception kind and branch, and the other takes only the
 * clinic. doInBackground issues a GET mapped to a ServiceModel array, and each AsyncTask callback
 * is forwarded to the listener when one is set.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ReceptionServicesHTTPLoader extends AsyncTask<Void, Void, ServiceModel[]> {
    private static final String TAG = "ReceptionServicesHTTPLoader";
    private final String url;
    private OnAsynchronousProcessingChangesListener listener;

    public ReceptionServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medOrgId, int doctId, int workId, int kindPayment, int branchId)
    {
        String server = DataPathDefault.getServerUrl(context);
        String path = context.getResources().getString(R.string.doctor_services);
        // Placeholders are replaced as plain text, e.g. medOrgId 12 turns {MEDORG_ID} into 12; a
        // placeholder the template lacks changes nothing.
        path = path.replace("{MEDORG_ID}", medOrgId + "");
        path = path.replace("{DOCT_ID}", doctId + "");
        path = path.replace("{RECEPTION_KIND}", kindPayment + "");
        path = path.replace("{WORK_ID}", workId + "");
        path = path.replace("{BRANCH_ID}", branchId + "");

        // After filling, every %26 in the path becomes a literal &, so the query separators reach
        // the server unencoded.
        path = path.replace("%26", "&");
        url = server + path;
        this.listener = listener;
    }

    /**
     * Clinic-wide variant: only {MEDORG_ID} is filled, and no %26 conversion is applied.
     */
    public ReceptionServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medOrgId)
    {
        String server = DataPathDefault.getServerUrl(context);
        String path = context.getResources().getString(R.string.doctor_services_for_clinic);
        path = path.replace("{MEDORG_ID}", medOrgId + "");
        url = server + path;
        this.listener = listener;
    }

    /**
     * Builds the same URL as the first constructor but takes no listener parameter.
     */
    public ReceptionServicesHTTPLoader(Context context, int medOrgId, int doctId, int workId, int kindPayment, int branchId)
    {
        String server = DataPathDefault.getServerUrl(context);
        String path = context.getResources().getString(R.string.doctor_services);
        path = path.replace("{MEDORG_ID}", medOrgId + "");
        path = path.replace("{DOCT_ID}", doctId + "");
        path = path.replace("{RECEPTION_KIND}", kindPayment + "");
        path = path.replace("{WORK_ID}", workId + "");
        path = path.replace("{BRANCH_ID}", branchId + "");

        path = path.replace("%26", "&");
        url = server + path;
        listener = listener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if(listener!=null)
            listener.onPreExecute();
    }
    @Override
    protected ServiceModel[] doInBackground(Void... params) {
        // This listener hook runs on the background thread, not on the UI thread.
        if(listener!=null)
            listener.doInBackground();

        ArrayList<ServiceModel> returnList = new ArrayList<>();

        ResponseModel resModel = new HttpHelper<ServiceModel[]>().SendGet(url, ServiceModel[].class);
        // Any request exception yields null, and onPostExecute passes that on, so listeners must
        // treat null as failure.
        if (resModel.exception != null) {
            return null;
        } else {
            return (ServiceModel[])resModel.data;
        }
    }
    @Override
    protected void onPostExecute(ServiceModel[] object) {
        super.onPostExecute(object);
        if(listener!=null)
            listener.onPostExecute(object);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener!=null)
            listener.onCancelled();
    }

    /**
     * Both cancellation overloads report the same listener callback and do not pass on any result.
     */
    @Override
    protected void onCancelled(ServiceModel[] result) {
        super.onCancelled(result);
        if(listener!=null)
            listener.onCancelled();
    }
}
