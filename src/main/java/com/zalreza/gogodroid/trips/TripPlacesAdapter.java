/*
 * Groups a trip's places into list sections by each place's display type, then binds the section
 * headers and place rows of a pinned-header list. The constructor runs prepareCategories once. It
 * fills two maps that every later call reads: category to section index, and section index to that
 * section's places in input order. Header binding goes from section index back to category name,
 * and row binding goes from section index to the place list, so both maps must stay in step. Each
 * row shows the place name and picture, who added it, a capped number of recommender thumbs with a
 * "+ n" overflow label, and click handlers that open the topic screen, a more-options dialog or
 * the recommendations info screen.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.NetworkConnectivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.StringUtils;
import com.zalreza.gogodroid.UserModel;
import com.zalreza.gogodroid.dialogs.TripPlaceMoreDialogFragment;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class TripPlacesAdapter extends SectionedBaseAdapter {
	/**
	 * Category to section index; indices are handed out as 0, 1, 2 and so on, in order of first
	 * appearance. It stays null when the constructor gets a null list, and getSectionCount then
	 * reports zero sections.
	 */
	private Map<TripPlaceCategory, Integer> mTripPlaceCategories;
	private AQuery aq = null;

	private Context context = null;
	private String tripId;
	private UserModel owner;
	/**
	 * Read from resources. It bounds the loop over the row's recommender thumb views and is also
	 * the threshold for the "+ n" label. The row code looks up two thumb views.
	 */
	private int nbrRecommenderThumbs = 0;
	

	// Trip places per section index
	private Map<Integer, List<TripPlaceModel>> mCategoryMap = new HashMap();

	/**
	 * mCategoryMap is created at its declaration, before this body runs, so prepareCategories can
	 * fill it. The context is later cast to a holoeverywhere Activity for the dialog and the
	 * network message, so it must be one.
	 */
	public TripPlacesAdapter(List<TripPlaceModel> tripPlaces, Context context, String tripId,
			UserModel owner) {
		mTripPlaceCategories = prepareCategories(tripPlaces);

		this.context = context;
		this.tripId = tripId;
		this.owner = owner;

		this.aq = new AQuery(this.context);

		nbrRecommenderThumbs = context.getResources().getInteger(R.integer.trip_places_adapter_max_recommenders);
	}

	private Map<TripPlaceCategory, Integer> prepareCategories(
			List<TripPlaceModel> tripPlaces) {
		Map<TripPlaceCategory, Integer> tripPlaceCategories = null;
		if (tripPlaces != null) {
			tripPlaceCategories = new HashMap<TripPlaceCategory, Integer>();
			// Example: display types A, B, A give A to 0 and B to 1, with section 0 holding the
			// first and third places and section 1 the second. Display types must be non-null,
			// since the category's hashCode dereferences its name.
			for (int i = 0; i < tripPlaces.size(); i++) {
				TripPlaceModel model = tripPlaces.get(i);

				// Give the category the next section index if it is new.
				TripPlaceCategory category = new TripPlaceCategory(
						model.getDisplayType());
				// size() taken before put is the next unused index, which keeps indices dense and
				// zero-based.
				if (!tripPlaceCategories.containsKey(category)) {
					tripPlaceCategories
							.put(category, tripPlaceCategories.size());
				}

				// Place model in a Category List Map.
				Integer map = tripPlaceCategories.get(category);
				if (this.mCategoryMap.get(map) == null)
					this.mCategoryMap.put(map, new ArrayList<TripPlaceModel>());
				this.mCategoryMap.get(map).add(model);
			}
		}
		return tripPlaceCategories;
	}


	
	
	@Override
	public int getCountForSection(int section) {
		List<TripPlaceModel> sectionList = mCategoryMap.get(section);
		// An unknown section has zero rows rather than throwing.
		return sectionList != null ? sectionList.size() : 0;
	}

	@Override
	public Object getItem(int section, int position) {
		List<TripPlaceModel> sectionList = mCategoryMap.get(section);
		// Out-of-range positions and null entries give null instead of an exception.
		return sectionList != null && position >= 0
				&& position < sectionList.size()
				&& sectionList.get(position) != null ? sectionList
				.get(position) : null;
	}

	@Override
	public long getItemId(int section, int position) {
		List<TripPlaceModel> sectionList = mCategoryMap.get(section);
		// Falls back to id 0 under the same conditions that make getItem return null.
		return sectionList != null && position >= 0
				&& position < sectionList.size()
				&& sectionList.get(position) != null ? sectionList
				.get(position).getId() : 0;
	}

	@Override
	public int getSectionCount() {
		return mTripPlaceCategories != null ? mTripPlaceCategories.size() : 0;
	}

	@Override
	public View getSectionHeaderView(int section, View parent, ViewGroup vg) {

		FrameLayout headerView = null;
		View returnView = null;

		// A recycled header view is reused; only a missing one is inflated.
		if (parent == null) {
			headerView = (FrameLayout) ViewHelper.inflateView(vg.getContext(), R.layout.trip_plan_section_row);
			returnView = headerView;
		} else {
			headerView = (FrameLayout) parent;
			returnView = headerView;
		}

		if (returnView == null) {
			returnView = new ViewStub(vg.getContext());
		} else {
			// Boxed so that equals compares values; a reference comparison of Integer objects is
			// not reliable outside the small cached range.
			Integer s = new Integer(section);
			// Reverse lookup from index to category by scanning all entries, so each header costs
			// time linear in the number of categories. If nothing matches, a recycled header keeps
			// its old title.
			for (Map.Entry<TripPlaceCategory, Integer> pair : mTripPlaceCategories
					.entrySet()) {
				if (pair.getValue().equals(s)) {
					// Assign the appropriate category name resource strings to
					// text view.
					TextView txtViewTitle = (TextView) headerView
							.findViewById(R.id.trip_plan_section_row_title);
					String categoryName = pair.getKey().getName();
					txtViewTitle.setText(StringUtils
							.categoryResource(categoryName));
					break;
				}
			}
		}

		return returnView;
	}

	@Override
	public View getItemView(int section, int position, View view, ViewGroup vg) {

		FrameLayout tripPlaceRow = null;

		// Reuses the recycled row when given one, so every field below must be overwritten to
		// avoid showing stale data.
		if (view == null) {
			tripPlaceRow = (FrameLayout) ViewHelper.inflateView(vg.getContext(), R.layout.trip_plan_row);

		} else
			tripPlaceRow = (FrameLayout) view;

		List<TripPlaceModel> model = mCategoryMap.get(section);
		// When the section or position is missing, the row is returned as is, including any old
		// content and listeners from recycling.
		if (model!=null && model.size() > position) {

			// Final so that the click listeners created below capture this row's place.
			final TripPlaceModel currentModel = model.get(position); 

			setTripPlaceRowTitle(tripPlaceRow, currentModel);
			setTripPlacePicture(tripPlaceRow, currentModel);

			final ArrayList<RecommendationModel> recommendations = currentModel.getRecommendations();
			setTripPlaceAddedByAndRecommenders(tripPlaceRow, recommendations, currentModel.getAddedBy());

	
			LinearLayout tripPlaceTitle = (LinearLayout) tripPlaceRow.findViewById(R.id.trip_place_main_row);

			tripPlaceTitle.setOnClickListener(new View.OnClickListener() {
				// Go to topic page
				@Override
				public void onClick(View v) {
					Intent tripPlaceTopic2 = new Intent(
							TripPlacesAdapter.this.context,
							Topic2Activity.class);
					tripPlaceTopic2.putExtra("placeId",
							Long.toString(currentModel.getId()));
					tripPlaceTopic2.putExtra("placeType",
							currentModel.getType());
					tripPlaceTopic2.putExtra("tripRemove", true);
					// tripId must parse as a long or the click throws NumberFormatException. Here
					// it is sent as a long extra, while the info screen below gets it as a String.
					tripPlaceTopic2.putExtra("tripId",
							Long.parseLong(tripId));
					context.startActivity(tripPlaceTopic2);
				}
			});

			ImageButton moreButton = (ImageButton) tripPlaceRow.findViewById(R.id.trip_plan_row_more);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bring up more menu dialog fragment
					if (!NetworkConnectivity.sharedNetworkConnectivity()
							.isConnected()) {
						GogoUtils
								.showNetworkFailureMessage(
										(Activity) TripPlacesAdapter.this.context,
										null);
					} else {
						TripPlaceMoreDialogFragment tripPlaceMore = new TripPlaceMoreDialogFragment();
						// The dialog's fields are assigned directly before show, and the retained
						// instance keeps them across configuration changes.
						tripPlaceMore.setRetainInstance(true);
						tripPlaceMore.tripPlace = currentModel;
						tripPlaceMore.tripId = tripId;
						// The dialog's recommendations field is left at its default when the place
						// has none.
						if (recommendations != null)
							tripPlaceMore.recommendations = recommendations;
						tripPlaceMore
								.show(((Activity) TripPlacesAdapter.this.context)
										.getSupportFragmentManager());
					}
				}
			});

			// On recommendation thumbs click, go to more info activity
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no recommendations, tapping the thumbs does nothing.
					if (recommendations != null) {
						Intent tripItemInfoIntent = new Intent(context,TripItemInfoActivity.class);
						
						tripItemInfoIntent.putParcelableArrayListExtra("recommendations", recommendations);
						tripItemInfoIntent.putExtra("placeId", currentModel.getId());
						tripItemInfoIntent.putExtra("placeName", currentModel.getName());
						tripItemInfoIntent.putExtra("placeThumb", currentModel.getThumbURL());
						tripItemInfoIntent.putExtra("placeType", currentModel.getType());
						tripItemInfoIntent.putExtra("tripId", tripId);
						
						context.startActivity(tripItemInfoIntent);
					} 
				}
			};

			RelativeLayout thumbsLayout = (RelativeLayout) tripPlaceRow.findViewById(R.id.thumbs_layout);
			thumbsLayout.setOnClickListener(onClickListener);
			
		}
		return tripPlaceRow;
	}

	private void setTripPlaceAddedByAndRecommenders(
			ViewGroup viewGroup,
			List<RecommendationModel> recommendations,
			UserModel addedBy) {

		ImageView addedByThumb = (ImageView) viewGroup.findViewById(R.id.trip_plan_row_added_by);
		// Remembers which picture went into the added-by slot, so a recommender with the same
		// picture is not shown twice.
		String addedByThumbUrl = "";
		// add the added by user
		if (addedBy!=null && addedBy.thumbPicture != null
				&& addedBy.thumbPicture.length() > 0 ) {
			aq.id(addedByThumb).image(addedBy.thumbPicture, false, true, 0,
					R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
			addedByThumb.setVisibility(View.VISIBLE);
			addedByThumbUrl = addedBy.thumbPicture;
		} else 	if (owner!=null && owner.thumbPicture != null
				&& owner.thumbPicture.length() > 0 ) {
			aq.id(addedByThumb).image(owner.thumbPicture, false, true, 0,
					R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
			addedByThumb.setVisibility(View.VISIBLE);
			addedByThumbUrl = owner.thumbPicture;

		} else {
			// no added by and no owner pic, hide it
			addedByThumb.setVisibility(View.GONE);
		}

		// add the recommenders
		List<ImageView> thumbs = new ArrayList<ImageView>();

		thumbs.add((ImageView) viewGroup.findViewById(R.id.trip_plan_row_user_thumb_1));
		thumbs.add((ImageView) viewGroup.findViewById(R.id.trip_plan_row_user_thumb_2));

		if (recommendations != null && recommendations.size()>0) {
			// Example: with two slots and three recommendations, both slots try the first two
			// users and the label reads "+ 1". A recommender hidden as a duplicate of the adder
			// still uses up its slot and is still counted in the overflow.
			for (int i = 0; i < nbrRecommenderThumbs; i++) {
				if (thumbs.get(i)==null) {
				}

				if (i < recommendations.size()) {
					RecommendationModel recommendation = recommendations.get(i);
					String currentRecommendThumbUrl = recommendation.userThumb;
					if (currentRecommendThumbUrl != null
							&& currentRecommendThumbUrl.length() > 0 &&
							!currentRecommendThumbUrl.equals(addedByThumbUrl)) {
						aq.id(thumbs.get(i)).image(currentRecommendThumbUrl, false,
								true, 0, R.drawable.default_avatar, null,
								AQuery.FADE_IN_NETWORK);
						thumbs.get(i).setVisibility(View.VISIBLE);
					} else {
						// hide it: no thumb, or it is the added by user already shown up front
						thumbs.get(i).setVisibility(View.GONE);
					}

				} else {
					// no recommender for this thumb, hide it
					thumbs.get(i).setVisibility(View.GONE);
				}
			}
		} else {
			//no recommendations hide all the recommendation thumbs
			for (ImageView iv : thumbs)
				iv.setVisibility(View.GONE);
			
		}

		// The overflow counts every recommendation past the slot count, including ones whose
		// thumbs were hidden.
		TextView moreInfoTextView = (TextView) viewGroup.findViewById(R.id.trip_plan_row_user_count);
		if (recommendations != null && recommendations.size() > nbrRecommenderThumbs) {
			moreInfoTextView
				.setText(String.format("+ %d", recommendations.size()
						- nbrRecommenderThumbs));
			moreInfoTextView.setVisibility(View.VISIBLE);
		} else {
			moreInfoTextView.setVisibility(View.GONE);
		}

	}

	private void setTripPlaceRowTitle(
			ViewGroup viewGroup,
			TripPlaceModel tripPlaceModel) {
		TextView tripPlaceRowTitle = (TextView) viewGroup.findViewById(R.id.trip_plan_row_place_name);
		tripPlaceRowTitle.setText(tripPlaceModel.getName());
	}

	private void setTripPlacePicture(ViewGroup viewGroup, TripPlaceModel tripPlaceModel) {
		ImageView imgThumb = (ImageView) viewGroup.findViewById(R.id.trip_plan_row_place_image);

		// A null URL clears the view so a recycled row does not keep the previous place's picture.
		// An empty but non-null URL is still passed to AQuery.
		if (tripPlaceModel.getThumbURL() != null)
			this.aq.id(imgThumb).image(tripPlaceModel.getThumbURL(), false,
					true, 0, R.drawable.default_avatar, null,
					AQuery.FADE_IN_NETWORK);
		else
			this.aq.id(imgThumb).clear();
	}

	// Class Category
	private class TripPlaceCategory {

		/**
		 * Both equality and hash depend only on this name, which is what lets the categories built
		 * for places with the same display type share one map key.
		 */
		private String mName;

		public TripPlaceCategory() {
			this.mName = null;
		}

		public TripPlaceCategory(String name) {
			this.mName = name;
		}

		public String getName() {
			return this.mName;
		}

		@Override
		public int hashCode() {
			return this.mName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			boolean equals = false;
			if (obj instanceof TripPlaceCategory) {
				TripPlaceCategory compareTo = (TripPlaceCategory) obj;
				equals = this.getName().equals(compareTo.getName());
			} else {
				// For any object that is not a category, this falls back to identity equality, so
				// the result is false.
				equals = super.equals(obj);
			}
			return equals;
		}
	}
}
