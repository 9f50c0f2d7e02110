/*
 * Loads the device's email contacts through a CursorLoader, merges each contact's address rows
 * into one GogoContact, and shows them as list rows that toggle selection on tap. onCreateLoader
 * builds the query. onLoadFinished fills mOriginalList and a copy in mFilteredList, then destroys
 * the loader so the query runs once. The filter replaces mFilteredList through setFilteredList,
 * while the selection helpers walk mOriginalList. mNumSelected is a running count kept by the
 * toggle, select-all, clear and remove methods, not recounted from the lists. getSelectedEmails
 * turns the selected contacts into comma-separated addresses, using the type rankings set up in
 * the constructor.
 */
package com.zalreza.gogodroid.invitefriends;

import android.app.Activity;
import android.content.ContentResolver;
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

public class ContactsAdapterEmail extends ContactsAdapter {
    /**
     * Loader id used by initLoader in the constructor and by destroyLoader in onLoadFinished, so
     * the two calls must use the same value.
     */
    private static final int CONTACTS_ID_EMAIL = 1;
    /**
     * Every loaded contact. The selection helpers and getSelectedEmails work on this list, so
     * contacts hidden by the current filter are still selected, cleared or counted.
     */
    private List<GogoContact> mOriginalList = new ArrayList<GogoContact>();
    /**
     * Rows currently shown. getCount, getItem and therefore click positions index into this list,
     * not mOriginalList.
     */
    private List<GogoContact> mFilteredList = new ArrayList<GogoContact>();
    private GogoContactFilter mFilter = null;
    private boolean mPreselect = false;
    /**
     * Running count of selected contacts, changed step by step rather than recomputed from the
     * lists.
     */
    private int mNumSelected = 0;
    private GogoAdapterListener mAdapterListener = null;
    /**
     * Maps an email type to a rank and is passed to GogoContact.getInviteEmail when one address is
     * picked per contact.
     */
    private SparseIntArray mapRankings;

    public ContactsAdapterEmail(Activity activity, boolean bPreselect, GogoAdapterListener listener) {
        // Must be set before initLoader, because onCreateLoader builds the CursorLoader with
        // parentActivity.
        parentActivity = activity;

        // Use the contacts loader
        parentActivity.getLoaderManager().initLoader(CONTACTS_ID_EMAIL, null, this);
        mFilter = new GogoContactFilter(this);

        mPreselect = bPreselect;
        mAdapterListener = listener;

        // Rank email addresses by type
        mapRankings = new SparseIntArray();
        mapRankings.put(ContactsContract.CommonDataKinds.Email.TYPE_HOME, 1);
        mapRankings.put(ContactsContract.CommonDataKinds.Email.TYPE_WORK, 2);
        // Home ranks 1, work 2 and type value 7 ranks 3. Other types have no entry in the map.
        mapRankings.put(7, 3);
    }

