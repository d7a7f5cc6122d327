/*
 * Shows a branch's doctors as RecyclerView rows and fetches each doctor's nearest free appointment
 * date in the background. onBindViewHolder fills the row from the WorkerDataModel. While the
 * model's freeDay is still null, the row shows a searching text and starts a
 * WorkerFreeDayHTTPLoader; its callback writes the formatted date or "-1" back onto the model.
 * That stored value then sets the row's text and decides whether a tap on it reaches the record
 * listener. Each holder remembers the worker it shows, so a late reply updates only a row that
 * still shows that worker.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.itemDiffCallback.WorkersItemDiffCallback;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFreeDayHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/**
 * Врачи филиала: фото, ФИО, специализация, квалификация, с кем работает и ближайшая свободная
 * дата записи. Ближайшая дата запрашивается для каждого врача один раз и хранится в
 * WorkerDataModel.freeDay ("dd.MM.yyyy", "-1" - записи нет), откуда её читает экран врача.
 * Кнопка "?" открывает сведения о враче, надпись о ближайшей записи - запись к нему.
 */
public class WorkerRVAdapter extends ListAdapter<WorkerDataModel, WorkerRVAdapter.ViewHolder> {

    protected final String TAG = "WorkerRVAdapter";

    /**
     * Kept for as long as the adapter lives; it is used for logos and passed to every free-day
     * loader.
     */
    private final Context context;
    /** Специальность для запроса свободных дней (0 - любая). */
    private final int doctorId;
    /**
     * Sent together with doctorId in every free-day request made by this adapter.
     */
    private final int branchId;

    /**
     * Receives taps on the whole row, forwarded by onItemHolderClick in AdapterView listener form.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnWorkerReceptionRecordClickListener mOnWorkerReceptionRecordClickListener;
    private OnWorkerInfoClickListener mOnWorkerInfoClickListener;

    /**
     * Called when the nearest-appointment text is tapped, but only once the worker has a real free
     * day.
     */
    public interface OnWorkerReceptionRecordClickListener {
        void onRecordCLick(WorkerDataModel workerDataModel);
    }

    /**
     * Called when the info button is tapped; it receives the worker bound to that row, with no
     * further checks.
     */
    public interface OnWorkerInfoClickListener {
        void onInfoCLick(WorkerDataModel workerDataModel);
    }

    /**
     * WorkersItemDiffCallback decides which rows change when a new list is submitted.
     */
    public WorkerRVAdapter(Context context, int doctorId, int branchId) {
        super(new WorkersItemDiffCallback());
        this.context = context;
        this.doctorId = doctorId;
        this.branchId = branchId;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnWorkerReceptionRecordClickListener(OnWorkerReceptionRecordClickListener listener) {
        mOnWorkerReceptionRecordClickListener = listener;
    }

    public void setOnWorkerInfoClickListener(OnWorkerInfoClickListener listener) {
        mOnWorkerInfoClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_worker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final WorkerDataModel worker = getItem(position);
        // The holder remembers its worker so that a free-day reply arriving after the row has been
        // rebound can tell whether the row still shows it.
        holder.worker = worker;

        Bitmap logo = worker.GetLogo(context, false);
        if (logo != null)
            holder.imageView.setImageBitmap(logo);
        holder.nameView.setText(worker.GetFIO());

        setOptionalText(holder.specializationView, worker.specialization);
        setOptionalText(holder.qualificationView, worker.qualification);
        setOptionalText(holder.withAdultView, worker.workWith);

        // Both handlers capture this bind's worker and read their listener only at tap time, so a
        // listener set after binding still applies.
        holder.btnInfoView.setOnClickListener(v -> {
            if (mOnWorkerInfoClickListener != null)
                mOnWorkerInfoClickListener.onInfoCLick(worker);
        });
        // Before the date is known, or when it is "-1", a tap on the text does nothing.
        holder.nearestAppointment.setOnClickListener(v -> {
            if (mOnWorkerReceptionRecordClickListener != null && hasFreeDay(worker))
                mOnWorkerReceptionRecordClickListener.onRecordCLick(worker);
        });

        // null means the date has not been answered yet; any other value, "-1" included, is shown
        // without a new request.
        if (worker.getFreeDay() != null) {
            showFreeDay(holder, worker);
        } else {
            holder.nearestAppointment.setText("Поиск ближайшей записи...");
            // The placeholder stays until the reply arrives; the callback replaces it only if this
            // holder still shows the same worker.
            loadFreeDay(holder, worker);
        }
    }

    /** Server text carries two-character "\n" sequences; they become line breaks. Blank hides the view. */
    private static void setOptionalText(TextView view, String text) {
        // Null, empty or whitespace-only text hides the view and also clears it, so a recycled row
        // never shows the previous doctor's value.
        if (StringHelper.IsNullOrWhiteSpace(text)) {
            view.setVisibility(View.GONE);
            view.setText("");
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text.replace("\\n", "\n"));
        }
    }

