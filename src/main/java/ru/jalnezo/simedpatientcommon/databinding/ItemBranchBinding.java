/*
 * Binds the item_branch layout, a FrameLayout row with the clinic name, address, phone, an image
 * and several more text views, some of them optional. bind checks each required view and throws on
 * the first one missing. The optional views are looked up without a check and stay null when the
 * inflated layout lacks them. Code that reads clinicDescription, clinicItemWorkingPeriod,
 * clinicWorkingPeriod or tv3 must test for null; the other fields are set whenever an instance
 * exists.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ItemBranchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView clinicAddress;

  /**
   * Null when the inflated layout has no clinic_description view, since bind does not require it.
   */
  @Nullable
  public final TextView clinicDescription;

  @NonNull
  public final FrameLayout clinicItemFrame;

  @NonNull
  public final ImageView clinicItemImage;

  /**
   * Optional in the same way: null when clinic_item_working_period is absent.
   */
  @Nullable
  public final TextView clinicItemWorkingPeriod;

  @NonNull
  public final TextView clinicName;

  @NonNull
  public final TextView clinicPhone;

  /**
   * Null when clinic_working_period is absent from the inflated layout.
   */
  @Nullable
  public final TextView clinicWorkingPeriod;

  @NonNull
  public final TextView tv1;

  @NonNull
  public final TextView tv2;

  /**
   * Optional, unlike tv1 and tv2, which bind requires.
   */
  @Nullable
  public final TextView tv3;

  private ItemBranchBinding(@NonNull FrameLayout rootView, @NonNull TextView clinicAddress,
      @Nullable TextView clinicDescription, @NonNull FrameLayout clinicItemFrame,
      @NonNull ImageView clinicItemImage, @Nullable TextView clinicItemWorkingPeriod,
      @NonNull TextView clinicName, @NonNull TextView clinicPhone,
      @Nullable TextView clinicWorkingPeriod, @NonNull TextView tv1, @NonNull TextView tv2,
      @Nullable TextView tv3) {
    this.rootView = rootView;
    this.clinicAddress = clinicAddress;
    this.clinicDescription = clinicDescription;
    this.clinicItemFrame = clinicItemFrame;
    this.clinicItemImage = clinicItemImage;
    this.clinicItemWorkingPeriod = clinicItemWorkingPeriod;
    this.clinicName = clinicName;
    this.clinicPhone = clinicPhone;
    this.clinicWorkingPeriod = clinicWorkingPeriod;
    this.tv1 = tv1;
    this.tv2 = tv2;
    this.tv3 = tv3;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBranchBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBranchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_branch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBranchBinding bind(@NonNull View rootView) {
    int id;
    // id holds the last required id tried, so a break leaves the id of the missing view; if
    // clinic_name is absent, clinic_address and clinic_item_image pass and the message names
    // clinic_name.
    missingId: {
      id = R.id.clinic_address;
      TextView clinicAddress = ViewBindings.findChildViewById(rootView, id);
      if (clinicAddress == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      TextView clinicDescription = ViewBindings.findChildViewById(rootView, R.id.clinic_description);

      // Cast, not looked up, so clinicItemFrame is the root itself; a root that is not a
      // FrameLayout throws ClassCastException once clinic_address has been found.
      FrameLayout clinicItemFrame = (FrameLayout) rootView;

      id = R.id.clinic_item_image;
      ImageView clinicItemImage = ViewBindings.findChildViewById(rootView, id);
      if (clinicItemImage == null) {
        break missingId;
      }

      // Optional lookups pass the id in directly and leave id unchanged, so the exception below
      // can only ever name a required view.
      TextView clinicItemWorkingPeriod = ViewBindings.findChildViewById(rootView,
          R.id.clinic_item_working_period);

      id = R.id.clinic_name;
      TextView clinicName = ViewBindings.findChildViewById(rootView, id);
      if (clinicName == null) {
        break missingId;
      }

      id = R.id.clinic_phone;
      TextView clinicPhone = ViewBindings.findChildViewById(rootView, id);
      if (clinicPhone == null) {
        break missingId;
      }

      TextView clinicWorkingPeriod = ViewBindings.findChildViewById(rootView,
          R.id.clinic_working_period);

      id = R.id.tv1;
      TextView tv1 = ViewBindings.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      id = R.id.tv2;
      TextView tv2 = ViewBindings.findChildViewById(rootView, id);
      if (tv2 == null) {
        break missingId;
      }

      // A null result here still lets the binding be built.
      TextView tv3 = ViewBindings.findChildViewById(rootView, R.id.tv3);

      return new ItemBranchBinding((FrameLayout) rootView, clinicAddress, clinicDescription,
          clinicItemFrame, clinicItemImage, clinicItemWorkingPeriod, clinicName, clinicPhone,
          clinicWorkingPeriod, tv1, tv2, tv3);
    }
    // Reached only through a break; getResourceName gives the readable package:type/name form of
    // the missing required id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
