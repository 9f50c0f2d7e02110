package com.zalreza.gogodroid.exploresearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;

/**
 * Sort picker for an explore search. Picking an option writes the sort into the shared searchData,
 * saves it and asks the parent to rebuild its results. Both parent and searchData must be set
 * before the dialog starts.
 */
public class ExploreSearchSortDialogFragment extends DialogFragment {
  public static final String FRAGMENT_TAG = "ExploreSearchSortDialogFragment";

  protected Dialog dialog = null;
  public ExploreSearchFragment parent = null;
  public ExploreSearchInternalData searchData = null;

  private RadioButton bestMatchBtn = null;
  private RadioButton myNetworkBtn = null;
  private RadioButton popularBtn = null;
  private RadioButton distanceBtn = null;
  private RadioButton highestBtn = null;
  private RadioButton priceBtn = null;

  /**
   * Buttons are matched by identity against the fields set in onStart. A view that matches none
   * leaves sortType unchanged.
   */
  private View.OnClickListener mSortClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      RadioButton curButton = (RadioButton) view;

      if (curButton == bestMatchBtn) {
        searchData.sortType = "popular_near_me_sort";
      } else if (curButton == myNetworkBtn) {
        searchData.sortType = "user_tribes_sort";
      } else if (curButton == popularBtn) {
        searchData.sortType = "relevance_score_sort";
      } else if (curButton == distanceBtn) {
        searchData.sortType = "distance_sort";
      } else if (curButton == highestBtn) {
        searchData.sortType = "user_avg_rating_sort";
      } else if (curButton == priceBtn) {
        searchData.sortType = "price_sort";
        // Resetting the source here means the explore_hotels check below never applies to a type
        // 5002 price sort.
        if (searchData.type == 5002) {
          searchData.source = "explore";
        }
      }

      // Fall back to the plain explore source when no hotel filter is in use
      if (searchData.source.equals("explore_hotels")) {
        // The source must be non-null here. Any hotel filter, or a price sort, keeps the hotel
        // source.
        if ((curButton != priceBtn) &&
                (searchData.hotelCheckin == null) &&
                (searchData.averagePrice == null) &&
                (searchData.hotelClass == null)) {
          searchData.source = "explore";
        }
      }

      // Saving the search in the global area.
      GogoDroidApplication app = GogoDroidApplication.getApp();
      app.saveSearch(searchData);

      // Rebuild the results with the new sort.
      parent.createAdapter(searchData);

      // Then, we can dismiss the filter sort dialogfragment.
      dialog.dismiss();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retaining the instance keeps parent and searchData, which are plain fields, across
    // configuration changes.
    this.setRetainInstance(true);
  }

  @Override
  public void onStart() {
    super.onStart();

    // These are the default sort filters
    bestMatchBtn = (RadioButton) dialog.findViewById(R.id.search_sort_best_match);
    myNetworkBtn = (RadioButton) dialog.findViewById(R.id.search_sort_my_network);
    View myNetworkSeparator = dialog.findViewById(R.id.search_sort_my_network_separator);
    popularBtn = (RadioButton) dialog.findViewById(R.id.search_sort_popular);
    distanceBtn = (RadioButton) dialog.findViewById(R.id.search_sort_distance);
    highestBtn = (RadioButton) dialog.findViewById(R.id.search_sort_highest_rated);

    // This sort option is special and for hotels only
    priceBtn = (RadioButton) dialog.findViewById(R.id.search_sort_price);
    // Price is shown only for type 5002.
    if (searchData.type == 5002) {
      priceBtn.setVisibility(View.VISIBLE);
    } else {
      priceBtn.setVisibility(View.GONE);
    }

    if (GogoUtils.isLoggedIn()) {
      // The network sort is only offered to logged-in users.
      myNetworkBtn.setVisibility(View.VISIBLE);
      myNetworkSeparator.setVisibility(View.VISIBLE);
    }

    bestMatchBtn.setOnClickListener(mSortClickListener);
    myNetworkBtn.setOnClickListener(mSortClickListener);
    popularBtn.setOnClickListener(mSortClickListener);
    distanceBtn.setOnClickListener(mSortClickListener);
    highestBtn.setOnClickListener(mSortClickListener);
    priceBtn.setOnClickListener(mSortClickListener);

    // If a placeid has been specified, hide the best match and distance sort filters
    if (searchData.placeId != null) {
      bestMatchBtn.setVisibility(View.GONE);
      distanceBtn.setVisibility(View.GONE);

      // This is only a default. The sortType switch below runs after it, so a saved sort still
      // wins.
      popularBtn.setChecked(true);
    }

    // A null or unrecognised sortType checks nothing here and keeps any earlier default.
    if (searchData.sortType != null) {
      switch (searchData.sortType) {
        case "popular_near_me_sort":
          bestMatchBtn.setChecked(true);
          break;
        case "user_tribes_sort":
          myNetworkBtn.setChecked(true);
          break;
        case "relevance_score_sort":
          popularBtn.setChecked(true);
          break;
        case "distance_sort":
          distanceBtn.setChecked(true);
          break;
        case "user_avg_rating_sort":
          highestBtn.setChecked(true);
          break;
        case "price_sort":
          priceBtn.setChecked(true);
          break;
      }

    }
  }

  /**
   * The dialog is kept in a field because onStart and the click listener look up views through it.
   */
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // We build our own dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    builder.setTitle(R.string.sort).setView(inflater.inflate(R.layout.search_sort, null));
    dialog = builder.create();
    return dialog;
  }

  @Override
  public void onDestroyView() {
    // With a retained instance, clearing the dismiss message stops the dialog's teardown during
    // rotation from dismissing the fragment.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }
}
