/*
 * Renders a problem conversation as chat rows, picking a clinic-side or a user-side layout by
 * message source and showing either text or an image for each message. Binding also drives a
 * progress bar for each row, shows the time and date, and sets a read or unread icon. Images that
 * are not available yet are fetched through IMessageListener on a new thread, and the result goes
 * back through the listener's editItem. Unread clinic messages are reported through onMessageRead.
 * editItem and markViewAsReaded update the shared list and redraw one row.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class ProblemMessagesRVAdapter extends RecyclerView.Adapter<ProblemMessagesRVAdapter.ViewHolder> {

    /**
     * Caller-supplied list that editItem and markViewAsReaded change in place.
     */
    private final List<MessageDialog> mValues;
    private final Context mContext;
    /**
     * Optional. Without it no image fetch runs, so image rows without a bitmap stay on the
     * placeholder, and no read reports are sent.
     */
    private IMessageListener listener;

    public ProblemMessagesRVAdapter(Context context, List<MessageDialog> items) {
        mValues = items;
        mContext = context;
    }

    /**
     * Returns one of four types: 1 is an image from the other source, 2 an image from the user, 3
     * text from the other source, 4 text from the user. For example, a text message with source 2
     * gives 4.
     */
    @Override
    public int getItemViewType(int position) {
        // content type 2 is an image, source 2 is the user
        if (mValues.get(position).getContentType() == 2) {
            if (mValues.get(position).getSource() == 2)
                return 2;
            return 1;
        }
        if (mValues.get(position).getSource() == 2)
            return 4;
        return 3;
    }

    @Override
    public ProblemMessagesRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The clinic layout is the default and is kept for any view type the switch does not list.
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(parent.getContext());
        View view = layoutInflaterAndroid.inflate(R.layout.item_problem_clinic_message, parent, false);
        // Types 2 and 4 share the user layout and types 1 and 3 share the clinic layout, so the
        // type only splits layouts by source. Text versus image is toggled in onBindViewHolder.
        switch (viewType) {
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_user_message, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_user_message, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_clinic_message, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_clinic_message, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    public void setOnReadListener(IMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ProblemMessagesRVAdapter.ViewHolder holder, final int position) {
        // The holder remembers its item so the background task can check that it still shows the
        // same message.
        holder.mItem = mValues.get(position);
        holder.isLoading = true;
        updateHolderPbLoadingState(holder);
        // Both visibilities are set on every bind because holders are reused between text rows and
        // image rows.
        if (holder.mItem.getContentType() == 2) {
            holder.mContentView.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.VISIBLE);
            // A non-null bitmap is shown at once and the spinner is hidden. A null bitmap sends
            // the row to the fetch path below.
            Bitmap bitmap = holder.mItem.getBitmap(mContext);
            if (bitmap != null) {
                holder.mImage.setAdjustViewBounds(false);
                holder.mImage.setImageBitmap(bitmap);
                holder.isLoading = false;
                updateHolderPbLoadingState(holder);
            } else {
                holder.isLoading = true;
                // Asks the listener for an updated item synchronously on the new thread. The
                // result is accepted only if its id equals the holder's current message id, so a
                // holder rebound to another message in the meantime is not overwritten. The item
                // is then written back through listener.editItem with the position captured at
                // bind time.
                Runnable runnable = () -> {
                    if (listener != null) {
                        MessageDialog item = listener.imageLoadingTask(holder.mItem, position);
                        if (item != null && holder.mItem.getMessageId() == item.getMessageId()) {
                            holder.mItem = item;
                            holder.mImage.setAdjustViewBounds(false);
                            holder.isLoading = false;
                            listener.editItem(position, item);
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();

                // The placeholder is set right after the thread starts, while the spinner turned
                // on at the start of binding stays visible.
                holder.mImage.setImageResource(R.drawable.ic_no_photo);
                holder.mImage.setAdjustViewBounds(true);
            }
        } else {
            holder.isLoading = false;
            updateHolderPbLoadingState(holder);

            holder.mContentView.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.GONE);
            holder.mContentView.setText(holder.mItem.getMessage());
        }

        // The shown text is the time, a space, then the short dotted date.
        DateTimeHelper dt = MessageDialog.getDateTimeHelperNoTimeZone(holder.mItem.getDateTime());
        String bd = dt.getTime() + " " + dt.getShortDottedDate();
        holder.mDateTime.setText(bd);
        if (holder.mItem.readed)
            holder.mRead.setImageResource(R.drawable.ic_read);
        else {
            holder.mRead.setImageResource(R.drawable.ic_unread);
            // source 1 is the clinic
            if (holder.mItem.getSource() == 1) {
                if (listener != null)
                    listener.onMessageRead(holder.mItem, position);
            }
        }
    }

    /**
     * The spinner is visible exactly when isLoading is true.
     */
    void updateHolderPbLoadingState(ViewHolder holder) {
        if (holder.isLoading)
            holder.mPb.setVisibility(View.VISIBLE);
        else
            holder.mPb.setVisibility(View.GONE);
    }

    @Override
    public long getItemId(int position) {
        // In range, returns the message id. Past the end, falls back to RecyclerView's default
        // NO_ID.
        if (mValues.size() > position)
            return mValues.get(position).getMessageId();
        else
            return super.getItemId(position);
    }

    public void editItem(int currentPosition, MessageDialog dialog) {
        mValues.set(currentPosition, dialog);
        notifyItemChanged(currentPosition);
    }

    /**
     * Sets readed on the stored object itself, so every holder of that reference sees the change.
     * The same object is stored back, and the row rebinds to show the read icon.
     */
    public void markViewAsReaded(int position) {
        MessageDialog message = mValues.get(position);
        message.readed = true;
        mValues.set(position, message);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDateTime;
        public final TextView mContentView;
        public ImageView mRead, mImage;
        public MessageDialog mItem;
        /**
         * Boxed flag that starts false and is written both during binding and by the image task.
         */
        public Boolean isLoading = false;
        public ProgressBar mPb;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDateTime = view.findViewById(R.id.tv_datetime);
            mContentView = view.findViewById(R.id.tv_message);
            mRead = view.findViewById(R.id.iv_read);
            mImage = view.findViewById(R.id.iv_image);
            mPb = view.findViewById(R.id.pb);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Callbacks the host supplies: read reporting, a blocking image fetch that runs off the
     * calling thread, and writing a fetched item back into the list.
     */
    public interface IMessageListener {
        void onMessageRead(MessageDialog message, int position);
        MessageDialog imageLoadingTask(MessageDialog previousItem, int adapterPosition);
        void editItem(int position, MessageDialog newItem);
    }
}
