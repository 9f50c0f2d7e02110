/*
 * Tests the explore tab on the main tab screen against the local backend. It covers picking a city
 * from the search box's autocomplete drop-down, the read-more button and tiles that then open the
 * place page and searches, the clear button, and the menu search. It also covers a failing city
 * search and a recreated activity. The box starts on "Current location", and each text change
 * sends a city search whose answer sets a new adapter, so the tests wait on the adapter and its
 * count rather than on the text alone.
 */
package com.zalreza.gogodroid.explore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.view.View;

import com.zalreza.gogodroid.ExploreDoubleSearchActivity;
import com.zalreza.gogodroid.MainTabActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.exploresearch.ExploreCategoriesListActivity;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTabTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Pops the next started intent, so each call consumes one launch and returns its target class
	 * name.
	 */
	private static String next(MainTabActivity home) {
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void choosingACityShowsItsReadMoreAndTheTilesOpenItsSearches() {
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.search_box_autocomplete);
		// each text change searches and the last answer to come in fills the list: let the first one in
		TestBackend.waitFor(() -> box.getText().toString().equals("Current location") && box.getAdapter() != null);

		box.setText("Lis");
		// The answer for "Lis" must bring two suggestions; picking position 1 must then yield
		// Lisbon, as asserted below.
		TestBackend.waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() == 2);
		box.showDropDown();
		ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
		// The popup list is measured and laid out by hand so it has laid-out rows when
		// performItemClick clicks position 1.
		dropDown.getListView().measure(0, 0);
		dropDown.getListView().layout(0, 0, 480, 800);
		dropDown.performItemClick(1);
		TestBackend.waitFor(() -> home.findViewById(R.id.explore_button_more).getVisibility() == View.VISIBLE);
		assertEquals("Lisbon", box.getText().toString());
		assertEquals("Read more about Lisbon", ((TextView) home.findViewById(R.id.explore_button_more)).getText().toString());

		home.findViewById(R.id.explore_button_more).performClick();
		Intent place = shadowOf(home).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), place.getComponent().getClassName());
		// The read-more intent and the hotels search both carry the chosen city's id, 100, so the
		// pick has set the tab's location.
		assertEquals("100", place.getStringExtra("placeId"));
		home.findViewById(R.id.explore_image_button_hotels).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(ExploreSearchActivity.class.getName(), search.getComponent().getClassName());
		// The hotels tile starts the search with type 5002, the value the search tests use for
		// hotel searches.
		assertEquals(5002, search.getIntExtra("type", 0));
		assertEquals("100", search.getStringExtra("locationId"));
		home.findViewById(R.id.explore_image_button_more_categories).performClick();
		assertEquals(ExploreCategoriesListActivity.class.getName(), next(home));
	}

	@Test
	public void clearAndFindSearchWorkAndAFailedCitySearchLeavesTheCurrentLocationRow() {
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.search_box_autocomplete);
		View clear = home.findViewById(R.id.search_box_clear_text);
		TestBackend.waitFor(() -> box.getText().toString().equals("Current location") && clear.getVisibility() == View.VISIBLE
				&& box.getAdapter() != null);
		// Counts the city searches served so far, so the later wait can target exactly the two
		// that clearing sends.
		int searches = mServer.served("GET", "/api/search/cities");
		clear.performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());

		shadowOf(home).clickMenuItem(R.id.explore_menu_search);
		Intent find = shadowOf(home).getNextStartedActivity();
		assertEquals(ExploreDoubleSearchActivity.class.getName(), find.getComponent().getClassName());
		assertFalse(find.getBooleanExtra("chooseLocation", true));

		// clearing searched twice (the text, then the focus), and those empty answers show the one row too: let them in first
		TestBackend.waitForReply(mServer, "GET", "/api/search/cities", searches + 2);
		// Points the API base at port 1 on the loopback address; the next search's answer must
		// still be a new adapter with a single row, the current-location row.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("api_base_url", "http://127.0.0.1:1/").commit();
		// Keeps the adapter in use, so the wait below can tell when a different adapter has
		// replaced it.
		Object answered = box.getAdapter();
		box.setText("Por");
		TestBackend.waitFor(() -> box.getAdapter() != answered && box.getAdapter().getCount() == 1);
	}

	@Test
	public void aRotatedExploreTabHoldsOneExploreScreenShowingTheSearch() {
		// recreate() rebuilds the activity as a configuration change does; the check is that the
		// rebuilt tab ends up holding one ExploreFragment, not one per creation.
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().recreate().get();
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.search_box_autocomplete);
		// waitForReplies also waits for AQuery's network threads to finish and then runs what they
		// posted, so the box's text is settled before it is read.
		TestBackend.waitForReplies(() -> box.getAdapter() != null);
		assertEquals("Current location", box.getText().toString());
		int exploreScreens = 0;
		// Counts ExploreFragment instances among the child fragments of each destinations tab;
		// other tabs and other children are ignored.
		for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
			if (tab instanceof DestinationsTabFragment) {
				for (Fragment child : tab.getChildFragmentManager().getFragments()) {
					if (child instanceof ExploreFragment) {
						exploreScreens++;
					}
				}
			}
		}
		assertEquals(1, exploreScreens);
	}
}
