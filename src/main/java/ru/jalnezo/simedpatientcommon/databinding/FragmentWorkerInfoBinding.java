/*
 * Binds the worker info layout, a LinearLayout root holding twelve required children: nine
 * TextViews, a CircleImageView, a RecyclerView and an ImageView under iv_close. Callers get an
 * instance from inflate, which inflates the layout resource and forwards the root to bind, or from
 * bind on a tree they already have. bind checks each child in turn and throws on the first one
 * that is missing, so the public final fields are never null on a returned binding.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkerInfoBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot and cast from the view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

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
  public final ImageView ivClose;

  @NonNull
  public final TextView titleWorkerDescription;

  @NonNull
  public final TextView titleWorkerRvServices;

  @NonNull
  public final TextView tvFreeDayWorker;

  /**
   * Called only from bind once all twelve lookups have succeeded. The argument order in that call
   * must follow this parameter list, since most parameters are TextViews and a swap would compile
   * unnoticed.
   */
  private FragmentWorkerInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView andromedaWorkerDescription, @NonNull TextView andromedaWorkerFio,
      @NonNull CircleImageView andromedaWorkerImage,
      @NonNull TextView andromedaWorkerQualification,
      @NonNull RecyclerView andromedaWorkerRvServices, @NonNull TextView andromedaWorkerServices,
      @NonNull TextView andromedaWorkerSpecialization,
      @NonNull TextView andromedaWorkerWithAdult, @NonNull ImageView ivClose,
      @NonNull TextView titleWorkerDescription, @NonNull TextView titleWorkerRvServices,
      @NonNull TextView tvFreeDayWorker) {
    this.rootView = rootView;
    this.andromedaWorkerDescription = andromedaWorkerDescription;
    this.andromedaWorkerFio = andromedaWorkerFio;
    this.andromedaWorkerImage = andromedaWorkerImage;
    this.andromedaWorkerQualification = andromedaWorkerQualification;
    this.andromedaWorkerRvServices = andromedaWorkerRvServices;
    this.andromedaWorkerServices = andromedaWorkerServices;
    this.andromedaWorkerSpecialization = andromedaWorkerSpecialization;
    this.andromedaWorkerWithAdult = andromedaWorkerWithAdult;
    this.ivClose = ivClose;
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
  public static FragmentWorkerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root is neither attached nor given layout params from a
    // container; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so attaching is done below only on request;
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_worker_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkerInfoBinding bind(@NonNull View rootView) {
    // id lives outside the labeled block and is set before each lookup, so after any break it
    // still identifies the view that was not found.
    int id;
    missingId: {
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

      // ivClose is checked after andromeda_worker_with_adult; if both were absent, the error would
      // name andromeda_worker_with_adult, because the search stops at the first miss.
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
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

      // The cast requires the layout root to be a LinearLayout; passing bind a tree with another
      // root type throws ClassCastException here.
      return new FragmentWorkerInfoBinding((LinearLayout) rootView, andromedaWorkerDescription,
          andromedaWorkerFio, andromedaWorkerImage, andromedaWorkerQualification,
          andromedaWorkerRvServices, andromedaWorkerServices, andromedaWorkerSpecialization,
          andromedaWorkerWithAdult, ivClose, titleWorkerDescription, titleWorkerRvServices,
          tvFreeDayWorker);
    }
    // Turns the numeric ID into its resource name, such as package:id/iv_close, so the message
    // names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
