/*
 * Gives typed access to the views of the fragment_clinic_doctors layout: a search field and icon,
 * a RecyclerView, a branch icon and name, and the search_list container. Callers use these fields
 * instead of looking up ids by hand. Either inflate overload builds the view tree and passes its
 * root to bind. bind can also be called directly on a view inflated elsewhere. It finds every
 * required child and only then calls the private constructor, so a finished instance never holds a
 * missing view. The root must be a NestedScrollView.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentClinicDoctorsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final EditText andromedaDoctorsEtSearch;

  @NonNull
  public final ImageView andromedaDoctorsIvSearch;

  @NonNull
  public final RecyclerView andromedaDoctorsRv;

  @NonNull
  public final ImageView andromedaWorkersTvBranchIcon;

  @NonNull
  public final TextView andromedaWorkersTvBranchName;

  /**
   * Same object as rootView: bind fills it by casting the root, not by searching its children.
   */
  @NonNull
  public final NestedScrollView nestedscrollview;

  @NonNull
  public final FrameLayout searchList;

  /**
   * Private so that instances come only from bind, after every required child has been found.
   */
  private FragmentClinicDoctorsBinding(@NonNull NestedScrollView rootView,
      @NonNull EditText andromedaDoctorsEtSearch, @NonNull ImageView andromedaDoctorsIvSearch,
      @NonNull RecyclerView andromedaDoctorsRv, @NonNull ImageView andromedaWorkersTvBranchIcon,
      @NonNull TextView andromedaWorkersTvBranchName, @NonNull NestedScrollView nestedscrollview,
      @NonNull FrameLayout searchList) {
    this.rootView = rootView;
    this.andromedaDoctorsEtSearch = andromedaDoctorsEtSearch;
    this.andromedaDoctorsIvSearch = andromedaDoctorsIvSearch;
    this.andromedaDoctorsRv = andromedaDoctorsRv;
    this.andromedaWorkersTvBranchIcon = andromedaWorkersTvBranchIcon;
    this.andromedaWorkersTvBranchName = andromedaWorkersTvBranchName;
    this.nestedscrollview = nestedscrollview;
    this.searchList = searchList;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClinicDoctorsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClinicDoctorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout params for the root; attaching
    // is left to the explicit addView below. Passing attachToParent true therefore requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_clinic_doctors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClinicDoctorsBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before it searches, so a break out of this block leaves id naming the
    // first missing view. For example, if the search EditText is found but the search icon is not,
    // id ends as andromeda_doctors_iv_search and the later lookups never run.
    missingId: {
      id = R.id.andromeda_doctors_et_search;
      EditText andromedaDoctorsEtSearch = ViewBindings.findChildViewById(rootView, id);
      if (andromedaDoctorsEtSearch == null) {
        break missingId;
      }

      id = R.id.andromeda_doctors_iv_search;
      ImageView andromedaDoctorsIvSearch = ViewBindings.findChildViewById(rootView, id);
      if (andromedaDoctorsIvSearch == null) {
        break missingId;
      }

      id = R.id.andromeda_doctors_rv;
      RecyclerView andromedaDoctorsRv = ViewBindings.findChildViewById(rootView, id);
      if (andromedaDoctorsRv == null) {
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

      // The layout's root is itself the scroll view; a root of any other type fails here with
      // ClassCastException before the search_list lookup.
      NestedScrollView nestedscrollview = (NestedScrollView) rootView;

      id = R.id.search_list;
      FrameLayout searchList = ViewBindings.findChildViewById(rootView, id);
      if (searchList == null) {
        break missingId;
      }

      return new FragmentClinicDoctorsBinding((NestedScrollView) rootView, andromedaDoctorsEtSearch,
          andromedaDoctorsIvSearch, andromedaDoctorsRv, andromedaWorkersTvBranchIcon,
          andromedaWorkersTvBranchName, nestedscrollview, searchList);
    }
    // Reached only through a break. The numeric id is turned into its resource name for a readable
    // message, and the failure is thrown as NullPointerException instead of returning a partly
    // filled binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
