/*
 * Lists the current patient's support tickets in one clinic, and navigates to a ticket's messages
 * through the host activity. It shares the activity-scoped ProblemsViewModel with other screens.
 * onViewCreated wires the observers and starts loading categories and tickets. Every change to
 * either LiveData rebuilds the whole adapter from both current values. A ticket created in
 * AddProblemDialogFragment refreshes the list and opens at once. A ticket id passed in the
 * arguments is opened once, on the first creation.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.ProblemsRVAdapter;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.AddProblemDialogFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * The support tickets of the current patient in a clinic. A ticket opens its messages; the button
 * creates a new ticket, which is opened once created. With a problem id in the arguments (a push
 * about a ticket) that ticket is opened at once.
 */
public class ProblemsFragment extends Fragment {
    private static final String TAG = "ProblemsFragment";
    private static final String ARG_CLINIC_ID = "arg_clinicId";
    private static final String ARG_PROBLEM_ID = "arg_problemId";

    private IFragmentChangingObserver mListener;
    private ProblemsViewModel mViewModel;
    private int mClinicId;
    /**
     * The ticket to open on first show. It is zeroed once used.
     */
    private int mProblemId;

    private RecyclerView mRvProblems;
    private ProgressBar mPbLoading;

    public ProblemsFragment() {
        // Required empty public constructor
    }

    public static ProblemsFragment newInstance(int clinicId, int problemId) {
        ProblemsFragment fragment = new ProblemsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PROBLEM_ID, problemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every navigation here goes through mListener, so a host that does not implement
        // IFragmentChangingObserver fails here at attach time.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments (the problems menu) the clinic is the app's own one.
        mClinicId = DataPathDefault.clinicIdLoadFromXml(requireContext());
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, so a missing clinic id, or one of 0 or less,
            // keeps the app's own clinic.
            if (getArguments().getInt(ARG_CLINIC_ID) > 0)
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            // A missing problem id reads as 0, meaning there is no ticket to open.
            mProblemId = getArguments().getInt(ARG_PROBLEM_ID);
        }
        // Activity scope keeps the loaded tickets while a ticket is open and back is pressed, and
        // shares them with other fragments of the activity.
        mViewModel = new ViewModelProvider(requireActivity()).get(ProblemsViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_problems, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvProblems = view.findViewById(R.id.rv_problems);
        mPbLoading = view.findViewById(R.id.pb_loading);
        Button btnCreate = view.findViewById(R.id.btn_create_problem);
        mRvProblems.setLayoutManager(new LinearLayoutManager(getContext()));

        // On creation, the list refreshes with the user the model already holds, then the new
        // ticket opens with the id the dialog passes.
        btnCreate.setOnClickListener(v -> {
            AddProblemDialogFragment dialog = new AddProblemDialogFragment();
            dialog.setListener(id -> {
                mViewModel.updateProblemsWithAlreadySelectedUser(requireContext());
                openProblem(id);
            });
            dialog.show(getParentFragmentManager(), TAG);
        });

        // Boolean.TRUE.equals treats a null value as not loading.
        mViewModel.getLoading().observe(getViewLifecycleOwner(), loading ->
                mPbLoading.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE));
        // Rows need both the tickets and the category names, so a change to either rebuilds the
        // list. Whichever arrives first is shown with what the other has so far.
        mViewModel.getProblemCategories().observe(getViewLifecycleOwner(), categories -> showProblems());
        mViewModel.getProblems().observe(getViewLifecycleOwner(), problems -> showProblems());
        mViewModel.getLastException().observe(getViewLifecycleOwner(), e -> {
            if (e != null) ToastMaster.Message(getContext(), "Ошибка загрузки данных");
        });

        UserInformationRequestModel user = getUserInformation();
        // Categories load even with no user. Tickets load only when getUserInformation finds
        // someone.
        mViewModel.updateProblemCategories(requireContext(), mClinicId);
        if (user != null)
            mViewModel.updateProblems(requireContext(), user);

        // A ticket named by the arguments is opened once, not again when coming back to the list.
        if (mProblemId > 0 && savedInstanceState == null) {
            int problemId = mProblemId;
            // A view recreated from the back stack also gets a null savedInstanceState, so zeroing
            // the field is what stops the ticket opening again.
            mProblemId = 0;
            openProblem(problemId);
        }
    }

    private void showProblems() {
        ProblemCategory[] categories = mViewModel.getProblemCategories().getValue();
        // A null wrapper and a null models list both become an empty list, so the adapter never
        // receives null.
        List<ProblemInfo> problems = mViewModel.getProblems().getValue() != null
                && mViewModel.getProblems().getValue().models != null
                ? mViewModel.getProblems().getValue().models
                : new ArrayList<>();
        // A fresh adapter is built on every change from the lists as they are at that moment.
        ProblemsRVAdapter adapter = new ProblemsRVAdapter(getContext(), problems,
                categories != null ? categories : new ProblemCategory[0]);
        // position indexes the same problems list the adapter was given, so the opened id matches
        // the tapped row.
        adapter.setOnItemClickListener((parent, itemView, position, id) ->
                openProblem(problems.get(position).problemId));
        mRvProblems.setAdapter(adapter);
    }

    private void openProblem(long problemId) {
        // Passes this screen's clinic id, so the messages screen works with the same clinic as the
        // list.
        mListener.ChangeFragment(ProblemMessagesFragment.newInstance(mClinicId, (int) problemId),
                "ProblemMessagesFragment", true);
    }

    /**
     * The current patient (else the main user) in this clinic, with the main user's phone; null
     * before anyone is signed in.
     */
    private UserInformationRequestModel getUserInformation() {
        // The current patient is preferred. The main user is read from the database on every call,
        // both as the fallback and as the source of the phone.
        UserDataModel user = ApplicationDataManager.getInstance(requireContext()).getUserManager().getCurrentUser();
        UserDataModel mainUser = new DBHelper(requireContext()).getMainUser();
        if (user == null) user = mainUser;
        if (user == null) return null;
        UserInformationRequestModel model = new UserInformationRequestModel();
        model.medorgId = mClinicId;
        // The barcode depends on both the clinic and the chosen patient, so the same patient has a
        // different barcode in each clinic.
        model.barcode = AuthorizationManager.getUserBarcode(requireContext(), mClinicId, user.PatientId);
        // Example: with a child as the current patient, the request carries the child's barcode
        // and the main user's phone. With no main user in the database, the patient's own phone is
        // used.
        model.phone = mainUser != null ? mainUser.Phone : user.Phone;
        return model;
    }
}
