/*
 * Binds the clinic_waiting_authentication_for_ather_user layout, whose root is a ConstraintLayout,
 * to eleven typed child view references. inflate creates the view tree and always routes it
 * through bind. bind resolves the children by ID in a fixed order and constructs the binding only
 * once every one of them has been found. The fields are final and are set once in the private
 * constructor, so a binding stays tied to the views of a single inflation or bind call.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ClinicWaitingAuthenticationForAtherUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRemovePhone;

  @NonNull
  public final Button btnRemoveProfile;

  @NonNull
  public final TextView clinicPhone;

  @NonNull
  public final ProgressBar commRegistrationProgressBar;

  @NonNull
  public final TextView detailProblemInfo;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView titleMessage;

  @NonNull
  public final TextView workMessage;

  /**
   * Private, so instances come only from bind, which has null-checked every child argument before
   * calling it.
   */
  private ClinicWaitingAuthenticationForAtherUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnRemovePhone, @NonNull Button btnRemoveProfile,
      @NonNull TextView clinicPhone, @NonNull ProgressBar commRegistrationProgressBar,
      @NonNull TextView detailProblemInfo, @NonNull ImageView imageView5,
      @NonNull ImageView ivClose, @NonNull LinearLayout llButtons, @NonNull TextView message,
      @NonNull TextView titleMessage, @NonNull TextView workMessage) {
    this.rootView = rootView;
    this.btnRemovePhone = btnRemovePhone;
    this.btnRemoveProfile = btnRemoveProfile;
    this.clinicPhone = clinicPhone;
    this.commRegistrationProgressBar = commRegistrationProgressBar;
    this.detailProblemInfo = detailProblemInfo;
    this.imageView5 = imageView5;
    this.ivClose = ivClose;
    this.llButtons = llButtons;
    this.message = message;
    this.titleMessage = titleMessage;
    this.workMessage = workMessage;
  }

  /**
   * Covariant override of ViewBinding.getRoot, so callers get the ConstraintLayout type without
   * casting; it is the same object bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflate(inflater, null, false): the result has no parent, and the caller must
   * attach getRoot() itself.
   */
  @NonNull
  public static ClinicWaitingAuthenticationForAtherUserBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClinicWaitingAuthenticationForAtherUserBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // false here makes inflate return the layout root itself, which is what bind expects; parent
    // is still used to build layout parameters for that root.
    View root = inflater.inflate(R.layout.clinic_waiting_authentication_for_ather_user, parent, false);
    // Attaches by hand. This step requires a non-null parent, because addView is called on it
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClinicWaitingAuthenticationForAtherUserBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the last value assigned survives a break and can
    // name the missing view below.
    int id;
    // The labeled block works as a forward jump: any failed lookup breaks straight to the error
    // path and skips the constructor call.
    missingId: {
      id = R.id.btn_remove_phone;
      Button btnRemovePhone = ViewBindings.findChildViewById(rootView, id);
      if (btnRemovePhone == null) {
        break missingId;
      }

      id = R.id.btn_remove_profile;
      Button btnRemoveProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveProfile == null) {
        break missingId;
      }

      id = R.id.clinicPhone;
      TextView clinicPhone = ViewBindings.findChildViewById(rootView, id);
      if (clinicPhone == null) {
        break missingId;
      }

      id = R.id.comm_registration_progress_bar;
      ProgressBar commRegistrationProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (commRegistrationProgressBar == null) {
        break missingId;
      }

      id = R.id.detailProblemInfo;
      TextView detailProblemInfo = ViewBindings.findChildViewById(rootView, id);
      if (detailProblemInfo == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ll_buttons;
      LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);
      if (llButtons == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title_message;
      TextView titleMessage = ViewBindings.findChildViewById(rootView, id);
      if (titleMessage == null) {
        break missingId;
      }

      id = R.id.work_message;
      TextView workMessage = ViewBindings.findChildViewById(rootView, id);
      if (workMessage == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here, even after all eleven children were found.
      return new ClinicWaitingAuthenticationForAtherUserBinding((ConstraintLayout) rootView,
          btnRemovePhone, btnRemoveProfile, clinicPhone, commRegistrationProgressBar,
          detailProblemInfo, imageView5, ivClose, llButtons, message, titleMessage, workMessage);
    }
    // Example: if btn_remove_phone is found but btn_remove_profile is not, id still holds
    // R.id.btn_remove_profile. The exception then reads "Missing required view with ID: " followed
    // by that ID's full package:id/btn_remove_profile name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
