/*
 * Binds the fragment_yandex_map_full layout: a ConstraintLayout root holding a map view, a
 * floating location button, a card, a close icon, two buttons and four branch text views for name,
 * address, working time and its title. inflate builds the layout and hands the root to bind. bind
 * looks up the ten children by id in a fixed order and builds the binding only if every one is
 * found. Callers can treat every field as present, because a missing child ends in a
 * NullPointerException naming its id and no half-filled object is ever returned.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yandex.mapkit.mapview.MapView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentYandexMapFullBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBuildRoute;

  @NonNull
  public final Button btnOpenYandexMap;

  /**
   * Looked up from the root like every other child, so the text views after it are found by id
   * wherever they sit in the tree.
   */
  @NonNull
  public final CardView cardInfoBranch;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView mapBranchAddress;

  @NonNull
  public final TextView mapBranchName;

  @NonNull
  public final TextView mapBranchWorkTime;

  @NonNull
  public final TextView mapBranchWorkTimeTitle;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final FloatingActionButton userLocationFab;

  private FragmentYandexMapFullBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnBuildRoute, @NonNull Button btnOpenYandexMap,
      @NonNull CardView cardInfoBranch, @NonNull ImageView ivClose,
      @NonNull TextView mapBranchAddress, @NonNull TextView mapBranchName,
      @NonNull TextView mapBranchWorkTime, @NonNull TextView mapBranchWorkTimeTitle,
      @NonNull MapView mapView, @NonNull FloatingActionButton userLocationFab) {
    this.rootView = rootView;
    this.btnBuildRoute = btnBuildRoute;
    this.btnOpenYandexMap = btnOpenYandexMap;
    this.cardInfoBranch = cardInfoBranch;
    this.ivClose = ivClose;
    this.mapBranchAddress = mapBranchAddress;
    this.mapBranchName = mapBranchName;
    this.mapBranchWorkTime = mapBranchWorkTime;
    this.mapBranchWorkTimeTitle = mapBranchWorkTimeTitle;
    this.mapView = mapView;
    this.userLocationFab = userLocationFab;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYandexMapFullBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYandexMapFullBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_yandex_map_full, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYandexMapFullBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so the lookup that returns null leaves its own id
    // for the message; with the close icon missing, btn_build_route, btn_open_yandex_map and
    // card_info_branch pass and the message names iv_close.
    missingId: {
      id = R.id.btn_build_route;
      Button btnBuildRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnBuildRoute == null) {
        break missingId;
      }

      id = R.id.btn_open_yandex_map;
      Button btnOpenYandexMap = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenYandexMap == null) {
        break missingId;
      }

      id = R.id.card_info_branch;
      CardView cardInfoBranch = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoBranch == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.map_branch_address;
      TextView mapBranchAddress = ViewBindings.findChildViewById(rootView, id);
      if (mapBranchAddress == null) {
        break missingId;
      }

      id = R.id.map_branch_name;
      TextView mapBranchName = ViewBindings.findChildViewById(rootView, id);
      if (mapBranchName == null) {
        break missingId;
      }

      id = R.id.map_branch_work_time;
      TextView mapBranchWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (mapBranchWorkTime == null) {
        break missingId;
      }

      id = R.id.map_branch_work_time_title;
      TextView mapBranchWorkTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapBranchWorkTimeTitle == null) {
        break missingId;
      }

      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.user_location_fab;
      FloatingActionButton userLocationFab = ViewBindings.findChildViewById(rootView, id);
      if (userLocationFab == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of another type passes all ten
      // lookups and then throws ClassCastException here.
      return new FragmentYandexMapFullBinding((ConstraintLayout) rootView, btnBuildRoute,
          btnOpenYandexMap, cardInfoBranch, ivClose, mapBranchAddress, mapBranchName,
          mapBranchWorkTime, mapBranchWorkTimeTitle, mapView, userLocationFab);
    }
    // Reached only through a break; getResourceName gives the readable package:type/name form of
    // the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
