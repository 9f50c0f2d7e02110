/*
 * Keeps its paging state in three fields shared by the scroll listener and
 * parseJsonAndAddItemsToAdapter. mLoading blocks a second request while one is in flight, mPage
 * counts the pages asked for, and mHasMore stops requests after an empty page. Subclasses must
 * call parseJsonAndAddItemsToAdapter once per fetched page; otherwise mLoading stays true and no
 * further page is requested.
 */
package com.zalreza.gogodroid.reviews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.models.ReviewItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A paged list of reviews. Subclasses read their arguments, fetch pages and parse them; each
 * fetched page goes through parseJsonAndAddItemsToAdapter. The next page is asked for when the
 * list is scrolled to its end, until a page comes back empty. The first page's JSON is kept in
 * mNetworkResultsJson, so a recreated view does not fetch it again.
 */
public abstract class BaseReviewsFragment extends Fragment {

	/**
	 * Holds the first page's raw JSON; later pages never overwrite it.
	 */
	protected String mNetworkResultsJson;

	private ReviewsAdapter mAdapter;
	private int mPage = 1;
	private boolean mLoading;
	private boolean mHasMore = true;

	protected abstract void parseArguments();

	protected abstract void getFirstPageOfReviews();

	protected abstract void getReviewsForPage(int pageToLoad);

	protected abstract List<ReviewItem> parseReviews(String networkResultsJson);

	protected abstract void emptyViewLogic(View emptyView);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the page counter and stored JSON survive rotation; the adapter itself is
		// rebuilt with each view.
		setRetainInstance(true);
		parseArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.reviews_list, container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.reviews_list_view);
		View emptyView = rootView.findViewById(R.id.reviews_list_empty);
		listView.setEmptyView(emptyView);
		emptyViewLogic(emptyView);

		mAdapter = new ReviewsAdapter(inflater);
		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last row is visible: rows 15 to 19 of 20 give 15 + 5 >= 20.
				// totalItemCount > 0 keeps an empty list from asking for page 2.
				if (!mLoading && mHasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					mLoading = true;
					// Pre-increment requests the next page number, so the first scroll to the end
					// asks for page 2.
					getReviewsForPage(++mPage);
				}
			}
		});

		// Each new view starts a fresh adapter from page 1, and mLoading is set so scrolling
		// cannot request page 2 before page 1 arrives.
		mLoading = true;
		mPage = 1;
		getFirstPageOfReviews();
		return rootView;
	}

	protected void parseJsonAndAddItemsToAdapter(String networkResultsJson) {
		if (mNetworkResultsJson == null) {
			mNetworkResultsJson = networkResultsJson;
		}
		List<ReviewItem> reviews = parseReviews(networkResultsJson);
		// A null or empty page ends paging; an empty first page leaves the list empty so its empty
		// view shows.
		mHasMore = reviews != null && !reviews.isEmpty();
		if (mAdapter != null && mHasMore) {
			mAdapter.addAll(reviews);
		}
		// mLoading is cleared even after an empty page, but mHasMore being false keeps the
		// listener from asking again.
		mLoading = false;
	}

	/**
	 * Rows show the author, the rating and the text, read from the review's JSON form.
	 */
	private static class ReviewsAdapter extends ArrayAdapter<ReviewItem> {

		private final LayoutInflater mInflater;

		ReviewsAdapter(LayoutInflater inflater) {
			super(inflater.getContext(), 0);
			mInflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : mInflater.inflate(R.layout.reviews_list_row, parent, false);
			// Each row converts the ReviewItem through Gson into a JSON tree and reads
			// user.display_name, rating and description by their serialized names; absent or
			// non-primitive values show as empty text or zero stars.
			JsonObject review = GsonManager.getGson().toJsonTree(getItem(position)).getAsJsonObject();
			JsonElement user = review.get("user");
			((TextView) row.findViewById(R.id.reviews_list_row_user)).setText(
					user != null && user.isJsonObject() ? getString(user.getAsJsonObject(), "display_name") : "");
			JsonElement rating = review.get("rating");
			((RatingBar) row.findViewById(R.id.reviews_list_row_rating)).setRating(
					rating != null && rating.isJsonPrimitive() ? rating.getAsFloat() : 0);
			((TextView) row.findViewById(R.id.reviews_list_row_text)).setText(getString(review, "description"));
			return row;
		}

		private static String getString(JsonObject json, String key) {
			JsonElement value = json.get(key);
			return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
		}
	}
}
