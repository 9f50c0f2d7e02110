/*
 * Backs a two-section pinned-header list of tribes: the user's own tribes and all the rest. The
 * constructor starts a request for every tribe. Its callback splits the tribes into myTribes or
 * notMyTribes by membership, records each in mTribeMap, and in review and filter modes marks those
 * found in taggedTribes. It then refreshes the list and broadcasts an update intent. In join mode,
 * itemJoinUnjoin moves rows between sections and updateTribes later sends the ids whose section
 * disagrees with their membership; in review and filter modes, itemTagReview toggles tags. setMode
 * and setTaggedTribes should be called before the response arrives, since the callback reads both.
 */
package com.zalreza.gogodroid.tribes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TextViewPlus;
import com.zalreza.utilities.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SelectTribesAdapter extends SectionedBaseAdapter {

	/**
	 * Section indices shared by every section switch in this adapter.
	 */
	public static final int NUM_SECTIONS		= 2;
	public static final int SECTION_MYTRIBES	= 0;
	public static final int SECTION_ALLTHEREST	= 1;
	
	public static final int MODE_JOIN			= 1;
	public static final int MODE_REVIEW			= 2;
	public static final int MODE_FILTER			= 3;
	
	/**
	 * Placeholder tribe shown as the only row of the my-tribes section while it is empty.
	 * getItemView recognises it by this id and shows instruction text, and getItemId parses the id
	 * to 9999.
	 */
	public static final String	EMPTY_TRIBE_NAME = "empty_tribe";
	public static final String	EMPTY_TRIBE_ID = "9999";

	private	Activity		mActivity = null;
	private List<Tribe>		myTribes = null;
	private List<Tribe>		notMyTribes = null;
	/**
	 * Matched by id rather than by reference everywhere, so entries supplied through
	 * setTaggedTribes need not be the same objects as the list rows.
	 */
	private List<Tribe>		taggedTribes = new ArrayList<Tribe>();
	/**
	 * Maps id to the tribe built from the latest response; unTagReview uses it to reach the list
	 * instance of a tagged tribe.
	 */
	private HashMap<String, Tribe> mTribeMap = new HashMap<String, Tribe>();
	private Tribe			mEmptyTribe = null;
	private AQuery			aq = null;
	
	private int mMode = MODE_JOIN;
		
	/**
	 * Orders tribes by full name with case-sensitive String.compareTo. It is applied only to the
	 * destination list after a move; the response order is kept as received.
	 */
	private Comparator<Tribe> tribeComparator = new Comparator<Tribe>() {
		public int compare(Tribe tribe1, Tribe tribe2) {
			
			String strName1 = tribe1.getFull_name();
			String strName2 = tribe2.getFull_name();
			
			return strName1.compareTo(strName2);
		}
	};
	
	private AjaxCallback<JSONObject> TribeQueryCallback = new AjaxCallback<JSONObject>() {
	    public void callback(String url, JSONObject aJSON, AjaxStatus status) {
	    	
	    	// On any status other than 200, shows the failure message and finishes the activity
	    	// when it is dismissed, leaving both lists untouched.
	    	if (status.getCode() != 200) {
	    		GogoUtils.showNetworkFailureMessage(mActivity, new DialogInterface.OnDismissListener() {
	    			@Override
	    			public void onDismiss(DialogInterface dialog) {
	    				mActivity.finish();
	    			}
	    		});
	    		return;
	    	}
	    	// parse the data
	    	JSONArray jsonTribes = GogoUtils.getJSONArray(aJSON, "result");
	    	// A missing result array means no refresh and no broadcast.
	    	if (jsonTribes != null) {
	    		int numTribes = jsonTribes.length();
	    		for (int i=0;i<numTribes;i++) {
	    			Tribe tribe = null;
	    			JSONObject jsonTribe = null;
	    			// An element that cannot be read as an object is logged and skipped.
	    			try {
	    				jsonTribe = jsonTribes.getJSONObject(i);
	    			} catch (JSONException e) {
	    				Log.e("SelectTribesAdapter", e.toString());
	    			}
	    			if (jsonTribe != null) tribe = new Tribe(jsonTribe);
	    			if (tribe != null) {
	    				// A repeated id overwrites the map entry, but the tribe is still appended
	    				// to a list a second time.
	    				mTribeMap.put(tribe.getId(), tribe);
	    				if (tribe.isMember()) {
	    					// member tribes
	    					myTribes.add(tribe);	
	    				} else {
	    					// non-member tribes
	    					notMyTribes.add(tribe);
	    				}
	    				
	    	    		// The tagged entry keeps its own object but receives the icon url from the
	    	    		// response, while the list copy gets its tagged flag set.
	    	    		if (mMode == MODE_REVIEW || mMode == MODE_FILTER) {
	    	    			// During review mode, a tribe can be selected
	    	    			// meaning we need to mark it as checked
	    	    			int index = -1;
	    	    			for (int k=0; k<taggedTribes.size();k++) {
	    	    				if (taggedTribes.get(k).getId().equals(tribe.getId())) {
	    	    					index = k;
	    	    					break;
	    	    				}
	    	    			}
	    	    			if (index >= 0) {
	    	    				tribe.setTagged(true);
	    	    				// We got the full, new icon url
	    	    				taggedTribes.get(index).setIconUrl(tribe.getIcon_url());
	    	    			}
	    	    		}
	    			}
	    		}
	    		// Refresh and broadcast happen once, after the whole array is processed.
	    		notifyDataSetChanged();
	    		
	    		// Notify parent that we're done
	    		Intent intentUpdateTribes = new Intent("com.zalreza.gogodroid.tribes.update");
				mActivity.sendBroadcast(intentUpdateTribes);
	    	}
	    }
	};			
	
	public SelectTribesAdapter(Activity aActivity) {
		super();
		mActivity = aActivity;
		aq = new AQuery(aActivity);
		
		myTribes = new ArrayList<Tribe>();
		notMyTribes = new ArrayList<Tribe>();
		
		// Construct an empty tribe
		mEmptyTribe = new Tribe(EMPTY_TRIBE_ID, EMPTY_TRIBE_NAME, false, null);
		
		// Query for tribes
		ZalrezaAPI.getInstance().getAllTribes(new AQuery(mActivity), TribeQueryCallback);
	}
		
	@Override
	public int getCountForSection(int section) {
		int retVal = 0;
		switch(section) {
			case SECTION_MYTRIBES:
				retVal = myTribes.size();
				if (retVal == 0) retVal = 1;	// Make room for the sample tribe
				break;
			case SECTION_ALLTHEREST:
				retVal = notMyTribes.size();
				break;
		}
		return retVal;
	}

	/**
	 * Returns null for a negative or out-of-range position. An empty my-tribes section returns
	 * mEmptyTribe for any position.
	 */
	@Override
	public Object getItem(int section, int position) {
		Tribe retVal = null;
		if (position < 0) return retVal;
		
		switch(section) {
			case SECTION_MYTRIBES:			
				// App defends against race condition
				if (myTribes.size() > 0 && position < myTribes.size()) {
					retVal = myTribes.get(position);
				}
				// Always put the empty tribe in there.
				if (myTribes.size() == 0) {
					retVal = mEmptyTribe;
				}					
				break;
			case SECTION_ALLTHEREST:
				if (notMyTribes.size() > 0 && position < notMyTribes.size()) {
					retVal = notMyTribes.get(position);
				}
				break;
		}
		return retVal;
	}

	/**
	 * Ids are parsed with Long.parseLong, so tribe ids must be numeric strings. Out-of-range
	 * positions give 0.
	 */
	@Override
	public long getItemId(int section, int position) {
		long retVal = 0;
		if (position < 0) return retVal;
		
		String strID = null;
		switch(section) {
			case SECTION_MYTRIBES:
				// App defends against race condition
				if (myTribes.size() > 0 && position < myTribes.size()) {
					Tribe tribe = myTribes.get(position);
					strID = tribe.getId();
				}
				if (myTribes.size() == 0) {
					Tribe tribe = mEmptyTribe;
					strID = tribe.getId();
				}					
				break;
			case SECTION_ALLTHEREST:
				if (notMyTribes.size() > 0 && position < notMyTribes.size()) {
					Tribe tribe = notMyTribes.get(position);
					strID = tribe.getId();
				}
				break;
		}
		if (strID != null) retVal = Long.parseLong(strID);	// Turn the string into integer, if one is found
		return retVal;
	}

	@Override
	public int getSectionCount() {
		return NUM_SECTIONS;
	}

	/**
	 * Reuses convertView unless it is null or tagged "ANIMATED", then binds the row for the tribe
	 * returned by getItem.
	 */
	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null || convertView.getTag() == "ANIMATED") {
            view = inflater.inflate(R.layout.tribe_row_layout, parent, false);
        }
		
		ImageView ivTribe = (ImageView) view.findViewById(R.id.tribe_row_image);
		TextViewPlus tvpName = (TextViewPlus) view.findViewById(R.id.tribe_row_name);
		ImageView ivCheck = (ImageView) view.findViewById(R.id.tribe_row_checkmark);
		
		Tribe tribe = (Tribe) getItem(section, position);
		
		// The placeholder row hides the image and checkmark and centres fixed-size instruction
		// text; join mode gets different wording from the other modes.
		if (tribe.getId().equals(EMPTY_TRIBE_ID)) {
			ivTribe.setVisibility(View.GONE);
			ivCheck.setVisibility((View.GONE));
			tvpName.setFitText(false);
			tvpName.setTextSize(15);
			tvpName.setGravity(Gravity.CENTER);
			if(mMode == MODE_JOIN){
				tvpName.setText(mActivity.getString(R.string.empty_tribe_instruction));
			} else {
				tvpName.setText(mActivity.getString(R.string.empty_mytribe_instruction));
			}
		} else {
			ivTribe.setVisibility(View.VISIBLE);
			ivCheck.setVisibility((View.VISIBLE));
			aq.id(ivTribe);
			// Loads the icon through AQuery, showing default_image as the fallback and fading in
			// images fetched from the network.
			aq.image(tribe.getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);

			tvpName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tvpName.setFitText(true);
			tvpName.setText(tribe.getFull_name());
			
			// In join mode the check follows the section, so rows in my tribes are checked. In
			// review and filter modes it follows the tribe's tagged flag instead.
			switch(mMode) {
				case MODE_JOIN:
					if (section == SECTION_MYTRIBES) {
						ivCheck.setImageResource(R.drawable.tribes_checked);
					} else {
						ivCheck.setImageResource(R.drawable.tribes_unchecked);
					}
					break;
				case MODE_REVIEW:
				case MODE_FILTER:
					if (tribe.isTagged()) {
						ivCheck.setImageResource(R.drawable.tribes_checked);
					} else {
						ivCheck.setImageResource(R.drawable.tribes_unchecked);
					}
					break;
			}
		}
		
		// Keep track of the view for the tribe
		tribe.setView(view);
		
		return view;
	}

	/**
	 * Inflates the header layout once and reuses it afterwards. Section 0 is titled my tribes and
	 * section 1 all tribes.
	 */
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		FrameLayout layout = null;
		View retVal = convertView;
		
        if (convertView == null) {
            layout = (FrameLayout) ViewHelper.inflateView(parent.getContext(), R.layout.trip_plan_section_row);
            retVal = layout;
        } else {
            layout = (FrameLayout) convertView;
        }        
        // Only reached when inflateView returned null; an empty ViewStub is returned then.
        if (retVal == null) {
        	retVal = new ViewStub(parent.getContext());
        } else {
        	// We only touch this part of the view if it's an xml one.
        	TextView title = (TextView) layout.findViewById(R.id.trip_plan_section_row_title);
            String sectionTitle = "";   
            switch(section) {
            	case 0:
            		sectionTitle = mActivity.getString(R.string.my_tribes);
            		break;
            	case 1:
            		sectionTitle = mActivity.getString(R.string.all_tribes);
            		break;
            }
            title.setText(sectionTitle);
        }
        
        return retVal;
	}

	/**
	 * Moves the tribe to the other section, re-sorts the destination by name and refreshes.
	 * isMember is not changed, which is how updateTribes later detects the move. The broadcast is
	 * sent even when the position is out of range.
	 */
	public void itemJoinUnjoin(int section, int position) {
		switch(section) {
			case SECTION_MYTRIBES:
				// App defends against race condition
				if (myTribes.size() > 0 && position < myTribes.size()) {
					Tribe tribe = myTribes.get(position);
					if (tribe != null) {
						// Change the status of the tribe
						myTribes.remove(tribe);
						notMyTribes.add(tribe);
						Collections.sort(notMyTribes, tribeComparator);
						notifyDataSetChanged();
					}
				}
				break;
			case SECTION_ALLTHEREST:
				if (notMyTribes.size() > 0 && position < notMyTribes.size()) {
					Tribe tribe = notMyTribes.get(position);
					if (tribe != null) {
						// Change the status of the tribe
						notMyTribes.remove(tribe);
						myTribes.add(tribe);
						Collections.sort(myTribes, tribeComparator);
						notifyDataSetChanged();
					}
				}
				break;
		}
		// Notify parent that we're done
		Intent intentUpdateTribes = new Intent("com.zalreza.gogodroid.tribes.update");
		mActivity.sendBroadcast(intentUpdateTribes);
	}
	
	/**
	 * Adds or removes the tribe in taggedTribes by id, flips the tribe's own tag, then updates the
	 * checkmark on its last bound view, if any.
	 */
	public void itemTagReview(Tribe tribe) {
		// Check if this tribe is tagged, then turn the tag on or off
		
		int index = -1;
		if (tribe != null) {
			for (int k=0; k<taggedTribes.size();k++) {
				if (taggedTribes.get(k).getId().equals(tribe.getId())) {
					index = k;
					break;
				}
			}
		}
		if (index >= 0) {
			// Item is tagged, untag it
			taggedTribes.remove(index);
		} else {
			taggedTribes.add(tribe);
		}
		tribe.toggleTag();
		
		View view = tribe.getView();
		if (view != null) {
			ImageView ivCheck = (ImageView) view.findViewById(R.id.tribe_row_checkmark);
			if (tribe.isTagged()) {
				ivCheck.setImageResource(R.drawable.tribes_checked);
			} else {
				ivCheck.setImageResource(R.drawable.tribes_unchecked);
			}
		}
	}

	/**
	 * Looks up the list instance by id, since the tagged entry may be a different object. Toggling
	 * that instance removes the tagged entry because the ids match.
	 */
	public void unTagReview(int index) {
		String strTribeID = taggedTribes.get(index).getId();
		Tribe tribe = mTribeMap.get(strTribeID);
		if (tribe != null) {
			itemTagReview(tribe);	// Essentially untags a tribe from taggedTribe
		}
	}

	/**
	 * Collects ids whose current section contradicts isMember, that is, tribes moved by
	 * itemJoinUnjoin. For example, moving tribes 12 and 40 sends "12,40". No request is made when
	 * nothing moved, and the response is only printed.
	 */
	public void updateTribes() {
		// Do an update if needed
		String strTribeList = null;
		ArrayList<String> changedTribes = new ArrayList<String>();
		Iterator<Tribe> iterator = myTribes.iterator();
		Tribe tribe;
		while (iterator.hasNext()) {
			tribe = iterator.next();
			if (tribe.isMember() == false) {
				changedTribes.add(tribe.getId());
			}
		}
		iterator = notMyTribes.iterator();
		while (iterator.hasNext()) {
			tribe = iterator.next();
			if (tribe.isMember()) {
				changedTribes.add(tribe.getId());
			}
		}
		if (changedTribes.size() > 0) {
			// Something changed.
			// Construct tribe list, separate by ,
			StringBuilder builder = new StringBuilder();
			for (int i=0;i<changedTribes.size();i++) {
				String strTribeId = changedTribes.get(i);
				builder.append(strTribeId);
				if (i != (changedTribes.size()-1)) {	// Don't add comma to the last one.
					builder.append(",");
				}
			}
			strTribeList = builder.toString();
			// Call API to update tribes
			ZalrezaAPI.getInstance().updateTribeMembership(new AQuery(mActivity), strTribeList, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					System.out.println("Return: " + object);
					super.callback(url, object, status);
				}
			});
			
		}
	}
	
	public void setMode(int mode) { mMode = mode; }
	
	public void setTaggedTribes(List<Tribe> taggedTribes) { this.taggedTribes = taggedTribes; }
	public List<Tribe> getTaggedTribes() { return taggedTribes; }
	
	/**
	 * True when any tagged entry has the same id as the given tribe; null gives false.
	 */
	public Boolean isTagged(Tribe tribe) {
		int index = -1;
		if (tribe != null) {
			for (int k=0; k<taggedTribes.size();k++) {
				if (taggedTribes.get(k).getId().equals(tribe.getId())) {
					index = k;
					break;
				}
			}
		}
		return (index >= 0);		
	}
	
	/**
	 * The real number of member tribes, without the placeholder row counted by getCountForSection.
	 */
	public int getMytribesCount() {
		return myTribes.size();
	}
}
