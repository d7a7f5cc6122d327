/*
 * Shows one notification, read from the local message database by the id in the fragment
 * arguments. onViewCreated fills the header, date and text, marks an unread notification read and
 * shows or fetches its image. The delete button removes the notification and pops the back stack.
 * Each local change is followed by a recount in the activity-scoped UnreadMessagesViewModel, so
 * the toolbar badge stays in step. Server calls (mark read, fetch image, remove) are made only
 * when remoteMessageId is positive. They use the medorg id, barcode, phone and message id that the
 * repository builds from the notification.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.MarkAsReadedRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageHttpRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

/**
 * One stored notification: title, date, image and text, with a delete button. Opening it marks it
 * read here and, for a clinic message, on the server; an image that is not stored yet is fetched
 * with the message.
 */
public class NotificationInformationFragment extends Fragment {
    private static final String TAG = "NotificationInformation";
    /**
     * Key under which newInstance stores the id and from which onCreate reads it back.
     */
    private static final String ARG_NOTIFICATION_ID = "arg_notificationId";

    /**
     * Stays 0 when the fragment has no arguments; the lookup in onViewCreated then shows the
     * not-found header unless a row has that id.
     */
    private int mNotificationId;
    /**
     * Kept as a field because the image may arrive later, in the loading callback of showImage,
     * after onViewCreated has returned.
     */
    private ImageView mIvImage;

    public NotificationInformationFragment() {
        // Required empty public constructor
    }

    /**
     * The only way the id reaches the fragment; arguments are restored when the system recreates
     * it, which a constructor parameter would not be.
     */
    public static NotificationInformationFragment newInstance(int notificationId) {
        NotificationInformationFragment fragment = new NotificationInformationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNotificationId = getArguments().getInt(ARG_NOTIFICATION_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_advertisting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvHeader = view.findViewById(R.id.tv_header);
        TextView tvDate = view.findViewById(R.id.comm_message_header);
        TextView tvText = view.findViewById(R.id.comm_message_text);
        ImageView ivDelete = view.findViewById(R.id.iv_delete);
        mIvImage = view.findViewById(R.id.comm_iv);
        // Hidden until a bitmap is really available, so a notification with no image, or with one
        // that fails to decode, leaves no empty space.
        mIvImage.setVisibility(View.GONE);

        final NotificationApp notification = new MessageDBRepository().GetNotificationAtId(requireContext(), mNotificationId);
        // Without a row only the not-found header shows: nothing is marked read, no image is
        // loaded and the delete button is hidden.
        if (notification == null) {
            tvHeader.setText("Уведомление не найдено");
            ivDelete.setVisibility(View.GONE);
            return;
        }

        tvHeader.setText(TextUtils.isEmpty(notification.title) ? "Уведомление" : notification.title);
        if (!TextUtils.isEmpty(notification.dateStart)) {
            DateTimeHelper dt = new DateTimeHelper();
            // An empty dateStart leaves the date view as laid out; otherwise the value goes
            // through ParceUTC and SetDefaultTimeZone, and the short dotted date and the time are
            // joined with a space.
            dt.ParceUTC(notification.dateStart);
            dt.SetDefaultTimeZone();
            tvDate.setText(dt.getShortDottedDate() + " " + dt.getTime());
        }
        tvText.setText(notification.content);

        // The lambda captures the notification read above, so delete acts on that snapshot and
        // does not read the row again.
        ivDelete.setOnClickListener(v -> deleteNotification(notification));

        // Only an unread notification is marked, so reopening a read one makes no database write
        // and no server call.
        if (!notification.isShown)
            markAsRead(notification);

        if (notification.isImageExist)
            showImage(notification);
    }

    private void markAsRead(NotificationApp notification) {
        MessageDBRepository repository = new MessageDBRepository();
        // The recount in UnreadMessagesViewModel reads the database, so the flag is written first.
        repository.EditShown(requireContext(), notification.notificationId, true);
        new ViewModelProvider(requireActivity()).get(UnreadMessagesViewModel.class)
                .updateUnreadMessagesCount(requireContext());

        // Only a clinic message is known to the server.
        if (notification.remoteMessageId > 0) {
            // The model built for deletion supplies the four fields the read receipt needs; they
            // are copied into a MarkAsReadedRequest.
            DeleteMessageRequest user = repository.getRequestModelToDeleteNotification(requireContext(), notification);
            // The listener overrides nothing, so the server's answer is not acted on and the local
            // read flag stays set whatever it is.
            MessageHttpRepository.markAsReaded(requireContext(),
                    new MarkAsReadedRequest(user.medorgId, user.barcode, user.phone, user.messageId),
                    new OnSimpleProcessingChangesListener<String>() {});
        }
    }

    /**
     * The stored image, or else the one fetched from the server with the message.
     */
    private void showImage(NotificationApp notification) {
        Bitmap image = getImage(notification);
        if (image != null) {
            mIvImage.setImageBitmap(image);
            mIvImage.setVisibility(View.VISIBLE);
            return;
        }
        // A notification without a server id has nothing to fetch, so a missing or undecodable
        // image simply stays hidden.
        if (notification.remoteMessageId <= 0)
            return;

        DeleteMessageRequest user = new MessageDBRepository().getRequestModelToDeleteNotification(requireContext(), notification);
        MessageRepositoryManager manager = new MessageRepositoryManager();
        manager.setListener(new MessageRepositoryManager.ProcessingCallback() {
            @Override
            public void started() {
            }

            @Override
            public void finished() {
                // The callback can come after the user has left; isAdded keeps requireContext from
                // throwing on a detached fragment.
                if (!isAdded())
                    return;
                // The callback carries no image, so the row is read again from the database and
                // decoded; if it is still missing the view stays hidden.
                NotificationApp loaded = new MessageDBRepository().GetNotificationAtId(requireContext(), mNotificationId);
                Bitmap loadedImage = loaded != null ? getImage(loaded) : null;
                if (loadedImage != null) {
                    mIvImage.setImageBitmap(loadedImage);
                    mIvImage.setVisibility(View.VISIBLE);
                }
            }
        });
        manager.startHttpNotificationImageLoading(requireContext(),
                new GetMessageRequest(user.medorgId, user.barcode, user.phone, user.messageId));
    }

    private Bitmap getImage(NotificationApp notification) {
        // A null or empty image string returns null without decoding, and a decoding exception
        // also gives null, so a broken image leaves the rest of the page showing.
        if (TextUtils.isEmpty(notification.image))
            return null;
        try {
            return notification.getImage();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the notification here and, for a clinic message, on the server for every user who
     * has it, then goes back.
     */
    private void deleteNotification(NotificationApp notification) {
        MessageDBRepository repository = new MessageDBRepository();
        // Requests for every user holding the message are built before the row is removed; a
        // notification without a server id gives an empty list.
        List<DeleteMessageRequest> requests = notification.remoteMessageId > 0
                ? repository.getRequestModelToDeleteNotificationAllUsers(requireContext(), notification)
                : new ArrayList<>();
        repository.RemoveNotificationFromDB(requireContext(), notification);
        // The null listener means the removal's result is not observed; the page closes without
        // waiting for the server.
        new MessageRepositoryManager().startHttpNotificationRemoving(requireContext(), requests, null);

        new ViewModelProvider(requireActivity()).get(UnreadMessagesViewModel.class)
                .updateUnreadMessagesCount(requireContext());
        // Back on the list, NotificationsFragment.onResume reads the database again, so the
        // deleted row is gone there.
        getParentFragmentManager().popBackStack();
    }
}
