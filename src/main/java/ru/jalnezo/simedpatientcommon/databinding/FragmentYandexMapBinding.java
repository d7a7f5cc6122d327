/*
 * Binds the fragment_yandex_map layout, whose root FrameLayout holds one required MapView from
 * Yandex MapKit. inflate builds the layout and passes its root to bind. bind casts the root and
 * looks up the map, and throws with the map's resource name if the map is absent.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.yandex.mapkit.mapview.MapView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentYandexMapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final MapView mapView;

  private FragmentYandexMapBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout frameLayout, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYandexMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYandexMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here, and attaching is done by hand below; that step
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_yandex_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYandexMapBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before the lookup, so a root of another type fails with ClassCastException
      // before the map is searched for; frameLayout and rootView end up as the same object.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      return new FragmentYandexMapBinding((FrameLayout) rootView, frameLayout, mapView);
    }
    // id can only be map_view here, since that lookup is the only break out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
