/*
 * Stand-in for the Facebook SDK 3.x Request (Facebook sign-in, a service not served from a
 * registry). Requests are answered on the device from the session and the device's Facebook
 * account (see FacebookAccount), on the main looper: "me" (id and name), "me/friends" and
 * "me/permissions" (in the Graph API v1 form {"data":[{"permission":1,...}]}). A closed session
 * or another path gets an error.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Session mSession;
	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	private Request(Session session, String graphPath, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; data != null && i < data.length(); i++) {
						users.add(new JsonGraphUser(data.optJSONObject(i)));
					}
				}
				if (callback != null) {
					callback.onCompleted(users, response);
				}
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	/** Kept with the request; the answers hold only the fields the app asks for anyway. */
	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (mCallback != null) {
					mCallback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (mSession == null || !mSession.isOpened()) {
			return error("Session: an attempt was made to request on a session that has been closed.");
		}
		Context context = mSession.getContext();
		try {
			JSONObject json = new JSONObject();
			if ("me".equals(mGraphPath)) {
				json.put("id", mSession.getTokenInfo().getUserId());
				json.put("name", FacebookAccount.userName(context));
			} else if ("me/friends".equals(mGraphPath)) {
				json.put("data", FacebookAccount.friends(context));
			} else if ("me/permissions".equals(mGraphPath)) {
				JSONObject granted = new JSONObject();
				for (String permission : mSession.getPermissions()) {
					granted.put(permission, 1);
				}
				json.put("data", new JSONArray().put(granted));
			} else {
				return error("(#2500) Unknown path components: /" + mGraphPath);
			}
			return new Response(new JsonGraphUser(json), null);
		} catch (JSONException e) {
			return error(e.toString());
		}
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}
}
