/*
 * Lists the notifications of the local database in a RecyclerView and refreshes them from the
 * server. onViewCreated starts a server fetch for the current user, onResume shows the stored
 * list, and the fetch's finished callback shows it again. Each showing builds a new adapter and
 * recounts the unread badge in the activity-scoped UnreadMessagesViewModel. Opening an item goes
 * through the host activity, which must implement IFragmentChangingObserver.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.NotificationsDataRVAdapter;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

/**
 * The notifications stored on the device, newest first. The stored list is shown at once, then
 * the current user's messages are asked from the server and the list is shown again when they are
 * stored. A notification opens in NotificationInformationFragment.
 */
public class NotificationsFragment extends Fragment {
    private static final String TAG = "NotificationsFragment";

    /**
     * Set in onAttach; the host uses it to swap in the detail fragment.
     */
    private IFragmentChangingObserver mListener;
    private RecyclerView mRvNotifications;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment getInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            // A host that cannot change fragments fails at attach time instead of at the first
            // click.
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvNotifications = view.findViewById(R.id.recycler);
        mRvNotifications.setLayoutManager(new LinearLayoutManager(getContext()));

        // Only the server fetch starts here; the stored list first appears in onResume, which runs
        // after onViewCreated.
        loadMessages();
    }

    /**
     * Shown again on every return to the list, so a notification read or deleted on its own page
     * appears so here.
     */
    @Override
    public void onResume() {
        super.onResume();
        showNotifications();
    }

    private void showNotifications() {
        // Called from onResume and from the fetch callback; without a context or a RecyclerView
        // nothing is drawn.
        if (getContext() == null || mRvNotifications == null)
            return;

        final List<NotificationAppViewModel> notifications = new MessageDBRepository().LoadAllNotifications(requireContext());
        // The order comes from NotificationAppViewModel's own comparison, and the list is sorted
        // in place; the adapter and the click handler then share the same list.
        Collections.sort(notifications);

        NotificationsDataRVAdapter adapter = new NotificationsDataRVAdapter(requireContext(), notifications);
        // Positions index the list the adapter shows, so a row maps to its notification; the
        // bounds check drops positions outside it, such as -1.
        adapter.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position >= 0 && position < notifications.size())
                openNotification(notifications.get(position).notificationData.notificationId);
        });
        mRvNotifications.setAdapter(adapter);

        // Recounted on every showing, so the badge follows reads and deletions made on the detail
        // page.
        new ViewModelProvider(requireActivity()).get(UnreadMessagesViewModel.class)
                .updateUnreadMessagesCount(requireContext());
    }

    private void openNotification(int notificationId) {
        // Only the local notificationId is passed on; the detail page reads the row itself.
        mListener.ChangeFragment(NotificationInformationFragment.newInstance(notificationId),
                "NotificationInformationFragment", true);
    }

    /**
     * All messages of the current user in the app's clinic; without a current user only the stored
     * list is shown.
     */
    private void loadMessages() {
        UserDataModel currentUser = UserDataManager.getInstance(requireContext()).getCurrentUser();
        // Without a current user no request is made, and the list shows only what onResume read.
        if (currentUser == null)
            return;

        GetMessagesRequest request = new GetMessagesRequest();
        // onlyNew is false, so read messages are requested too; messageType is fixed at 0.
        request.messageType = 0;
        request.onlyNew = false;
        request.phone = currentUser.Phone;
        request.medorgId = ClinicDataManager.getInstance(requireContext()).getApplicationClinicId();
        // The barcode is looked up for the clinic id, so medorgId must be set on the request
        // first.
        request.barcode = UserDataManager.getInstance(requireContext()).getBarcodeObserver(request.medorgId, currentUser.PatientId);

        MessageRepositoryManager manager = new MessageRepositoryManager();
        manager.setListener(new MessageRepositoryManager.ProcessingCallback() {
            @Override
            public void started() {
            }

            @Override
            public void finished() {
                // The fetch may finish after the user has left; isAdded keeps showNotifications
                // from running on a detached fragment.
                if (isAdded())
                    showNotifications();
            }
        });
        manager.startHttpLoading(requireContext(), request);
    }
}
