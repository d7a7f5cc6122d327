/*
 * Shows a list of strings as bulleted text rows, building each row's TextView in code instead of
 * from a layout. onCreateViewHolder fixes the row's width, padding, text size and colour.
 * onBindViewHolder trims the string and attaches a bullet span in the primary colour. The count
 * and every bind read the caller's list directly, so changes to that list appear only after the
 * caller notifies the adapter.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;

/**
 * Маркированный список строк (например, услуги врача): каждая строка - отдельный пункт с
 * маркером. Переданный список хранится, а не копируется.
 */
public class MarkedListRVAdapter extends RecyclerView.Adapter<MarkedListRVAdapter.ViewHolder> {

    private final List<String> items;

    /** context is not kept: rows take the list's own context. */
    public MarkedListRVAdapter(Context context, List<String> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        // MATCH_PARENT width makes each row span the list, and WRAP_CONTENT height lets a long
        // item wrap onto several lines.
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 4 dp is converted to pixels for the screen density; on a 2.75x screen it becomes
        // round(11.0) = 11 px, applied above and below the text.
        int padding = dp(parent.getContext(), 4);
        textView.setPadding(0, padding, 0, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorBlackText));
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String text = items.get(position);
        // A null entry is bound as an empty row instead of failing on trim.
        if (text == null) text = "";
        SpannableString marked = new SpannableString(text.trim());
        // The span covers the whole trimmed text and uses an 8 dp gap after a bullet drawn in the
        // primary colour.
        marked.setSpan(new BulletSpan(dp(holder.textView.getContext(), 8),
                        ContextCompat.getColor(holder.textView.getContext(), R.color.colorPrimary)),
                0, marked.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.textView.setText(marked);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound from it.
        return items == null ? 0 : items.size();
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
