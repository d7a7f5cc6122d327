/*
 * Gives typed access to the seventeen child views of the fragment_common_phone_confirmation layout
 * under a ConstraintLayout root. These include phone and code input fields, enter, get-code and
 * send-code buttons, a ContentLoadingProgressBar, a logo image, several LinearLayout containers,
 * and text views such as privacy policy, registration and remaining. Either inflate overload
 * inflates the layout and hands the root to bind. bind resolves each child in the declared order
 * and calls the private constructor only once all are present. Because the lookups run one after
 * another, a missing view is reported by the first id that fails, never by a later one.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentCommonPhoneConfirmationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnEnter;

  @NonNull
  public final Button btnGetCode;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final ImageView ivTextLogo;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final LinearLayout ll2;

  @NonNull
  public final LinearLayout llResend;

  @NonNull
  public final LinearLayout llSend;

  @NonNull
  public final ContentLoadingProgressBar pbPhoneConfirmation;

  @NonNull
  public final TextView tv;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvRegistration;

  @NonNull
  public final TextView tvRemaining;

  /**
   * Private: the only caller is bind, which guarantees that all seventeen arguments are non-null
   * before it gets here.
   */
  private FragmentCommonPhoneConfirmationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnEnter, @NonNull Button btnGetCode, @NonNull Button btnSendCode,
      @NonNull EditText etCode, @NonNull EditText etPhone, @NonNull ImageView ivTextLogo,
      @NonNull LinearLayout linearLayout5, @NonNull LinearLayout ll, @NonNull LinearLayout ll2,
      @NonNull LinearLayout llResend, @NonNull LinearLayout llSend,
      @NonNull ContentLoadingProgressBar pbPhoneConfirmation, @NonNull TextView tv,
      @NonNull TextView tvCode, @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvRegistration,
      @NonNull TextView tvRemaining) {
    this.rootView = rootView;
    this.btnEnter = btnEnter;
    this.btnGetCode = btnGetCode;
    this.btnSendCode = btnSendCode;
    this.etCode = etCode;
    this.etPhone = etPhone;
    this.ivTextLogo = ivTextLogo;
    this.linearLayout5 = linearLayout5;
    this.ll = ll;
    this.ll2 = ll2;
    this.llResend = llResend;
    this.llSend = llSend;
    this.pbPhoneConfirmation = pbPhoneConfirmation;
    this.tv = tv;
    this.tvCode = tvCode;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvRegistration = tvRegistration;
    this.tvRemaining = tvRemaining;
  }

  /**
   * Returns the same ConstraintLayout that bind received, so fragments can return it as their
   * content view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommonPhoneConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root is not attached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommonPhoneConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params for the root during inflation, and attaching
    // is done explicitly by addView. This keeps one code path for both attach cases. With
    // attachToParent true the parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_common_phone_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommonPhoneConfirmationBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching and breaks out of the block on a null result. As a
    // result, id always holds the id of the failing lookup once control reaches the code after the
    // block.
    missingId: {
      id = R.id.btn_enter;
      Button btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.btn_getCode;
      Button btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btn_sendCode;
      Button btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      // Worked case: if btn_enter, btn_getCode and btn_sendCode are found but et_code is missing,
      // control breaks here with id set to R.id.et_code. The message then ends with the resource
      // name id/et_code.
      id = R.id.et_code;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.iv_textLogo;
      ImageView ivTextLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTextLogo == null) {
        break missingId;
      }

      id = R.id.linearLayout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      // This field and several others keep their layout ids as names; renaming an id in the layout
      // renames the matching field callers use.
      id = R.id.ll;
      LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
      if (ll == null) {
        break missingId;
      }

      id = R.id.ll2;
      LinearLayout ll2 = ViewBindings.findChildViewById(rootView, id);
      if (ll2 == null) {
        break missingId;
      }

      id = R.id.ll_resend;
      LinearLayout llResend = ViewBindings.findChildViewById(rootView, id);
      if (llResend == null) {
        break missingId;
      }

      id = R.id.ll_send;
      LinearLayout llSend = ViewBindings.findChildViewById(rootView, id);
      if (llSend == null) {
        break missingId;
      }

      // The progress bar is looked up as ContentLoadingProgressBar; the layout must declare that
      // type for the field to hold the expected class.
      id = R.id.pb_phone_confirmation;
      ContentLoadingProgressBar pbPhoneConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (pbPhoneConfirmation == null) {
        break missingId;
      }

      id = R.id.tv;
      TextView tv = ViewBindings.findChildViewById(rootView, id);
      if (tv == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tv_privacyPolicy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tv_registration;
      TextView tvRegistration = ViewBindings.findChildViewById(rootView, id);
      if (tvRegistration == null) {
        break missingId;
      }

      id = R.id.tv_remaining;
      TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvRemaining == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups have succeeded. The cast requires the layout root
      // to be a ConstraintLayout and throws ClassCastException otherwise.
      return new FragmentCommonPhoneConfirmationBinding((ConstraintLayout) rootView, btnEnter,
          btnGetCode, btnSendCode, etCode, etPhone, ivTextLogo, linearLayout5, ll, ll2, llResend,
          llSend, pbPhoneConfirmation, tv, tvCode, tvPrivacyPolicy, tvRegistration, tvRemaining);
    }
    // Only reachable through a break. getResourceName turns the stored id into a
    // package:type/entry name for the message, and the missing view is reported as
    // NullPointerException rather than returning a binding that lacks views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
