/*
 * Binds the fragment_barcode layout, whose root is a ConstraintLayout, to eighteen child views of
 * several widget types: CardView, ImageView, LinearLayout, ProgressBar, TextView and FrameLayout.
 * The static inflate methods build the view tree and always finish in bind. bind resolves each
 * child by ID in declaration order and passes them to the private constructor in that same order.
 * The views are exposed as public final fields for callers to read and update directly. The class
 * keeps no other state and never changes the views itself.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentBarcodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView code128Barcode;

  @NonNull
  public final ImageView commBarcodeIvCardimage;

  @NonNull
  public final ImageView commBarcodeIvLogo;

  @NonNull
  public final LinearLayout commBarcodeLlCardlayout;

  /**
   * One of two ProgressBar fields; pbLoad is resolved from a different ID, so the two refer to
   * separate views.
   */
  @NonNull
  public final ProgressBar commBarcodePb;

  @NonNull
  public final TextView commBarcodeTvError;

  @NonNull
  public final TextView commBarcodeTvFio;

  @NonNull
  public final TextView commBarcodeTvHeader;

  /**
   * frameLayout and frameLayout2 are resolved from the distinct IDs R.id.frameLayout and
   * R.id.frameLayout2 and hold separate views.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final FrameLayout frameLayout2;

  @NonNull
  public final LinearLayout line1;

  @NonNull
  public final LinearLayout llCardInformation;

  @NonNull
  public final ProgressBar pbLoad;

  @NonNull
  public final TextView tvDiscount;

  @NonNull
  public final TextView tvDiscountTitle;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPointsTitle;

  /**
   * The argument order must match the call in bind exactly. Several parameters share a type (seven
   * TextView, three ImageView), so swapping two would still compile but would bind the wrong views
   * to the fields.
   */
  private FragmentBarcodeBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cardView,
      @NonNull ImageView code128Barcode, @NonNull ImageView commBarcodeIvCardimage,
      @NonNull ImageView commBarcodeIvLogo, @NonNull LinearLayout commBarcodeLlCardlayout,
      @NonNull ProgressBar commBarcodePb, @NonNull TextView commBarcodeTvError,
      @NonNull TextView commBarcodeTvFio, @NonNull TextView commBarcodeTvHeader,
      @NonNull FrameLayout frameLayout, @NonNull FrameLayout frameLayout2,
      @NonNull LinearLayout line1, @NonNull LinearLayout llCardInformation,
      @NonNull ProgressBar pbLoad, @NonNull TextView tvDiscount, @NonNull TextView tvDiscountTitle,
      @NonNull TextView tvPoints, @NonNull TextView tvPointsTitle) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.code128Barcode = code128Barcode;
    this.commBarcodeIvCardimage = commBarcodeIvCardimage;
    this.commBarcodeIvLogo = commBarcodeIvLogo;
    this.commBarcodeLlCardlayout = commBarcodeLlCardlayout;
    this.commBarcodePb = commBarcodePb;
    this.commBarcodeTvError = commBarcodeTvError;
    this.commBarcodeTvFio = commBarcodeTvFio;
    this.commBarcodeTvHeader = commBarcodeTvHeader;
    this.frameLayout = frameLayout;
    this.frameLayout2 = frameLayout2;
    this.line1 = line1;
    this.llCardInformation = llCardInformation;
    this.pbLoad = pbLoad;
    this.tvDiscount = tvDiscount;
    this.tvDiscountTitle = tvDiscountTitle;
    this.tvPoints = tvPoints;
    this.tvPointsTitle = tvPointsTitle;
  }

  /**
   * Returns the ConstraintLayout root as its concrete type; it is the same object that was passed
   * to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching; the caller must add getRoot() to a container.
   */
  @NonNull
  public static FragmentBarcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBarcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so that the returned view is the layout root that bind casts;
    // parent only supplies layout parameters here.
    View root = inflater.inflate(R.layout.fragment_barcode, parent, false);
    // Attaches by hand after inflation; attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBarcodeBinding bind(@NonNull View rootView) {
    // Lives outside the labeled block so that, after a break, it still holds the ID of the lookup
    // that failed.
    int id;
    // All eighteen null checks share this single exit, and the binding is created only if every
    // lookup succeeds, so no field is ever null.
    missingId: {
      id = R.id.cardView;
      // findChildViewById searches the views under rootView for the ID, returning null when none
      // matches; the null is what triggers the break.
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.code128_barcode;
      ImageView code128Barcode = ViewBindings.findChildViewById(rootView, id);
      if (code128Barcode == null) {
        break missingId;
      }

      id = R.id.comm_barcode_iv_cardimage;
      ImageView commBarcodeIvCardimage = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeIvCardimage == null) {
        break missingId;
      }

      id = R.id.comm_barcode_iv_logo;
      ImageView commBarcodeIvLogo = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeIvLogo == null) {
        break missingId;
      }

      id = R.id.comm_barcode_ll_cardlayout;
      LinearLayout commBarcodeLlCardlayout = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeLlCardlayout == null) {
        break missingId;
      }

      id = R.id.comm_barcode_pb;
      ProgressBar commBarcodePb = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodePb == null) {
        break missingId;
      }

      id = R.id.comm_barcode_tv_error;
      TextView commBarcodeTvError = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeTvError == null) {
        break missingId;
      }

      id = R.id.comm_barcode_tv_fio;
      TextView commBarcodeTvFio = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeTvFio == null) {
        break missingId;
      }

      id = R.id.comm_barcode_tv_header;
      TextView commBarcodeTvHeader = ViewBindings.findChildViewById(rootView, id);
      if (commBarcodeTvHeader == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.frameLayout2;
      FrameLayout frameLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout2 == null) {
        break missingId;
      }

      id = R.id.line1;
      LinearLayout line1 = ViewBindings.findChildViewById(rootView, id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.ll_card_information;
      LinearLayout llCardInformation = ViewBindings.findChildViewById(rootView, id);
      if (llCardInformation == null) {
        break missingId;
      }

      id = R.id.pb_load;
      ProgressBar pbLoad = ViewBindings.findChildViewById(rootView, id);
      if (pbLoad == null) {
        break missingId;
      }

      id = R.id.tv_discount;
      TextView tvDiscount = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscount == null) {
        break missingId;
      }

      id = R.id.tv_discount_title;
      TextView tvDiscountTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscountTitle == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_points_title;
      TextView tvPointsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsTitle == null) {
        break missingId;
      }

      // The root is cast only after the lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException instead of the missing-view message.
      return new FragmentBarcodeBinding((ConstraintLayout) rootView, cardView, code128Barcode,
          commBarcodeIvCardimage, commBarcodeIvLogo, commBarcodeLlCardlayout, commBarcodePb,
          commBarcodeTvError, commBarcodeTvFio, commBarcodeTvHeader, frameLayout, frameLayout2,
          line1, llCardInformation, pbLoad, tvDiscount, tvDiscountTitle, tvPoints, tvPointsTitle);
    }
    // Example: if the layout lacked only tv_points_title, all seventeen earlier lookups would
    // succeed, id would hold R.id.tv_points_title, and the message would end with
    // id/tv_points_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
