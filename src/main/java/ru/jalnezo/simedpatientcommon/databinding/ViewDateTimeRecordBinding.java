/*
 * Wraps the view_date_time_record layout as a ConstraintLayout root with eleven required children:
 * two ChipGroups, two FrameLayouts, two ImageViews, two ProgressBars and three TextViews. The
 * inflate overloads inflate the layout and delegate to bind. bind looks the children up one by one
 * in a fixed order and builds the holder only after all eleven are found, so its public fields are
 * all set once construction succeeds. Because the lookup stops at the first missing child, the
 * order of checks decides which id the NullPointerException reports.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;

import ru.jalnezo.simedpatientcommon.R;

public final class ViewDateTimeRecordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ChipGroup chipGroupDate;

  @NonNull
  public final ChipGroup chipGroupTime;

  @NonNull
  public final FrameLayout frameDate;

  @NonNull
  public final FrameLayout frameTime;

  @NonNull
  public final ImageView ivLeft;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final ProgressBar pbDate;

  @NonNull
  public final ProgressBar pbTime;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView tvFrameFreeDate;

  @NonNull
  public final TextView tvFrameTime;

  /**
   * Private, so bind is the only way to get an instance and every argument has already been
   * checked for null.
   */
  private ViewDateTimeRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ChipGroup chipGroupDate, @NonNull ChipGroup chipGroupTime,
      @NonNull FrameLayout frameDate, @NonNull FrameLayout frameTime, @NonNull ImageView ivLeft,
      @NonNull ImageView ivRight, @NonNull ProgressBar pbDate, @NonNull ProgressBar pbTime,
      @NonNull TextView textView10, @NonNull TextView tvFrameFreeDate,
      @NonNull TextView tvFrameTime) {
    this.rootView = rootView;
    this.chipGroupDate = chipGroupDate;
    this.chipGroupTime = chipGroupTime;
    this.frameDate = frameDate;
    this.frameTime = frameTime;
    this.ivLeft = ivLeft;
    this.ivRight = ivRight;
    this.pbDate = pbDate;
    this.pbTime = pbTime;
    this.textView10 = textView10;
    this.tvFrameFreeDate = tvFrameFreeDate;
    this.tvFrameTime = tvFrameTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDateTimeRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent for layout params and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDateTimeRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only shapes the root's layout params; attaching is a separate step and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_date_time_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDateTimeRecordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run in the same order as the constructor's parameters. For example, if frame_date
      // and iv_left are both missing, the check for frame_date comes first, so the message names
      // frame_date and iv_left is never looked up.
      id = R.id.chipGroup_date;
      ChipGroup chipGroupDate = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupDate == null) {
        break missingId;
      }

      id = R.id.chipGroup_time;
      ChipGroup chipGroupTime = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupTime == null) {
        break missingId;
      }

      id = R.id.frame_date;
      FrameLayout frameDate = ViewBindings.findChildViewById(rootView, id);
      if (frameDate == null) {
        break missingId;
      }

      id = R.id.frame_time;
      FrameLayout frameTime = ViewBindings.findChildViewById(rootView, id);
      if (frameTime == null) {
        break missingId;
      }

      id = R.id.iv_left;
      ImageView ivLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivLeft == null) {
        break missingId;
      }

      id = R.id.iv_right;
      ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.pb_date;
      // ProgressBar lookups follow the image views; a missing pb_date is only reported once all
      // six earlier children were found.
      ProgressBar pbDate = ViewBindings.findChildViewById(rootView, id);
      if (pbDate == null) {
        break missingId;
      }

      id = R.id.pb_time;
      ProgressBar pbTime = ViewBindings.findChildViewById(rootView, id);
      if (pbTime == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.tv_frame_free_date;
      TextView tvFrameFreeDate = ViewBindings.findChildViewById(rootView, id);
      if (tvFrameFreeDate == null) {
        break missingId;
      }

      id = R.id.tv_frame_time;
      TextView tvFrameTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFrameTime == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; other root types throw ClassCastException after all
      // eleven lookups succeed.
      return new ViewDateTimeRecordBinding((ConstraintLayout) rootView, chipGroupDate,
          chipGroupTime, frameDate, frameTime, ivLeft, ivRight, pbDate, pbTime, textView10,
          tvFrameFreeDate, tvFrameTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
