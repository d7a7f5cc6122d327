/*
 * Gives typed access to the views of the fragment_clinic_services layout: a home button, an
 * all-doctors button, a RecyclerView, a search field and icon, and a doctor-name text. inflate
 * builds the tree and passes its root to bind. bind finds the six child views in turn and fails on
 * the first one that is missing. The root must be a ScrollView. It is stored twice, as rootView
 * and as nestedscrollview.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentClinicServicesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button commBtnHome;

  @NonNull
  public final Button commDoctorsBtnAllDoctors;

  @NonNull
  public final RecyclerView commDoctorsRv;

  @NonNull
  public final EditText commServiceEtSearch;

  @NonNull
  public final ImageView commServiceIvSearch;

  @NonNull
  public final TextView commServicesTvDoctorName;

  /**
   * Holds the root itself as a plain ScrollView; bind fills it by casting the root, not by a child
   * lookup.
   */
  @NonNull
  public final ScrollView nestedscrollview;

  /**
   * Private so that construction happens only in bind, once all six children are known to exist.
   */
  private FragmentClinicServicesBinding(@NonNull ScrollView rootView, @NonNull Button commBtnHome,
      @NonNull Button commDoctorsBtnAllDoctors, @NonNull RecyclerView commDoctorsRv,
      @NonNull EditText commServiceEtSearch, @NonNull ImageView commServiceIvSearch,
      @NonNull TextView commServicesTvDoctorName, @NonNull ScrollView nestedscrollview) {
    this.rootView = rootView;
    this.commBtnHome = commBtnHome;
    this.commDoctorsBtnAllDoctors = commDoctorsBtnAllDoctors;
    this.commDoctorsRv = commDoctorsRv;
    this.commServiceEtSearch = commServiceEtSearch;
    this.commServiceIvSearch = commServiceIvSearch;
    this.commServicesTvDoctorName = commServicesTvDoctorName;
    this.nestedscrollview = nestedscrollview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClinicServicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and with no parent, so no container layout params are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClinicServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root during inflation, and attaching is done
    // explicitly afterwards. With attachToParent true the parent must be non-null, because addView
    // is called on it.
    View root = inflater.inflate(R.layout.fragment_clinic_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClinicServicesBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes id before it searches, so on a break id identifies the failing view. For
    // example, a layout without comm_service_iv_search stops there, after the first four lookups
    // have passed, and the error names that id.
    missingId: {
      id = R.id.comm_btn_home;
      Button commBtnHome = ViewBindings.findChildViewById(rootView, id);
      if (commBtnHome == null) {
        break missingId;
      }

      id = R.id.comm_doctors_btn_all_doctors;
      Button commDoctorsBtnAllDoctors = ViewBindings.findChildViewById(rootView, id);
      if (commDoctorsBtnAllDoctors == null) {
        break missingId;
      }

      id = R.id.comm_doctors_rv;
      RecyclerView commDoctorsRv = ViewBindings.findChildViewById(rootView, id);
      if (commDoctorsRv == null) {
        break missingId;
      }

      id = R.id.comm_service_et_search;
      EditText commServiceEtSearch = ViewBindings.findChildViewById(rootView, id);
      if (commServiceEtSearch == null) {
        break missingId;
      }

      id = R.id.comm_service_iv_search;
      ImageView commServiceIvSearch = ViewBindings.findChildViewById(rootView, id);
      if (commServiceIvSearch == null) {
        break missingId;
      }

      id = R.id.comm_services_tv_doctor_name;
      TextView commServicesTvDoctorName = ViewBindings.findChildViewById(rootView, id);
      if (commServicesTvDoctorName == null) {
        break missingId;
      }

      // No lookup is done for this view because it is the root; a root that is not a ScrollView
      // throws ClassCastException here.
      ScrollView nestedscrollview = (ScrollView) rootView;

      return new FragmentClinicServicesBinding((ScrollView) rootView, commBtnHome,
          commDoctorsBtnAllDoctors, commDoctorsRv, commServiceEtSearch, commServiceIvSearch,
          commServicesTvDoctorName, nestedscrollview);
    }
    // Only reached by a break. The id is turned into its resource name, and the problem is
    // reported as NullPointerException rather than as a binding with missing views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
