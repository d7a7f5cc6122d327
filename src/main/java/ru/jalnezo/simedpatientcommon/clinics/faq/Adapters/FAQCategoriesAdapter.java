/*
 * Lists FAQ categories as collapsible groups: each group card holds its own nested RecyclerView,
 * which receives a CardCategoriesAdapter for that category's questions on bind. Tapping the group
 * header toggles that nested list and rotates the arrow. Expanded or collapsed state lives only in
 * each holder's view visibility, not in the data, so a recycled holder carries the state it had
 * for its previous category.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategoryDataModel;

public class FAQCategoriesAdapter extends RecyclerView.Adapter<FAQCategoriesAdapter.FaqHolder> {
    List<FAQCategoryDataModel> categories;
    private Context context;

    public FAQCategoriesAdapter(Context context, List<FAQCategoryDataModel> categories){
        this.context = context;
        this.categories = categories;
    }

    @Override
    public FaqHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_group_faq, parent, false);

        return new FaqHolder(view);
    }

    @Override
    public void onBindViewHolder(FaqHolder holder, int position) {
        // Categories with a null question list are skipped here, so no nested adapter is built for
        // them on this bind.
        if(categories.get(position).questions != null) {
            // A fresh nested adapter is made on every bind and gets the category's own list
            // reference, not a copy.
            CardCategoriesAdapter adapter = new CardCategoriesAdapter(context,  categories.get(position).questions);
            holder.recyclerView.setAdapter(adapter);
        }
        // The name is set whether or not questions exist, so an empty group still shows its
        // header.
        holder.groupName.setText(categories.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * The holder serves as the click listener for its own header layout.
     */
    public class FaqHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecyclerView recyclerView;
        private LinearLayout layout;
        private TextView groupName;
        private ImageView collapseArrow;

        public FaqHolder(View view ){
            super(view);

            recyclerView = view.findViewById(R.id.recycler_view);
            layout = view.findViewById(R.id.layout_group);
            groupName = view.findViewById(R.id.group_name);
            collapseArrow = view.findViewById(R.id.image_collapse_arrow);
            // Set once per inflated view; the nested list cannot lay out items until it has a
            // layout manager.
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

            // Only the header layout listens, so taps on questions inside the nested list do not
            // collapse the group.
            layout.setOnClickListener(this);
        }

        // Toggles the question list of the group and flips the arrow
        @Override
        public void onClick(View view) {
            // Rotation is set to an absolute value (180 collapsed, 0 expanded), so repeated taps
            // alternate cleanly instead of adding up.
            if(recyclerView.getVisibility() == View.VISIBLE){
                recyclerView.setVisibility(View.GONE);
                collapseArrow.setRotation(180);
            }
            else {
                recyclerView.setVisibility(View.VISIBLE);
                collapseArrow.setRotation(0);
            }
        }
    }

}
