/*
 * Binds the item_doctor layout, a LinearLayout row with a text view, an image view and a
 * tv_match_service text view. bind finds the three children by id and uses the root itself as
 * layoutClick. It throws, naming the id, at the first child it cannot find.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ItemDoctorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commDoctoritemTvText;

  @NonNull
  public final ImageView im1;

  /**
   * Same LinearLayout as rootView; bind takes it from the cast root rather than from a lookup.
   */
  @NonNull
  public final LinearLayout layoutClick;

  @NonNull
  public final TextView tvMatchService;

  private ItemDoctorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commDoctoritemTvText, @NonNull ImageView im1,
      @NonNull LinearLayout layoutClick, @NonNull TextView tvMatchService) {
    this.rootView = rootView;
    this.commDoctoritemTvText = commDoctoritemTvText;
    this.im1 = im1;
    this.layoutClick = layoutClick;
    this.tvMatchService = tvMatchService;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDoctorBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDoctorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching is done by hand next and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_doctor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDoctorBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the missing id; if only tv_match_service is
    // absent, the text and im1 lookups pass and the message names tv_match_service.
    missingId: {
      id = R.id.comm_doctoritem_tv_text;
      TextView commDoctoritemTvText = ViewBindings.findChildViewById(rootView, id);
      if (commDoctoritemTvText == null) {
        break missingId;
      }

      id = R.id.im1;
      ImageView im1 = ViewBindings.findChildViewById(rootView, id);
      if (im1 == null) {
        break missingId;
      }

      // The root is cast between lookups, so a root of another type throws ClassCastException
      // after im1 is found.
      LinearLayout layoutClick = (LinearLayout) rootView;

      id = R.id.tv_match_service;
      TextView tvMatchService = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchService == null) {
        break missingId;
      }

      return new ItemDoctorBinding((LinearLayout) rootView, commDoctoritemTvText, im1, layoutClick,
          tvMatchService);
    }
    // Reached only through a break, with id naming the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
