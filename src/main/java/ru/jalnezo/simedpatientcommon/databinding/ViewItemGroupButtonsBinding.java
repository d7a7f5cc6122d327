/*
 * Wraps the view_item_group_buttons layout as a LinearLayout root that contains a RadioGroup,
 * rgItemGroupBtn. Both inflate overloads inflate the layout and pass its root to bind. bind finds
 * the RadioGroup and then builds the holder, or it throws a NullPointerException naming
 * R.id.rg_item_group_btn when the RadioGroup is absent.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ViewItemGroupButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup rgItemGroupBtn;

  private ViewItemGroupButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull RadioGroup rgItemGroupBtn) {
    this.rootView = rootView;
    this.rgItemGroupBtn = rgItemGroupBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewItemGroupButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewItemGroupButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to create fitting layout params; attachToParent then decides
    // whether addView runs, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.view_item_group_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewItemGroupButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.rg_item_group_btn;
      // The view found under this id must be a RadioGroup; another view type with the same id
      // throws ClassCastException on assignment.
      RadioGroup rgItemGroupBtn = ViewBindings.findChildViewById(rootView, id);
      if (rgItemGroupBtn == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ViewItemGroupButtonsBinding((LinearLayout) rootView, rgItemGroupBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