    private static boolean hasFreeDay(WorkerDataModel worker) {
        // Both checks are needed: a blank value means nothing is known, and "-1" is the stored
        // marker for no free day; a formatted "dd.MM.yyyy" value passes, while "-1" and " " do
        // not.
        return !StringHelper.IsNullOrWhiteSpace(worker.getFreeDay()) && !worker.getFreeDay().equals("-1");
    }

    private void showFreeDay(ViewHolder holder, WorkerDataModel worker) {
        if (hasFreeDay(worker)) {
            holder.nearestAppointment.setText("Ближайшая запись на прием " + worker.getFreeDay());
        } else {
            holder.nearestAppointment.setText("Записи на ближайшее время нет");
        }
    }

    private void loadFreeDay(ViewHolder holder, WorkerDataModel worker) {
        OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> listener =
                new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {
                    @Override
                    public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse response) {
                        super.onPostExecute(response);
                        // The first day of the first worker entry; a null response, an empty
                        // list or a null date mean no free day.
                        String freeDay = "-1";
                        try {
                            Date date = response.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
                            if (date != null)
                                freeDay = new SimpleDateFormat("dd.MM.yyyy").format(date);
                        } catch (Exception ignored) {
                        }
                        // The result is stored even if the row has moved on, so the next bind of
                        // this worker shows it without sending a new request.
                        worker.setFreeDay(freeDay);
                        // The holder may show another worker by now.
                        if (holder.worker == worker)
                            showFreeDay(holder, worker);
                    }
                };
        // A new loader starts on every bind that finds freeDay null, so a row bound twice before
        // the first reply sends two requests, and whichever reply comes last sets freeDay.
        new WorkerFreeDayHTTPLoader(context, listener, worker, branchId, doctorId, 0).execute();
    }

    private void onItemHolderClick(ViewHolder itemHolder) {
        // The adapter position is read at click time; getItemId gives RecyclerView.NO_ID, since
        // this adapter does not turn on stable ids.
        if (mOnItemClickListener != null) {
            // There is no AdapterView here, so null is passed for it.
            mOnItemClickListener.onItemClick(null, itemHolder.itemView,
                    itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    /**
     * An inner class rather than a static one, so onClick can call the adapter's
     * onItemHolderClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final TextView nameView;
        final TextView specializationView;
        final TextView qualificationView;
        final TextView withAdultView;
        final TextView nearestAppointment;
        final ImageView btnInfoView;
        /**
         * The worker bound most recently; the free-day callback checks it before updating the row.
         */
        WorkerDataModel worker;

        ViewHolder(View view) {
            super(view);
            // Taps on the whole row go to onClick below, which hands them to the adapter.
            view.setOnClickListener(this);
            imageView = view.findViewById(R.id.comm_workeritem_imageView);
            nameView = view.findViewById(R.id.comm_workeritem_fio);
            specializationView = view.findViewById(R.id.comm_workeritem_services);
            qualificationView = view.findViewById(R.id.comm_workeritem_qualification);
            withAdultView = view.findViewById(R.id.comm_workeritem_with_adult);
            nearestAppointment = view.findViewById(R.id.nearest_appointment);
            btnInfoView = view.findViewById(R.id.andromeda_workeritem_btn_info);
        }

        @Override
        public void onClick(View view) {
            onItemHolderClick(this);
        }
    }
}
