/*
 * Lists the device's contacts as rows, each offering an email invite when the contact has an email
 * address. The constructor loads every contact with a non-empty display name, sorted by display
 * name, into contactList once. Each time a row is bound, getView looks up that contact's photo id,
 * avatar blob and first email with separate content-resolver queries and caches the results on the
 * Contact. Tapping the invite button records an analytics event and opens a send chooser prefilled
 * with that address.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends BaseAdapter {
	
	/**
	 * Only used inside fillContacts, which closes it before the constructor returns.
	 */
	Cursor rawContacts = null;
	Activity parentActivity = null;
	/**
	 * Backing list for every adapter method; positions index straight into it.
	 */
	ArrayList<Contact> contactList = new ArrayList<Contact>();	
	
	public ContactsAdapter(Activity parent) {
		parentActivity = parent;
		fillContacts();
	}

	/**
	 * Runs once from the constructor. A contact whose display name is null or empty is dropped, so
	 * positions skip it: with rows named "Ana", "" and "Bo", the list holds two entries and
	 * position 1 is Bo.
	 */
	private void fillContacts() {
		// Run query
		rawContacts = parentActivity.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME); 
		
		if (rawContacts.moveToFirst()){
			do {
				Contact contact = new Contact();
			   // Id holds the contact row's _id; getView uses it as the contact id in the photo
			   // and email queries.
			   contact.Id = rawContacts.getLong(rawContacts.getColumnIndex(ContactsContract.RawContacts._ID));
			   contact.DisplayName = rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			   
			   if (contact.DisplayName != null && !contact.DisplayName.equals(""))
				   contactList.add(contact);
			   
			} while (rawContacts.moveToNext());
		}
		rawContacts.close();
				
		
		// Reload the list
		this.notifyDataSetChanged();		
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Contact getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position, not the contact id, so ids shift if the list changes.
		return position;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		final Contact item = getItem(position);
		View rowView = null;
		LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		System.out.println(item);
		if (item == null)
			return null;
		
		// A recycled row keeps the text, image, visibility and listener from its last contact, so
		// each of them is set again below on both paths.
		if (convertView != null){
			System.out.println("ConvertView");
			rowView = convertView;	
		}else{
			rowView = inflater.inflate(R.layout.user_row, parent, false);
		}
		
		TextView userName = (TextView) rowView.findViewById(R.id.user_row_username);
		userName.setText(item.DisplayName);
		
		
		String[] projection    = new String[] {ContactsContract.Profile.DISPLAY_NAME, Contacts.PHOTO_ID};
		   
		// Looks up this contact's photo id by _id; if no row matches, any PhotoId cached on the
		// Contact earlier is kept.
		Cursor photoData = parentActivity.getContentResolver().query(
					Contacts.CONTENT_URI, projection , "_id=?", 
					new String[] {String.valueOf(item.Id)}, null);
		
		
		if (photoData.moveToFirst()) {
			String photoId = photoData.getString(photoData.getColumnIndex(Contacts.PHOTO_ID));
			item.PhotoId = photoId;
		}	
		photoData.close();
		
		final RoundedImageView userPhoto = (RoundedImageView) rowView.findViewById(R.id.user_row_image);
		// The default avatar is shown when there is no photo id, no matching data row, or a null
		// blob.
		if (item.PhotoId != null){
			
			Cursor avatarData = parentActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { 
					   Photo.PHOTO },
					   Data._ID + "=?",
					   new String[] {item.PhotoId}, null);
			
			if (avatarData.moveToFirst()) {
				byte[] photoBlob =
					        avatarData.getBlob(avatarData.getColumnIndex(Photo.PHOTO));
				if (photoBlob != null) {
					Bitmap photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
					
					userPhoto.setImageBitmap(photo);
				} else {
					userPhoto.setImageResource( R.drawable.default_avatar);
				}
			} else {
				userPhoto.setImageResource( R.drawable.default_avatar);
			}			
			avatarData.close();
			
		}else{
			userPhoto.setImageResource( R.drawable.default_avatar);
		}
		
		// Only the first email row is read. Once set, Email stays on the cached Contact even if a
		// later query finds none.
		Cursor emailCursor = parentActivity.getContentResolver().query(
			     Email.CONTENT_URI,  
			     new String[] {Email.DATA, Email.TYPE},
			    Email.CONTACT_ID + "=?" ,
			     new String[] {String.valueOf(item.Id)}, null);
		if (emailCursor.moveToFirst()) {
			int contactEmailColumnIndex=emailCursor.getColumnIndex(Email.DATA);

			if (emailCursor.isAfterLast() == false) {
				item.Email=(emailCursor.getString(contactEmailColumnIndex));
			}
		}
		emailCursor.close();
		
		
		// Follow and unfollow controls from the shared row layout are hidden here.
		rowView.findViewById(R.id.user_row_unfollow_button).setVisibility(View.GONE);
		rowView.findViewById(R.id.user_row_follow_button).setVisibility(View.GONE);
		
		
		// The invite button is shown only for contacts with an email; otherwise it is hidden,
		// which also covers recycled rows.
		if (item.Email != null){
			final Button inviteButton = (Button) rowView.findViewById(R.id.user_row_invite_button);
			inviteButton.setVisibility(View.VISIBLE);
			
			inviteButton.setOnClickListener(new View.OnClickListener() {
	 			
				public void onClick(View v) {		
					
					// Add invites count to mixpanel
					GogoDroidApplication app = (GogoDroidApplication) parentActivity.getApplicationContext();
					
					// Properties for the analytics event: one invite sent from the contacts
					// screen.
					JSONObject superProperties = new JSONObject();
			        try {
			            superProperties.put("Invite source", "contacts");
			            superProperties.put("Number invited", "1");
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }	        
			        
			        app.mMixpanel.track("Mobile send invites", superProperties);
			        
					
					Intent feedbackIntent = new Intent(Intent.ACTION_SEND);  
			        feedbackIntent.setType("text/plain");
			        // EXTRA_EMAIL takes an array of recipients; here it holds just this contact's
			        // address.
			        feedbackIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{item.Email});
			        feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, parentActivity.getString(R.string.invite_email_subject));
			        feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT, parentActivity.getString(R.string.invite_email_body));
			        parentActivity.startActivity(Intent.createChooser(feedbackIntent, "")); 
				}
			});
		}else{
			rowView.findViewById(R.id.user_row_invite_button).setVisibility(View.GONE);
		}
		
		return rowView;
	}

	class Contact{
		public long Id;
		public String DisplayName;
		public String PhotoId;
		public String Email;
	}
	
}