    /**
     * Builds the query on the Email data table. The id and bundle are ignored, since this adapter
     * runs only one loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Build the projection:
        final String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Nickname.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE
        };

        final String ORDER =
                // Email addresses with names come before addresses without names
                "CASE WHEN "
                        + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        // Order by name
                        + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
                        // Then by contact, so one contact's rows stay together for the merge
                        + ContactsContract.CommonDataKinds.Email.CONTACT_ID + ", "
                        // Then by email address
                        + ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE NOCASE";

        // Selection clause -- get email addresses associated with names
        final String FILTER =
                // Email address is not empty
                ContactsContract.CommonDataKinds.Email.DATA
                        + " NOT LIKE ''"
                        // Email address contains a valid format
                        + " AND " + ContactsContract.CommonDataKinds.Email.DATA
                        + " LIKE '%@%.%'"
                        // Name doesn't start with bad characters
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT GLOB "
                        + "'[|!_%.,@~#$(){}<>0-9]*'"
                        // Name doesn't start with bad strings
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE '&%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE '\"%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE '''%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'AAA%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'ATT%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'AT&T%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'Verizon%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'Sprint%'"
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " NOT LIKE 'TMobile%'"
                        // Name is not null
                        + " AND " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                        + " IS NOT NULL";

        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // No selection arguments are passed, because the filter has no placeholders.
        return new CursorLoader(parentActivity, uri, PROJECTION, FILTER, null, ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor contactCursor) {
        // Clear existing data
        mOriginalList.clear();
        mFilteredList.clear();

        if (contactCursor != null) {
            // Contact of the previous row. It is null before the first row, so the first row
            // always starts a new contact.
            GogoContact currentContact = null;

            // Get the contact list
            while (contactCursor.moveToNext()) {
                // Read the row's data
                long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                String email = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int iEmailType = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                // Add email?
                if ((currentContact != null) && (currentContact.Id == id)) {
                    // Just add the current email to the current contact
                    currentContact.addEmail(email, iEmailType);
                } else {
                    // Add the contact to the list
                    String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    // Name and photo id come only from a contact's first row. Later rows add just
                    // their address and type.
                    String photoId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.PHOTO_ID));

                    // Create contact
                    currentContact = new GogoContact(id, name, photoId);
                    currentContact.addEmail(email, iEmailType);

                    // Preselect?
                    if (mPreselect) {
                        currentContact.selected = true;
                        // Each new contact adds one to the running count, so with preselect on, a
                        // first load of 40 contacts leaves mNumSelected at 40.
                        mNumSelected++;
                    }

                    // Add the contact
                    mOriginalList.add(currentContact);
                }
            }

            // The filtered list starts as a separate copy, so later filtering replaces it without
            // touching mOriginalList. A null cursor leaves both lists empty.
            mFilteredList = new ArrayList<>(mOriginalList);
        }

        // Destroy the loader
        parentActivity.getLoaderManager().destroyLoader(CONTACTS_ID_EMAIL);

        // Notify the listener
        if (mAdapterListener != null) {
            // The loader has just been destroyed, so contacts are read once and later contact
            // changes do not reload them. The listener is told the data is ready even when the
            // cursor was null.
            mAdapterListener.onDataReady();
        }

        // Notify the adapter
        notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops all contacts but leaves mNumSelected as it is.
        mOriginalList.clear();
        mFilteredList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Number of visible rows after filtering.
        return mFilteredList.size();
    }

    @Override
    public int getNumSelected() {
        return mNumSelected;
    }

    public String getSelectedEmails() {
        String strSelectedEmails = null;
        int iNumFriends = mOriginalList.size();

        if (iNumFriends > 0) {
            StringBuilder builder = new StringBuilder();
            boolean bFoundOneSelected = false;

            for (int i = 0; i < iNumFriends; i++) {
                GogoContact friend = mOriginalList.get(i);

                if (friend.selected) {
                    // Get the invite email from this contact
                    String strInviteEmail = friend.getInviteEmail(mapRankings);

                    if (strInviteEmail != null) {
                        // A comma goes only before the second and later addresses, so there is no
                        // leading or trailing separator.
                        if (bFoundOneSelected) {
                            builder.append(",");
                        }

                        bFoundOneSelected = true;
                        builder.append(strInviteEmail);
                    }
                }
            }

            // Were any friends selected?
            if (bFoundOneSelected) {
                strSelectedEmails = builder.toString();
            }
        }

        return strSelectedEmails;
    }

    /**
     * Removes every selected contact from both lists. The selected ones are gathered first, so
     * mOriginalList is not changed while it is walked by index.
     */
    public void removeSelected() {
        ArrayList<GogoContact> selectedFriends = new ArrayList<GogoContact>();
        int iNumFriends = mOriginalList.size();

        // Look for friends that are selected
        for (int i = 0; i < iNumFriends; i++) {
            GogoContact friend = mOriginalList.get(i);

            if (friend.selected) {
                selectedFriends.add(friend);
            }
        }

        // Remove selected friends
        int iNumSelected = selectedFriends.size();

        for (int j = 0; j < iNumSelected; j++) {
            GogoContact friend = selectedFriends.get(j);

            mOriginalList.remove(friend);
            mFilteredList.remove(friend);
        }

        // Every selected contact has been removed, so the count is zero.
        mNumSelected = 0;
    }

    @Override
    public GogoContact getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id refers to a row in the current filtered list, not to a
        // contact.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        GogoContact item = getItem(position);

        if (item == null) {
            // Do nothing
        } else {
            // If row isn't reused, create a new view
            if (convertView != null) {
                rowView = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.user_row, parent, false);
            }

            // Contact's name
            TextView userName = (TextView) rowView.findViewById(R.id.user_row_username);
            userName.setText(item.DisplayName);

            // Contact's photo
            RoundedImageView userPhoto = (RoundedImageView) rowView.findViewById(R.id.user_row_image);
            // The photo is queried from the Data table by row id on each bind. The default avatar
            // is used when there is no photo id, no matching row or a null blob.
            if (item.PhotoId != null) {
                ContentResolver cr = parentActivity.getContentResolver();
                Cursor photo = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
                        ContactsContract.Data._ID + "=?",
                        new String[]{item.PhotoId},
                        null);

