/*
 * Supplies a list with the comment rows for one item, fetching the comments one page at a time.
 * load() fetches the current page into latestJSON and reports whether paging should go on;
 * processLatestJSON() then merges that page into items and advances page, so the two must run in
 * that order for each page. getView binds each stored comment object to a comment_row layout.
 * addComment appends a comment built on the device, and refresh() clears everything back to page
 * 1.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.utilities.RoundedImageView;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentCommentAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * All comments from the loaded pages plus those added on the device; null until the first page
	 * is processed or a comment is added, and getCount reports that as zero rows.
	 */
	private JSONArray items = null;
	protected AQuery aq = null;

	protected Location location = null;

	protected String itemId = null;
	protected String itemType = null;

	/**
	 * Response from the latest load(), kept until processLatestJSON() merges it; refresh() clears
	 * it.
	 */
	protected JSONObject latestJSON = null;
	
	
	/**
	 * Next page to request; starts at 1 and goes up by one for each non-null response processed,
	 * so after pages 1 and 2 it is 3.
	 */
	public int page = 1;

	Resources res;

	public MomentCommentAdapter(Context context, AQuery aq, String itemId,String itemType) {
		this.context = context;
		this.aq = aq;

		this.itemId = itemId;
		this.itemType = itemType;
		
		res = context.getResources();
	}

	protected boolean load() {

		AQuery aq = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		ZalrezaAPI.getInstance().getPostcardComments(aq,itemId,itemType,page,cb);

		// Takes whatever result the callback holds once the API call returns; a null result skips
		// the early false and goes to the final check.
		latestJSON = cb.getResult();

		if (latestJSON != null) {
			JSONObject result = GogoUtils.getJSONObject(latestJSON, "result");
			if (result != null) {
				JSONArray reviews = GogoUtils.getJSONArray(result, "comments");

				if (reviews != null) {
					// An empty comments array ends paging, so a last page with zero comments stops
					// further requests.
					if (reviews.length() == 0) {
						return (false);
					}
				}
			}
		}

		// A non-empty page means the next one may follow.
		return (GogoUtils.getJSONArray(GogoUtils.getJSONObject(latestJSON, "result"), "comments") != null);
	}

	public void processLatestJSON() {
		System.out.println("Object: " + latestJSON);

		if (latestJSON != null) {
			JSONObject jsonObject = GogoUtils.getJSONObject(latestJSON, "result");
			JSONArray reviews = GogoUtils.getJSONArray(jsonObject, "comments");

			// On the first page, or after refresh(), the response array becomes the list as is,
			// even if it is null; later pages are copied in one object at a time.
			if (items == null) {
				setItems(reviews);
			} else if (reviews != null) {
				int reviewCount = reviews.length();

				for (int i = 0; i < reviewCount; i++) {
					JSONObject obj = null;
					try {
						obj = reviews.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Entries that fail to parse are logged and skipped, so one bad entry does not
					// drop the rest of the page.
					if (obj != null) {
						items.put(obj);
					}
				}

			}
			// Advances whenever a response arrived, even one with no comments array.
			page++;
		}
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = null;

        // A recycled row is fully rebound below, including its click listener, so nothing from its
        // old position remains.
        if (convertView != null) {
        	System.out.println("ConvertView");
    		rowView = convertView;
        }
        else
        {
        	
        		rowView = inflater.inflate(R.layout.comment_row, parent, false);
        	
        }

		JSONObject item = getItem(position);
		
		System.out.println(item);
		
		String userPictureUrl = GogoUtils.getJSONString(item, "picture_medium");

		final String userId = GogoUtils.getJSONString(item, "user_id");

		
		
		String userName = GogoUtils.getJSONString(item, "display_name");
		
		String reviewText = GogoUtils.getJSONString(item, "comment_text");
	
		String strDate = GogoUtils.getJSONString(item, "updated_at");
		
		RoundedImageView userPictureView = (RoundedImageView) rowView.findViewById(R.id.comment_row_image);
		
		// Uses the file cache but not the memory cache, with no target width, the default avatar
		// as fallback, and a fade-in.
		aq.id(userPictureView).image(userPictureUrl,false,true,0,R.drawable.default_avatar, null,AQuery.FADE_IN);
		// userId is final, so each listener keeps its own row's user; tapping the avatar opens
		// UserActivity for that user.
		userPictureView.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						 Intent intent = new Intent(context,UserActivity.class); 
						 intent.putExtra("userId", userId);
						 
						 context.startActivity(intent); 
						
					}
				});

		TextView userNameView = (TextView) rowView.findViewById(R.id.comment_row_username);

		userNameView.setText(userName);
		
		TextView reviewTextView = (TextView) rowView.findViewById(R.id.comment_row_text);
		
		reviewTextView.setText(reviewText.trim());
		
		TextView timestampView = (TextView) rowView.findViewById(R.id.comment_row_timestamp);
		
		// Comments from addComment have no updated_at, so they show the now string until the list
		// reloads from the server.
		if(strDate == null)
		{
			timestampView.setText(R.string.now);
		}
		else
		{
			timestampView.setText(GogoUtils.returnFuzzyTimeStamp(context, strDate));
		}

        return rowView;
	}

	/**
	 * Builds the comment from the signed-in user's name, picture and id on the application object
	 * and adds it to the list only; nothing here sends it to the server.
	 */
	public void addComment(String reviewStr)
	{
		GogoDroidApplication myApp = (GogoDroidApplication) context
				.getApplicationContext();

		JSONObject userInfo = myApp.userInfo;
		
		 JSONObject reviewObj = new JSONObject();

		 try
		 {
			 reviewObj.put("comment_text", reviewStr);
			 
			 reviewObj.put("display_name", GogoUtils.getJSONString(userInfo, "display_name"));
			 reviewObj.put( "picture_medium",GogoUtils.getJSONString(userInfo, "picture_medium"));
			 reviewObj.put( "user_id",GogoUtils.getJSONString(userInfo, "id"));
			 
		 }
		 catch (JSONException e)
		 {
			 e.printStackTrace();
		 }
		
		// If no page has loaded yet, the list is created here, and later pages are then appended
		// after this comment.
		if(items == null)
		{
			items = new JSONArray();
		}
		
		items.put(reviewObj);
		
		this.notifyDataSetChanged();
		
	}
	
	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	/**
	 * Returns to the initial state so the next processed response replaces the list rather than
	 * appending; invalidating tells the list view the old rows are gone.
	 */
	public void refresh()
	{
		page = 1;
		latestJSON = null;

		items = null;
		this.notifyDataSetInvalidated();
	}
	
	
	@Override
	public int getCount() {
		return items != null ? items.length() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object = null;

		try {
			object = items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return (object);
	}

	@Override
	public long getItemId(int position) {
		// Positions are used as ids, so the ids change when the list is refreshed.
		return position;
	}

}
