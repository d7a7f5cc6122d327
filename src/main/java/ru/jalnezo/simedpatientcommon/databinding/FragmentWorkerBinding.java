/*
 * Binds the worker screen layout, whose LinearLayout root must hold thirteen children: two
 * Buttons, nine TextViews, a CircleImageView and a RecyclerView. inflate creates the tree from the
 * layout resource and passes its root to bind, and bind may also be applied to a tree that already
 * exists. bind resolves the children one by one in a fixed order and stops at the first one that
 * is absent, turning that ID into a resource name for the exception message. All fields are final
 * and set once by the private constructor, so a binding is either complete or never created.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkerBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot as the ViewBinding
   * interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button andromedaBtnHome;

  @NonNull
  public final TextView andromedaWorkerDescription;

  @NonNull
  public final TextView andromedaWorkerFio;

  @NonNull
  public final CircleImageView andromedaWorkerImage;

  @NonNull
  public final TextView andromedaWorkerQualification;

  @NonNull
  public final RecyclerView andromedaWorkerRvServices;

  @NonNull
  public final TextView andromedaWorkerServices;

  @NonNull
  public final TextView andromedaWorkerSpecialization;

  @NonNull
  public final TextView andromedaWorkerWithAdult;

  @NonNull
  public final Button btnReceptionRecord;

  @NonNull
  public final TextView titleWorkerDescription;

  @NonNull
  public final TextView titleWorkerRvServices;

  @NonNull
  public final TextView tvFreeDayWorker;

  /**
   * Only bind calls this, after every lookup has succeeded. Parameter order must match that call
   * exactly: nine of the arguments are TextViews, so swapping two of them would still compile but
   * would wire the wrong views to the fields.
   */
  private FragmentWorkerBinding(@NonNull LinearLayout rootView,
      @NonNull Button andromedaBtnHome, @NonNull TextView andromedaWorkerDescription,
      @NonNull TextView andromedaWorkerFio, @NonNull CircleImageView andromedaWorkerImage,
      @NonNull TextView andromedaWorkerQualification,
      @NonNull RecyclerView andromedaWorkerRvServices, @NonNull TextView andromedaWorkerServices,
      @NonNull TextView andromedaWorkerSpecialization,
      @NonNull TextView andromedaWorkerWithAdult, @NonNull Button btnReceptionRecord,
      @NonNull TextView titleWorkerDescription, @NonNull TextView titleWorkerRvServices,
      @NonNull TextView tvFreeDayWorker) {
    this.rootView = rootView;
    this.andromedaBtnHome = andromedaBtnHome;
    this.andromedaWorkerDescription = andromedaWorkerDescription;
    this.andromedaWorkerFio = andromedaWorkerFio;
    this.andromedaWorkerImage = andromedaWorkerImage;
    this.andromedaWorkerQualification = andromedaWorkerQualification;
    this.andromedaWorkerRvServices = andromedaWorkerRvServices;
    this.andromedaWorkerServices = andromedaWorkerServices;
    this.andromedaWorkerSpecialization = andromedaWorkerSpecialization;
    this.andromedaWorkerWithAdult = andromedaWorkerWithAdult;
    this.btnReceptionRecord = btnReceptionRecord;
    this.titleWorkerDescription = titleWorkerDescription;
    this.titleWorkerRvServices = titleWorkerRvServices;
    this.tvFreeDayWorker = tvFreeDayWorker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached, so
    // the caller must place getRoot() in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the root while parent still supplies layout params;
    // the manual addView below runs only when attachToParent is true and fails if parent is null.
    View root = inflater.inflate(R.layout.fragment_worker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkerBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so its last value survives the break; since each
    // step assigns id before its lookup, after a break it holds exactly the ID that was not found.
    int id;
    missingId: {
      // Lookups run in this order and the first miss ends the search: if andromeda_worker_fio is
      // absent, id stays R.id.andromeda_worker_fio and the image and every later view are never
      // looked up.
      id = R.id.andromeda_btn_home;
      Button andromedaBtnHome = ViewBindings.findChildViewById(rootView, id);
      if (andromedaBtnHome == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_description;
      TextView andromedaWorkerDescription = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerDescription == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_fio;
      TextView andromedaWorkerFio = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerFio == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_image;
      CircleImageView andromedaWorkerImage = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerImage == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_qualification;
      TextView andromedaWorkerQualification = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerQualification == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_rv_services;
      RecyclerView andromedaWorkerRvServices = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerRvServices == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_services;
      TextView andromedaWorkerServices = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerServices == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_specialization;
      TextView andromedaWorkerSpecialization = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerSpecialization == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_with_adult;
      TextView andromedaWorkerWithAdult = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerWithAdult == null) {
        break missingId;
      }

      id = R.id.btn_reception_record;
      Button btnReceptionRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnReceptionRecord == null) {
        break missingId;
      }

      id = R.id.title_worker_description;
      TextView titleWorkerDescription = ViewBindings.findChildViewById(rootView, id);
      if (titleWorkerDescription == null) {
        break missingId;
      }

      id = R.id.title_worker_rv_services;
      TextView titleWorkerRvServices = ViewBindings.findChildViewById(rootView, id);
      if (titleWorkerRvServices == null) {
        break missingId;
      }

      id = R.id.tv_free_day_worker;
      TextView tvFreeDayWorker = ViewBindings.findChildViewById(rootView, id);
      if (tvFreeDayWorker == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; a tree with another root type passed
      // to bind fails here with a ClassCastException instead of the missing-view error.
      return new FragmentWorkerBinding((LinearLayout) rootView, andromedaBtnHome,
          andromedaWorkerDescription, andromedaWorkerFio, andromedaWorkerImage,
          andromedaWorkerQualification, andromedaWorkerRvServices, andromedaWorkerServices,
          andromedaWorkerSpecialization, andromedaWorkerWithAdult, btnReceptionRecord,
          titleWorkerDescription, titleWorkerRvServices, tvFreeDayWorker);
    }
    // getResourceName gives the package-qualified name, in the form package:id/entry, so the
    // message shows the layout ID rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