                if (photo != null && photo.moveToFirst() && !photo.isNull(0)) {
                    byte[] photoBlob = photo.getBlob(photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
                    userPhoto.setImageBitmap(photoBitmap);
                } else {
                    userPhoto.setImageResource(R.drawable.default_avatar);
                }
                // The cursor is closed whichever branch ran above, after the blob has been
                // decoded.
                if (photo != null) {
                    photo.close();
                }
            } else {
                userPhoto.setImageResource(R.drawable.default_avatar);
            }

            // Hide the action buttons
            Button btnInvite = (Button) rowView.findViewById(R.id.user_row_invite_button);
            Button btnUnfollow = (Button) rowView.findViewById(R.id.user_row_unfollow_button);
            Button btnFollow = (Button) rowView.findViewById(R.id.user_row_follow_button);
            // The shared user_row layout has follow, unfollow and invite buttons that this list
            // never shows, so they are hidden on every bind, including reused rows.
            btnUnfollow.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);
            btnInvite.setVisibility(View.GONE);

            // Show the check mark if the contact is selected
            ImageView ivCheckmark = (ImageView) rowView.findViewById(R.id.user_row_checkmark);
            // Both branches set visibility, so a recycled row does not keep a stale check mark.
            if (item.selected) {
                ivCheckmark.setVisibility(View.VISIBLE);
            } else {
                ivCheckmark.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    @Override
    public void itemClicked(int position) {
        // Position indexes the filtered list, which matches what the user sees.
        GogoContact friend = getItem(position);

        if (friend != null) {
            // Select or deselect a contact
            if (friend.selected) {
                friend.selected = false;
                // Each toggle moves the running count by one, in step with the flag.
                mNumSelected--;
            } else {
                friend.selected = true;
                mNumSelected++;
            }

            // Notify data has changed
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        // Deselects every loaded contact, including those hidden by the filter, and then zeroes
        // the count.
        int iNumFriends = mOriginalList.size();

        // Deselect all friends
        for (int i = 0; i < iNumFriends; i++) {
            GogoContact friend = mOriginalList.get(i);
            friend.selected = false;
        }

        mNumSelected = 0;
        notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        int iNumFriends = mOriginalList.size();

        // Select all friends
        for (int i = 0; i < iNumFriends; i++) {
            GogoContact friend = mOriginalList.get(i);
            friend.selected = true;
        }

        // Counts all loaded contacts, not just the visible ones. For example, 30 loaded contacts
        // with 5 shown by the filter give 30.
        mNumSelected = iNumFriends;
        notifyDataSetChanged();
    }

    /**
     * Records an invite event with a source and a count of one, then opens a share chooser for a
     * plain-text message addressed to the single email. A JSONException is only printed, and the
     * event is still tracked, possibly with fewer properties.
     */
    private void sendEmail(String email) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        JSONObject properties = new JSONObject();
        try {
            properties.put("Invite source", "contacts");
            properties.put("Number invited", "1");  // Just 1 to a single person invited
        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.mMixpanel.track("Mobile send invites", properties);

        Intent feedbackIntent = new Intent (Intent.ACTION_SEND);
        feedbackIntent.setType("text/plain");
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        // Using invite link from Branch Metrics?
        if (branchMetricsLink != null) {
            String strSubject = parentActivity.getString(R.string.invite_email_subject);
            // When a link is set, the body is the link template with the link put in by
            // String.format. Otherwise the plain body string is used. The subject is the same in
            // both cases.
            String strBody = String.format(parentActivity.getString(R.string.invite_email_body_branch_metrics), branchMetricsLink);

            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, strBody);
        } else {
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, parentActivity.getString(R.string.invite_email_subject));
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, parentActivity.getString(R.string.invite_email_body));
        }
        
        // The chooser lets the user pick the sending app. Its title is empty.
        parentActivity.startActivity(Intent.createChooser(feedbackIntent, ""));
    }

    @Override
    public GogoContactFilter getFilter() {
        return mFilter;
    }

    @Override
    public List<GogoContact> getOriginalList() {
        // Returns the live list, so a caller that changes it changes this adapter's data.
        return mOriginalList;
    }

    @Override
    public void setFilteredList(List<GogoContact> filteredList) {
        // Replaces the visible list and redraws. Selection lives on the shared contact objects, so
        // it carries across filter changes.
        mFilteredList = filteredList;
        notifyDataSetChanged();
    }
}
