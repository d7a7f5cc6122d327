/*
 * Lists the documents of a medical record, one row per ReceptionDocumentEntity, each with a title,
 * a PDF icon and a download button. A tap on the download button goes to an optional
 * IDocumentItemButtons listener with the row's position and document. A tap elsewhere on the row
 * goes through the holder to an optional AdapterView.OnItemClickListener. Both listeners are read
 * when the tap happens, so they may be set after binding.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

public class EMRDocumensRVAdapter extends RecyclerView.Adapter<EMRDocumensRVAdapter.ViewHolder> {
    protected final String TAG = "EMRDocumensRVAdapter";
    private LayoutInflater inflater;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<ReceptionDocumentEntity> medicalData;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private IDocumentItemButtons mListener;


    public EMRDocumensRVAdapter(Context context, List<ReceptionDocumentEntity> records) {
        this.medicalData = records;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(IDocumentItemButtons listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emr_document, parent, false);

        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ReceptionDocumentEntity record = medicalData.get(position);
        // Matches pdf anywhere in the lowercased file name, so report.PDF and pdf_scan.jpg both
        // show the icon. fileName must be non-null here.
        if (record.fileName.toLowerCase().contains("pdf")) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }
        holder.nameView.setText(record.title);
        // A new listener is set on each bind so that the captured position and record belong to
        // the current row. It replaces the listener left by a previous record on a recycled
        // holder.
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onSaveButtonClick(position, record);
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // Parent is null, and the id is RecyclerView.NO_ID since no stable ids are set.
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        if (medicalData == null) {
            return 0;
        } else {
            return medicalData.size();
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView iconView;
        final TextView nameView;
        final ImageButton downloadView;
        EMRDocumensRVAdapter mAdapter;


        ViewHolder(View view, EMRDocumensRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            downloadView = (ImageButton) view.findViewById(R.id.btn_download_zip);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {

            mAdapter.onItemHolderClick(this);
        }
    }

    /**
     * Receives download-button taps with the row position and the document bound at that time.
     */
    public interface IDocumentItemButtons {
        void onSaveButtonClick(int position, ReceptionDocumentEntity record);
    }


}
