/*
 * Binds the worker selection layout variant with a branch picker, a ConstraintLayout root holding
 * nine required children: a Button, a FrameLayout, a LinearLayout, two ProgressBars, a
 * RecyclerView, a Spinner and two TextViews. inflate produces the tree from the layout resource
 * and hands its root to bind, which also accepts a tree built elsewhere. bind walks the children
 * in a fixed order and throws on the first absent one, so any returned binding has every field
 * set.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkerSelectionBranchBinding implements ViewBinding {
  /**
   * Private ConstraintLayout root, exposed through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final FrameLayout frameLayout4;

  @NonNull
  public final LinearLayout linearLayoutSelectWorker;

  @NonNull
  public final ProgressBar pbBranches;

  @NonNull
  public final ProgressBar pgRsDoctors;

  @NonNull
  public final RecyclerView rsWorkersSelection;

  @NonNull
  public final Spinner spBranches;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind after all nine lookups succeed. pbBranches and pgRsDoctors are both
   * ProgressBars and tvBack and tvTitle are both TextViews, so the argument order in bind must
   * match this list or those pairs would be silently swapped.
   */
  private FragmentWorkerSelectionBranchBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnNext, @NonNull FrameLayout frameLayout4,
      @NonNull LinearLayout linearLayoutSelectWorker, @NonNull ProgressBar pbBranches,
      @NonNull ProgressBar pgRsDoctors, @NonNull RecyclerView rsWorkersSelection,
      @NonNull Spinner spBranches, @NonNull TextView tvBack, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.frameLayout4 = frameLayout4;
    this.linearLayoutSelectWorker = linearLayoutSelectWorker;
    this.pbBranches = pbBranches;
    this.pgRsDoctors = pgRsDoctors;
    this.rsWorkersSelection = rsWorkersSelection;
    this.spBranches = spBranches;
    this.tvBack = tvBack;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkerSelectionBranchBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached and without container layout params, so the caller
    // adds getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkerSelectionBranchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; the addView below does so on request and fails if
    // attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.fragment_worker_selection_branch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkerSelectionBranchBinding bind(@NonNull View rootView) {
    // id is kept outside the labeled block and set before each lookup, so after a break it names
    // the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.frameLayout4;
      FrameLayout frameLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout4 == null) {
        break missingId;
      }

      id = R.id.linearLayout_select_worker;
      LinearLayout linearLayoutSelectWorker = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutSelectWorker == null) {
        break missingId;
      }

      // Checked after linearLayout_select_worker: if pb_branches is absent, id ends as
      // R.id.pb_branches and pg_rs_doctors, the spinner and the later views are never looked up.
      id = R.id.pb_branches;
      ProgressBar pbBranches = ViewBindings.findChildViewById(rootView, id);
      if (pbBranches == null) {
        break missingId;
      }

      id = R.id.pg_rs_doctors;
      ProgressBar pgRsDoctors = ViewBindings.findChildViewById(rootView, id);
      if (pgRsDoctors == null) {
        break missingId;
      }

      id = R.id.rs_workers_selection;
      RecyclerView rsWorkersSelection = ViewBindings.findChildViewById(rootView, id);
      if (rsWorkersSelection == null) {
        break missingId;
      }

      // The spinner comes after the RecyclerView in the lookup order, so if both are absent the
      // error names rs_workers_selection.
      id = R.id.sp_branches;
      Spinner spBranches = ViewBindings.findChildViewById(rootView, id);
      if (spBranches == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type passed to bind
      // throws ClassCastException here.
      return new FragmentWorkerSelectionBranchBinding((ConstraintLayout) rootView, btnNext,
          frameLayout4, linearLayoutSelectWorker, pbBranches, pgRsDoctors, rsWorkersSelection,
          spBranches, tvBack, tvTitle);
    }
    // getResourceName turns the failed ID into a name such as package:id/sp_branches for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
