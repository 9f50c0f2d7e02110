package com.zalreza.gogodroid.map;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.utilities.maps.TouchableMapFragment;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;
import com.zalreza.utilities.ui.GogoViewPager;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Opens the search for a category in Lisbon as the splashboard does, then its map button. */
	private static AppCompatActivity mapFromSearch(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreSearchActivity.class).putExtra("type", type)
				.putExtra("source", "explore").putExtra("locationName", "Lisbon").putExtra("previous_screen", "explore")
				.putExtra("isCurrentLocation", false).putExtra("locationId", "100").putExtra("placeType", "City");
		AppCompatActivity search = Robolectric.buildActivity(ExploreSearchActivity.class, intent).setup().get();
		GridView grid = (GridView) search.findViewById(R.id.explore_search_listview);
		TestBackend.waitFor(() -> ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount() > 0);
		search.findViewById(R.id.search_map_button).performClick();
		Intent map = shadowOf(search).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GogoMapActivity.class, map).setup().visible().get();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(AppCompatActivity map) {
		GoogleMap googleMap = ((TouchableMapFragment) map.getSupportFragmentManager().findFragmentByTag("TouchableMapFragment")).getMap();
		try {
			Method m = GoogleMap.class.getDeclaredMethod("getMarkers");
			m.setAccessible(true);
			return (List<Marker>) m.invoke(googleMap);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void probe() {
		AppCompatActivity map = mapFromSearch(5001);
		TestBackend.waitFor(() -> true);
		for (Marker m : markers(map)) System.out.println("MARKER " + m.getTitle() + " " + m.getSnippet() + " " + m.getPosition());
		System.out.println("TITLE " + map.getSupportActionBar().getTitle());
		GogoViewPager pager = (GogoViewPager) map.findViewById(R.id.mini_topic_viewpager);
		System.out.println("PAGER " + pager.getCurrentItem() + " " + pager.getAdapter().getCount() + " children " + pager.getChildCount());
		TestBackend.waitFor(() -> pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			System.out.println("PAGE " + ((TextView) v.findViewById(R.id.mini_topic_place_name)).getText());
		}
		System.out.println("REFRESH " + ((TextView) map.findViewById(R.id.refresh_text)).getText());
	}
}
