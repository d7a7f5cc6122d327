/*
 * Binds the fragment_another_autorization_info layout, whose LinearLayout root also serves as the
 * RIdDesignBottomSheet field, together with two buttons and two images found by ID. inflate
 * creates the views and delegates to bind. bind can also be applied to an existing view tree whose
 * root is that LinearLayout. A missing child aborts binding with a NullPointerException naming the
 * resource.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentAnotherAutorizationInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the private rootView; it is taken from the root cast in bind, not looked up
   * by ID.
   */
  @NonNull
  public final LinearLayout RIdDesignBottomSheet;

  @NonNull
  public final Button bClose;

  @NonNull
  public final Button bNext;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ImageView ivClose;

  private FragmentAnotherAutorizationInfoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout RIdDesignBottomSheet, @NonNull Button bClose, @NonNull Button bNext,
      @NonNull ImageView imageView4, @NonNull ImageView ivClose) {
    this.rootView = rootView;
    this.RIdDesignBottomSheet = RIdDesignBottomSheet;
    this.bClose = bClose;
    this.bNext = bNext;
    this.imageView4 = imageView4;
    this.ivClose = ivClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnotherAutorizationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAnotherAutorizationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the LinearLayout root; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_another_autorization_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAnotherAutorizationInfoBinding bind(@NonNull View rootView) {
    // This cast runs before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException even if every child exists.
    LinearLayout RIdDesignBottomSheet = (LinearLayout) rootView;

    int id;
    // There are four lookups, and each records its ID first; the first null breaks out with id
    // pointing at that view.
    missingId: {
      id = R.id.b_close;
      Button bClose = ViewBindings.findChildViewById(rootView, id);
      if (bClose == null) {
        break missingId;
      }

      id = R.id.b_next;
      Button bNext = ViewBindings.findChildViewById(rootView, id);
      if (bNext == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      return new FragmentAnotherAutorizationInfoBinding((LinearLayout) rootView,
          RIdDesignBottomSheet, bClose, bNext, imageView4, ivClose);
    }
    // Example: a tree lacking b_next leaves id at R.id.b_next, and getResourceName yields its full
    // package:id/b_next name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
