/*
 * Gives typed access to the five child views of the fragment_problems layout, whose root is a
 * NestedScrollView. inflate builds the layout and forwards the root to bind. bind looks up each
 * child in turn and either returns a binding that holds all of them or throws a
 * NullPointerException naming the first id it could not find.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentProblemsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnCreateProblem;

  @NonNull
  public final LinearLayout liner;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvProblems;

  @NonNull
  public final TextView textView2;

  /**
   * Reached only through bind, after each argument has passed its null check.
   */
  private FragmentProblemsBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnCreateProblem, @NonNull LinearLayout liner,
      @NonNull ProgressBar pbLoading, @NonNull RecyclerView rvProblems,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnCreateProblem = btnCreateProblem;
    this.liner = liner;
    this.pbLoading = pbLoading;
    this.rvProblems = rvProblems;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProblemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProblemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the LayoutParams here; attaching happens below, so the value returned
    // is the layout root and not the parent.
    View root = inflater.inflate(R.layout.fragment_problems, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProblemsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // The order decides the error: with both btn_create_problem and textView2 absent, only
      // btn_create_problem is named.
      id = R.id.btn_create_problem;
      Button btnCreateProblem = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateProblem == null) {
        break missingId;
      }

      id = R.id.liner;
      LinearLayout liner = ViewBindings.findChildViewById(rootView, id);
      if (liner == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_problems;
      RecyclerView rvProblems = ViewBindings.findChildViewById(rootView, id);
      if (rvProblems == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The cast needs a NestedScrollView root; any other root type throws ClassCastException once
      // every child has been found.
      return new FragmentProblemsBinding((NestedScrollView) rootView, btnCreateProblem, liner,
          pbLoading, rvProblems, textView2);
    }
    // Turns the int id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
