/*
 * Wraps the view_item_group_radio_button layout, whose root is itself a RadioButton, so there are
 * no child views to look up. Both inflate overloads end in bind, which only checks for null and
 * casts.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.jalnezo.simedpatientcommon.R;

public final class ViewItemGroupRadioButtonBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private ViewItemGroupRadioButtonBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewItemGroupRadioButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the RadioButton is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewItemGroupRadioButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; addView runs when attachToParent is true and then needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.view_item_group_radio_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewItemGroupRadioButtonBinding bind(@NonNull View rootView) {
    // With no children to find, this null check is the only way bind can fail before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The view passed in must itself be a RadioButton, otherwise ClassCastException.
    return new ViewItemGroupRadioButtonBinding((RadioButton) rootView);
  }
}
