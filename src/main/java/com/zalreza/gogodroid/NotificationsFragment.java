package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.trips.Trip2PlacesActivity;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.MomentActivityHelper;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows notifications passed in through setNotificationInfo and opens the matching screen when a
 * row is tapped.
 */
public class NotificationsFragment extends ListFragment
{
	public final static String FRAGMENT_TAG = "NOTIFICATIONS";
	
	FeedAdapter fakeAdapter;

	ArrayList<JSONObject> mNotifications;

	/**
	 * The json that has notifications, set from outside before the fragment is created
	 */
	JSONObject mJSONNotificationResult = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The retained instance is kept across configuration changes, so onCreate does not run
        // again and the notifications list is not rebuilt.
        setRetainInstance(true);

		ArrayList<JSONObject> alNotifications = new ArrayList<JSONObject>();

		// Must be set with setNotificationInfo before onCreate runs; otherwise the list starts
		// empty.
		if (mJSONNotificationResult != null)
		{
			JSONArray jsonNotifications = GogoUtils.getJSONArray(mJSONNotificationResult, "notifications");
			int unreadCount = GogoUtils.getJSONInt(mJSONNotificationResult, "unread_count");
			
			
			int iNotificationCount = jsonNotifications.length();
			
			for (int i = 0; i < iNotificationCount; i++)
			{
	            JSONObject jsonNotification = GogoUtils.getJSONObject(jsonNotifications, i);
	            
	            // If it's the "most recent" event, mark it as read
	            if (i == 0)
	            {
	            	String strId = GogoUtils.getJSONString(jsonNotification, "id");
	            	ZalrezaAPI.getInstance().clearNotifications(getActivity(), strId);
	            }
	            alNotifications.add(jsonNotification);				
			}
		}
		mNotifications = alNotifications;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Built for each new activity so the rows use the current context.
		NotificationsAdapter notificationsAdapter = new NotificationsAdapter(getActivity(), mNotifications);
        
        setListAdapter(notificationsAdapter);
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.notifications, container, false);
	}   
    
    
    
    @Override
    public void onResume() 
    {
    	super.onResume();

    	sendMixpanelScreenView();
    }
    
    @Override
    public void onListItemClick(ListView lv, View v, int pos, long id) 
    {
    	JSONObject note = (JSONObject)getListAdapter().getItem(pos);

		String itemId = GogoUtils.getJSONString(note, "item_id");

		String type = GogoUtils.getJSONString(note, "type");

		// Postcard rows fetch the feed item first and open it from PostcardCallback. Types not
		// listed here do nothing when tapped.
		if (type.equals("Postcard")) 
		{
			AQuery aq = new AQuery(getActivity());
			AjaxCallback<JSONObject> cb = new PostcardCallback();

			ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, itemId,cb);
			

		} 
		else if (type.equals("User")) 
		{
			// get user activity
			Intent startUser = new Intent(getActivity(),UserActivity.class);
			
			startUser.putExtra("userId", itemId);
			
			startActivity(startUser);
		}
		else if (type.equals("Trip"))
		{
			Intent start = new Intent(getActivity(), Trip2PlacesActivity.class);
  			// Long.parseLong throws NumberFormatException if item_id is not a whole number.
  			start.putExtra("id", Long.parseLong(itemId));

  			startActivity(start);
		}
		else if (type.equals("TripPlace"))
		{
			Intent start = new Intent(getActivity(), Trip2PlacesActivity.class);
  			// Trip place notifications open the parent trip, using trip_id instead of item_id.
  			start.putExtra("id", Long.parseLong(GogoUtils.getJSONString(note, "trip_id")));

  			startActivity(start);
		}
		else if (type.equals("Vote"))
		{
			Intent start = new Intent(getActivity(), Topic2Activity.class);
			String strPlaceId = GogoUtils.getJSONString(note, "place_id");
			String strPlaceType = GogoUtils.getJSONString(note, "place_type");
			
			start.putExtra("placeId", strPlaceId);
			start.putExtra("placeType", strPlaceType);
			
			startActivity(start);
		}

	}

	/**
	 * 0 means no screen view has been sent yet. Otherwise it holds the orientation of the last
	 * resume.
	 */
	private int mMPOrientation = 0;
	
	/**
     * Sends mixpanel screen view
     */
    public void sendMixpanelScreenView()
    {
    	// Check orientation - mixpanel
    	// We will track this if we haven't started tracking before
    	// or if we started the tracking in the same orientation
    	// Otherwise, these conditions are changed and we won't
    	// save it
    	boolean bSend = true;
    	int iNewOrientation = getResources().getConfiguration().orientation;
    	if (mMPOrientation != 0)
    	{
    		// we aren't tracking first event,
    		// so check to make sure we are in the same orientation
    		if (iNewOrientation != mMPOrientation)
    		{
    			bSend = false;
    		}
    	}
    	
    	// Always updated. After a rotation from portrait to landscape, the first resume is not
    	// sent, but a later resume in landscape is sent.
    	mMPOrientation = iNewOrientation;
    	
    	if (bSend)
    	{
    		MixPanelHelper.sendScreenView("notifications", null, false, null, null, null, 0, 0);
    	}
    	
    }
    
    public void setNotificationInfo(JSONObject jsonNotificationResult)
    {
    	this.mJSONNotificationResult = jsonNotificationResult;
    }
    /**
     * Any status other than 200 is ignored, so the tap opens nothing.
     */
    private class PostcardCallback extends AjaxCallback<JSONObject> {

		public PostcardCallback() {
			super();
		}
		

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {

			if (status.getCode() == 200) {
				
				// startMomentActivityFromPostcard takes a FeedAdapter, so a new one with no data
				// is passed here.
				fakeAdapter = new FeedAdapter(getActivity(),  null, null,true);
											
				MomentActivityHelper.startMomentActivityFromPostcard(getActivity(),
						fakeAdapter, json, "in-app notification");
				

			}
		}
	}
}
