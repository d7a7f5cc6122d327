/*
 * Wraps the fragment_branches layout, whose root is a FrameLayout, without binding any child
 * views. bind null-checks and casts the root, so getRoot is the only way to reach the views.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentBranchesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentBranchesBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBranchesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBranchesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_branches, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBranchesBinding bind(@NonNull View rootView) {
    // Without this check the cast below would accept null, since casting null never throws, and
    // getRoot would later return null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a FrameLayout.
    return new FragmentBranchesBinding((FrameLayout) rootView);
  }
}
