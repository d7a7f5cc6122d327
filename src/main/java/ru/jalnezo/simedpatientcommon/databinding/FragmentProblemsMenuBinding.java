/*
 * Binds the fragment_problems_menu layout: a LinearLayout root that holds a FrameLayout found by
 * the id content and a BottomNavigationView. Only two ids are looked up. The third field,
 * drawerLayoutProblems, is the root itself, so it can never be reported as missing.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentProblemsMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final LinearLayout drawerLayoutProblems;

  @NonNull
  public final BottomNavigationView navViewProblems;

  private FragmentProblemsMenuBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout content, @NonNull LinearLayout drawerLayoutProblems,
      @NonNull BottomNavigationView navViewProblems) {
    this.rootView = rootView;
    this.content = content;
    this.drawerLayoutProblems = drawerLayoutProblems;
    this.navViewProblems = navViewProblems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProblemsMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProblemsMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams; when attachToParent is true it must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_problems_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProblemsMenuBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // content is checked first, so it is named when both children are absent.
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // No lookup is done for this field; it is the root cast directly. If the root is not a
      // LinearLayout, a ClassCastException is thrown here, before nav_view_problems is checked.
      LinearLayout drawerLayoutProblems = (LinearLayout) rootView;

      id = R.id.nav_view_problems;
      BottomNavigationView navViewProblems = ViewBindings.findChildViewById(rootView, id);
      if (navViewProblems == null) {
        break missingId;
      }

      // rootView and drawerLayoutProblems are the same object, so getRoot() and the field refer to
      // one view.
      return new FragmentProblemsMenuBinding((LinearLayout) rootView, content,
          drawerLayoutProblems, navViewProblems);
    }
    // Reached only through a break, with id holding content or nav_view_problems.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
