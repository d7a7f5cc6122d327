/*
 * Shows a doctor's services as short names with the search filter text highlighted. Lists longer
 * than five are cut to five entries plus one summary row with the count of the rest. Capping
 * happens once, in the constructor. Every row tap reports the doctor position given at
 * construction, not the tapped row, so the listener learns which doctor was tapped rather than
 * which service.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

public class ServiceInDoctorRVAdapter extends RecyclerView.Adapter<ServiceInDoctorRVAdapter.ViewHolder> {
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private List<ServiceModel> serviceModels;
    private String filter;
    private Context context;

    private int doctorPosition;

    public static final int MAX_OUT_SERVICE = 5;

    public ServiceInDoctorRVAdapter(Context context, int doctorPosition, String filter, List<ServiceModel> serviceModels) {
        this.context = context;
        // Lists of five or fewer are kept as the same object. Longer ones are replaced by a new
        // capped list, so later changes to the caller's list are not seen.
        this.serviceModels = clippingArray(serviceModels);
        this.doctorPosition = doctorPosition;
        this.filter = filter;
    }

    //обрезка массива услуги
    private List<ServiceModel> clippingArray(List<ServiceModel> list){
        List<ServiceModel> out;

        if(list.size() > 5){
            out = new ArrayList<>();
            for(int i = 0; i < 5; i++){
                out.add(list.get(i));
            }
            int count = list.size() - 5;
            ServiceModel addItem = new ServiceModel();
            // Id -2 is how onBindViewHolder recognises the summary row.
            addItem.id = -2;
            addItem.description = "more";
            addItem.name = "еще " + count + " " + formService(count);
            out.add(addItem);
            return out;
        }else{
            return list;
        }
    }
    @Override
    public ServiceInDoctorRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int inViewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_servise_in_doctor, parent, false);

        ServiceInDoctorRVAdapter.ViewHolder holder = new ServiceInDoctorRVAdapter.ViewHolder(itemView, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ServiceInDoctorRVAdapter.ViewHolder viewHolder, int position) {
        String itemName = serviceModels.get(position).name.toLowerCase();
        // color stays 0 below API 23 (M), where Context.getColor does not exist.
        int color = 0;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            color = context.getColor(R.color.colorPrimary);
        // The summary row shows plain lowercased text in the primary color.
        if(serviceModels.get(position).id == -2){
            viewHolder.nameView.setText(itemName);
            viewHolder.nameView.setTextColor(color);
        } else{
            // Each occurrence of filter in the lowercased name is wrapped in a font tag with a
            // bold uppercase copy, so "blood test" with filter "blood" becomes the tagged "BLOOD"
            // followed by " test". The match is case-sensitive against lowercase text, and filter
            // must be non-null.
            String subItem = itemName.replace(filter, "<font color=\"" + color + "\"><b>" + filter.toUpperCase() + "</b></font>");
           if(serviceModels != null){
                viewHolder.nameView.setText(Html.fromHtml(subItem));
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        final TextView nameView;

        ServiceInDoctorRVAdapter mAdapter;

        ViewHolder(View view, ServiceInDoctorRVAdapter adapter){
            super(view);
            view.setOnClickListener(this);
            nameView = view.findViewById(R.id.tv_title_service);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onClickListener){
        mOnItemClickListener = onClickListener;
    }

    private void onItemHolderClick(ServiceInDoctorRVAdapter.ViewHolder itemHolder){
        if(mOnItemClickListener != null){
            // Sends doctorPosition instead of the row's adapter position, so all rows report the
            // same position.
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, doctorPosition, itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        return serviceModels.size();
    }

    /**
     * Picks the word form by count: 1, 2 to 4, or 5 and above. For example, 3 gives the middle
     * form. Counts are at least 1 here because only lists longer than five call it.
     */
    private String formService(int i){
        if(i == 1){
            return "услуга";
        }else if(i < 5){
            return "услуги";
        }else{
            return "услуг";
        }
    }

}
