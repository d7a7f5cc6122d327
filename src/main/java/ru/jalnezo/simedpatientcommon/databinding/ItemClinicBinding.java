/*
 * Binds the item_clinic layout, a FrameLayout row with an address, phone, two name text views, an
 * image and a clinic_item_is_authorized image view. inflate creates the row and hands its root to
 * bind. bind finds the six child views by id and throws on the first one absent, naming its id, so
 * every field of an instance it returns is non-null.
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

public final class ItemClinicBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView clinicAddress;

  /**
   * Same object as rootView, because bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final FrameLayout clinicItemFrame;

  @NonNull
  public final ImageView clinicItemImage;

  @NonNull
  public final ImageView clinicItemIsAuthorized;

  @NonNull
  public final TextView clinicItemName;

  @NonNull
  public final TextView clinicName;

  @NonNull
  public final TextView clinicPhone;

  private ItemClinicBinding(@NonNull FrameLayout rootView, @NonNull TextView clinicAddress,
      @NonNull FrameLayout clinicItemFrame, @NonNull ImageView clinicItemImage,
      @NonNull ImageView clinicItemIsAuthorized, @NonNull TextView clinicItemName,
      @NonNull TextView clinicName, @NonNull TextView clinicPhone) {
    this.rootView = rootView;
    this.clinicAddress = clinicAddress;
    this.clinicItemFrame = clinicItemFrame;
    this.clinicItemImage = clinicItemImage;
    this.clinicItemIsAuthorized = clinicItemIsAuthorized;
    this.clinicItemName = clinicItemName;
    this.clinicName = clinicName;
    this.clinicPhone = clinicPhone;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClinicBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClinicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_clinic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClinicBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup sets id first; with only clinic_item_name missing, the first three
    // lookups pass, the break skips the constructor and the message names clinic_item_name.
    missingId: {
      id = R.id.clinic_address;
      TextView clinicAddress = ViewBindings.findChildViewById(rootView, id);
      if (clinicAddress == null) {
        break missingId;
      }

      // The cast comes after clinic_address is found, so a root of another type throws
      // ClassCastException at this point instead of the missing-view exception.
      FrameLayout clinicItemFrame = (FrameLayout) rootView;

      id = R.id.clinic_item_image;
      ImageView clinicItemImage = ViewBindings.findChildViewById(rootView, id);
      if (clinicItemImage == null) {
        break missingId;
      }

      id = R.id.clinic_item_is_authorized;
      ImageView clinicItemIsAuthorized = ViewBindings.findChildViewById(rootView, id);
      if (clinicItemIsAuthorized == null) {
        break missingId;
      }

      id = R.id.clinic_item_name;
      TextView clinicItemName = ViewBindings.findChildViewById(rootView, id);
      if (clinicItemName == null) {
        break missingId;
      }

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

      return new ItemClinicBinding((FrameLayout) rootView, clinicAddress, clinicItemFrame,
          clinicItemImage, clinicItemIsAuthorized, clinicItemName, clinicName, clinicPhone);
    }
    // Reached only through a break; getResourceName gives the readable package:type/name form of
    // the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
