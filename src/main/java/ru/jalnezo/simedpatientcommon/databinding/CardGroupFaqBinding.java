/*
 * Wraps the card_group_faq layout in a typed holder for its views. inflate builds the view tree
 * from R.layout.card_group_faq and always hands it to bind. bind looks up each required child by
 * ID and passes them all to the private constructor. The root must be a CardView, and card refers
 * to that same root object, so getRoot() and card return the same view. A missing child makes bind
 * throw, so it never returns a binding with null fields.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class CardGroupFaqBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final AppCompatImageView imageCollapseArrow;

  @NonNull
  public final LinearLayout layoutGroup;

  @NonNull
  public final RecyclerView recyclerView;

  private CardGroupFaqBinding(@NonNull CardView rootView, @NonNull CardView card,
      @NonNull TextView groupName, @NonNull AppCompatImageView imageCollapseArrow,
      @NonNull LinearLayout layoutGroup, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.card = card;
    this.groupName = groupName;
    this.imageCollapseArrow = imageCollapseArrow;
    this.layoutGroup = layoutGroup;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing, so the caller must add getRoot() to a container
   * itself.
   */
  @NonNull
  public static CardGroupFaqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardGroupFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than the parent, which bind
    // needs; attaching is then done by hand below. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.card_group_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardGroupFaqBinding bind(@NonNull View rootView) {
    // The root itself is the card, not a child found by ID; the cast throws ClassCastException if
    // the layout root is not a CardView.
    CardView card = (CardView) rootView;

    int id;
    // Each step stores the ID before its lookup, so a break leaves id naming the first missing
    // view; the order is fixed, so only that first one is reported.
    missingId: {
      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.image_collapse_arrow;
      AppCompatImageView imageCollapseArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageCollapseArrow == null) {
        break missingId;
      }

      id = R.id.layout_group;
      LinearLayout layoutGroup = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroup == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new CardGroupFaqBinding((CardView) rootView, card, groupName, imageCollapseArrow,
          layoutGroup, recyclerView);
    }
    // Turns the numeric ID into its full resource name for the message; a missing
    // image_collapse_arrow, for example, gives a name ending in id/image_collapse_arrow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
