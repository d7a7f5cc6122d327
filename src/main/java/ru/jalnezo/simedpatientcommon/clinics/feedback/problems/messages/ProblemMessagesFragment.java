/*
 * Shows one support ticket and lets the patient add text messages to it. onCreate works out the
 * clinic, the ticket id and the requesting patient. onViewCreated binds the views, observes the
 * view model and starts two loads: the category list and the ticket. Either result redraws the
 * ticket, so the category name appears once both have arrived. A sent message clears the input and
 * reloads the ticket, which redraws the whole dialog. With no user, the ticket is never loaded and
 * sending does nothing.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.ProblemMessagesRVAdapter;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * One support ticket: its category, text, state and the dialog with the clinic, with a field to
 * send a new text message.
 */
public class ProblemMessagesFragment extends Fragment {
    /**
     * Argument keys. Bundle.getInt returns 0 when a key is missing, so a missing clinic id falls
     * back to the default clinic.
     */
    private static final String ARG_CLINIC_ID = "arg_clinicId";
    private static final String ARG_PROBLEM_ID = "arg_problemId";
    /** Content type of a text message (2 is an image). */
    private static final int CONTENT_TYPE_TEXT = 1;

    private ProblemMessagesViewModel mViewModel;
    /**
     * Built once in onCreate. Null means nobody is signed in, which blocks both loading the ticket
     * and sending.
     */
    private UserInformationRequestModel mUser;
    /**
     * Starts as the clinic read from settings. A positive clinic argument replaces it.
     */
    private int mClinicId;
    private long mProblemId;

    private TextView mTvCategory, mTvMessage, mTvStatus;
    private RecyclerView mRvMessages;
    private EditText mEtInput;

    public ProblemMessagesFragment() {
        // Required empty public constructor
    }

    /**
     * A clinicId of 0 or less keeps the default clinic. The int problemId is widened into the long
     * field when it is read back.
     */
    public static ProblemMessagesFragment newInstance(int clinicId, int problemId) {
        ProblemMessagesFragment fragment = new ProblemMessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PROBLEM_ID, problemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: an argument of 0 keeps this default, while an argument of 7 replaces it with 7.
        mClinicId = DataPathDefault.clinicIdLoadFromXml(requireContext());
        if (getArguments() != null) {
            if (getArguments().getInt(ARG_CLINIC_ID) > 0)
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mProblemId = getArguments().getInt(ARG_PROBLEM_ID);
        }
        // Scoped to this fragment: each ticket has its own messages.
        mViewModel = new ViewModelProvider(this).get(ProblemMessagesViewModel.class);
        // Must run after mClinicId is final, because the model's medorgId and barcode are built
        // from it.
        mUser = getUserInformation();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_problem_messages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvCategory = view.findViewById(R.id.tv_category);
        mTvMessage = view.findViewById(R.id.tv_message);
        mTvStatus = view.findViewById(R.id.tv_status);
        mRvMessages = view.findViewById(R.id.rv_messages);
        mEtInput = view.findViewById(R.id.et_input_message);
        ImageView ivSend = view.findViewById(R.id.iv_send);
        mRvMessages.setLayoutManager(new LinearLayoutManager(getContext()));

        ivSend.setOnClickListener(v -> {
            String text = mEtInput.getText().toString().trim();
            // Whitespace-only input trims to an empty string and is ignored, as it is when no user
            // exists.
            if (TextUtils.isEmpty(text) || mUser == null) return;
            // The input is not cleared here. Only the send-response observer below clears it.
            mViewModel.sendMessage(requireContext(), mUser, mProblemId, text, CONTENT_TYPE_TEXT);
        });

        mViewModel.getProblemInformation().observe(getViewLifecycleOwner(), this::showProblem);
        // Redraws the ticket already loaded, so the category name fills in when categories arrive
        // after the ticket. If they arrive first, showProblem sees null and does nothing.
        mViewModel.getProblemCategories().observe(getViewLifecycleOwner(), categories ->
                showProblem(mViewModel.getProblemInformation().getValue()));
        // A sent message clears the field and reloads the dialog.
        mViewModel.getSendMessageResponse().observe(getViewLifecycleOwner(), response -> {
            // A null response is skipped, so the field keeps its text and no reload happens.
            if (response == null) return;
            mEtInput.setText("");
            loadProblem();
        });
        mViewModel.getLastException().observe(getViewLifecycleOwner(), e -> {
            // Any non-null exception shows the same generic toast.
            if (e != null) ToastMaster.Message(getContext(), "Ошибка загрузки данных");
        });

        // The category load needs only the clinic id, so it runs even when mUser is null.
        mViewModel.updateProblemCategories(requireContext(), mClinicId);
        loadProblem();
    }

    /**
     * Does nothing without a user. It is also the reload step after each sent message.
     */
    private void loadProblem() {
        if (mUser != null)
            mViewModel.updateProblemInformation(requireContext(), mUser, mProblemId);
    }

    /**
     * Builds a new adapter on every call and then scrolls to the newest message. Example: with 5
     * messages it scrolls to position 4. Null messages show an empty list.
     */
    private void showProblem(ProblemInfo problem) {
        if (problem == null) return;
        mTvCategory.setText(categoryName(problem.categoryId));
        mTvMessage.setText(problem.message);
        // A ticket with no state shows an empty status.
        mTvStatus.setText(problem.state != null ? problem.state.stateName : "");
        mRvMessages.setAdapter(new ProblemMessagesRVAdapter(getContext(),
                problem.messages != null ? problem.messages : new ArrayList<>()));
        if (problem.messages != null && !problem.messages.isEmpty())
            mRvMessages.scrollToPosition(problem.messages.size() - 1);
    }

    /**
     * Linear search by id. Returns an empty string when categories are not loaded yet or the id is
     * absent. With duplicate ids, the first match wins.
     */
    private String categoryName(int categoryId) {
        ProblemCategory[] categories = mViewModel.getProblemCategories().getValue();
        if (categories != null) {
            for (ProblemCategory category : categories) {
                if (category.id == categoryId) return category.name;
            }
        }
        return "";
    }

    /**
     * The current patient (else the main user) in this clinic, with the main user's phone; null
     * before anyone is signed in.
     */
    private UserInformationRequestModel getUserInformation() {
        UserDataModel user = ApplicationDataManager.getInstance(requireContext()).getUserManager().getCurrentUser();
        UserDataModel mainUser = new DBHelper(requireContext()).getMainUser();
        if (user == null) user = mainUser;
        if (user == null) return null;
        UserInformationRequestModel model = new UserInformationRequestModel();
        model.medorgId = mClinicId;
        // The barcode belongs to the chosen patient in this clinic, even when that patient is not
        // the main user.
        model.barcode = AuthorizationManager.getUserBarcode(requireContext(), mClinicId, user.PatientId);
        // The main user's phone is preferred. The patient's own phone is used only when there is
        // no main user.
        model.phone = mainUser != null ? mainUser.Phone : user.Phone;
        return model;
    }
}
