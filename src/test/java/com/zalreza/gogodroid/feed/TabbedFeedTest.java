/*
 * Robolectric tests drive the tabbed photo feed against a stub backend that is started before each
 * test and stopped after it. The pager helper finds the ViewPager in the activity's window, tab
 * switches to a position and lays out its list until content is in, and text reads a TextView by
 * id. The first test logs in, checks which tab the intent opens on and then reads each tab's
 * content. The second makes no login call, taps like on the first postcard and follows the
 * resulting dialog to the login screen.
 */
package com.zalreza.gogodroid.feed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.LoginActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The photos feed the splashboard opens on its local tab, with the global and friends tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabbedFeedTest {

	/**
	 * Set by startServer before each test and stopped by stopServer after it, so no test sees
	 * another's server.
	 */
	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The first ViewPager under root. */
	public static ViewPager pager(ViewGroup root) {
		// Searches depth-first in child order, so a ViewPager inside an earlier child branch is
		// returned before a shallower one in a later branch; returns null when the tree has none.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			ViewPager p = v instanceof ViewPager ? (ViewPager) v : v instanceof ViewGroup ? pager((ViewGroup) v) : null;
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The tab's page once its first page of postcards (or its empty view) is in. */
	private static View tab(ViewPager pager, int tab) {
		pager.setCurrentItem(tab);
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
		final ListView list = (ListView) page.findViewById(R.id.feed_listview);
		TestBackend.waitFor(() -> {
			// ListView only creates its row views during layout, so each poll measures it and lays
			// it out at a fixed 480 by 4000 before counting children.
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			// The tab is ready when the first row has a username view, meaning a postcard row is
			// drawn, or when the list has no rows and its empty view is showing.
			return list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.feed_item_username) != null
					: list.getEmptyView().getVisibility() == View.VISIBLE;
		});
		return page;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void localTabOfACityWithoutPostcardsSaysSoAndTheOtherTabsShowPostcards() {
		TestBackend.login("ana@example.com", "secret1");
		Activity splashboard = Robolectric.buildActivity(Activity.class).setup().get();
		Activity feed = Robolectric.buildActivity(SimpleFragmentActivity.class,
				TabbedFeedFragment.newIntent(splashboard, 1, "101", "Porto")).setup().get();
		ViewPager pager = pager((ViewGroup) feed.getWindow().getDecorView());
		// The intent was built with tab index 1, so the pager must open on that position.
		assertEquals(1, pager.getCurrentItem());

		// Porto, with id "101", has no postcards on tab 1, so that tab shows its empty title,
		// while tabs 0 and 2 each show a postcard from a different user.
		assertEquals("No postcards from Porto yet", text(tab(pager, 1), R.id.empty_feed_title));
		assertEquals("Chloe M.", text(tab(pager, 0), R.id.feed_item_username));
		assertEquals("Ben M.", text(tab(pager, 2), R.id.feed_item_username));
	}

	@Test
	public void likeLoggedOutShowsTheSignInDialogOverTheFeedAndItsEmailRowOpensTheLogin() {
		Activity feed = Robolectric.buildActivity(SimpleFragmentActivity.class,
				TabbedFeedFragment.newIntent(Robolectric.buildActivity(Activity.class).get(), 0, "101", "Porto"))
				.setup().get();
		View page = tab(pager((ViewGroup) feed.getWindow().getDecorView()), 0);
		((ListView) page.findViewById(R.id.feed_listview)).getChildAt(0)
				.findViewById(R.id.feed_vertical_item_like_btn).performClick();

		// The like tap opens a dialog instead of liking, and getLatestDialog returns the most
		// recently shown one.
		Dialog upsell = ShadowDialog.getLatestDialog();
		assertEquals(feed.getString(R.string.upsell_message_like), text(upsell.getWindow().getDecorView(), R.id.dialog_sign_up_message));
		upsell.findViewById(R.id.dialog_sign_up_email).performClick();
		// The shadow records the started intent instead of launching it, so the check reads the
		// target class name from that intent.
		assertEquals(LoginActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
	}
}
