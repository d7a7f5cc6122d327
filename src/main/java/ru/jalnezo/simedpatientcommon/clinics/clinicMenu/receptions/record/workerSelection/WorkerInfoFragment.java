/*
 * Shows a bottom sheet with the details of one worker, read from the static field worker. The
 * caller must set that field before showing the sheet, because newInstance passes no arguments.
 * onCreateView finds the views and then calls initData to fill them. Each optional section is
 * hidden when its text is null or whitespace. Literal backslash-n sequences in the texts become
 * real line breaks, and the services text is split into lines for a list. The free day is the
 * value that WorkerSelectRVAdapter's loader wrote into the same worker object. If that load has
 * not finished, the sheet shows the no-appointments message instead.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.MarkedListRVAdapter;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class WorkerInfoFragment extends BottomSheetDialogFragment {

    public static final String TAG = "WorkerInfoFragment";
    private ImageView mImage;
    private TextView mTvFio;
    private TextView mTvSpecialization;
    private TextView mTvQualification;
    private TextView mTvDescription;
    private TextView mTvServices;
    private TextView mTvFreeDay;
    private ImageView mClose;
    /**
     * Static, so every instance of the sheet shows whichever worker was set last; if it is null,
     * initData fills nothing and the layout keeps its default texts.
     */
    public static WorkersHTTPLoader.WORKER worker;
    private RecyclerView mRvServices;
    private TextView mTvWithAdult;
    private TextView mTitleWorkerDescription;
    private TextView mTitleWorkerService;

    public static WorkerInfoFragment newInstance() {
        return new WorkerInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_worker_info, container, false);

        mImage = view.findViewById(R.id.andromeda_worker_image);
        mTvFio = view.findViewById(R.id.andromeda_worker_fio);
        mTvQualification = view.findViewById(R.id.andromeda_worker_qualification);
        mTvSpecialization = view.findViewById(R.id.andromeda_worker_specialization);
        mTvDescription = view.findViewById(R.id.andromeda_worker_description);
        mTvServices = view.findViewById(R.id.andromeda_worker_services);
        mTvFreeDay = view.findViewById(R.id.tv_free_day_worker);
        mClose = view.findViewById(R.id.iv_close);
        mRvServices = view.findViewById(R.id.andromeda_worker_rv_services);
        mTvWithAdult = view.findViewById(R.id.andromeda_worker_with_adult);
        mTitleWorkerDescription = view.findViewById(R.id.title_worker_description);
        mTitleWorkerService = view.findViewById(R.id.title_worker_rv_services);

        // The close icon dismisses the sheet.
        mClose.setOnClickListener(view1 -> {
            WorkerInfoFragment.this.dismiss();
        });


        initData(view);
        return view;
    }

    protected void initData(View view) {
        if (worker != null) {
            Bitmap logo = WorkerDataModel.GetLogo(view.getContext(), true, worker.photo);
            mImage.setImageBitmap(logo);
            mTvFio.setText(worker.name);
            if (!StringHelper.IsNullOrWhiteSpace(worker.specialization)) {
                // In Java source "\\n" is the two characters backslash and n, so stored text such
                // as "A\nB" written with a literal backslash is shown on two lines.
                mTvSpecialization.setText(worker.specialization.replace("\\n", "\n"));
            } else {
                // GONE removes the view from the layout so it leaves no empty gap, and the text is
                // cleared as well.
                mTvSpecialization.setVisibility(View.GONE);
                mTvSpecialization.setText("");
            }

            if (!StringHelper.IsNullOrWhiteSpace(worker.qualification)) {
                mTvQualification.setText(worker.qualification.replace("\\n", "\n"));
            } else {
                mTvQualification.setVisibility(View.GONE);
                mTvQualification.setText("");
            }

            if (!StringHelper.IsNullOrWhiteSpace(worker.desc)) {
                // A description equal to "-1" is treated like an empty one: only the section title
                // is hidden, and the text view stays visible with empty text.
                if (!worker.desc.equals("-1")) {
                    mTvDescription.setText(worker.desc.replace("\\n", "\n"));
                    mTitleWorkerDescription.setVisibility(View.VISIBLE);
                } else {
                    mTvDescription.setText("");
                    mTitleWorkerDescription.setVisibility(View.GONE);
                }
            } else {
                mTvDescription.setText("");
                mTitleWorkerDescription.setVisibility(View.GONE);
            }

            if (worker.freeDay != null) {
                // Formats the date as two-digit day, two-digit month and four-digit year,
                // separated by dots.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                mTvFreeDay.setText("Ближайшая запись на " + simpleDateFormat.format(worker.freeDay));
            } else {
                mTvFreeDay.setText("Записи на ближайшее время нет");
            }
            // When workWith is null, the text view keeps whatever the layout gave it.
            if (worker.workWith != null) {
                mTvWithAdult.setText(worker.workWith);
            }
            if (!StringHelper.IsNullOrWhiteSpace(worker.services)) {
                // After the backslash-n sequences are replaced, the text is split into one list
                // row per line; "X\\nY" gives the two rows "X" and "Y". Arrays.asList returns a
                // fixed-size list.
                List<String> itemsList = Arrays.asList(
                        worker.services
                                .replace("\\n", "\n")
                                .split("\n"));

                MarkedListRVAdapter markedListRVAdapter = new MarkedListRVAdapter(getContext(), itemsList);
                mRvServices.setAdapter(markedListRVAdapter);
                // The services are shown by the RecyclerView, so the plain text view is left
                // empty.
                mTvServices.setText("");
                mTitleWorkerService.setVisibility(View.VISIBLE);
            } else {
                mTvServices.setText("");
                mTitleWorkerService.setVisibility(View.GONE);
            }

        }
    }


}
