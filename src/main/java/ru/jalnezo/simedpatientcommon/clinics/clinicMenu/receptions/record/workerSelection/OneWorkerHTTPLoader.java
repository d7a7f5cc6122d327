/*
 * Loads one worker's details for a clinic in the background and forwards each AsyncTask stage to
 * an optional typed listener. The constructor fills the worker-info path template with the clinic
 * and worker ids and appends it to the server URL. doInBackground then performs a GET mapped to
 * WorkersHTTPLoader.WORKER.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class OneWorkerHTTPLoader extends AsyncTask<Void, Void, WorkersHTTPLoader.WORKER> {
    private final String url;
    private OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> listener;

    public OneWorkerHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> listener, int medOrgId, int workerId)
    {
        String server = DataPathDefault.getServerUrl(context);
        String path = context.getResources().getString(R.string.medic_info);
        path = path.replace("{MEDORG_ID}", medOrgId + "");
        path = path.replace("{WORK_ID}", workerId + "");
        this.listener = listener;
        url = server + path;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if(listener!=null)
            listener.onPreExecute();
    }
    @Override
    protected WorkersHTTPLoader.WORKER doInBackground(Void... params) {
        if(listener!=null)
            listener.doInBackground();

        ResponseModel resModel = new HttpHelper<WorkersHTTPLoader.WORKER>().SendGet(url, WorkersHTTPLoader.WORKER.class);
        // A failed request returns null instead of throwing, so onPostExecute delivers null to the
        // listener as the failure signal.
        if (resModel.exception != null) {
            return null;
        } else {
            return (WorkersHTTPLoader.WORKER) resModel.data;
        }
    }
    @Override
    protected void onPostExecute(WorkersHTTPLoader.WORKER object) {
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
     * Cancellation after a result is reported the same way as plain cancellation, and the result
     * is not passed on.
     */
    @Override
    protected void onCancelled(WorkersHTTPLoader.WORKER result) {
        super.onCancelled(result);
        if(listener!=null)
            listener.onCancelled();
    }
}
