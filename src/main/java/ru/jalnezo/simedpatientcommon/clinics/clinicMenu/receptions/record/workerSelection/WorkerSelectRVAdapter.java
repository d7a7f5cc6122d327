/*
 * Adapts an array of workers to selectable cards in a RecyclerView. Each bind fills a card with
 * photo, name, specialization and qualification, and starts a WorkerFreeDayHTTPLoader for that
 * worker's nearest free day. That date is stored in the worker object, where WorkerInfoFragment
 * later reads it, and is shown on the card only if the holder still shows the same row. Tapping a
 * card highlights it and records the worker in ReceptionRecordViewModel; nextWorkerReceptionRecord
 * returns the same worker. The info button forwards the worker to ItemClickWorker.clickInfo. The
 * request ids come from the view model, and its doctor id, when present, replaces the
 * specialization id given to the constructor.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader.WORKER;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.WorkerRecordModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class WorkerSelectRVAdapter extends RecyclerView.Adapter<WorkerSelectRVAdapter.ViewHolder> implements NextClickSelectionFragment {
    protected final String TAG = "WorkerDataRVAdapter";
    private final ItemClickWorker itemClickWorker;
    private final ReceptionRecordViewModel mReceptionRecord;
    private final WORKER[] workers;
    private final Context context;
    /**
     * Null until a card is tapped; it holds the last tapped worker.
     */
    private WORKER selectWorker;
    /**
     * The card currently drawn grey, kept so that the next selection can reset it to white.
     */
    private CardView selectCard;
    private int selectionSpecializationId;
    private OnItemClickListener mOnItemClickListener;


    public WorkerSelectRVAdapter(Context context
            , WORKER[] workers
            , int selectionSpecializationId
            , ItemClickWorker itemClickWorker
            , ReceptionRecordViewModel mReceptionRecord) {
        this.workers = workers;
        this.context = context;
        this.itemClickWorker = itemClickWorker;
        this.selectionSpecializationId = selectionSpecializationId;
        this.mReceptionRecord = mReceptionRecord;
    }

    @Override
    public WorkerSelectRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_worker, parent, false);
        return new ViewHolder(view, this);
    }

    /**
     * Resets the previous card to white and paints the new one light grey, so selecting through
     * this method leaves one grey card.
     */
    void selectCard(CardView cardView) {
        if (selectCard != null) {
            selectCard.setCardBackgroundColor(Color.WHITE);

        }
        selectCard = cardView;
        cardView.setCardBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onBindViewHolder(WorkerSelectRVAdapter.ViewHolder holder, int position) {

        final WORKER worker = workers[position];

        // A WorkerRecordModel holding only the photo is wrapped so that WorkerDataModel.GetLogo
        // can decode it. Any Throwable is caught so a bad image cannot stop the binding, and a
        // null logo leaves the current image in place.
        WorkerRecordModel w = new WorkerRecordModel();
        w.photo = worker.photo;
        WorkerDataModel wm = new WorkerDataModel(w);
        try {
            Bitmap logo = wm.GetLogo(context, false);
            if (logo != null)
                holder.imageView.setImageBitmap(logo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        holder.nameView.setText(worker.name);
        String specialization = worker.specialization;
        if (StringHelper.IsNullOrWhiteSpace(specialization)) {
            holder.doctorView.setVisibility(View.GONE);
        } else {
            holder.doctorView.setVisibility(View.VISIBLE);
        }
        // The text is set even when the view is hidden, so the holder's stored text always matches
        // this worker.
        holder.doctorView.setText(specialization);

        if (StringHelper.IsNullOrWhiteSpace(worker.qualification)) {
            holder.qualificationView.setVisibility(View.GONE);
        } else {
            holder.qualificationView.setVisibility(View.VISIBLE);
        }
        holder.qualificationView.setText(worker.qualification);
        // A null workWith leaves whatever text the view already holds.
        if (worker.workWith != null) {
            holder.withAdult.setText(worker.workWith);
        }
        holder.btnInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickWorker.clickInfo(worker);
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time to pick the worker, then passes the
                // selection to the view model.
                selectWorker = workers[position];
                selectCard(holder.cardView);
                mReceptionRecord.setSelectedWorker(selectWorker);
            }
        });
        OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> listener;
        listener = new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {
            @Override
            public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse response)  {
                super.onPostExecute(response);
                try {
                    // Takes the first free day of the first worker entry. A null response, a null
                    // list or an empty list throws here and falls into the catch, which shows the
                    // no-appointments message.
                    Date date = response.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    // The date is saved on the worker before the position check, so the info sheet
                    // can still show it after this holder has been reused.
                    worker.freeDay = date;
                    // The response arrives later; if the holder has since been rebound to another
                    // row, its text is left alone so a stale date is not shown.
                    if (holder.getAdapterPosition() != position) return;
                    holder.nearestAppointment.setText("Ближайшая запись на прием "
                            + simpleDateFormat.format(date));
                } catch (Exception ex) {
                    if (holder.getAdapterPosition() == position)
                        holder.nearestAppointment.setText("Записи на ближайшее время нет");
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors only go to the base listener; the card text is not changed.
                super.onError(e);
            }
        };

        // The organisation and branch ids must already be set in the view model, because
        // getValue() is unboxed to int here.
        int medorganisationId = mReceptionRecord.getMedorganizationId().getValue();
        int medorgBranchesId = mReceptionRecord.getBranchId().getValue();
        int receptionKind = mReceptionRecord.getReceptionKind();

       // When the view model has a doctor id it overwrites the field, and that value is then used
       // for this bind and every later one.
       if(mReceptionRecord.getDoctorId()!=null && mReceptionRecord.getDoctorId().getValue()!=null)
           selectionSpecializationId=mReceptionRecord.getDoctorId().getValue();
        // A new request starts on every bind, so scrolling a row back into view fetches its free
        // day again.
        new WorkerFreeDayHTTPLoader(this.context, listener, medorganisationId, medorgBranchesId,
                selectionSpecializationId, worker.id, receptionKind).execute();

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Forwards the click to the AdapterView-style listener with a null parent, the holder's
     * current adapter position and its item id.
     */
    private void onItemHolderClick(WorkerSelectRVAdapter.ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick((AdapterView<?>) null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        return this.workers.length;
    }

    @Override
    public WORKER nextWorkerReceptionRecord() {
        return selectWorker;
    }

    /**
     * The root view's click goes to the adapter's optional item listener, while the card and info
     * button get their own listeners in onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView imageView;
        final TextView nameView;
        final TextView doctorView;
        final TextView qualificationView;
        final ImageView btnInfoView;
        final CardView cardView;
        final TextView withAdult;
        final TextView nearestAppointment;
        WorkerSelectRVAdapter mAdapter;

        ViewHolder(View view, WorkerSelectRVAdapter adapter) {

            super(view);

            view.setOnClickListener(this);

            cardView = view.findViewById(R.id.item_card_select_worker);
            imageView = view.findViewById(R.id.comm_workeritem_imageView);
            nameView = view.findViewById(R.id.comm_workeritem_fio);
            doctorView = (TextView) view.findViewById(R.id.comm_workeritem_services);
            qualificationView = (TextView) view.findViewById(R.id.comm_workeritem_qualification);
            btnInfoView = view.findViewById(R.id.andromeda_workeritem_btn_info);
            nearestAppointment = view.findViewById(R.id.nearest_appointment);
            withAdult = view.findViewById(R.id.comm_workeritem_with_adult);

            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }
    }

}
