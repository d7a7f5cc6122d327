/*
 * Shows clinic branches as rows with the clinic logo, clinic name, address, branch name and an
 * indicator of whether the user is authorized there. Rows come from item_clinic and are bound from
 * BranchDataModel entries in a list held by reference. Taps on a row go from its holder to the
 * adapter and on to an optional AdapterView.OnItemClickListener.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

public class ClinicDataRVAdapter extends RecyclerView.Adapter<ClinicDataRVAdapter.ViewHolder> {
    protected final String TAG = "ClinicDataRVAdapter";
    private LayoutInflater inflater;
    private List<BranchDataModel> clinics;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public ClinicDataRVAdapter(Context context, List<BranchDataModel> clinics) {
        this.clinics = clinics;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clinic, parent, false);

        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Unlike BranchesRVAdapter, values are set as they are, with no dash for blank fields and
        // no line-break conversion.
        BranchDataModel clinic = clinics.get(position);

        holder.imageView.setImageBitmap(clinic.clinicLogo);
        holder.nameView.setText(clinic.clinicName);
        holder.addressView.setText(clinic.address);
        holder.branchNameView.setText(clinic.name);
        // Both branches set visibility because a recycled holder keeps the state of the last
        // record it showed. INVISIBLE rather than GONE keeps the indicator's space, so rows stay
        // aligned.
        if (clinic.isAuthorized)
            holder.isOnlineView.setVisibility(View.VISIBLE);
        else
            holder.isOnlineView.setVisibility(View.INVISIBLE);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // The parent is null because there is no AdapterView, and the id is RecyclerView.NO_ID
            // because stable ids are never enabled.
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        return clinics.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView isOnlineView;
        final ImageView imageView;
        final TextView nameView;
        final TextView addressView;
        final TextView branchNameView;


        ClinicDataRVAdapter mAdapter;


        ViewHolder(View view, ClinicDataRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            // Each view is found once here, so binding does no lookups.
            isOnlineView = (ImageView) view.findViewById(R.id.clinic_item_is_authorized);
            imageView = (ImageView) view.findViewById(R.id.clinic_item_image);
            nameView = (TextView) view.findViewById(R.id.clinic_item_name);
            addressView = (TextView) view.findViewById(R.id.clinic_address);
            branchNameView = (TextView) view.findViewById(R.id.clinic_name);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {

            mAdapter.onItemHolderClick(this);
        }
    }
}
