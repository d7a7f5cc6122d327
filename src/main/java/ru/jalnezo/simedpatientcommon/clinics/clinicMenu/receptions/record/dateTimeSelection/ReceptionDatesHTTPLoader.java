/*
 * Loads free days with a GET to a URL given by the caller and returns them as short formatted date
 * strings. The reply is read as an array of WorkingDayList, and each FreeDay is parsed with
 * DateTimeHelper and reformatted. The listener follows the AsyncTask lifecycle, and its
 * doInBackground runs on the worker thread. Failures never reach onError: an exception or missing
 * data simply yields an empty list.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ReceptionDatesHTTPLoader extends AsyncTask<Void, Void, List<String>> {
    private static final String TAG = "ReceptionDatesHTTPLoader";

    private final String url;
    private OnAsynchronousProcessingChangesListener listener;

    public ReceptionDatesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, String url) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        if (listener != null) {
            listener.doInBackground();
        }
        List<String> dateList = new ArrayList<>();
        HttpHelper httpHelper = new HttpHelper();
        // The body is deserialized straight into a WorkingDayList array, so the endpoint must
        // return a JSON array of objects with a FreeDay field.
        ResponseModel response = httpHelper.SendGet(url, WorkingDayList[].class);
        // When the helper reports an exception or no data, the empty list is returned, and
        // listeners cannot tell that apart from a day-less reply.
        if (response.exception == null
                && response.data != null) {

            for (int i = 0; i < ((WorkingDayList[]) response.data).length; i++){
                // A new helper per entry keeps one entry's parse result from carrying into the
                // next.
                DateTimeHelper dth = new DateTimeHelper();
                dth.Parce(((WorkingDayList[]) response.data)[i].FreeDay);
                dateList.add(dth.getShortFormattedDate());
            }
        }
        return dateList;
    }

    @Override
    protected void onPostExecute(List<String> o) {
        super.onPostExecute(o);
        if (listener != null) {
            listener.onPostExecute(o);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(List<String> strings) {
        super.onCancelled(strings);
        if (listener != null) {
            listener.onCancelled();
        }
    }


    /**
     * One array element of the reply; FreeDay is the raw string handed to DateTimeHelper.Parce.
     */
    public class WorkingDayList {
        public String FreeDay;

    }
}
