/*
 * Robolectric tests of the leaderboard screen against a stub backend, reusing the pager helper
 * from the feed test. The top helper lays out a board's list and formats its first two rows plus
 * the adapter total into one string, using row and text. The first test downloads the user's
 * details, opens a monthly board from a splashboard intent and checks the ranking on page 1. It
 * also checks the winners screen the board starts by itself and the ranking after the all-time
 * switch. The second test passes null board arguments and checks the unlock prompt and where its
 * button leads.
 */
package com.zalreza.gogodroid.leaderboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static com.zalreza.gogodroid.feed.TabbedFeedTest.pager;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The leaderboards the splashboard opens: the region's board, its winners, the all-time switch. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The first two rows' rank, name and score on the board of the page. */
	private static String top(View page) {
		final ListView list = (ListView) page.findViewById(R.id.leaderboard_list);
		// Rows exist only after layout, so each poll lays the list out until at least two rows are
		// drawn.
		TestBackend.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			return list.getChildCount() > 1;
		});
		// The trailing total comes from the adapter rather than the drawn rows. For example, ranks
		// 1 and 2 with two entries give "1 Chloe M. 26 pts, 2 Ana C. 25 pts of 2".
		return row(list.getChildAt(0)) + ", " + row(list.getChildAt(1)) + " of " + list.getAdapter().getCount();
	}

	private static String row(View row) {
		return text(row, R.id.leaderboard_row_rank) + " " + text(row, R.id.leaderboard_row_name) + " "
				+ text(row, R.id.leaderboard_row_score);
	}

	@Test
	public void regionBoardShowsLastMonthsWinnerItsRanksAndAllTime() {
		TestBackend.login("ana@example.com", "secret1");
		// the home has the user's details by the time the splashboard opens a board
		GogoDroidApplication.getApp().downloadUserInfo(null);
		// The download replies asynchronously, so the test waits until userInfo is set before
		// opening a board.
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
		Activity splashboard = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = LeaderboardTabbedFragment.newSplashboardIntent(splashboard, "local", "monthly", "11", "Ana C.",
				"100", "Lisbon");
		Activity board = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();

		ViewPager pager = pager((ViewGroup) board.getWindow().getDecorView());
		// This splashboard intent opens the pager on page 1, which is then read through the
		// adapter's fragment.
		assertEquals(1, pager.getCurrentItem());
		final View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
		// each row's points are the user's score on this month's board, not their total
		assertEquals("1 Chloe M. 26 pts, 2 Ana C. 25 pts of 2", top(page));
		// Ana led Lisbon last month
		TestBackend.waitFor(() -> shadowOf(board).peekNextStartedActivity() != null);
		View winners = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(board).getNextStartedActivity())
				.setup().get().getWindow().getDecorView();
		assertEquals("You finished #1 on the Lisbon leaderboard!", text(winners, R.id.leaderboard_celebration_title));
		assertEquals("1. Ana C.", text(winners, R.id.leaderboard_celebration_winners));

		// The all-time switch reloads the board asynchronously. Because top only waits for two
		// rows, the outer poll repeats until the new ranking and the total of 4 appear.
		page.findViewById(R.id.leaderboard_all_time).performClick();
		TestBackend.waitFor(() -> top(page).equals("1 Ana C. 42 pts, 2 Chloe M. 26 pts of 4"));
	}

	@Test
	public void newcomerWithoutABoardIsAskedToReviewToUnlockIt() {
		TestBackend.login("dev@example.com", "secret4");
		Activity splashboard = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the region id and name are given; all the board arguments are null.
		Intent intent = LeaderboardTabbedFragment.newSplashboardIntent(splashboard, null, null, null, null, "100", "Lisbon");
		Activity board = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();

		View unlock = board.findViewById(R.id.empty_leaderboard_title);
		// The prompt is checked right after setup with no wait, so it has to be visible without
		// any backend reply.
		assertEquals(View.VISIBLE, unlock.getVisibility());
		board.findViewById(R.id.empty_leaderboard_button).performClick();
		assertEquals(ExploreSearchActivity.class.getName(),
				shadowOf(board).getNextStartedActivity().getComponent().getClassName());
	}
}
