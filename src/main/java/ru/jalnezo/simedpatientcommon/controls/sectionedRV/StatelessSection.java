/*
 * Describes one section of a sectioned list: its header and item layout ids, how many rows it
 * takes, and how its holders are built and bound. A subclass must supply the item count, the item
 * holder and the item binding. The header holder and header binding have defaults, so a section
 * with a plain, static header needs no header code. The header is optional and, when present, adds
 * exactly one row before the items.
 */
package ru.jalnezo.simedpatientcommon.controls.sectionedRV;

import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Раздел списка SectionedRecyclerViewAdapter: необязательный заголовок и элементы, каждый со
 * своей разметкой. Раздел сам создаёт и заполняет свои ViewHolder'ы.
 */
public abstract class StatelessSection {

    private final int headerResourceId;
    private final int itemResourceId;

    /**
     * @param headerResourceId разметка заголовка (0 - раздел без заголовка)
     * @param itemResourceId   разметка элемента
     */
    public StatelessSection(@LayoutRes int headerResourceId, @LayoutRes int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public final boolean hasHeader() {
        // 0 serves as the no-header marker because Android never assigns 0 to a real resource.
        return headerResourceId != 0;
    }

    public final int getHeaderResourceId() {
        return headerResourceId;
    }

    public final int getItemResourceId() {
        return itemResourceId;
    }

    /** Число элементов раздела без заголовка. */
    public abstract int getContentItemsTotal();

    /** Число строк раздела в списке, с заголовком. */
    public final int getSectionItemsTotal() {
        // Example: 5 items with a header give 6 rows, and 5 without one. An empty section with a
        // header still takes 1 row.
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; this holder
        // only wraps the view.
        return new RecyclerView.ViewHolder(view) { };
    }

    /**
     * Left empty so that a static header layout needs no override.
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position номер элемента внутри раздела (без заголовка)
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
