/*
 * Gives typed access to the views of the fragment_clinic_service layout: a home button, a record
 * button, and text views for the doctor name and for a service's code, description, name and
 * price. The inflate overloads build the tree and then call bind. bind resolves all seven children
 * in a fixed order and builds the instance only if every one is present. The root must be a
 * LinearLayout, and getRoot returns that same object.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentClinicServiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button commBtnHome;

  @NonNull
  public final Button commServiceBtnRecord;

  @NonNull
  public final TextView commServiceTvDoctorName;

  @NonNull
  public final TextView commServiceTvServiceCode;

  @NonNull
  public final TextView commServiceTvServiceDescription;

  @NonNull
  public final TextView commServiceTvServiceName;

  @NonNull
  public final TextView commServiceTvServicePrice;

  /**
   * Private, so every instance passes through the lookups in bind first; each field is final and
   * set once here.
   */
  private FragmentClinicServiceBinding(@NonNull LinearLayout rootView,
      @NonNull Button commBtnHome, @NonNull Button commServiceBtnRecord,
      @NonNull TextView commServiceTvDoctorName, @NonNull TextView commServiceTvServiceCode,
      @NonNull TextView commServiceTvServiceDescription, @NonNull TextView commServiceTvServiceName,
      @NonNull TextView commServiceTvServicePrice) {
    this.rootView = rootView;
    this.commBtnHome = commBtnHome;
    this.commServiceBtnRecord = commServiceBtnRecord;
    this.commServiceTvDoctorName = commServiceTvDoctorName;
    this.commServiceTvServiceCode = commServiceTvServiceCode;
    this.commServiceTvServiceDescription = commServiceTvServiceDescription;
    this.commServiceTvServiceName = commServiceTvServiceName;
    this.commServiceTvServicePrice = commServiceTvServicePrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClinicServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for callers with no container: it inflates detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClinicServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the inflater can create layout params suited to it, but attaching is
    // done separately through addView. This is why a null parent is only allowed when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.fragment_clinic_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClinicServiceBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as an early exit: any null lookup breaks out with id still holding
    // the id being searched. If comm_btn_home and comm_service_btn_record are found but
    // comm_service_tv_doctor_name is not, the exception names comm_service_tv_doctor_name.
    missingId: {
      id = R.id.comm_btn_home;
      Button commBtnHome = ViewBindings.findChildViewById(rootView, id);
      if (commBtnHome == null) {
        break missingId;
      }

      id = R.id.comm_service_btn_record;
      Button commServiceBtnRecord = ViewBindings.findChildViewById(rootView, id);
      if (commServiceBtnRecord == null) {
        break missingId;
      }

      id = R.id.comm_service_tv_doctor_name;
      TextView commServiceTvDoctorName = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvDoctorName == null) {
        break missingId;
      }

      id = R.id.comm_service_tv_service_code;
      TextView commServiceTvServiceCode = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvServiceCode == null) {
        break missingId;
      }

      id = R.id.comm_service_tv_service_description;
      TextView commServiceTvServiceDescription = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvServiceDescription == null) {
        break missingId;
      }

      id = R.id.comm_service_tv_service_name;
      TextView commServiceTvServiceName = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvServiceName == null) {
        break missingId;
      }

      id = R.id.comm_service_tv_service_price;
      TextView commServiceTvServicePrice = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvServicePrice == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed. The cast assumes the root is a LinearLayout
      // and throws ClassCastException otherwise.
      return new FragmentClinicServiceBinding((LinearLayout) rootView, commBtnHome,
          commServiceBtnRecord, commServiceTvDoctorName, commServiceTvServiceCode,
          commServiceTvServiceDescription, commServiceTvServiceName, commServiceTvServicePrice);
    }
    // The message uses the resource name rather than the raw integer, so a maintainer can see
    // which layout id is absent from fragment_clinic_services' sibling layout
    // fragment_clinic_service.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
