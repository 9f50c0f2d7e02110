/*
 * Holds the fields of one postcard upload, mostly as strings. PostcardWorkerTask fills picture
 * with the JPEG bytes before queueing the request with the application, and cb holds a JSON
 * callback for it.
 */
package com.zalreza.gogodroid.postcards;

import com.androidquery.callback.AjaxCallback;

import org.json.JSONObject;

public class PostcardRequest {
	public String placeId = "";
	public String placeType = "";
	public String description = "";
	public String rating = "";
	public String takenAtLat = "";
	public String takenAtLng = "";
	public boolean shareFacebook = false;
	public boolean shareTwitter = false; 
	public String guideId = "";
	public byte[] picture = null;
	public boolean featureGallery = false;
	public boolean deletePicture = false;
	
	public String itemType = "";
	public String postcardId = "";
	public String tribes = null;
			
	public AjaxCallback<JSONObject> cb = null;
}
