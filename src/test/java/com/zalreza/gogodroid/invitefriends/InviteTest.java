/*
 * The test checks the invite screen against a fake contacts provider registered under the
 * ContactsContract authority, with permission to read contacts granted. It records the intent from
 * inviteFriends on a plain activity and builds InviteFriendsActivity from it. The contacts helper
 * switches the pager to a tab and waits until all three contacts are listed. On tab 0, a search
 * narrows the list to one contact, who is picked and sent an SMS. On tab 1, a menu item selects
 * everyone and the email intent's BCC is checked. No stub backend is started here.
 */
package com.zalreza.gogodroid.invitefriends;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting contacts by SMS and by email from the invite screen the splashboard opens. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/** The device's contacts: three people, each with a mobile number and a home email. */
	public static class Contacts extends ContentProvider {
		/**
		 * Row i of every query uses the name at index i and contact id i + 1.
		 */
		private static final String[] NAMES = { "Amy Lee", "Bob Ray", "Cat Sun" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Only the phone and email URIs get rows. Any other URI gets an empty cursor that
			// still has the requested columns.
			if (!uri.equals(Phone.CONTENT_URI) && !uri.equals(Email.CONTENT_URI)) {
				return c;
			}
			for (int i = 0; i < NAMES.length; i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++) {
					String col = projection[k];
					row[k] = col.equals(Phone.CONTACT_ID) ? (Object) (i + 1L)
							: col.equals(Phone.DISPLAY_NAME_PRIMARY) ? NAMES[i]
							: col.equals(Phone.NUMBER) ? (uri.equals(Phone.CONTENT_URI) ? "555-010" + i
									: NAMES[i].substring(0, 3).toLowerCase() + "@example.com")
							: col.equals(Phone.TYPE) ? (Object) (uri.equals(Phone.CONTENT_URI) ? Phone.TYPE_MOBILE : Email.TYPE_HOME)
							: null;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports a successful create; the provider keeps no state to set up.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Checks each child against the class before descending into it, so the first match in
	 * depth-first order wins; returns null when there is no match.
	 */
	private static <T extends View> T find(ViewGroup root, Class<T> cls) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (cls.isInstance(v)) {
				return cls.cast(v);
			}
			T t = v instanceof ViewGroup ? find((ViewGroup) v, cls) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The page of the tab on screen, once its contacts are in. */
	private static View contacts(Activity a, int tab) {
		ViewPager pager = find((ViewGroup) a.getWindow().getDecorView(), ViewPager.class);
		pager.setCurrentItem(tab);
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
		final ListView list = (ListView) page.findViewById(R.id.invite_friends_contacts);
		// The contacts load asynchronously, so the helper polls until the list's adapter exists
		// and holds all three provider rows.
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return page;
	}

	@Test
	public void searchedContactGetsTheSmsAndSelectAllMailsEveryone() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registering the provider under ContactsContract.AUTHORITY makes the screen's contact
		// queries reach Contacts.
		Robolectric.buildContentProvider(Contacts.class).create(info);
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted so the invite screen is allowed to read contacts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		InviteFriendsHelper.inviteFriends(home, 2, "splashboard invite");
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();

		View page = contacts(a, 0);
		final ListView sms = (ListView) page.findViewById(R.id.invite_friends_contacts);
		View letsGo = page.findViewById(R.id.invite_friends_lets_go);
		// Let's go starts disabled because no contact is selected yet.
		assertTrue(!letsGo.isEnabled());
		((EditText) page.findViewById(R.id.invite_friends_search_edittext)).setText("bo");
		// Filtering happens asynchronously, and "bo" leaves only Bob Ray, so the test waits for a
		// count of one.
		TestBackend.waitFor(() -> sms.getAdapter().getCount() == 1);
		shadowOf(sms).performItemClick(0);
		assertTrue(letsGo.isEnabled());
		letsGo.performClick();
		// The SMS intent travels inside EXTRA_INTENT of the started intent.
		Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Bob is index 1, so his number is "555-0101", and it appears in the sms: URI without the
		// dash.
		assertEquals("sms:5550101", sent.getDataString());
		assertTrue(sent.getStringExtra("sms_body").contains("get.travelapp.example/"));

		page = contacts(a, 1);
		// The menu click selects every contact on the email tab, so the single send reaches all
		// three.
		shadowOf(a).clickMenuItem(7009);
		page.findViewById(R.id.invite_friends_lets_go).performClick();
		sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The first BCC entry joins all three addresses with commas, in provider row order.
		assertEquals("amy@example.com,bob@example.com,cat@example.com", sent.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
	}
}
