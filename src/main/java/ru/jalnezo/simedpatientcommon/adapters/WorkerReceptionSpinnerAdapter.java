/*
 * Adapts an array of WorkersHTTPLoader.WORKER entries to a spinner, inflating its own rows so that
 * both the closed view and the drop-down rows show each worker's name. The closed view's layout
 * comes from the constructor. The drop-down layout starts as that same layout and changes when
 * setDropDownViewResource is called. While the owning fragment is attached, rows are inflated
 * through its inflater.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;

/**
 * Врачи для записи в выпадающем списке: строка - имя врача в поле R.id.text разметки
 * resource (и разметки выпадающего списка, заданной setDropDownViewResource).
 */
public class WorkerReceptionSpinnerAdapter extends ArrayAdapter<WorkersHTTPLoader.WORKER> {

    private final Fragment owner;
    private final int resource;
    /**
     * Kept here because ArrayAdapter's own drop-down layout field is private, and createView needs
     * the layout to inflate drop-down rows.
     */
    private int dropDownResource;

    public WorkerReceptionSpinnerAdapter(Fragment owner, Context context, @LayoutRes int resource,
                                         WorkersHTTPLoader.WORKER[] workers) {
        super(context, resource, workers);
        this.owner = owner;
        this.resource = resource;
        // Until setDropDownViewResource is called, drop-down rows use the same layout as the
        // closed spinner.
        this.dropDownResource = resource;
    }

    @Override
    public void setDropDownViewResource(@LayoutRes int resource) {
        // super is still called so that ArrayAdapter's own record of the drop-down layout stays in
        // step with this one.
        super.setDropDownViewResource(resource);
        this.dropDownResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, convertView, parent, resource);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, convertView, parent, dropDownResource);
    }

    private View createView(int position, @Nullable View convertView, @NonNull ViewGroup parent, int layout) {
        // A recycled view is reused without inflating again; only its text is reset below.
        View view = convertView;
        if (view == null) {
            // The owner's inflater keeps the fragment's theme.
            LayoutInflater inflater = owner.isAdded() ? owner.getLayoutInflater() : LayoutInflater.from(getContext());
            view = inflater.inflate(layout, parent, false);
        }
        // Every layout passed in must contain a TextView with the id R.id.text; otherwise
        // findViewById returns null and setText fails.
        TextView text = view.findViewById(R.id.text);
        WorkersHTTPLoader.WORKER worker = getItem(position);
        // A null entry is shown as an empty row.
        text.setText(worker != null ? worker.name : "");
        return view;
    }
}
