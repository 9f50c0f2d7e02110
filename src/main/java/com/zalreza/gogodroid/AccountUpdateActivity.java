/*
 * Lets the user edit their profile: display name, full name, email and photo. onCreate loads the
 * current user's private data from ZalrezaAPI into the three fields and the photo view. The
 * change-photo frame opens a chooser offering the gallery and the camera apps. A returned image is
 * scaled, compressed to JPEG and sent through updateData together with the current field texts.
 * Done checks the fields and then sends text only. Every update callback reloads the form,
 * refreshes the application's user info and, on success, broadcasts a reload.
 */
package com.zalreza.gogodroid;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AccountUpdateActivity extends GogoFragmentActivity {
	private AQuery aq = null;
	/**
	 * These injected views are first used after setContentView in onCreate.
	 */
	@InjectView(R.id.account_update_user_photo) ImageView userPhotoView;	
	@InjectView(R.id.account_update_full_name) EditText fullNameView;
	@InjectView(R.id.account_update_email) EditText emailView;	
	@InjectView(R.id.account_update_display_name) EditText displayNameView;    
	@InjectView(R.id.account_update_change_photo) FrameLayout changePhotoButton;
	/**
	 * This is the file URI that camera apps are told to write to. It is set when the chooser
	 * opens, saved and restored across recreation, and cleared once an upload starts.
	 */
	private Uri photoUri =null;	
	/**
	 * This code identifies the chooser's result in onActivityResult. Results with any other code
	 * go to the superclass.
	 */
	private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1002;
    private File image ;	
	/**
	 * Shown while an updateData request runs, and dismissed and nulled in its callback.
	 */
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
        if (savedInstanceState != null) {
        	super.onRestoreInstanceState(savedInstanceState);
            // Restored so that a camera result arriving after the activity is recreated still
            // knows where the shot was written.
            photoUri = (Uri) savedInstanceState.get("photoUri");
        }		
		setContentView(R.layout.account_update);		
		// This is asynchronous. When the response arrives, it overwrites anything already typed
		// into the three fields.
		reloadUserData();
		changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// chooser offers the gallery plus every camera app, writing camera shots to photoUri
				Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				// Without mounted external storage there is nowhere to put the camera file, so
				// only a toast is shown and nothing is launched.
				if (!isSDPresent) {
					Toast toast = Toast.makeText(AccountUpdateActivity.this,getString(R.string.yo_no_sd_card),Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					// A timestamp with one-second resolution names each capture file in the
					// Pictures subfolder.
					final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());					
					File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zalreza");
					// The result of mkdirs is ignored, so a folder that already exists is fine.
					imagesFolder.mkdirs();
					image = new File(imagesFolder.getAbsolutePath() + File.separator + "img_"+ timeStamp + ".jpg");
					photoUri = Uri.fromFile(image);
					List<Intent> cameraIntents = new ArrayList<Intent>();
					final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);					            
					final List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
					for (ResolveInfo res : listCam) {
					    final String packageName = res.activityInfo.packageName;
					    // Each camera activity gets its own copy of the capture intent, pinned to
					    // that component, so it shows as a separate chooser entry.
					    final Intent intent = new Intent(captureIntent);
					    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					    intent.setPackage(packageName);
					    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					    cameraIntents.add(intent);
					}					            					
					final Intent galleryIntent = new Intent();
					galleryIntent.setType("image/*");
					galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
					final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");					            					
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
					startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
					// Disabled so a second chooser cannot be opened. onResume enables it again
					// when the activity returns.
					v.setEnabled(false);
				}					
            }
	    });

		// done/discard action bar
		GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			@Override
			public void onDone(View v) {
				// All errors are cleared first and every field is checked, so the user sees all
				// problems at once.
				boolean errorPresent = false;
				emailView.setError(null);
				fullNameView.setError(null);
				displayNameView.setError(null);
				if (emailView.getText().toString().equals("")) {
					emailView.setError(getString(R.string.email_required));
					errorPresent = true;
				}
				else {
					// Only a non-empty email is checked for format; a blank one gets the required
					// message instead.
					if (!GogoUtils.isEmailValid(emailView.getText().toString())) {
						emailView.setError(getString(R.string.email_not_valid));
						errorPresent = true;
					}
				}
				if (fullNameView.getText().toString().equals("")) {
					fullNameView.setError(getString(R.string.full_name_required));
					errorPresent = true;
				}
				if (displayNameView.getText().toString().equals("")) {
					displayNameView.setError(getString(R.string.display_name_required));
					errorPresent = true;
				}
				if (!errorPresent) {
					// A null picture marks a text-only update, whose success callback closes the
					// screen.
					updateData(null);
				}
				v.setEnabled(true);
			}
			
			@Override
			public void onDiscard(View v) {
				finish();
			}
		});			
	}
	
	public void reloadUserData() {
		ZalrezaAPI.getInstance().getCurrentUserPrivateData(aq, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Values that StringUtils.isNullOrBlank flags are shown as empty text.
				JSONObject userInfo = GogoUtils.getJSONObject(object, "result");
				String displayName = GogoUtils.getJSONString(userInfo, "display_name");
				String fullName = GogoUtils.getJSONString(userInfo, "full_name");
				String mail = GogoUtils.getJSONString(userInfo, "email");
				displayNameView.setText(StringUtils.isNullOrBlank(displayName) ? "" : displayName);
				fullNameView.setText(StringUtils.isNullOrBlank(fullName) ? "" : fullName);
				emailView.setText(StringUtils.isNullOrBlank(mail) ? "" : mail);				
				// Loads the large picture, skipping the memory cache but using the file cache. It
				// falls back to the default avatar and fades in when fetched from the network.
				aq.id(userPhotoView).image(GogoUtils.getJSONString(userInfo, "picture_large"),false,true,0,R.drawable.default_avatar,null,AQuery.FADE_IN_NETWORK);				
				super.callback(url, object, status);
			}
		});
	}
	
	/**
	 * take image path and convert it to actual url.
	 * upload the file
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
		    if (resultCode == RESULT_OK) {
		    	// sendImage clears photoUri, and the file field is not kept across a recreation
		    	Uri cameraUri = photoUri;
		    	sendImage(data);
		    	// With no data URI, the camera wrote straight to the saved URI, so the new file is
		    	// passed to the media scanner.
		    	if (data == null || data.getData() == null) {
		     		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);		     		
		    		mediaScanIntent.setData(cameraUri);
		    		sendBroadcast(mediaScanIntent);		    		
		    	}
		    }
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void sendImage(Intent data) {		
		// Both the returned intent and photoUri are handed over, which covers a gallery pick as
		// well as a camera shot.
		Uri imagePath = GogoUtils.getImageUrl(this, data, photoUri);
		// Bounded to 640 by 640. If this returns null, nothing is shown or uploaded and photoUri
		// stays set.
		Bitmap loadedImage = GogoUtils.loadBitmapWithSize(AccountUpdateActivity.this, imagePath, 640, 640); 			 
		if (loadedImage != null) {
			userPhotoView.setImageBitmap(loadedImage);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG quality 85, written to memory. These bytes are the upload payload.
			loadedImage.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			byte[] picture = stream.toByteArray();			
			updateData(picture); 			
			photoUri = null;			
		}
	}
	
	private void updateData(final byte[] picture) {
		// The field texts are read now, so a photo upload also sends whatever text is currently on
		// screen.
		dialog = ProgressDialog.show(AccountUpdateActivity.this,getResources().getString(R.string.please_wait),getResources().getString(R.string.processing));			
		ZalrezaAPI.getInstance().updateUserData(aq, picture, fullNameView.getText().toString(), displayNameView.getText().toString(), emailView.getText().toString(), new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				// Runs on failure too, so the form goes back to the server's values.
				reloadUserData();
				GogoDroidApplication app = (GogoDroidApplication)getApplicationContext();
				app.downloadUserInfo(null);
				dialog.dismiss();
				dialog = null;
				// Any request error is reported as the email already being in use.
				if (status.getError() != null) {
					Toast.makeText(getApplicationContext(), R.string.email_in_use, Toast.LENGTH_LONG).show();	
				}
				else{
					Intent userReload = new Intent("reload"); 
					userReload.setType("content://userInfo"); 
					AccountUpdateActivity.this.sendBroadcast(userReload); 
					// After a photo change the screen stays open for further edits.
					if (picture == null) {						
						finish();// leave this screen if its just a text data change
					}
				}
			}
		});
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera output URI while the activity may be destroyed behind the camera app.
        outState.putParcelable("photoUri", photoUri);
        super.onSaveInstanceState(outState);
    }
	
	@Override 
	protected void onResume() {
		super.onResume();
		// Re-enables the change-photo button that was disabled when the chooser opened.
		changePhotoButton.setEnabled(true);

	}
}
