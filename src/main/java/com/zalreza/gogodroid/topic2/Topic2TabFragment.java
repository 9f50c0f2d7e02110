/*
 * Base class for the topic screen's tabs. It holds the requested height, the topic JSON and a
 * resize flag that a parent sets through the setters, and subclasses implement displayContents to
 * render from that state.
 */
package com.zalreza.gogodroid.topic2;

import android.support.v4.app.Fragment;
import android.view.ViewGroup.LayoutParams;

import org.json.JSONObject;

public abstract class Topic2TabFragment extends Fragment {
	
	public int mRequestedHeight = LayoutParams.WRAP_CONTENT;
	protected JSONObject mTopicInformation = null;
	protected boolean mResizeFlag = false;
	
	public void setRequestedHeight(int requestedHeight) {
		mRequestedHeight = requestedHeight;
	}
	
	public void setInformation(JSONObject topicInformation) {
		mTopicInformation = topicInformation;
	}
	
	public void setResizeFlag(boolean resizeFlag) {
		mResizeFlag = resizeFlag;
	}
	
	public abstract void displayContents();
}
