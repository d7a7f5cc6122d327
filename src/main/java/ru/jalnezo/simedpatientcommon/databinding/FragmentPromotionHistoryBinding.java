/*
 * Binds the fragment_promotion_history layout, whose RelativeLayout root holds an image, a button,
 * a progress bar, two texts and three LinearLayouts. inflate builds the layout and hands its root
 * to bind. bind looks up eight ids in a fixed order. It stops at the first absent one with a
 * NullPointerException naming it, and otherwise passes all eight views to the private constructor,
 * so every public field is non-null.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentPromotionHistoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView advertisingBlockImage;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final LinearLayout leftLayoutClick;

  @NonNull
  public final ProgressBar pbPromotionHistory;

  @NonNull
  public final LinearLayout promotionHistoryLayout;

  @NonNull
  public final TextView promotionHistoryText;

  @NonNull
  public final TextView promotionHistoryTitle;

  @NonNull
  public final LinearLayout rigthLayoutClick;

  /**
   * Private; each argument reaching it has already passed a null check in bind.
   */
  private FragmentPromotionHistoryBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView advertisingBlockImage, @NonNull Button btnRecord,
      @NonNull LinearLayout leftLayoutClick, @NonNull ProgressBar pbPromotionHistory,
      @NonNull LinearLayout promotionHistoryLayout, @NonNull TextView promotionHistoryText,
      @NonNull TextView promotionHistoryTitle, @NonNull LinearLayout rigthLayoutClick) {
    this.rootView = rootView;
    this.advertisingBlockImage = advertisingBlockImage;
    this.btnRecord = btnRecord;
    this.leftLayoutClick = leftLayoutClick;
    this.pbPromotionHistory = pbPromotionHistory;
    this.promotionHistoryLayout = promotionHistoryLayout;
    this.promotionHistoryText = promotionHistoryText;
    this.promotionHistoryTitle = promotionHistoryTitle;
    this.rigthLayoutClick = rigthLayoutClick;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPromotionHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPromotionHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams, so the returned view is the layout root even when it
    // is attached below.
    View root = inflater.inflate(R.layout.fragment_promotion_history, parent, false);
    // A true flag needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPromotionHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // The checks run in this order, so with advertising_block_image and btn_record both missing,
      // only advertising_block_image is reported.
      id = R.id.advertising_block_image;
      ImageView advertisingBlockImage = ViewBindings.findChildViewById(rootView, id);
      if (advertisingBlockImage == null) {
        break missingId;
      }

      // btn_record is the same id constant that fragment_reception_records looks up, because ids
      // are shared by name across layouts.
      id = R.id.btn_record;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.left_layout_click;
      LinearLayout leftLayoutClick = ViewBindings.findChildViewById(rootView, id);
      if (leftLayoutClick == null) {
        break missingId;
      }

      id = R.id.pb_promotion_history;
      ProgressBar pbPromotionHistory = ViewBindings.findChildViewById(rootView, id);
      if (pbPromotionHistory == null) {
        break missingId;
      }

      // promotion_history_layout is a child found by id, not the root; the root is the
      // RelativeLayout passed to bind.
      id = R.id.promotion_history_layout;
      LinearLayout promotionHistoryLayout = ViewBindings.findChildViewById(rootView, id);
      if (promotionHistoryLayout == null) {
        break missingId;
      }

      id = R.id.promotion_history_text;
      TextView promotionHistoryText = ViewBindings.findChildViewById(rootView, id);
      if (promotionHistoryText == null) {
        break missingId;
      }

      id = R.id.promotion_history_title;
      TextView promotionHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (promotionHistoryTitle == null) {
        break missingId;
      }

      // Looked up last, so it is reported only when all seven views before it exist.
      id = R.id.rigth_layout_click;
      LinearLayout rigthLayoutClick = ViewBindings.findChildViewById(rootView, id);
      if (rigthLayoutClick == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root and throws ClassCastException for any other root
      // type once all eight lookups have succeeded.
      return new FragmentPromotionHistoryBinding((RelativeLayout) rootView, advertisingBlockImage,
          btnRecord, leftLayoutClick, pbPromotionHistory, promotionHistoryLayout,
          promotionHistoryText, promotionHistoryTitle, rigthLayoutClick);
    }
    // id still holds the failed lookup's value, which is turned into its package:type/entry name
    // here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
