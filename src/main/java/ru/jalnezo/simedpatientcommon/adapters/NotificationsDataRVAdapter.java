/*
 * Shows notification entries in a RecyclerView list, one row per item of the list passed to the
 * constructor. The adapter keeps that list reference and changes it in place. Binding fills the
 * title, the content and a date-time text, and bolds the title while the notification has not been
 * shown. A row tap goes from its ViewHolder back to the adapter and then to an optional
 * AdapterView-style listener. editItem, removeItem and restoreItem change the shared list and then
 * send the matching RecyclerView change notice, so rows and data stay in step when callers go
 * through them.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class NotificationsDataRVAdapter extends RecyclerView.Adapter<NotificationsDataRVAdapter.ViewHolder> {
    /**
     * Built from the constructor's context, while onCreateViewHolder inflates with an inflater
     * taken from the parent.
     */
    private LayoutInflater inflater;
    protected final String TAG = "NotificationsDataRVAdapter";
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Caller-owned backing list that getItemCount and every mutator read or change directly.
     */
    private List<NotificationAppViewModel> notifications;

    public NotificationsDataRVAdapter(Context context, List<NotificationAppViewModel> notifications) {
        this.notifications = notifications;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public NotificationsDataRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int inViewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_notification, parent, false);

        NotificationsDataRVAdapter.ViewHolder holder = new NotificationsDataRVAdapter.ViewHolder(itemView, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotificationsDataRVAdapter.ViewHolder holder, final int position) {

        // Обеспечение учета часового пояса
        NotificationAppViewModel item = notifications.get(position);
        // Rows missing either part skip every setText call, so the holder's views keep the values
        // from their previous binding.
        if (item.notificationData != null && item.clinicData != null) {
            String title = item.notificationData.title;
            if (TextUtils.isEmpty(title))
                title = "Уведомление";
            // An unshown notification gets one bold span over the whole title, so a 12-character
            // title gets StyleSpan(BOLD) on 0..12. A shown one gets plain text.
            if (!item.notificationData.isShown) {
                SpannableString ss = new SpannableString(title);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                holder.titleView.setText(ss);
            }
            else
                holder.titleView.setText(title);
            holder.contentView.setText(item.notificationData.content);
            // dateStart goes through ParceUTC and then SetDefaultTimeZone before the short dotted
            // date and the time are joined with a single space.
            DateTimeHelper dt = new DateTimeHelper();
            dt.ParceUTC(item.notificationData.dateStart);
            dt.SetDefaultTimeZone();
            String time =  dt.getShortDottedDate() + " " +  dt.getTime();
            holder.dateView.setText(time);
        }
    }


    /**
     * Holds the three text views of one row and passes its click to the owning adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView contentView;
        final TextView dateView;
        final TextView titleView;

        NotificationsDataRVAdapter mAdapter;

        ViewHolder(View view, NotificationsDataRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            contentView = view.findViewById(R.id.comm_notifications_tv_content);
            dateView = view.findViewById(R.id.comm_notifications_tv_datetime);
            titleView = view.findViewById(R.id.comm_notifications_tv_title);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            // Delegates so the adapter decides whether a listener is set.
            mAdapter.onItemHolderClick(this);
        }

    }


    /**
     * Replaces the model and redraws only that row. The position must be inside the list or
     * List.set throws.
     */
    public void editItem(int currentPosition, NotificationAppViewModel model) {
        notifications.set(currentPosition, model);
        notifyItemChanged(currentPosition);
    }

    public void removeItem(int currentPosition) {
        // Out-of-range positions are ignored, so position 5 on a 5-item list does nothing.
        if (notifications.size() > currentPosition && currentPosition >=0) {
            notifications.remove(currentPosition);
            notifyItemRemoved(currentPosition);
            // Rebinds rows from the removed index onward so the holders below see their shifted
            // positions.
            notifyItemRangeChanged(currentPosition, notifications.size());
        }
    }

    /**
     * Inserts and shifts later items down. Valid positions run from 0 to size, so restoring at the
     * index removeItem used puts the item back in its old place.
     */
    public void restoreItem(NotificationAppViewModel modelAppViewModel, int position) {
        notifications.add(position, modelAppViewModel);
        notifyItemInserted(position);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * The parent argument is null because no AdapterView exists. getAdapterPosition can be
     * NO_POSITION (-1) while a row is being removed, and the id is NO_ID because the adapter does
     * not override getItemId.
     */
    private void onItemHolderClick(NotificationsDataRVAdapter.ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    /**
     * Scans linearly and returns the index of the first entry with a matching notificationId, or
     * -1 if none matches. Every entry needs non-null notificationData or the scan throws.
     */
    public int getNotificationPositionAtId(int id) {
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).notificationData.notificationId == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

}
