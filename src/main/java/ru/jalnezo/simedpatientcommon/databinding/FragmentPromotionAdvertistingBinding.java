/*
 * Binds the fragment_promotion_advertisting layout, which has a ScrollView root, an image, a
 * header, a message text and a delete icon. inflate forwards the new root to bind. bind checks
 * five ids in order and throws a NullPointerException naming the first missing one; otherwise it
 * builds an instance whose five public fields are all non-null.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentPromotionAdvertistingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView commIv;

  @NonNull
  public final TextView commMessageHeader;

  @NonNull
  public final TextView commMessageText;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final TextView tvHeader;

  /**
   * Private, so only bind, after its null checks, can create an instance.
   */
  private FragmentPromotionAdvertistingBinding(@NonNull ScrollView rootView,
      @NonNull ImageView commIv, @NonNull TextView commMessageHeader,
      @NonNull TextView commMessageText, @NonNull ImageView ivDelete, @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.commIv = commIv;
    this.commMessageHeader = commMessageHeader;
    this.commMessageText = commMessageText;
    this.ivDelete = ivDelete;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPromotionAdvertistingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPromotionAdvertistingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives LayoutParams only; attaching is done separately below so that bind receives
    // the layout root.
    View root = inflater.inflate(R.layout.fragment_promotion_advertisting, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPromotionAdvertistingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // With comm_iv and tv_header both missing, the exception names only comm_iv, because lookups
      // stop at the first failure.
      id = R.id.comm_iv;
      ImageView commIv = ViewBindings.findChildViewById(rootView, id);
      if (commIv == null) {
        break missingId;
      }

      id = R.id.comm_message_header;
      TextView commMessageHeader = ViewBindings.findChildViewById(rootView, id);
      if (commMessageHeader == null) {
        break missingId;
      }

      id = R.id.comm_message_text;
      TextView commMessageText = ViewBindings.findChildViewById(rootView, id);
      if (commMessageText == null) {
        break missingId;
      }

      // This is the same R.id.iv_delete constant that fragment_problem_messages uses, since one id
      // name maps to one value across the module's layouts.
      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      // Needs a ScrollView root; any other type throws ClassCastException here, after all lookups.
      return new FragmentPromotionAdvertistingBinding((ScrollView) rootView, commIv,
          commMessageHeader, commMessageText, ivDelete, tvHeader);
    }
    // The exception message carries the id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
