/*
 * Binds the fragment_advertising_promotion layout, rooted in a ScrollView, to four child views: a
 * button, an image and two text views. inflate produces the view tree and passes it to bind. bind
 * resolves the children in order and throws on the first one that is absent, so a returned binding
 * never holds a null field.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentAdvertisingPromotionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final ImageView commIv;

  @NonNull
  public final TextView commMessageText;

  @NonNull
  public final TextView tvHeader;

  private FragmentAdvertisingPromotionBinding(@NonNull ScrollView rootView,
      @NonNull Button btnRecord, @NonNull ImageView commIv, @NonNull TextView commMessageText,
      @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.btnRecord = btnRecord;
    this.commIv = commIv;
    this.commMessageText = commMessageText;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdvertisingPromotionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached, so root is the layout's own ScrollView; the optional
   * addView afterwards needs a non-null parent.
   */
  @NonNull
  public static FragmentAdvertisingPromotionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_advertising_promotion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdvertisingPromotionBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run btn_record, comm_iv, comm_message_text, tv_header. If both comm_iv and
    // tv_header were missing, only comm_iv would be reported, because the block exits at the first
    // failure.
    missingId: {
      id = R.id.btn_record;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.comm_iv;
      ImageView commIv = ViewBindings.findChildViewById(rootView, id);
      if (commIv == null) {
        break missingId;
      }

      id = R.id.comm_message_text;
      TextView commMessageText = ViewBindings.findChildViewById(rootView, id);
      if (commMessageText == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a wrong root type surfaces as
      // ClassCastException rather than as the missing-view message.
      return new FragmentAdvertisingPromotionBinding((ScrollView) rootView, btnRecord, commIv,
          commMessageText, tvHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
