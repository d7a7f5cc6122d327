/*
 * Holds typed references to the views of the fragment_problem_messages layout, so callers can
 * reach the message list, the input field and the icons without looking them up again. A caller
 * either calls inflate, which builds the layout and passes the new root to bind, or calls bind on
 * a view tree it already has. bind looks up thirteen child views by id in a fixed order and stops
 * at the first one that is absent, throwing a NullPointerException that names that id. When all
 * thirteen are found it passes them to the private constructor, so every public field of a built
 * instance is non-null.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentProblemMessagesBinding implements ViewBinding {
  /**
   * Private and reached through getRoot(). It is the same object that was passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout cl2;

  @NonNull
  public final ConstraintLayout constraintLayout2;

  @NonNull
  public final EditText etInputMessage;

  @NonNull
  public final FrameLayout frameLayout3;

  @NonNull
  public final ImageView ivAddFile;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final ImageView ivSend;

  @NonNull
  public final NestedScrollView nsv;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument.
   */
  private FragmentProblemMessagesBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cl2, @NonNull ConstraintLayout constraintLayout2,
      @NonNull EditText etInputMessage, @NonNull FrameLayout frameLayout3,
      @NonNull ImageView ivAddFile, @NonNull ImageView ivDelete, @NonNull ImageView ivImage,
      @NonNull ImageView ivSend, @NonNull NestedScrollView nsv, @NonNull RecyclerView rvMessages,
      @NonNull TextView tvCategory, @NonNull TextView tvMessage, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.cl2 = cl2;
    this.constraintLayout2 = constraintLayout2;
    this.etInputMessage = etInputMessage;
    this.frameLayout3 = frameLayout3;
    this.ivAddFile = ivAddFile;
    this.ivDelete = ivDelete;
    this.ivImage = ivImage;
    this.ivSend = ivSend;
    this.nsv = nsv;
    this.rvMessages = rvMessages;
    this.tvCategory = tvCategory;
    this.tvMessage = tvMessage;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The narrowed return type lets callers use the root as a ConstraintLayout without casting it.
    return rootView;
  }

  @NonNull
  public static FragmentProblemMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root is attached nowhere and has no parent to build its
    // LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProblemMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching LayoutParams. Attaching is
    // always false here and is done by addView below, so the inflater returns the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_problem_messages, parent, false);
    // attachToParent true requires a non-null parent; with a null parent, addView is called on
    // null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProblemMessagesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // Lookups run in this order, and only the first absent view is reported. If both iv_delete
      // and tv_status were missing, the message would name iv_delete.
      id = R.id.cl2;
      // findChildViewById searches below the root and returns null when nothing has the id. The
      // result takes the local variable's type, so a view of another class with this id fails with
      // a ClassCastException rather than a null.
      ConstraintLayout cl2 = ViewBindings.findChildViewById(rootView, id);
      if (cl2 == null) {
        break missingId;
      }

      id = R.id.constraintLayout2;
      ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout2 == null) {
        break missingId;
      }

      id = R.id.et_input_message;
      EditText etInputMessage = ViewBindings.findChildViewById(rootView, id);
      if (etInputMessage == null) {
        break missingId;
      }

      id = R.id.frameLayout3;
      FrameLayout frameLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout3 == null) {
        break missingId;
      }

      id = R.id.iv_add_file;
      ImageView ivAddFile = ViewBindings.findChildViewById(rootView, id);
      if (ivAddFile == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.iv_send;
      ImageView ivSend = ViewBindings.findChildViewById(rootView, id);
      if (ivSend == null) {
        break missingId;
      }

      id = R.id.nsv;
      NestedScrollView nsv = ViewBindings.findChildViewById(rootView, id);
      if (nsv == null) {
        break missingId;
      }

      id = R.id.rv_messages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tv_category;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast only after all thirteen lookups succeed, so a root of another type throws
      // ClassCastException here, not the missing-view exception.
      return new FragmentProblemMessagesBinding((ConstraintLayout) rootView, cl2,
          constraintLayout2, etInputMessage, frameLayout3, ivAddFile, ivDelete, ivImage, ivSend,
          nsv, rvMessages, tvCategory, tvMessage, tvStatus);
    }
    // getResourceName gives the id's full name in package:type/entry form, so the message shows a
    // readable name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that need to detect a layout lacking a required view must catch
    // NullPointerException, because that is the only exception thrown for it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
