/*
 * Runs HttpHelper POST and GET calls on AsyncTask worker threads and reports each stage to one
 * shared listener. post and get each build a new task. onPreExecute, onPostExecute and onCancelled
 * call the listener on the UI thread, while doInBackground calls listener.doInBackground on the
 * worker and then makes the blocking request. The result is shaped by responseClass: String gives
 * the raw body text, Integer (POST only) gives the HTTP status, and any other class gives the
 * parsed object.
 */
package ru.jalnezo.simedpatientcommon.core.network;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;

/**
 * Runs HttpHelper requests on AsyncTask threads. Tasks read url, listener and mContext from
 * this object when they run, not when they are created. A POST task keeps its own body.
 */
public class HttpAsyncHelper<TResponse> {
    /**
     * Endpoint for every request made through this helper; only the constructor sets it.
     */
    private String url;
    private Object model;
    private OnAsynchronousProcessingChangesListener<TResponse> listener;
    /**
     * Only AsyncPostHttpTask hands this to HttpHelper; GET tasks build their HttpHelper without
     * it, so their token lookup takes the no-context path.
     */
    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    public HttpAsyncHelper(String url, OnAsynchronousProcessingChangesListener<TResponse> listener) {
        this.url = url;
        setOnAsynchronousProcessingChangesListener(listener);
    }

    public void post(Object item, Class<TResponse> responseClass) {
        // Also stored in the shared field, but each task sends the body it was given here.
        model = item;
        AsyncPostHttpTask task = new AsyncPostHttpTask();
        task.model = item;
        task.setResponseClass(responseClass);
        task.execute();
    }

    public void get(Class<TResponse> responseClass) {
        AsyncGetHttpTask task = new AsyncGetHttpTask();
        task.setResponseClass(responseClass);
        task.execute();
    }

    public void setOnAsynchronousProcessingChangesListener(OnAsynchronousProcessingChangesListener<TResponse> listener) {
        this.listener = listener;
    }

    class AsyncPostHttpTask extends AsyncTask<Void, Void, TResponse> {
        private Class<TResponse> responseClass;
        private Object model;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null)
                listener.onPreExecute();
        }

        @Override
        protected TResponse doInBackground(Void... params) {
            // Runs on the worker thread, so whatever the listener does here is off the UI thread.
            if (listener != null)
                listener.doInBackground();
            HttpHelper<TResponse> request = new HttpHelper<TResponse>();
            if (mContext != null)
                request.setContext(mContext);
            // SendPost blocks until the whole exchange ends and, in every path, returns a model
            // rather than null.
            ResponseModel<TResponse> response = request.SendPost(url, model, responseClass);
            if (response.exception == null) {
                // HttpHelper sets an exception for any status other than 200, so these branches
                // only see a 200 reply: with Integer.class the task returns 200 itself, even when
                // no object was parsed.
                if (responseClass == String.class && response.dataString != null)
                    return (TResponse) response.dataString;
                else if (responseClass == Integer.class)
                    return (TResponse) Integer.valueOf(response.statusCode);
                else if (response.data != null)
                    return response.data;
            } else if (listener != null)
                listener.onError(response.exception);
            // Null means an error or nothing usable, and onPostExecute then does not reach the
            // listener.
            return null;
        }

        @Override
        protected void onPostExecute(TResponse o) {
            super.onPostExecute(o);
            // A null result is not forwarded, so after onError the listener gets no onPostExecute.
            if (listener != null && o != null)
                listener.onPostExecute(o);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null)
                listener.onCancelled();
        }

        @Override
        protected void onCancelled(TResponse o) {
            super.onCancelled(o);
            if (listener != null)
                listener.onCancelled();
        }

        public void setResponseClass(Class<TResponse> responseClass) {
            this.responseClass = responseClass;
        }
    }

    class AsyncGetHttpTask extends AsyncTask<Void, Void, TResponse> {
        private Class<TResponse> responseClass;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null)
                listener.onPreExecute();
        }

        @Override
        protected TResponse doInBackground(Void... params) {
            if (listener != null)
                listener.doInBackground();
            HttpHelper<TResponse> request = new HttpHelper<TResponse>();
            // Unlike POST, a failed GET is not sent to onError; the task just yields null.
            ResponseModel<TResponse> response = request.SendGet(url, responseClass);
            if (response.exception == null) {
                // There is no Integer branch here, so a status code can't be returned from a GET.
                if (responseClass == String.class && response.dataString != null)
                    return (TResponse) response.dataString;
                else if(response.data != null){
                    return response.data;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TResponse o) {
            super.onPostExecute(o);
            // GET passes null results on as well, so the listener must accept null here.
            if (listener != null)
                listener.onPostExecute(o);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null)
                listener.onCancelled();
        }

        @Override
        protected void onCancelled(TResponse o) {
            super.onCancelled(o);
            if (listener != null)
                listener.onCancelled();
        }

        public void setResponseClass(Class<TResponse> responseClass) {
            this.responseClass = responseClass;
        }

    }
}
