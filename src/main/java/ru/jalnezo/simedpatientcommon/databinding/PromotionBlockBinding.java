/*
 * Wraps the promotion_block layout as typed references to its LinearLayout root, one ImageView and
 * one TextView. Both inflate overloads inflate the layout and hand the result to bind, and bind
 * can also take a view inflated elsewhere. bind finds each required child by id before it builds
 * the holder, so an instance only exists once both views have been found; a missing child instead
 * ends in a NullPointerException that names its id.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class PromotionBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView advertisingBlockImage;

  @NonNull
  public final TextView advertisingBlockText;

  private PromotionBlockBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView advertisingBlockImage, @NonNull TextView advertisingBlockText) {
    this.rootView = rootView;
    this.advertisingBlockImage = advertisingBlockImage;
    this.advertisingBlockText = advertisingBlockText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PromotionBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PromotionBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that fit parent without
    // attaching; attaching happens below. With attachToParent true, parent must be non-null or
    // addView fails.
    View root = inflater.inflate(R.layout.promotion_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PromotionBlockBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.advertising_block_image;
      ImageView advertisingBlockImage = ViewBindings.findChildViewById(rootView, id);
      if (advertisingBlockImage == null) {
        break missingId;
      }

      id = R.id.advertising_block_text;
      TextView advertisingBlockText = ViewBindings.findChildViewById(rootView, id);
      if (advertisingBlockText == null) {
        break missingId;
      }

      // Both children were found by this point; the cast still requires the root to be a
      // LinearLayout, otherwise ClassCastException.
      return new PromotionBlockBinding((LinearLayout) rootView, advertisingBlockImage,
          advertisingBlockText);
    }
    // getResourceName turns the numeric id into its resource name, so the message shows something
    // like the name of advertising_block_text rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
