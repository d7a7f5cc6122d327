/*
 * Runs the date-and-time step of recording a reception. On data init it posts a one-year schedule
 * request and a free-day request. The schedule reply becomes the set of dates that have at least
 * one free cell, which is handed to the DateTimeRecordView. Picking a date fetches that single
 * day's cells; picking cells, or a date without times, updates mSelectedDate and
 * mSelectedTimeList, and Next is shown only when both are filled. initData reads
 * receptionRecordViewModel, which only initUI assigns, so initUI has to run first; Next copies the
 * selection into that shared view model and reports success to the record chain listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFreeDayHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.controls.dateTimeRecordView.DateTimeRecordView;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class DateTimeSelectionFragment extends BaseRecordFragment {
    private final static String TAG = "DateTimeSelectionFr";
    private TextView mTvBack;
    private TextView mTvMinDate;
    private DateTimeRecordView mDateTimeRecordView;
    private Button mBtnNext;
    /**
     * Date string exactly as the view's callbacks deliver it; together with mSelectedTimeList it
     * decides whether Next is offered.
     */
    private String mSelectedDate;
    /**
     * Null until the first time callback. It becomes an empty list when the view reports no cells,
     * and a single cell with empty times for a date without times.
     */
    private List<DateTimeRecordView.DateTimeReceptionRecordCell> mSelectedTimeList;

    private ReceptionRecordViewModel receptionRecordViewModel;

    /**
     * Formats the bounds of the initial schedule request and is also used to parse today back in
     * getEndDate.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Repeats the visibility rule, so a tap with a blank date or a null or empty time list does
     * nothing.
     */
    View.OnClickListener onNextBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringHelper.IsNullOrWhiteSpace(mSelectedDate) || mSelectedTimeList == null || mSelectedTimeList.size() <= 0) return;
            onNextClick();
        }
    };

    public DateTimeSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_date_time_selection;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called from onDateLoading.onPostExecute right after setFreeDates, so a date kept in the view
     * model is reapplied once the view has its free dates. It returns early when the view model,
     * its LiveData or the stored value is null, and it skips an empty string.
     */
    private void restoreDateState(){
        if (receptionRecordViewModel == null
                || receptionRecordViewModel.getSelectedReceptionRecordDate() == null
                || receptionRecordViewModel.getSelectedReceptionRecordDate().getValue() == null) return;
        if (receptionRecordViewModel.getSelectedReceptionRecordDate().getValue() != null) {
            mSelectedDate = receptionRecordViewModel.getSelectedReceptionRecordDate().getValue();
            if (!TextUtils.isEmpty(mSelectedDate)){
                mDateTimeRecordView.setSelectedDateWithoutValidation(mSelectedDate);
            }
        }
    }

    /**
     * Called after each day's times arrive, so a time list kept in the view model is reapplied to
     * the freshly loaded cells; whatever the LiveData holds, null included, is passed to the view.
     */
    private void restoreTimeState(){
        if (receptionRecordViewModel == null) return;
        List<DateTimeRecordView.DateTimeReceptionRecordCell> selectedTimeList = receptionRecordViewModel.getSelectedReceptionRecordTime().getValue();
        mDateTimeRecordView.setSelectedTimeList(selectedTimeList);
    }

    @Override
    protected void initUI(View view) {
        // Scoped to the activity, so the same instance is shared with the other record steps and
        // keeps the selection when this fragment is replaced.
        receptionRecordViewModel = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
        mTvBack = view.findViewById(R.id.tv_back);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mDateTimeRecordView = view.findViewById(R.id.dateTimeRecordView);
        // Both loading indicators stay on until the date request finishes, because
        // ReceptionTimesDateHTTPLoader does not call the listener's onPreExecute.
        mDateTimeRecordView.datesLoadingStateChanged(true);
        mDateTimeRecordView.timesLoadingStateChanged(true);
        mBtnNext = view.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(onNextBtnClick);
        // Hidden until both a date and at least one time cell are chosen.
        mBtnNext.setVisibility(View.INVISIBLE);
        mTvMinDate = view.findViewById(R.id.tv_min_date);
        // With a minimum date the hint names the service: more than one service gives "выбранные
        // услуги", otherwise "услугу " plus the first service's name. The else branch reads index
        // 0, so it relies on the list holding an entry.
        if (receptionRecordViewModel.getMinRecordDate() != null){
            String service = "услугу ";
            if (receptionRecordViewModel.getPredefinedValues().services.size() > 1){
                service = "выбранные услуги";
            }else{
                service += receptionRecordViewModel.getPredefinedValues().services.get(0).name;
            }
            mTvMinDate.setText("Записаться на " + service + " можно не ранее " + receptionRecordViewModel.getMinRecordDate().getWeeklyDate());
        }else {
            mTvMinDate.setVisibility(View.GONE);
        }
        // A new date hides Next and shows it again only if the previous time list is still
        // non-empty, because the list is not cleared here. It then requests the cells for that
        // day.
        mDateTimeRecordView.setOnDateSelectionChangedListener(new DateTimeRecordView.OnDateSelectionChanged() {
            @Override
            public void onDateSelection(String date_start) {
                mSelectedDate = date_start;
                mBtnNext.setVisibility(View.INVISIBLE);
                if (!StringHelper.IsNullOrWhiteSpace(mSelectedDate)
                        && mSelectedTimeList != null
                        && mSelectedTimeList.size() > 0){
                    mBtnNext.setVisibility(View.VISIBLE);
                }
                // These getValue results are unboxed into int, so each LiveData must already hold
                // a value.
                int branchId = receptionRecordViewModel.getBranchId().getValue();
                int medorgId = receptionRecordViewModel.getMedorganizationId().getValue();
                int doctorId = receptionRecordViewModel.getDoctorId().getValue();
                int workerId = receptionRecordViewModel.getWorkerId().getValue();
                int receptionKind = receptionRecordViewModel.getReceptionKind();
                final ReceptionTimesHTTPLoader.ReceptionTimesRequestModel model = new ReceptionTimesHTTPLoader.ReceptionTimesRequestModel();
                model.branch_id = branchId;
                model.doctor_id = doctorId;
                model.medorg_id = medorgId;
                model.worker_id = workerId;
                model.date_start = date_start;
                // Start and end are the same date, so the reply covers only the chosen day.
                model.date_end = date_start;
                model.reception_kind = receptionKind;
                ReceptionTimesHTTPLoader receptionTimesHTTPLoader = new ReceptionTimesHTTPLoader(getContext(), onTimeLoadingListener, model);
                receptionTimesHTTPLoader.execute();
            }
        });
        // A non-empty list replaces the selection and shows Next when a date is also set. Null or
        // empty resets the selection to an empty list and hides Next.
        mDateTimeRecordView.setOnTimeSelectionChangedListener(new DateTimeRecordView.OnTimeSelectionChanged() {
            @Override
            public void onTimeSelection(List<DateTimeRecordView.DateTimeReceptionRecordCell> cellList) {
                if (cellList != null && cellList.size() > 0){
                    mSelectedTimeList = cellList;
                    mBtnNext.setVisibility(View.INVISIBLE);
                    if (!StringHelper.IsNullOrWhiteSpace(mSelectedDate)
                            && mSelectedTimeList != null
                            && mSelectedTimeList.size() > 0){
                        mBtnNext.setVisibility(View.VISIBLE);
                    }
                    String message = "";
                    for (DateTimeRecordView.DateTimeReceptionRecordCell d: cellList) {
                        message += " " + d.time_start +"-"+d.time_end + " ";
                    }
                }else{
                    mSelectedTimeList = new ArrayList<>();
                    mBtnNext.setVisibility(View.INVISIBLE);
                }
            }
        });
        // For a date the view offers without time slots, the selection becomes one cell with the
        // date and empty time_start and time_end. The list is then non-empty, so Next appears as
        // soon as the date is not blank.
        mDateTimeRecordView.setOnDateWithoutTimeChangedListener(new DateTimeRecordView.OnDateWithoutTimeChanged() {
            @Override
            public void onDateWithoutTime(String date) {
                mSelectedDate = date;
                mSelectedTimeList = new ArrayList<>();
                List<DateTimeRecordView.DateTimeReceptionRecordCell> cells = new ArrayList<>();
                DateTimeRecordView.DateTimeReceptionRecordCell rc = new DateTimeRecordView.DateTimeReceptionRecordCell();
                rc.date = date;
                rc.time_start = "";
                rc.time_end = "";
                cells.add(rc);
                mSelectedTimeList = cells;
                if (!StringHelper.IsNullOrWhiteSpace(mSelectedDate)
                        && mSelectedTimeList != null
                        && mSelectedTimeList.size() > 0){
                    mBtnNext.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Date is stored before times, then the fragment's own tag is passed up so the chain can
     * advance.
     */
    private void onNextClick(){
        receptionRecordViewModel.setSelectedReceptionDate(mSelectedDate);
        receptionRecordViewModel.setSelectedTimeList(mSelectedTimeList);
        onRecordChainSuccess(getTag());
    }

    /**
     * Fires two independent requests with the same ids: the schedule that yields free dates, and
     * the first free day that sets the view's start date.
     */
    @Override
    protected void initData(View view) {
        int branchId = receptionRecordViewModel.getBranchId().getValue();
        int medorgId = receptionRecordViewModel.getMedorganizationId().getValue();
        int doctorId = receptionRecordViewModel.getDoctorId().getValue();
        int workerId = receptionRecordViewModel.getWorkerId().getValue();
        int receptionKind = receptionRecordViewModel.getReceptionKind();
        WorkersHTTPLoader.WORKER worker = receptionRecordViewModel.getSelectedWorker().getValue();

        final ReceptionTimesHTTPLoader.ReceptionTimesRequestModel model = new ReceptionTimesHTTPLoader.ReceptionTimesRequestModel();
        model.branch_id = branchId;
        model.doctor_id = doctorId;
        model.medorg_id = medorgId;
        model.worker_id = workerId;
        // The range runs from today to the same day one year later, both formatted by df.
        model.date_start = getDate();
        model.date_end = getEndDate();
        model.reception_kind = receptionKind;
        new ReceptionTimesDateHTTPLoader(getContext(), onDateLoading, model).execute();

        new WorkerFreeDayHTTPLoader(getContext(), onWorkerFreeDay, medorgId, branchId, doctorId, workerId, 0).execute();
    }

    /**
     * Handles the one-year schedule reply and turns it into the dates the view may offer.
     */
    OnAsynchronousProcessingChangesListener onDateLoading = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(true);
                mDateTimeRecordView.datesLoadingStateChanged(true);
            }
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Object o) {
            // A set, so each date is kept once even if several schedule entries carry it.
            Set<String> timeSet = new HashSet();
            ReceptionTimesHTTPLoader.ReceptionTimesResponseModel result = (ReceptionTimesHTTPLoader.ReceptionTimesResponseModel) o;
            if (result != null && result.workers.size() > 0) {

                // Only the first worker's schedule is read. A date is added at its first free
                // cell, and break skips the rest: cells busy, free, busy add the date at the
                // second cell.
                for (ReceptionTimesHTTPLoader.ResponseSchedule s : result.workers.get(0).schedule) {
                    for (DateTimeRecordView.DateTimeReceptionRecordCell r : s.cells){
                        if (r.free){
                            timeSet.add(s.date);
                            break;
                        }
                    }
                }
            }
            if (mDateTimeRecordView != null){
                // HashSet keeps no order, so the list passed to setFreeDates follows no particular
                // order. A null or worker-less reply gives an empty list.
                mDateTimeRecordView.setFreeDates(new ArrayList<>(timeSet));
                mDateTimeRecordView.timesLoadingStateChanged(false);
                mDateTimeRecordView.datesLoadingStateChanged(false);
                // Runs only after the free dates are set and the indicators are cleared, so a
                // restored date lands on a ready view.
                restoreDateState();
            }
        }

        // Cancel and error both clear the indicators, so the view does not stay in a loading
        // state.
        @Override
        public void onCancelled() {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(false);
                mDateTimeRecordView.datesLoadingStateChanged(false);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(false);
                mDateTimeRecordView.datesLoadingStateChanged(false);
            }
        }
    };

    /**
     * Handles the single-day cell request started from the date selection callback.
     */
    OnAsynchronousProcessingChangesListener onTimeLoadingListener = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(true);
            }
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Object result) {
            List<DateTimeRecordView.DateTimeReceptionRecordCell> timeList = null;
            if (result != null) {
                // A non-null result is cast unchecked to a list of cells; null reaches setTimes
                // unchanged.
                timeList = (List) result;
            }
            mDateTimeRecordView.setTimes(timeList);
            mDateTimeRecordView.timesLoadingStateChanged(false);
            // Placed after setTimes so a kept time selection is matched against the cells just
            // loaded.
            restoreTimeState();
        }

        @Override
        public void onCancelled() {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(false);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (mDateTimeRecordView != null){
                mDateTimeRecordView.timesLoadingStateChanged(false);
            }
        }
    };

    /**
     * Today's date in the yyyy-MM-dd pattern.
     */
    private String getDate(){
        Date currentDate = new Date();
        return df.format(currentDate);
    }

    /**
     * Formatting and reparsing today drops the time of day before one year is added. If parsing
     * fails, the calendar keeps the current instant and the year is still added.
     */
    private String getEndDate(){
        String currentDate = getDate();
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Добавляем 1 год к текущей дате
        calendar.add(Calendar.YEAR, 1);
        return df.format(calendar.getTime());
    }


    /**
     * Takes the first FreeDay of the first working day of the first worker as the view's start
     * date. Any exception, such as a null result or an empty list, sets the start date to null.
     */
    OnAsynchronousProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> onWorkerFreeDay = new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {
        @Override
        public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse result) {
            super.onPostExecute(result);
            try {
                Date startDateWMO = result.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

                mDateTimeRecordView.setStartDate(startDateWMO);
            } catch (Exception e) {
                mDateTimeRecordView.setStartDate(null);
            }
        }

        @Override
        public void onError(Exception ex) {
            super.onError(ex);
        }
    };

    /**
     * Forwards only when a chain listener is attached; otherwise the step ends silently.
     */
    @Override
    public void onRecordChainSuccess(String fragmentTag) {
        if (mRecordChainListener != null){
            mRecordChainListener.onRecordChainSuccess(fragmentTag);
        }
    }
}
