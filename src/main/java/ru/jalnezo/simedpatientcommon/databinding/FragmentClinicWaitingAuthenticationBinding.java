/*
 * Gives typed access to the ten child views of the fragment_clinic_waiting_authentication layout
 * under its ConstraintLayout root. These are two buttons, a progress bar, an image, a LinearLayout
 * holding buttons, and text views for the clinic phone, problem details and three messages. The
 * inflate overloads inflate the layout and then call bind. bind looks up each child in a fixed
 * order and calls the private constructor only when all ten are found, so callers can use every
 * field without null checks.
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

public final class FragmentClinicWaitingAuthenticationBinding implements ViewBinding {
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
  public final LinearLayout llButtons;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView titleMessage;

  @NonNull
  public final TextView workMessage;

  /**
   * Private, so instances come only from bind, and only after every lookup has succeeded.
   */
  private FragmentClinicWaitingAuthenticationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnRemovePhone, @NonNull Button btnRemoveProfile,
      @NonNull TextView clinicPhone, @NonNull ProgressBar commRegistrationProgressBar,
      @NonNull TextView detailProblemInfo, @NonNull ImageView imageView5,
      @NonNull LinearLayout llButtons, @NonNull TextView message, @NonNull TextView titleMessage,
      @NonNull TextView workMessage) {
    this.rootView = rootView;
    this.btnRemovePhone = btnRemovePhone;
    this.btnRemoveProfile = btnRemoveProfile;
    this.clinicPhone = clinicPhone;
    this.commRegistrationProgressBar = commRegistrationProgressBar;
    this.detailProblemInfo = detailProblemInfo;
    this.imageView5 = imageView5;
    this.llButtons = llButtons;
    this.message = message;
    this.titleMessage = titleMessage;
    this.workMessage = workMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClinicWaitingAuthenticationBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no container: the root is detached and gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClinicWaitingAuthenticationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while leaving attachment off lets the inflater give the root layout
    // params matching the parent's type. Attaching then happens below by addView. A caller that
    // passes true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.fragment_clinic_waiting_authentication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClinicWaitingAuthenticationBinding bind(@NonNull View rootView) {
    int id;
    // The block is left early by break as soon as a lookup returns null, and id keeps the id of
    // that lookup. For example, if the first four views exist but detailProblemInfo does not, id
    // ends as R.id.detailProblemInfo. The remaining five lookups are then skipped.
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

      // The field keeps the layout's id as its name, so renaming the id in the layout also changes
      // this field's name for callers.
      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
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

      // Reached only after all ten lookups succeed. The cast requires a ConstraintLayout root and
      // throws ClassCastException for any other root type.
      return new FragmentClinicWaitingAuthenticationBinding((ConstraintLayout) rootView,
          btnRemovePhone, btnRemoveProfile, clinicPhone, commRegistrationProgressBar,
          detailProblemInfo, imageView5, llButtons, message, titleMessage, workMessage);
    }
    // Turns the failing id into its resource name so the message is readable. The failure is
    // thrown as NullPointerException, and no binding is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
