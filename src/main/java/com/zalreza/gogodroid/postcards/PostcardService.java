/*
 * Sends postcard requests and keeps failed ones on disk for a later retry. upload makes the
 * network call from the UI thread. In its callback, a 200 carrying a postcard id posts the
 * uploaded notification, while any other status writes the request to a JSON file and posts the
 * failure notification. That notification starts this service with ACTION_RETRY. onHandleIntent
 * then reads and deletes each file and posts upload back to the main thread, so a second failure
 * writes a new file.
 */
package com.zalreza.gogodroid.postcards;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.PostcardNotificationActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.localnotifications.LocalNotificationUtils;
import com.zalreza.utilities.GogoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads queued postcards. A finished upload posts notification 3775, which opens the new
 * postcard (PostcardNotificationActivity). A failed one is kept on disk and a failure
 * notification offers a retry, which this service runs; after a reboot the notification is
 * posted again (recreateFailedNotification).
 */
public class PostcardService extends IntentService {

	/**
	 * Each id doubles as the notification id and the PendingIntent request code, so each kind
	 * replaces its own earlier notification and pending intent.
	 */
	public static final int NOTIFICATION_UPLOADED = 3775;
	public static final int NOTIFICATION_FAILED = 3776;
	public static final String ACTION_RETRY = "com.zalreza.gogodroid.postcards.RETRY";
	private static final String FAILED_DIR = "failed_postcards";

	public PostcardService() {
		super("PostcardService");
	}

	/** Sends the request now; its cb, if any, gets the server's answer. Call on the UI thread. */
	public static void upload(Context context, final PostcardRequest request) {
		// The application context is used because the callback and the notifications may arrive
		// after the calling activity is gone.
		final Context appContext = context.getApplicationContext();
		ZalrezaAPI.getInstance().uploadPostcard(new AQuery(appContext), request, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Only 200 counts as success; any other code saves the request for retry.
				if (status.getCode() == 200) {
					// A request without a picture only updates the review and makes no postcard.
					String strPostcardId = GogoUtils.getJSONString(ZalrezaAPI.getResult(json), "id");
					if (strPostcardId != null)
						showUploadedNotification(appContext, strPostcardId);
				} else {
					saveFailed(appContext, request);
					recreateFailedNotification(appContext);
				}
				// The caller's own callback runs after the notification work in both outcomes.
				if (request.cb != null)
					request.cb.callback(url, json, status);
				super.callback(url, json, status);
			}
		});
	}

	/** Posts the failure notification again while failed postcards wait on disk. */
	public static void recreateFailedNotification(Context context) {
		// With no saved files the failure notification is not posted, so calling this when nothing
		// failed does nothing.
		File[] failed = getFailedDir(context).listFiles();
		if (failed == null || failed.length == 0)
			return;
		Intent retry = new Intent(context, PostcardService.class);
		retry.setAction(ACTION_RETRY);
		// A repeated failure reuses one pending intent, and a retry resends every saved file, not
		// only the latest.
		PendingIntent pi = PendingIntent.getService(context, NOTIFICATION_FAILED, retry,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notify(context, NOTIFICATION_FAILED, context.getString(R.string.postcard_upload_failed_title),
				context.getString(R.string.postcard_upload_failed_message), pi);
	}

	private static void showUploadedNotification(Context context, String strPostcardId) {
		Intent open = new Intent(context, PostcardNotificationActivity.class);
		open.putExtra("postcardId", strPostcardId);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_UPLOADED, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notify(context, NOTIFICATION_UPLOADED, context.getString(R.string.postcard_uploaded_title),
				context.getString(R.string.postcard_uploaded_message), pi);
	}

	private static void notify(Context context, int id, String title, String message, PendingIntent pi) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, LocalNotificationUtils.createNotification(context, title, message, pi));
	}

	private static File getFailedDir(Context context) {
		File dir = new File(context.getFilesDir(), FAILED_DIR);
		// The directory is created on each call so that listing and writing find it; the mkdirs
		// result is ignored.
		dir.mkdirs();
		return dir;
	}

	private static void saveFailed(Context context, PostcardRequest r) {
		try {
			JSONObject json = new JSONObject();
			// The scalar fields are written every time. tribes and picture are added only when
			// present, which is why loadFailed reads them with optString and has.
			json.put("placeId", r.placeId).put("placeType", r.placeType).put("description", r.description)
					.put("rating", r.rating).put("takenAtLat", r.takenAtLat).put("takenAtLng", r.takenAtLng)
					.put("guideId", r.guideId).put("itemType", r.itemType).put("postcardId", r.postcardId)
					.put("shareFacebook", r.shareFacebook).put("shareTwitter", r.shareTwitter)
					.put("featureGallery", r.featureGallery).put("deletePicture", r.deletePicture);
			if (r.tribes != null)
				json.put("tribes", r.tribes);
			if (r.picture != null)
				json.put("picture", Base64.encodeToString(r.picture, Base64.NO_WRAP));
			// The file is named after the current time in milliseconds; retry order follows
			// listFiles, which gives no guaranteed order.
			File file = new File(getFailedDir(context), System.currentTimeMillis() + ".json");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes("UTF-8"));
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	private static PostcardRequest loadFailed(File file) throws IOException, JSONException {
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length)
				read += in.read(data, read, data.length - read);
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		PostcardRequest r = new PostcardRequest();
		r.placeId = json.getString("placeId");
		r.placeType = json.getString("placeType");
		r.description = json.getString("description");
		r.rating = json.getString("rating");
		r.takenAtLat = json.getString("takenAtLat");
		r.takenAtLng = json.getString("takenAtLng");
		r.guideId = json.getString("guideId");
		r.itemType = json.getString("itemType");
		r.postcardId = json.getString("postcardId");
		r.shareFacebook = json.getBoolean("shareFacebook");
		r.shareTwitter = json.getBoolean("shareTwitter");
		r.featureGallery = json.getBoolean("featureGallery");
		r.deletePicture = json.getBoolean("deletePicture");
		r.tribes = json.optString("tribes", null);
		if (json.has("picture"))
			r.picture = Base64.decode(json.getString("picture"), Base64.NO_WRAP);
		return r;
	}

	/** Retry: every failed postcard is taken off the disk and sent again. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_RETRY.equals(intent.getAction()))
			return;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification is cancelled first; any request that fails again posts it anew
		// through upload's callback.
		nm.cancel(NOTIFICATION_FAILED);
		File[] failed = getFailedDir(this).listFiles();
		if (failed == null)
			return;
		Handler mainHandler = new Handler(Looper.getMainLooper());
		for (File file : failed) {
			try {
				final PostcardRequest request = loadFailed(file);
				// A file is deleted only after it parsed; a file that cannot be read stays on
				// disk, and recreateFailedNotification keeps finding it.
				file.delete();
				// upload must run on the UI thread while this method runs on the service's worker
				// thread, hence the post to the main looper.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						upload(getApplicationContext(), request);
					}
				});
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
