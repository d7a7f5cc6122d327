/*
 * Lists workers as rows with a photo and a full name, taken from the list passed to the
 * constructor. Each photo is the worker's non-default logo when one exists; otherwise it is the
 * drawable the row layout had when it was inflated. A row tap goes from its ViewHolder back to the
 * adapter and then to an optional AdapterView-style listener.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

public class WorkerDataRVAdapter extends RecyclerView.Adapter<WorkerDataRVAdapter.ViewHolder> {
    private LayoutInflater inflater;
    protected final String TAG = "WorkerDataRVAdapter";
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Kept so worker logos can be loaded during binding.
     */
    private final Context context;

    private List<WorkerDataModel> workers;

    public WorkerDataRVAdapter(Context context, List<WorkerDataModel> workers) {
        this.workers = workers;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public WorkerDataRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int inViewType) {
        inflater.inflate(R.layout.item_worker, parent, false);
        LayoutInflater inflater1 = LayoutInflater.from(parent.getContext());
        View itemView = inflater1.inflate(R.layout.item_worker, parent, false);

        WorkerDataRVAdapter.ViewHolder holder = new WorkerDataRVAdapter.ViewHolder(itemView, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(WorkerDataRVAdapter.ViewHolder holder, final int position) {

        WorkerDataModel worker = workers.get(position);
        Bitmap bitmap = worker.GetLogoNotDefault(context, false);
        // With no non-default logo, the image view shows the layout's image.
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
        } else {
            holder.imageView.setImageDrawable(holder.defaultImage);
        }
        holder.nameView.setText(worker.GetFIO());
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final TextView nameView;
        /**
         * Captured from the freshly inflated image view before any bind, so it stays the layout's
         * original image after a bitmap is set. Restoring it when there is no logo stops a
         * recycled row from showing another worker's photo.
         */
        final Drawable defaultImage;

        WorkerDataRVAdapter mAdapter;

        ViewHolder(View view, WorkerDataRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            imageView = view.findViewById(R.id.comm_workeritem_imageView);
            defaultImage = imageView.getDrawable();
            nameView = view.findViewById(R.id.comm_workeritem_fio);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * The parent is null and the id is NO_ID because getItemId is not overridden.
     * getAdapterPosition can be -1 while a row is being removed.
     */
    private void onItemHolderClick(WorkerDataRVAdapter.ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }


    @Override
    public int getItemCount() {
        return workers.size();
    }

}
