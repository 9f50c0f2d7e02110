package com.zalreza.gogodroid;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONObject;

public class NotificationsAdapter extends ArrayAdapter<JSONObject> 
{
	private Context mContext = null;
	private AQuery mAq = null;
	
	// Strategy
	// 1. replace the "@{name}" marker with the bare name
	// 2. bold the text from the start up to where the marker ended
	
	public static final int NAME_START = 0; // Start of name 
	/**
	 * (.*) is greedy, so with two markers the match runs to the last closing brace.
	 */
	public static final String NAME_REGEX = "@\\{(.*)\\}"; // @ symbol, the open brace, unlimited characters for the name, closing brace
	/**
	 * Number of characters "@{" removes in front of the closing brace. For "@{Name} liked it", the
	 * '}' is at 6 and the text becomes "Name liked it". The bold span is 0 to 6 - 2 = 4, which
	 * covers "Name".
	 */
	public static final int REPLACE_SUB = 2;
	
	public NotificationsAdapter(Context context, ArrayList<JSONObject> results) 
	{
		super(context, R.layout.notification_row, results);
		mContext = context;
		mAq = new AQuery(context);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		JSONObject jsonNotification = getItem(position);
		
		LinearLayout rowView;
		
		if (convertView != null)
		{
			rowView = (LinearLayout) convertView;
		}
		else
		{
			// Inflate row
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = (LinearLayout) inflater.inflate(R.layout.notification_row, parent, false);			
		}
		
		TextView tvDescription = (TextView) rowView.findViewById(R.id.notification_row_text);
		TextView tvTimestamp = (TextView) rowView.findViewById(R.id.notification_row_timestamp);
		RoundedImageView rivThumbnail = (RoundedImageView) rowView.findViewById(R.id.notification_row_image);
		View vUnread = rowView.findViewById(R.id.notification_row_unread_indicator);

		String strDescription = GogoUtils.getJSONString(jsonNotification, "text");
		
		// Taken before the marker is removed, because the bold end is worked out from where the
		// brace was in the raw text.
		int intIndexOfCloseBrace = strDescription.indexOf("}");
	
		strDescription = strDescription.replaceFirst(NAME_REGEX, "$1");
		tvDescription.setText(strDescription);
		
		// Skipped when the text has no '}' (-1) or starts with one (0), so no bold is applied.
		if (intIndexOfCloseBrace > 0)
		{
			Spannable str = (Spannable) tvDescription.getText();
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, intIndexOfCloseBrace - REPLACE_SUB, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		String strThumbnailUrl = GogoUtils.getJSONString(jsonNotification, "image_medium");
		mAq.id(rivThumbnail).image(strThumbnailUrl, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN);
		
		tvTimestamp.setText( GogoUtils.returnFuzzyTimeStamp(getContext(), GogoUtils.getJSONString(jsonNotification, "timestamp")));
		
		if (GogoUtils.getJSONBool(jsonNotification, "unread"))
		{
			vUnread.setVisibility(View.VISIBLE);
		}
		else
		{
			vUnread.setVisibility(View.GONE);
		}
		
		return rowView;
	} 
}
