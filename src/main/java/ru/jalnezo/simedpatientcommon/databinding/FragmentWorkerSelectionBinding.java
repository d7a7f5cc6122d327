/*
 * Binds the worker selection layout, whose ConstraintLayout root must contain seven children: a
 * Button, a FrameLayout, a LinearLayout, a ProgressBar, a RecyclerView and two TextViews. inflate
 * builds the tree from the layout resource and passes it to bind, which can also be called
 * directly on an inflated tree. bind looks up the children in a fixed order, returning a binding
 * only when all are present and otherwise throwing with the name of the first missing ID.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkerSelectionBinding implements ViewBinding {
  /**
   * Root of the tree, a ConstraintLayout here, returned by getRoot.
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
  public final ProgressBar pgRsDoctors;

  @NonNull
  public final RecyclerView rsWorkersSelection;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this; tvBack and tvTitle are both TextViews, so the argument order in that
   * call must match or the fields would hold each other's views.
   */
  private FragmentWorkerSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnNext, @NonNull FrameLayout frameLayout4,
      @NonNull LinearLayout linearLayoutSelectWorker, @NonNull ProgressBar pgRsDoctors,
      @NonNull RecyclerView rsWorkersSelection, @NonNull TextView tvBack,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.frameLayout4 = frameLayout4;
    this.linearLayoutSelectWorker = linearLayoutSelectWorker;
    this.pgRsDoctors = pgRsDoctors;
    this.rsWorkersSelection = rsWorkersSelection;
    this.tvBack = tvBack;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkerSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkerSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the optional addView below does the attaching and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_worker_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkerSelectionBinding bind(@NonNull View rootView) {
    // id survives the labeled block and always holds the last ID tried, which after a break is the
    // one not found.
    int id;
    missingId: {
      // The order is fixed: if btn_next is missing, the search stops here and none of the six
      // other views is looked up.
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

      // The cast requires a ConstraintLayout root; another root type passed to bind throws
      // ClassCastException here.
      return new FragmentWorkerSelectionBinding((ConstraintLayout) rootView, btnNext, frameLayout4,
          linearLayoutSelectWorker, pgRsDoctors, rsWorkersSelection, tvBack, tvTitle);
    }
    // The resource name, in the form package:id/entry, makes the message name the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
