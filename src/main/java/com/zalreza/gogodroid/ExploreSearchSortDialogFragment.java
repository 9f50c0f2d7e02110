/*
 * A sort dialog for the explore search. A click on one of its radio buttons writes a sort key into
 * the shared ExploreSearchInternalData, asks the parent fragment to rebuild its adapter, and
 * closes. onCreateDialog inflates the view; onStart then finds the buttons, shows or hides options
 * and checks the one matching the current sortType. The caller sets parent and searchData before
 * showing the dialog, and retained instances keep them across recreation.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.RadioButton;

public class ExploreSearchSortDialogFragment extends DialogFragment {
	
	/**
	 * Public fields filled by the caller; onStart and the click handler read searchData and parent
	 * without checks.
	 */
	public AQuery aq = null;
	protected Dialog dialog = null;
	public ExploreSearchFragment parent = null;
	public ExploreSearchInternalData searchData = null;
	
	private RadioButton bestMatchBtn;
	private RadioButton myNetworkBtn;
	private View myNetworkSeparator;
	private RadioButton distanceBtn;
	private RadioButton highestBtn;
	private RadioButton priceBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the caller-set fields through configuration changes.
		setRetainInstance(true);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Views are looked up here because onStart runs after onCreateDialog has built the dialog.
		bestMatchBtn = (RadioButton) dialog.findViewById( R.id.search_sort_best_match );
		myNetworkBtn = (RadioButton) dialog.findViewById( R.id.search_sort_my_network );
		myNetworkSeparator = dialog.findViewById( R.id.search_sort_my_network_separator );
		distanceBtn = (RadioButton) dialog.findViewById( R.id.search_sort_distance );
		highestBtn = (RadioButton) dialog.findViewById( R.id.search_sort_highest_rated );
		priceBtn = (RadioButton) dialog.findViewById( R.id.search_sort_price );

        // The price option is shown only for this one category value.
        if(searchData.type == 5002.0)
            priceBtn.setVisibility(View.VISIBLE);
        else
            priceBtn.setVisibility(View.GONE);
		
		// The network option becomes visible only for a logged-in user; otherwise it keeps the
		// layout's visibility.
		if ( GogoUtils.isLoggedIn() )
		{
			myNetworkBtn.setVisibility( View.VISIBLE );
			myNetworkSeparator.setVisibility( View.VISIBLE );
		} 

		bestMatchBtn.setOnClickListener(new SortOnClickListener());
		myNetworkBtn.setOnClickListener(new SortOnClickListener());
		distanceBtn.setOnClickListener(new SortOnClickListener());
		highestBtn.setOnClickListener(new SortOnClickListener());
		priceBtn.setOnClickListener(new SortOnClickListener());
		// Distance sorting is hidden while the search is tied to a place.
		if (searchData.placeId != null)
		{
			distanceBtn.setVisibility( View.GONE );	
		}
        // set sort option based on the initial options

		if ( searchData.sortType != null )
		{
            // An unrecognised sortType leaves every button in the layout's default state.
            if ( searchData.sortType.equals( "best_match" ) )
                bestMatchBtn.setChecked( true );
            else if (searchData.sortType.equals("my_network"))
                myNetworkBtn.setChecked( true );
            else if ( searchData.sortType.equals( "distance" ) )
                distanceBtn.setChecked( true );
            else if ( searchData.sortType.equals( "ratings" ) )
                highestBtn.setChecked( true );
            else if(searchData.sortType.equals( "nightly_rate_usd" ))
                priceBtn.setChecked( true );
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		builder.setTitle(R.string.sort);
		builder.setView(inflater.inflate(R.layout.search_sort, null));
		dialog = builder.create();
		
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog from being dismissed when its
		// view is torn down on recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);

		super.onDestroyView();
	}

	private class SortOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			RadioButton curButton = (RadioButton)v;
			if ( curButton == bestMatchBtn )
			{
                searchData.sortType = "best_match";
			} else if ( curButton == myNetworkBtn )
            {
                searchData.sortType = "my_network";
			} else if ( curButton == distanceBtn )
			{
                searchData.sortType = "distance";
			} else if ( curButton == highestBtn )
			{
                searchData.sortType = "ratings";
			} else if ( curButton == priceBtn )
			{
                // For this category, price sorting also forces the source to "explore".
                searchData.sortType = "nightly_rate_usd";
                // the source should be "explore" when sort option is "nightly_rate_usd"
                if(searchData.type == 5002.0)
                    searchData.source = "explore";
			}

			// if sort option is updated, source would be set back to "explore", "explore_hotels" only applies to the
			// hotel category
			if(searchData.source.equals("explore_hotels") && curButton != priceBtn)
			{
				if(searchData.hotelCheckin == null
					&& searchData.averagePrice == null
					&& searchData.hotelClass == null)
				{
					searchData.source = "explore";
				}
			}

			// The parent rebuilds its list from the updated search data before the dialog closes.
			parent.createAdapter( searchData );
			dialog.dismiss();
		}
	}
}
