/*
 * Shows a patient's visit records, each with a date, branch, doctor, staff member, a summary of
 * the documents already loaded and a download button. Tapping the button runs a
 * GetMedicalDataRequestAction on a new thread to request the record's medical data. The action's
 * callbacks post back to the main looper to disable or re-enable the button. Whether a request is
 * still in flight is read from the unfinished actions in ActionsDBHelper, both when a row is bound
 * and when a request completes, so the button state survives rebinding. Row taps go through the
 * holder to an optional AdapterView.OnItemClickListener.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.GetMedicalDataRequestAction;
import ru.jalnezo.simedpatientcommon.core.actions.models.BaseActionRequestModel;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class EMRRVAdapter extends RecyclerView.Adapter<EMRRVAdapter.ViewHolder> {
    protected final String TAG = "EMRRVAdapter";
    /**
     * Its context serves the data managers, the database helper and the main-looper handlers
     * below.
     */
    private LayoutInflater inflater;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private List<ReceptionRecord> records;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public EMRRVAdapter(Context context, List<ReceptionRecord> records) {
        this.records = records;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emr, parent, false);
        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ReceptionRecord record = records.get(position);
        // A fresh helper is made for each bind to parse the record's date string before the short
        // dotted form is read from it.
        DateTimeHelper helper = new DateTimeHelper();
        helper.Parce(record.date);
        holder.dateView.setText(helper.getShortDottedDate());
        holder.branchView.setText(record.branchName);
        holder.doctorView.setText(record.doctorName);
        holder.documentsView.setText(getDocumentList(record.medicalData, record));
        holder.workerView.setText(record.workerName);
        // Sets the button's visibility from the document counts; its enabled state is decided at
        // the end of this method.
        setDownloadButtonVisibility(holder.downloadView, record);
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is looked up at tap time, so a user change after binding is respected.
                // With no current user the tap does nothing.
                UserDataManager userManager = ApplicationDataManager.getInstance(inflater.getContext()).getUserManager();
                UserDataModel user = userManager.getCurrentUser();

                if (user != null) {
                    // The observer id is looked up per medical organisation and patient, and
                    // together with the phone it forms the request model.
                    String observerId = userManager.getBarcodeObserver(inflater.getContext(), record.medorgId, user.PatientId);

                    GetMedicalDataRequestAction action = new GetMedicalDataRequestAction(inflater.getContext(),
                            new BaseActionRequestModel(record.medorgId, observerId, user.Phone), record.internetEntryGUID);
                    // The action reports progress from its worker thread. Each callback therefore
                    // posts its view changes to the main looper, because Android views may only be
                    // touched on the UI thread.
                    action.setlistener(new OnSimpleProcessingChangesListener<ActionEntity>() {
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            Handler handler = new Handler(inflater.getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Disables the button and replaces the documents text with the
                                    // pending message as soon as the request starts.
                                    setDownloadButtonVisibility(holder.downloadView, record);
                                    setDownloadButtonEnabled(holder.downloadView, holder.documentsView, false);
                                }
                            });
                        }

                        @Override
                        public void onPostExecute(ActionEntity actionEntity) {
                            super.onPostExecute(actionEntity);
                            Handler handler = new Handler(inflater.getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A recycled holder may now show another record, and updating
                                    // it would put this record's state on the wrong row.
                                    if (!showsRecord(holder, record)) return;
                                    setDownloadButtonVisibility(holder.downloadView, record);
                                    // Re-enables the button first, then asks the database whether
                                    // a request for this record is still unfinished. If one is,
                                    // the button is disabled again and the pending message is
                                    // shown.
                                    setDownloadButtonEnabled(holder.downloadView, holder.documentsView, true);
                                    if (isLoadingDocumentsAlreadyRunning(record)) {
                                        setDownloadButtonEnabled(holder.downloadView, holder.documentsView, false);
                                    } else {
                                        setDownloadButtonEnabled(holder.downloadView, holder.documentsView, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancelled() {
                            super.onCancelled();
                            Handler handler = new Handler(inflater.getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After a cancel the button is enabled so the user can try
                                    // again. The documents text keeps whatever it last showed,
                                    // because enabling does not rewrite it.
                                    if (!showsRecord(holder, record)) return;
                                    setDownloadButtonVisibility(holder.downloadView, record);
                                    setDownloadButtonEnabled(holder.downloadView, holder.documentsView, true);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            super.onError(e);
                            Handler handler = new Handler(inflater.getContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure gets the same recovery as a cancel.
                                    if (!showsRecord(holder, record)) return;
                                    setDownloadButtonVisibility(holder.downloadView, record);
                                    setDownloadButtonEnabled(holder.downloadView, holder.documentsView, true);
                                }
                            });
                        }
                    });
                    Thread thread = new Thread(action);
                    thread.start();
                }
            }
        });

        // Binding also checks the database, so a row that is rebound or reopened while its request
        // is still pending stays disabled and shows the pending message.
        if (isLoadingDocumentsAlreadyRunning(record)) {
            setDownloadButtonEnabled(holder.downloadView, holder.documentsView, false);
        } else {
            setDownloadButtonEnabled(holder.downloadView, holder.documentsView, true);
        }
    }

    /** True while the holder still shows this record (a recycled holder may show another). */
    private boolean showsRecord(ViewHolder holder, ReceptionRecord record) {
        // Compares by identity, so the row counts as showing the record only if that same object
        // sits at the holder's current position. The bounds check covers items removed since
        // binding.
        int pos = holder.getAdapterPosition();
        return pos != RecyclerView.NO_POSITION && pos < records.size() && records.get(pos) == record;
    }

    private void setDownloadButtonVisibility(Button button, ReceptionRecord record) {
        // Hidden unless the record reports documents and fewer have been loaded. With
        // medicalDataCount 3 and two loaded the button shows; with three loaded or a count of 0 it
        // stays hidden. A null list with a positive count also shows it.
        button.setVisibility(View.GONE);
        if (record != null && record.medicalDataCount > 0) {
            if (record.medicalData == null
                    || record.medicalData.size() < record.medicalDataCount)
                button.setVisibility(View.VISIBLE);
        }
    }

    private boolean isLoadingDocumentsAlreadyRunning(ReceptionRecord record) {
        if (inflater.getContext() != null) {
            // Reads every unfinished action of the medical-data request and response types and
            // looks for one whose objectID is this record's internetEntryGUID.
            ActionsDBHelper helper = new ActionsDBHelper(inflater.getContext());
            List<ActionEntity> list = helper
                    .readUnfinishedActions(PatientActionType.get_medical_data_request,
                            PatientActionType.get_medical_data_response);
            if (list != null && list.size() != 0) {
                boolean isFound = false;
                for (ActionEntity a : list) {
                    if (a.objectID.equals(record.internetEntryGUID)) {
                        isFound = true;
                        break;
                    }
                }
                return isFound;
            }
            return false;
        } else {
            // Without a context the database cannot be read, and returning true keeps the button
            // disabled.
            return true;
        }
    }

    private void setDownloadButtonEnabled(Button downloadButton, TextView documentsView, boolean enable) {
        downloadButton.setEnabled(enable);
        // Disabling also overwrites the documents text with a fixed pending message. Enabling
        // leaves the text unchanged, so the document list text returns only when the row is
        // rebound.
        if (enable == false) {
            documentsView.setText("Запрос на получение документов отправлен в медицинскую организацию. Ожидается ответ...");
        }
    }

    private String getDocumentList(List<ReceptionDocumentEntity> data, ReceptionRecord record) {
        // With no documents loaded, a fixed hint is shown instead of a list.
        if (data == null || data.size() == 0) {
            return "Документы для скачивания станут доступы через некоторое время после нажатия кнопки.";
        }

        int count = data.size();
        StringBuilder b = new StringBuilder();
        // Each entry is its title plus the last dot-separated part of its file name in upper case,
        // with line breaks between entries. For example, scan.final.pdf and photo.jpg give Title1
        // (PDF) and Title2 (JPG) on separate lines. A file name that is empty or has no dot keeps
        // its title but stops the loop, so later documents are not listed.
        for (int k = 0; k < count; k++) {
            b.append(data.get(k).title);

            String fileName = data.get(k).fileName;
            if (TextUtils.isEmpty(fileName) == false && fileName.contains(".")) {
                String[] filePath = fileName.split("\\.");
                b.append(" (");
                b.append(filePath[filePath.length - 1].toUpperCase());
                b.append(")");
                if (k < count - 1) {
                    b.append("\n");
                }
            } else {
                break;
            }
        }
        return b.toString();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // Reports a null parent and RecyclerView.NO_ID, as this adapter has no AdapterView and
            // no stable ids.
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        if (records == null)
            return 0;
        return records.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView dateView;
        final TextView branchView;
        final TextView doctorView;
        final TextView documentsView;
        final TextView workerView;
        final Button downloadView;

        EMRRVAdapter mAdapter;


        /**
         * Looks up each row view once and registers the holder as the row's click handler.
         */
        ViewHolder(View view, EMRRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            dateView = view.findViewById(R.id.tv_date);
            branchView = view.findViewById(R.id.tv_branch);
            doctorView = view.findViewById(R.id.tv_doctor);
            documentsView = view.findViewById(R.id.tv_documents);
            workerView = view.findViewById(R.id.tv_worker);
            downloadView = view.findViewById(R.id.btn_download);

            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {

            mAdapter.onItemHolderClick(this);
        }
    }
}
