/*
 * Wraps the promotion_circle_block layout as typed references to its LinearLayout root, a
 * CircleImageView and a TextView. Both inflate overloads inflate the layout and then call bind,
 * which can also be used directly on a view inflated elsewhere. bind checks the image first and
 * then the text, and it only constructs the holder when both exist. The first child it cannot find
 * is reported by resource name in a NullPointerException.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.jalnezo.simedpatientcommon.R;

public final class PromotionCircleBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircleImageView advertisingBlockImage;

  @NonNull
  public final TextView advertisingBlockText;

  private PromotionCircleBlockBinding(@NonNull LinearLayout rootView,
      @NonNull CircleImageView advertisingBlockImage, @NonNull TextView advertisingBlockText) {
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
  public static PromotionCircleBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the caller must add getRoot() to a container itself if
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PromotionCircleBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params suited to parent;
    // the optional addView follows, which needs a non-null parent.
    View root = inflater.inflate(R.layout.promotion_circle_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PromotionCircleBlockBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.advertising_block_image;
      // The found child must really be a CircleImageView; a plain ImageView carrying this id would
      // fail the assignment with ClassCastException.
      CircleImageView advertisingBlockImage = ViewBindings.findChildViewById(rootView, id);
      if (advertisingBlockImage == null) {
        break missingId;
      }

      id = R.id.advertising_block_text;
      TextView advertisingBlockText = ViewBindings.findChildViewById(rootView, id);
      if (advertisingBlockText == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws.
      return new PromotionCircleBlockBinding((LinearLayout) rootView, advertisingBlockImage,
          advertisingBlockText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
