/*
 * Binds the fragment_reception_records layout, whose ConstraintLayout root holds a button, a
 * NestedScrollView, a progress bar and a RecyclerView. inflate builds the layout and passes the
 * root to bind. bind looks up the four ids in order and throws a NullPointerException naming the
 * first missing one; otherwise it returns an instance whose public fields are all non-null.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentReceptionRecordsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final ProgressBar pbRecords;

  @NonNull
  public final RecyclerView rvRecords;

  /**
   * Private, so bind is the only way to create an instance, and it has null-checked each view.
   */
  private FragmentReceptionRecordsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnRecord, @NonNull NestedScrollView nestedScrollView,
      @NonNull ProgressBar pbRecords, @NonNull RecyclerView rvRecords) {
    this.rootView = rootView;
    this.btnRecord = btnRecord;
    this.nestedScrollView = nestedScrollView;
    this.pbRecords = pbRecords;
    this.rvRecords = rvRecords;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReceptionRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceptionRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams; attaching is done below, so bind always receives the
    // layout root.
    View root = inflater.inflate(R.layout.fragment_reception_records, parent, false);
    // attachToParent true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReceptionRecordsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // btn_record is checked first, so it is named when it is missing along with any of the other
      // three.
      id = R.id.btn_record;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      // Here the NestedScrollView is a child found by id, unlike fragment_problems, where it is
      // the root.
      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.pb_records;
      ProgressBar pbRecords = ViewBindings.findChildViewById(rootView, id);
      if (pbRecords == null) {
        break missingId;
      }

      id = R.id.rv_records;
      RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
      if (rvRecords == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other type throws ClassCastException after all
      // four lookups.
      return new FragmentReceptionRecordsBinding((ConstraintLayout) rootView, btnRecord,
          nestedScrollView, pbRecords, rvRecords);
    }
    // Gives the message the id's package:type/entry name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
