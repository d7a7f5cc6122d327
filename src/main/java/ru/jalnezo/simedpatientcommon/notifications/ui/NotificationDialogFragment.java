/*
 * The notification arrives through the fragment arguments, and the promotion layout is filled in
 * onViewCreated. Each optional part, the image and the booking button, starts hidden and is shown
 * only when its data is present. Reading is stored through MessageDBRepository, and the
 * activity-scoped UnreadMessagesViewModel then recounts, so unread badges elsewhere in the
 * activity update. The booking button appears only when the host activity implements
 * IRecordChainListener.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository;

/**
 * A notification with its clinic, such as a visit reminder: title, image and text, and, when the
 * message allows it, a button that starts booking a visit. It can be shown as a dialog or placed
 * as the screen content; opening it marks the notification read.
 */
public class NotificationDialogFragment extends DialogFragment {
    /**
     * Also the value passed to onRecordChainSuccess when booking starts.
     */
    private static final String TAG = "NotificationDialogFragment";
    private static final String ARG_NOTIFICATION = "arg_notification";

    private NotificationAppViewModel mNotification;

    public NotificationDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The notification is parcelled into the arguments, so it survives recreation. A fragment
     * built with the bare constructor has no notification and shows the not-found header.
     */
    public static NotificationDialogFragment newInstance(NotificationAppViewModel notification) {
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_NOTIFICATION, notification);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read once per fragment instance, so the same object is reused each time the view is
            // recreated.
            mNotification = getArguments().getParcelable(ARG_NOTIFICATION);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment uses this view both as dialog content and as ordinary screen content, so
        // one layout serves both modes.
        return inflater.inflate(R.layout.fragment_advertising_promotion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvHeader = view.findViewById(R.id.tv_header);
        TextView tvText = view.findViewById(R.id.comm_message_text);
        ImageView ivImage = view.findViewById(R.id.comm_iv);
        Button btnRecord = view.findViewById(R.id.btn_record);
        // Both start hidden, so the early return for a missing notification leaves only the header
        // visible.
        ivImage.setVisibility(View.GONE);
        btnRecord.setVisibility(View.GONE);

        final NotificationApp notification = mNotification != null ? mNotification.notificationData : null;
        if (notification == null) {
            tvHeader.setText("Уведомление не найдено");
            return;
        }

        // A null or empty title falls back to a generic header.
        tvHeader.setText(TextUtils.isEmpty(notification.title) ? "Уведомление" : notification.title);
        tvText.setText(notification.content);

        // A null bitmap or any decoding exception leaves the image hidden, so a bad picture never
        // stops the text from showing.
        if (!TextUtils.isEmpty(notification.image)) {
            try {
                Bitmap image = notification.getImage();
                if (image != null) {
                    ivImage.setImageBitmap(image);
                    ivImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
            }
        }

        // Booking starts at the first step of the record chain that its host shows.
        if (notification.allowRecord && getActivity() instanceof IRecordChainListener) {
            btnRecord.setVisibility(View.VISIBLE);
            btnRecord.setOnClickListener(v -> {
                // As screen content the fragment stays in place; only in dialog mode is it closed
                // before booking starts.
                if (getShowsDialog())
                    dismiss();
                ((IRecordChainListener) requireActivity()).onRecordChainSuccess(TAG);
            });
        }

        // isShown is also set on the in-memory object, so when the view is recreated for this same
        // fragment the read is not stored or recounted again.
        if (!notification.isShown) {
            new MessageDBRepository().EditShown(requireContext(), notification.notificationId, true);
            notification.isShown = true;
            // The ViewModel is scoped to the activity, so the counter refreshed here is the one
            // that other screens of the activity observe.
            new ViewModelProvider(requireActivity()).get(UnreadMessagesViewModel.class)
                    .updateUnreadMessagesCount(requireContext());
        }
    }
}
