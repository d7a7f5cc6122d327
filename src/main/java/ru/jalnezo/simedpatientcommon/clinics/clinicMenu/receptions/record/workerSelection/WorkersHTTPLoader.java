/*
 * Fetches the list of workers for one organization, branch, doctor and reception kind as an
 * AsyncTask. The constructor builds the request URL once from the server base address and a
 * string-resource template, and doInBackground performs a GET through HttpHelper, mapping the JSON
 * into a WORKER array. Each AsyncTask stage is forwarded to the optional listener. A failed
 * request reaches onPostExecute as null, and the listener's onError is never called from this
 * class. Both cancellation overloads map to the listener's onCancelled.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class WorkersHTTPLoader extends AsyncTask<Void, Void, WorkersHTTPLoader.WORKER[]> {
    private final static String TAG = "DoctorBranchesHTTPLoader";
    /**
     * Fixed at construction; executing the task reads it but never changes it.
     */
    private final String url;

    /**
     * May be null; every forwarding call checks it first.
     */
    private OnAsynchronousProcessingChangesListener<WORKER[]> listener;

    public WorkersHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<WORKER[]> listener, int medorgId, int branchId, int doctormedorgId, int receptionKind) {
        super();
        // Each placeholder is replaced by the decimal text of its ID. For medorgId 5 and branchId
        // 2, "{MEDORG_ID}" becomes "5" and "{BRA_ID}" becomes "2"; the ""+int concatenation does
        // the conversion.
        url = DataPathDefault.getServerUrl(context)+context.getResources().getString(R.string.doctor_workers)
                .replace("{MEDORG_ID}", ""+medorgId)
                .replace("{DOCT_ID}", ""+doctormedorgId)
                .replace("{BRA_ID}", ""+branchId)
                .replace("{RECEPTION_KIND}", ""+receptionKind);
        this.listener = listener;
    }


    /**
     * Leaves url empty and listener null, so no callbacks reach any caller.
     */
    public WorkersHTTPLoader(){
        url = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected WORKER[] doInBackground(Void... params) {
        // This listener hook runs on the background thread, before the request is sent.
        if (listener != null)
            listener.doInBackground();

        HttpHelper<WORKER[]> httpHelper = new HttpHelper<>();
        // Passing WORKER[].class tells HttpHelper which type to map the response body into.
        ResponseModel<WORKER[]> responseModel = httpHelper.SendGet(url, WORKER[].class);

        // Any exception is reduced to a null result, so callers cannot tell one failure from
        // another.
        if(responseModel.exception == null)
            return responseModel.data;
        else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(WORKER[] doctorBranches) {
        super.onPostExecute(doctorBranches);
        if (listener != null)
            listener.onPostExecute(doctorBranches);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Called instead of onPostExecute when the task was cancelled; the partial result is not
     * passed on.
     */
    @Override
    protected void onCancelled(WORKER[] doctorBranches) {
        super.onCancelled(doctorBranches);
        if (listener != null)
            listener.onCancelled();
    }

    public class WorkingDayList{
        public String dateTime;
    }

    /**
     * Plain data holder for one worker. freeDay is not set by the constructor and stays null
     * unless something assigns it later.
     */
    public static class WORKER {
        public int id;
        public String name;
        public String photo;
        public String desc;
        public String specialization;
        public String qualification;
        public String services;
        public boolean onlyPrepaid;
        public boolean workWithAdult;
        public boolean workWithPediatrician;
        public String workWithPediatricianFrom;
        public String workWithPediatricianTo;

        public String workWith;
        public Date freeDay;
        public ArrayList<Integer> DOCT_IDs;
        /**
         * The name arrives as fam, and workWith comes before workWithAdult in the parameter order;
         * callers must keep this order, since several neighbouring parameters share a type.
         */
        public WORKER(int id, String fam, String photo, String desc, String specialization, String qualification, String services, boolean onlyPrepaid, String workWith, boolean workWithAdult, boolean workWithPediatrician, String workWithPediatricianFrom, String workWithPediatricianTo, ArrayList<Integer> DOCT_IDs){
            this.id = id;
            this.name = fam;
            this.photo = photo;
            this.desc = desc;
            this.specialization = specialization;
            this.qualification = qualification;
            this.services = services;
            this.onlyPrepaid = onlyPrepaid;
            this.workWith = workWith;
            this.workWithAdult = workWithAdult;
            this.workWithPediatrician = workWithPediatrician;
            this.workWithPediatricianFrom = workWithPediatricianFrom;
            this.workWithPediatricianTo = workWithPediatricianTo;
            this.DOCT_IDs = DOCT_IDs;
        }
    }
}
