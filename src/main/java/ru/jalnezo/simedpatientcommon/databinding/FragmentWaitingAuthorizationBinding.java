/*
 * Binds the fragment_waiting_authorization layout, which exposes only its LinearLayout root. bind
 * does no id lookups, so it cannot fail because a child view is missing.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWaitingAuthorizationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FragmentWaitingAuthorizationBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaitingAuthorizationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaitingAuthorizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams; when attachToParent is true it must be non-null.
    View root = inflater.inflate(R.layout.fragment_waiting_authorization, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaitingAuthorizationBinding bind(@NonNull View rootView) {
    // With no lookup that could fail, this check is what rejects a null root. Without it, the cast
    // below would accept null and build a binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    return new FragmentWaitingAuthorizationBinding((LinearLayout) rootView);
  }
}
