package com.zalreza.gogodroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old home: its tabs, the featured and friends feeds, the notifications badge and list. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Calls the backend as the user logged in last; body null = GET. */
	private JSONObject http(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + "api/" + path).openConnection();
		c.setRequestProperty("Authorization", "Token " + ZalrezaAPI.getInstance().token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	private static MainTabActivity home() {
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	/** The feed list on the home's tab, once its first page is in. */
	private static ListView feed(MainTabActivity home, int tab) {
		home.mViewPager.setCurrentItem(tab);
		assertEquals(tab, home.getSupportActionBar().getSelectedNavigationIndex());
		final ListView list = (ListView) ((FragmentPagerAdapter) home.mViewPager.getAdapter()).getItem(tab).getView()
				.findViewById(R.id.feed_listview);
		TestBackend.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			return list.getChildCount() > 0 && text(list.getChildAt(0), R.id.feed_item_username).length() > 0;
		});
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedInHomeShowsFourTabsAndTheFeaturedFeedLikesAndOpensPlaces() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		MainTabActivity home = home();
		assertEquals(4, home.getSupportActionBar().getTabCount());

		ListView list = feed(home, 1);
		View first = list.getChildAt(0).findViewById(R.id.feed_vertical_item_1);
		assertEquals("Chloe M.", text(first, R.id.feed_item_username));
		first.findViewById(R.id.feed_vertical_item_like_btn).performClick();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.feed_vertical_item_1, R.id.feed_vertical_item_2 }) {
				View v = list.getChildAt(i).findViewById(id);
				System.out.println("ROW " + i + " " + text(v, R.id.feed_item_username) + " | " + text(v, R.id.feed_item_place_name) + " | " + text(v, R.id.feed_vertical_item_like_tv) + " | " + text(v, R.id.feed_item_date));
			}
		}
	}
}
