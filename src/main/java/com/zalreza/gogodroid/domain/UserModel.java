/*
 * Carries a user's basic profile as public fields, built from a raw user JSON object, from the
 * current user's private data fetched through the API, or from a Parcel. Parceling writes and
 * reads seven strings in a fixed order, and currentUserFollow is not among them. The static
 * helpers split a full name into first and last parts and join user ids into one string.
 */
package com.zalreza.gogodroid.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserModel implements Parcelable {
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String city = "";
	public String displayName = "";
	public String id = "";
	public String thumbPicture = "";
	public boolean currentUserFollow = false;

	public UserModel() { }
	
    public int describeContents() {
        return 0;
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, because Parcel values are read back by
        // position; a new field has to go at the same spot in both methods.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(city);
        dest.writeString(displayName);
        dest.writeString(id);
        dest.writeString(thumbPicture);
    }
 
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }
 
        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
 
    /**
     * Field initializers run before readFromParcel, so currentUserFollow comes back false after a
     * round trip.
     */
    private UserModel(Parcel in) {
        readFromParcel(in);
    }
 
    public void readFromParcel(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        city = in.readString();
        displayName = in.readString();
        id = in.readString();
        thumbPicture = in.readString();
    }
	
	/**
	 * The default callback does nothing, so subclasses override it only when they need the result.
	 */
	public static abstract class Callback {
		public void callback(AjaxStatus status, UserModel updatedUser) { }
	}

	public static void getCurrentUserPrivateInfo(AQuery aq, final Callback callback) {
		ZalrezaAPI.getInstance().getCurrentUserPrivateData(aq, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Fields come from the unwrapped result; email is copied as returned, while a null
				// full name becomes "" before splitting.
				JSONObject result = ZalrezaAPI.getResult(object);

                String fullName = GogoUtils.getJSONString(result, "full_name");
                String[] names = splitFullName(fullName != null ? fullName : "");
                String email = GogoUtils.getJSONString(result, "email");
                String zalrezaCity = GogoUtils.getJSONString(result, "region");
                String fbCity = GogoUtils.getJSONString(result, "fb_hometown_name");
                UserModel user = new UserModel();

                user.firstName = names[0];
                user.lastName = names[1];
                user.email = email;

                // The Zalreza "region" wins over the Facebook hometown. If both are null, city
                // stays "".
                if (zalrezaCity != null)
                    user.city = zalrezaCity;
                else if (fbCity != null)
                    user.city = fbCity;
                
				// The caller's callback runs before the base AjaxCallback handling.
				if (callback != null) callback.callback(status, user);
				
				super.callback(url, object, status);
			}
		});
	}

    private static String[] splitFullName(String fullName) {
        // Limit 2 splits only at the first space: "Ann Marie Smith" gives "Ann" and "Marie Smith",
        // "Cher" gives "Cher" and "", and "" gives "" and "".
        String[] names = fullName.split(" ", 2);
        if (names.length == 1) {
            names = new String[] { names[0], "" };
        }
        return names;
    }


    public static String getUserIdsAsString(ArrayList<UserModel> users) {
        //need to convert ArrayList<UserModel> into an ArrayList<String>
        ArrayList<String> idsList = new ArrayList<String>();

        for(UserModel userModel: users) {
            idsList.add(userModel.id);
        }

        // For ids "7" and "9" this gives "7,9"; an empty list gives "".
        return TextUtils.join(",", idsList);
    }

    public static UserModel parseRawUser(JSONObject rawUserObj) {
        UserModel user = new UserModel();
        // Only id, display name, thumbnail and follow flag are set; the other strings keep "".
        user.id = GogoUtils.getJSONString(rawUserObj,"id");
        user.displayName = GogoUtils.getJSONString(rawUserObj, "display_name");
        user.thumbPicture = GogoUtils.getJSONString(rawUserObj, "picture_thumb");

        user.currentUserFollow = GogoUtils.getJSONBool(rawUserObj,"current_user_follow",false);
        return user;
    }

}
