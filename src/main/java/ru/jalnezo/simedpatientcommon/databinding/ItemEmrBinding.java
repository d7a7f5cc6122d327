/*
 * Binds the item_emr layout, a ConstraintLayout row with a download button and five text views for
 * branch, date, doctor, documents and worker. inflate creates the row, adds it to a parent if
 * asked to, and then calls bind. bind checks the six children in order and throws at the first
 * missing id, so callers can use every field without null checks.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ItemEmrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDownload;

  @NonNull
  public final TextView tvBranch;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDoctor;

  @NonNull
  public final TextView tvDocuments;

  @NonNull
  public final TextView tvWorker;

  private ItemEmrBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnDownload,
      @NonNull TextView tvBranch, @NonNull TextView tvDate, @NonNull TextView tvDoctor,
      @NonNull TextView tvDocuments, @NonNull TextView tvWorker) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.tvBranch = tvBranch;
    this.tvDate = tvDate;
    this.tvDoctor = tvDoctor;
    this.tvDocuments = tvDocuments;
    this.tvWorker = tvWorker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEmrBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEmrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching is done in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_emr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEmrBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the failed one; with tv_doctor missing,
    // btn_download, tv_branch and tv_date pass and the message names tv_doctor.
    missingId: {
      id = R.id.btn_download;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.tv_branch;
      TextView tvBranch = ViewBindings.findChildViewById(rootView, id);
      if (tvBranch == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_doctor;
      TextView tvDoctor = ViewBindings.findChildViewById(rootView, id);
      if (tvDoctor == null) {
        break missingId;
      }

      id = R.id.tv_documents;
      TextView tvDocuments = ViewBindings.findChildViewById(rootView, id);
      if (tvDocuments == null) {
        break missingId;
      }

      id = R.id.tv_worker;
      TextView tvWorker = ViewBindings.findChildViewById(rootView, id);
      if (tvWorker == null) {
        break missingId;
      }

      // The root is cast only after all six children are found, so a root that is not a
      // ConstraintLayout throws ClassCastException here.
      return new ItemEmrBinding((ConstraintLayout) rootView, btnDownload, tvBranch, tvDate,
          tvDoctor, tvDocuments, tvWorker);
    }
    // Reached only through a break; getResourceName gives the readable package:type/name form of
    // the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
