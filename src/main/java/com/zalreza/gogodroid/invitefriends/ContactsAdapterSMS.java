/*
 * Loads the device's phone entries once through a loader, groups consecutive rows that share a
 * contact id into GogoContact objects, and drops phone types that cannot take a text. The result
 * is a selectable, filterable list. mOriginalList keeps every loaded contact and is what
 * selection, clearing and number collection walk over. mFilteredList is what the list view shows;
 * it starts as a copy and is replaced by the filter through setFilteredList. Selection is the
 * selected flag on each contact, and mNumSelected is a running count kept in step by itemClicked,
 * selectAll, clear and removeSelected.
 */
package com.zalreza.gogodroid.invitefriends;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.contacts.GogoContact;
import com.zalreza.utilities.contacts.GogoContactFilter;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapterSMS extends ContactsAdapter {

	/**
	 * Every contact from the last load, whether or not the current filter shows it.
	 */
	private List<GogoContact> mOriginalList = new ArrayList<GogoContact>();
	/**
	 * Backs getCount, getItem and getView, so positions always index this list, not mOriginalList.
	 */
	private List<GogoContact> mFilteredList = new ArrayList<GogoContact>();
	private GogoContactFilter mFilter = null;
	/**
	 * Compared with mOriginalList's size in getSelectedInvitePhoneNumbers to detect that everyone
	 * is selected, so it must move with every change to a selected flag.
	 */
	private int mNumSelected = 0;
	private boolean mPreselect = false;
	/**
	 * The same loader id is used to start the load and to destroy it once results arrive.
	 */
	private static final int CONTACTS_ID_SMS = 2;
	private GogoAdapterListener mAdapterListener = null;

	/**
	 * Handed to GogoContact.getInvitePhone when choosing a number; a SparseIntArray lookup for a
	 * type with no entry returns 0 by default.
	 */
	private SparseIntArray mapRankings;


	public ContactsAdapterSMS(Activity a, boolean bPreselect, GogoAdapterListener listener) {
		super();

		parentActivity = a;

		// Loading starts during construction with this adapter as the callbacks, so parentActivity
		// must be assigned before this call.
		parentActivity.getLoaderManager().initLoader(CONTACTS_ID_SMS, null, this);

		// Make the filter.
		mFilter = new GogoContactFilter(this);

		// Should all contacts start with check boxes checked?
		mPreselect = bPreselect;

		// Store the contacts adapter listener.
		mAdapterListener = listener;

		/**
		 *  a rough mapping of phone type ranking because "type home" might not be as fun
		 *  as "type mobile" - e.g. -- Probably best for 1 to 1 texts.
		 *
		 *  @type, rank
		 *      'mobile' => 1,
		 *	    'work_mobile' => 2,
		 *	    'home' =>3,
		 *	    'custom' =>4,
		 *
		 ***/
		mapRankings = new SparseIntArray();
		mapRankings.put(Phone.TYPE_MOBILE, 1); // Mobile phone
		mapRankings.put(Phone.TYPE_WORK_MOBILE, 2); // Work mobile phone
		mapRankings.put(Phone.TYPE_HOME, 3);   // Home phone
		mapRankings.put(Phone.TYPE_CUSTOM, 4); // Custom label
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// onLoadFinished looks these columns up by name, so every column it reads must be listed
		// here.
		final String[] PROJECTION =
				{
						Phone.DISPLAY_NAME_PRIMARY,
						Phone.PHOTO_ID,
						Phone.CONTACT_ID,
						Phone.NUMBER,
						Phone.TYPE,
				};

		// Names without an '@' sort first, then by name, contact and number. onLoadFinished merges only
		// adjacent rows with the same CONTACT_ID, so this order must keep each contact's rows
		// together.
		final String ORDER = "CASE WHEN "
				+ Phone.DISPLAY_NAME
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ Phone.DISPLAY_NAME
				+ ", "
				+ Phone.CONTACT_ID
				+ ", "
				+ Phone.NUMBER
				+ " COLLATE NOCASE";

        /*
		 * Non Valid Phone numbers
		 */
		final String MACHO_PHONE_FILTER =                Phone.NUMBER                    + " NOT LIKE '' AND "
                + Phone.DISPLAY_NAME             + " NOT GLOB '[|!_%.,@~#$(){}<>0-9]*' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE '&%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE '\"%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE '''%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'AAA%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'ATT%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'AT&T%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'Verizon%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'Sprint%' AND "
				+ Phone.DISPLAY_NAME             + " NOT LIKE 'TMobile%' AND "
				+ Phone.DISPLAY_NAME             + " IS NOT NULL";


		// Queries phone rows with no selection arguments. Rows are rejected when the number is
		// empty, the name is null, the name starts with a digit or one of the GLOB's listed
		// punctuation characters, or the name starts with one of the fixed prefixes.
		return new CursorLoader(parentActivity, Phone.CONTENT_URI, PROJECTION, MACHO_PHONE_FILTER, null, ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor contacts) {
		// Both lists are emptied first so that a second delivery does not append duplicates.
		mOriginalList.clear();
		mFilteredList.clear();

		// With a null cursor both lists stay empty, but the loader is still destroyed and the
		// listener still notified.
		if ( contacts != null ){

			GogoContact currentContact = null;

			while (contacts.moveToNext()){

				// Get ID
				long id = contacts.getLong(contacts.getColumnIndex(Phone.CONTACT_ID));

				// Every non-digit is stripped from the number before it is stored; for example
				// "(12) 34-5" becomes "12345".
				String phone = contacts.getString(contacts.getColumnIndex(Phone.NUMBER));

				// Phone type
				int iPhoneType = contacts.getInt((contacts.getColumnIndex(Phone.TYPE)));

				// If we care about this phone type...
				String strPhoneStripped = phone.replaceAll("\\D+","");
				// Rows with an excluded type are skipped completely. If a contact's first row is
				// excluded, the contact is built from its next usable row, and a contact whose
				// rows are all excluded never appears.
				if (usePhoneNumber(iPhoneType)){

					// If we continue to add phone numbers to the same contact...
					if (currentContact != null && currentContact.Id == id){
						currentContact.addPhone(strPhoneStripped, iPhoneType);
					}
					else{
						// The contact is different so create another one.
						String name = contacts.getString(contacts.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY));
						String photoId = contacts.getString(contacts.getColumnIndex(Phone.PHOTO_ID));

						currentContact = new GogoContact(id, name, photoId);
						currentContact.addPhone(strPhoneStripped, iPhoneType);

						// If pre-selected, then set it.
						if (mPreselect){
							// Preselected contacts are counted so that a preselected load is seen
							// as invite-all mode.
							currentContact.selected = true;
							mNumSelected++;
						}

						mOriginalList.add(currentContact);
					}

				}

			}

			// A separate copy, so when the filter replaces or edits the shown list, mOriginalList
			// is left as it is.
			mFilteredList = new ArrayList<GogoContact>(mOriginalList);
		}

		// The load runs once per adapter; destroying the loader means later changes to the
		// contacts are not delivered.
		parentActivity.getLoaderManager().destroyLoader(CONTACTS_ID_SMS);

		// The listener is told before notifyDataSetChanged refreshes the list.
		if (mAdapterListener != null){
			mAdapterListener.onDataReady();
		}
		notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mOriginalList.clear();
		mFilteredList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFilteredList.size();
	}

	/**
	 * Returns false for the thirteen listed types that cannot receive a text. Every other type is
	 * kept, including custom and types not named here.
	 */
	private boolean usePhoneNumber(int iPhoneType){

		boolean bUseIt = true;

		switch ( iPhoneType ) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				bUseIt = false;
				break;
		}
		return bUseIt;
	}

	@Override
	public  int getNumSelected(){

		return mNumSelected;
	}

	/**
	 * Returns the chosen number of each selected contact, joined by commas, or null when there are
	 * no contacts or no selected contact yields a number.
	 */
	public String getSelectedInvitePhoneNumbers() {

		String strSelectedNumbers = null;

		// If all is selected then pick only the best numbers.
		int iNumFriends = mOriginalList.size();
		// For example, with 3 contacts loaded and 3 selected this is true, and each contact then
		// picks its number in invite-all mode using mapRankings.
		boolean bInviteAllMode = ( iNumFriends == mNumSelected );

		if ( iNumFriends > 0 ) {

			StringBuilder builder = new StringBuilder();
			boolean bFoundOneSelected = false;

			// Walks mOriginalList, so selected contacts that the current filter hides are still
			// included.
			for ( int i = 0; i < iNumFriends; i++ ) {

				// Get the friend.
				GogoContact friend = mOriginalList.get(i);

				if ( friend.selected ) {

					// Pick the number to invite.
					String strInvitePhone = friend.getInvitePhone(bInviteAllMode, mapRankings);
					// A contact whose getInvitePhone returns null adds nothing, so no empty entry
					// appears between commas.
					if( strInvitePhone != null) {
						if (bFoundOneSelected) {
							// Add commas from the second on.
							builder.append(",");
						}

						bFoundOneSelected = true;

						builder.append(strInvitePhone);
					}

				}
			}

			if ( bFoundOneSelected ) {
				strSelectedNumbers = builder.toString();
			}
		}

		return strSelectedNumbers;
	}

	/**
	 * Selected contacts are gathered first and removed afterwards, because removing during the
	 * index loop would shift later positions and skip entries.
	 */
	public void removeSelected() {

		// Find the selected ones.
		ArrayList<GogoContact> selectedFriends = new ArrayList<GogoContact>();
		int iNumFriends = mOriginalList.size();
		for ( int i = 0; i < iNumFriends; i++) {

			GogoContact fd = mOriginalList.get(i);
			if ( fd.selected ) {
				selectedFriends.add(fd);
			}
		}

		// Now remove each from original and filtered.
		int iNumSelected = selectedFriends.size();
		for ( int i = 0; i < iNumSelected; i++) {
			GogoContact fr = selectedFriends.get(i);
			// Removal is by object equality from both lists, since the filtered list can be a copy
			// holding the same objects.
			mOriginalList.remove(fr);
			mFilteredList.remove(fr);
		}

		// Every selected contact has just been removed, so no selection is left.
		mNumSelected = 0;
	}

	@Override
	public GogoContact getItem(int position) {
		return mFilteredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the filtered list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GogoContact item = getItem(position);
		View v;

		if (item == null) {
			v = null;
		} else {
			// A recycled row keeps the previous contact's state, so every view below is set on
			// each call.
			if (convertView != null) {
				v = convertView;
			} else {
				LayoutInflater mInflater = (LayoutInflater) parentActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.user_row, parent, false);
			}

			TextView userName = (TextView) v.findViewById(R.id.user_row_username);
			userName.setText(item.DisplayName);

			RoundedImageView userPhoto = (RoundedImageView)v.findViewById(R.id.user_row_image);
			if ( item.PhotoId != null ) {
				// The default avatar is set first so that a recycled row never shows another
				// contact's photo when this lookup fails.
				userPhoto.setImageResource(R.drawable.default_avatar);
				// The photo blob is fetched by Data._ID equal to PhotoId, on the calling thread,
				// once for every bound row.
				Cursor img = parentActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=?",
						new String[] { item.PhotoId }, null);
				if ( img != null ) {
					if( img.moveToFirst() ) {
						byte[] data = img.getBlob(img.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
						// An empty blob, or one that cannot be decoded, leaves the default avatar
						// in place.
						Bitmap bm = ( data != null ) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
						if ( bm != null ) {
							userPhoto.setImageBitmap(bm);
						}
					}

					// The cursor is closed whether or not a row was found.
					img.close();
				}
			}  else {
				userPhoto.setImageResource(R.drawable.default_avatar);
			}


			Button btnInvite = (Button) v.findViewById(R.id.user_row_invite_button);
			Button btnUnfollow = (Button) v.findViewById(R.id.user_row_unfollow_button);
			Button btnFollow = (Button) v.findViewById(R.id.user_row_follow_button);

			// The row layout also has follow, unfollow and invite buttons; all three are hidden
			// for this list.
			btnUnfollow.setVisibility(Button.GONE);
			btnFollow.setVisibility(Button.GONE);
			btnInvite.setVisibility(Button.GONE);

			ImageView ivCheckmark = (ImageView)v.findViewById(R.id.user_row_checkmark);
			if( item.selected )
				ivCheckmark.setVisibility(ImageView.VISIBLE);
			else
				ivCheckmark.setVisibility(ImageView.GONE);

		}

		return v;
	}

	@Override
	public void itemClicked(int position) {
		// The position indexes the filtered list.
		GogoContact f = getItem(position);
		if ( f != null ) {
			// Check to see if we need to add or remove this one.

			if ( f.selected ) {
				// It was selected, so deselect it.
				f.selected = false;

				// The flag and the count change together so that they stay in step.
				mNumSelected--;

			} else {
				// It was not selected, so select it.
				f.selected = true;
				mNumSelected++;
			}

			notifyDataSetChanged();
		}
	}

	@Override
	public void clear() {
		// Clear all in original.
		int iNumFriends = mOriginalList.size();
		for ( int i = 0; i < iNumFriends; i++) {
			// Clears flags on every loaded contact, including those the filter hides.
			GogoContact fd = mOriginalList.get(i);
			fd.selected = false;
		}

		mNumSelected = 0;

		notifyDataSetChanged();
	}

	@Override
	public void selectAll() {

		// Select all in original.
		int iNumFriends = mOriginalList.size();
		for ( int i = 0; i < iNumFriends; i++) {
			GogoContact fd = mOriginalList.get(i);
			fd.selected = true;
		}

		// The count then equals the list size, which puts getSelectedInvitePhoneNumbers into
		// invite-all mode.
		mNumSelected = iNumFriends;

		notifyDataSetChanged();
	}

	/**
	 * Records an invite event, then opens a chooser for an sms: URI with a prefilled body. The
	 * body uses branchMetricsLink when it is set and the fallback text otherwise.
	 */
	private void sendSMS(String phone) {
		// Do the event for mixpanel.
		GogoDroidApplication app = GogoDroidApplication.getApp();
		JSONObject properties = new JSONObject();
		try {
			properties.put("Invite source", "contacts");
			properties.put("Number invited", "1");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		app.mMixpanel.track("Mobile send invites", properties);

		// For example, "12345" becomes "sms:12345".
		Uri smsUri = Uri.parse("sms:" + phone);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, smsUri);

		String strBody;
		if ( branchMetricsLink != null ) {
			strBody = String.format(parentActivity.getString(R.string.invite_sms_body_branch_metrics), branchMetricsLink);
		} else {
			strBody = parentActivity.getString(R.string.invite_sms_body_fallback);
		}

		intent.putExtra("sms_body", strBody);
		parentActivity.startActivity(Intent.createChooser(intent, ""));
	}

	@Override
	public GogoContactFilter getFilter() {
		return mFilter;
	}

	@Override
	public List<GogoContact> getOriginalList() {
		return mOriginalList;
	}

	@Override
	public void setFilteredList(List<GogoContact> filteredList) {
		// The list from the filter is kept by reference and shown directly.
		mFilteredList = filteredList;
		notifyDataSetChanged();
	}
}
