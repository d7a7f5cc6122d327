/*
 * Shows a list of branches in a RecyclerView, one row per BranchDataModel with working hours,
 * phone, address and name. Rows are inflated from item_branch and filled in onBindViewHolder. Each
 * row's holder forwards taps back to the adapter, which passes them to an optional
 * AdapterView.OnItemClickListener. The list is held by reference, so the caller changes it and
 * notifies the adapter itself.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class BranchesRVAdapter extends RecyclerView.Adapter<BranchesRVAdapter.ViewHolder> {
    protected final String TAG = "ClinicDataRVAdapter";
    private LayoutInflater inflater;
    /**
     * Must be non-null, since getItemCount and onBindViewHolder read it without a check.
     */
    private List<BranchDataModel> clinics;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public BranchesRVAdapter(Context context, List<BranchDataModel> clinics) {
        this.clinics = clinics;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_branch, parent, false);

        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BranchDataModel clinic = clinics.get(position);
        // All four fields follow the same rule: null or blank text shows a dash. Otherwise the two
        // characters backslash and n stored in the text are replaced by the platform line
        // separator, so a stored value Mon-Fri\n9-18 holding those literal characters shows on two
        // lines.
        if (StringHelper.IsNullOrWhiteSpace(clinic.working_period))
            holder.workingPeriodView.setText("-");
        else
            holder.workingPeriodView.setText(clinic.working_period.replace("\\n", System.getProperty("line.separator")));


        if (StringHelper.IsNullOrWhiteSpace(clinic.phone))
            holder.phoneView.setText("-");
        else
            holder.phoneView.setText(clinic.phone.replace("\\n", System.getProperty("line.separator")));


        if (StringHelper.IsNullOrWhiteSpace(clinic.address))
            holder.addressView.setText("-");
        else
            holder.addressView.setText(clinic.address.replace("\\n", System.getProperty("line.separator")));


        if (StringHelper.IsNullOrWhiteSpace(clinic.name))
            holder.branchNameView.setText("-");
        else
            holder.branchNameView.setText(clinic.name.replace("\\n", System.getProperty("line.separator")));

    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Passes a null parent because there is no AdapterView. The id is RecyclerView.NO_ID because
     * this adapter sets no stable ids, and the position can be RecyclerView.NO_POSITION if the tap
     * lands while the list is being updated.
     */
    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        return clinics.size();
    }

    /**
     * Caches the four text views once per inflated row and registers itself as the row's click
     * handler.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView addressView;
        final TextView branchNameView;
        final TextView phoneView;
        final TextView workingPeriodView;


        BranchesRVAdapter mAdapter;


        ViewHolder(View view, BranchesRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            addressView = (TextView) view.findViewById(R.id.clinic_address);
            branchNameView = (TextView) view.findViewById(R.id.clinic_name);
            phoneView = (TextView) view.findViewById(R.id.clinic_phone);
            workingPeriodView = (TextView) view.findViewById(R.id.clinic_item_working_period);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {

            mAdapter.onItemHolderClick(this);
        }
    }
}
