/*
 * Loads the list of workers for one clinic branch from the server with an AsyncTask and relays
 * each stage to a listener supplied by the caller. The singleton holds a Context that every
 * getInstance call replaces. The inner HTTPWorkersLoader reads that context when it is constructed
 * in order to build the request URL. StartHttpLoading must be called on the main thread, since
 * AsyncTask.execute requires it.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkersRequestModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class WorkersHTTPManager {
    private static final String TAG="UserDataManager";
    private static WorkersHTTPManager instance = null;
    private Context mContext;

    private WorkersHTTPManager() { }
    public synchronized static WorkersHTTPManager getInstance(Context context) {
        if (null == instance) {
            instance = new WorkersHTTPManager(context);
        }else{
            if (instance.mContext!=context)
                instance.mContext = context;
        }
        return instance;
    }
    private WorkersHTTPManager(Context context){this.mContext=context;}




    public void StartHttpLoading(OnAsynchronousProcessingChangesListener listener,int clinicId,int branchId )
    {
        // A fresh task is created for each call because an AsyncTask can execute only once. With
        // execute, tasks run one after another on AsyncTask's default serial executor.
        HTTPWorkersLoader task=new HTTPWorkersLoader(listener,clinicId,branchId);
        task.execute();
    }





    /*
     *
     *  HTTP загрузка данных
     *
     * */
    private class HTTPWorkersLoader extends AsyncTask<Void, Void, WorkerDataModel.WorkerListModel> {

        private final OnAsynchronousProcessingChangesListener listener;
        WorkerDataModel.WorkerListModel workers;
        private final int clinicId;
        private final int branchId;
        private String url="";


        public HTTPWorkersLoader(OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> listener,int clinicId,int branchId) {
            super();
            // The URL is built in the constructor, on the calling thread, from the manager's
            // current context and the workers_api string resource.
            this.url = DataPathDefault.getServerUrl(mContext);
            this.url+=mContext.getResources().getString(R.string.workers_api);
            this.listener = listener;
            this.clinicId=clinicId;
            this.branchId=branchId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener!=null)
                listener.onPreExecute();
        }
        @Override
        protected WorkerDataModel.WorkerListModel doInBackground(Void... arg0) {
            // The listener's doInBackground runs on the worker thread before the request is sent.
            if (listener!=null)
                listener.doInBackground();

            WorkersRequestModel request=new WorkersRequestModel();
            request.branchId=branchId;
            request.medorgId=clinicId;

            HttpHelper<WorkerDataModel.WorkerListModel> helper = new HttpHelper<>();
            ResponseModel<WorkerDataModel.WorkerListModel> resp = helper.SendPost(url, request,WorkerDataModel.WorkerListModel.class);
            // An error is reported through onError from the background thread, and onPostExecute
            // still follows on the main thread with whatever data came back, so a listener can
            // receive both.
            if (helper.LastException!=null && listener!=null)
                listener.onError(helper.LastException);
            workers=resp.data;
            return workers;
        }

        @Override
        protected void onPostExecute(WorkerDataModel.WorkerListModel workers) {
            super.onPostExecute(workers);
            if (listener!=null)
                listener.onPostExecute(workers);
        }

        /**
         * When the task was cancelled, AsyncTask calls this instead of onPostExecute, so the
         * listener hears onCancelled rather than a result.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener!=null)
                listener.onCancelled();
        }

        @Override
        protected void onCancelled(WorkerDataModel.WorkerListModel s) {
            super.onCancelled(s);
            if (listener!=null)
                listener.onCancelled();
        }
    }
}
