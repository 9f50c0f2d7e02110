/*
 * Opened from the postcard upload notification. On start it cancels that notification and requests
 * the single-postcard feed for the "postcardId" extra. When the reply has HTTP status 200, it
 * opens the moment screen with that response and a new FeedAdapter, then finishes.
 */
package com.zalreza.gogodroid;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.postcards.PostcardService;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.MomentActivityHelper;

import org.json.JSONObject;

public class PostcardNotificationActivity extends GogoFragmentActivity{

	FeedAdapter singlePostcard = null;
	@Override
	protected void onStart() {
		super.onStart();
		
		Bundle bundle = this.getIntent().getExtras();
		
		// Dismiss the postcard notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PostcardService.NOTIFICATION_UPLOADED);
		
		// Retrieve the postcard data
		AQuery aq = new AQuery(this);
		String postcard_id = bundle.getString("postcardId");
		ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq,postcard_id,new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// On any other status nothing opens and this activity stays in place.
				if (status.getCode()==200){
					singlePostcard = new FeedAdapter(getApplicationContext(),null,null,true);
					MomentActivityHelper.startMomentActivityFromPostcardNotification(singlePostcard, object, null);
					finish();
				}
				super.callback(url, object, status);
			}
			
		});
		
	}
	
}
