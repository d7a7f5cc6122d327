/*
 * Flattens an ordered list of StatelessSection objects into one RecyclerView. A position is found
 * by walking the sections and subtracting each section's size, and each section may start with a
 * header. The view type encodes both the section index and whether the row is a header or an item,
 * so onCreateViewHolder can ask the right section for its layout and holder. onBindViewHolder then
 * hands that section its own zero-based item index.
 */
package ru.jalnezo.simedpatientcommon.controls.sectionedRV;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список из разделов (StatelessSection), идущих друг за другом в порядке добавления: у каждого
 * раздела свой заголовок и свои элементы.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /** Число типов строк одного раздела: тип строки = номер раздела * VIEW_TYPE_QTY + вид. */
    private static final int VIEW_TYPE_QTY = 2;

    /**
     * Sections show in the order they were added, and none can be removed.
     */
    private final List<StatelessSection> sections = new ArrayList<>();

    public SectionedRecyclerViewAdapter() {
    }

    public void addSection(StatelessSection section) {
        // Does not notify the RecyclerView, so sections added after data is shown appear only once
        // it is told the data changed.
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            // A section's total includes its header row.
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            StatelessSection section = sections.get(i);
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int kind = (section.hasHeader() && position == start) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
                // Position 0 of section 2 with a header gives 2*2 + 0 = 4, and onCreateViewHolder
                // splits 4 back into section 4/2 = 2 and kind 4%2 = 0. Each section gets its own
                // types, so holders are never reused across sections.
                return i * VIEW_TYPE_QTY + kind;
            }
            start += total;
        }
        // Also reached when there are no sections at all.
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StatelessSection section = sections.get(viewType / VIEW_TYPE_QTY);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (StatelessSection section : sections) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                // With totals 3 and 4 and headers in both, position 5 lands in the second section
                // at index 2; the header takes 0, so the section binds item 1.
                int positionInSection = position - start;
                if (section.hasHeader()) {
                    if (positionInSection == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    positionInSection--;
                }
                section.onBindItemViewHolder(holder, positionInSection);
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
