/*
 * Binds the views of the fragment_workers layout to typed fields, so callers reach the progress
 * bar, list, spinner, branch icon and branch name without repeated lookups. A caller gets an
 * instance from inflate, which builds the layout and hands its root to bind, or by calling bind on
 * a root it already holds. bind looks up each required child by id and stops at the first one it
 * cannot find, throwing an exception that names that id. An instance therefore exists only when
 * every field is non-null.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkersBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ProgressBar andromedaWorkersPb;

  @NonNull
  public final RecyclerView andromedaWorkersRvWorkers;

  @NonNull
  public final Spinner andromedaWorkersSpDoctors;

  @NonNull
  public final ImageView andromedaWorkersTvBranchIcon;

  @NonNull
  public final TextView andromedaWorkersTvBranchName;

  /**
   * Same object as rootView, because bind fills it by casting the root rather than by looking up a
   * child.
   */
  @NonNull
  public final NestedScrollView nestedscrollview;

  private FragmentWorkersBinding(@NonNull NestedScrollView rootView,
      @NonNull ProgressBar andromedaWorkersPb, @NonNull RecyclerView andromedaWorkersRvWorkers,
      @NonNull Spinner andromedaWorkersSpDoctors, @NonNull ImageView andromedaWorkersTvBranchIcon,
      @NonNull TextView andromedaWorkersTvBranchName, @NonNull NestedScrollView nestedscrollview) {
    this.rootView = rootView;
    this.andromedaWorkersPb = andromedaWorkersPb;
    this.andromedaWorkersRvWorkers = andromedaWorkersRvWorkers;
    this.andromedaWorkersSpDoctors = andromedaWorkersSpDoctors;
    this.andromedaWorkersTvBranchIcon = andromedaWorkersTvBranchIcon;
    this.andromedaWorkersTvBranchName = andromedaWorkersTvBranchName;
    this.nestedscrollview = nestedscrollview;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkersBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout parameters from parent,
    // and attaching is done by hand so bind always sees the same root; a true attachToParent with
    // a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_workers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkersBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup and is not changed on failure, so after a break it holds the
    // missing view's id; if the spinner is absent, the first two lookups pass and the message
    // names andromeda_workers_sp_doctors.
    missingId: {
      id = R.id.andromeda_workers_pb;
      ProgressBar andromedaWorkersPb = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkersPb == null) {
        break missingId;
      }

      id = R.id.andromeda_workers_rv_workers;
      RecyclerView andromedaWorkersRvWorkers = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkersRvWorkers == null) {
        break missingId;
      }

      id = R.id.andromeda_workers_sp_doctors;
      Spinner andromedaWorkersSpDoctors = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkersSpDoctors == null) {
        break missingId;
      }

      id = R.id.andromeda_workers_tv_branch_icon;
      ImageView andromedaWorkersTvBranchIcon = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkersTvBranchIcon == null) {
        break missingId;
      }

      id = R.id.andromeda_workers_tv_branch_name;
      TextView andromedaWorkersTvBranchName = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkersTvBranchName == null) {
        break missingId;
      }

      // The root must itself be a NestedScrollView; any other root type throws ClassCastException
      // here, after all five children were found.
      NestedScrollView nestedscrollview = (NestedScrollView) rootView;

      return new FragmentWorkersBinding((NestedScrollView) rootView, andromedaWorkersPb,
          andromedaWorkersRvWorkers, andromedaWorkersSpDoctors, andromedaWorkersTvBranchIcon,
          andromedaWorkersTvBranchName, nestedscrollview);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
