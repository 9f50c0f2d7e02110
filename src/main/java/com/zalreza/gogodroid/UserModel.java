/*
 * Holds a user's profile fields, built either from a raw user JSON object or from the current
 * user's private-data request, and passed between components as a Parcelable. writeToParcel and
 * readFromParcel handle the same seven strings in the same order, and the two must stay in step.
 */
package com.zalreza.gogodroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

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

    /**
     * Splits at the first space into two parts. Example: "Ana Maria Lopez" gives ["Ana", "Maria
     * Lopez"]; "Cher" gives ["Cher", ""]; "" also yields one part, so ["", ""].
     */
    private static String[] splitFullName(String sInput) {
        String[] retVal = sInput.split(" ", 2);
        if (retVal.length == 1)
            retVal = new String[]{ retVal[0], "" };
        return retVal;
    }

    /**
     * Joins the ids in list order with commas; an empty list gives an empty string.
     */
    public static String getUserIdsAsString(ArrayList<UserModel> users) {
        ArrayList<String> userIds = new ArrayList<String>();
        for (UserModel user: users)
        {
            userIds.add(user.id);
        }
        return TextUtils.join(",", userIds);
    }

    /**
     * Fills only the id, display name, thumbnail and follow flag; the other fields keep their
     * empty-string defaults.
     */
    public static UserModel parseRawUser(JSONObject jUser)
    {
        UserModel theUser = new UserModel();
        theUser.id = GogoUtils.getJSONString(jUser, "id");
        theUser.displayName = GogoUtils.getJSONString(jUser, "display_name");
        theUser.thumbPicture = GogoUtils.getJSONString(jUser, "picture_thumb");
        theUser.currentUserFollow = GogoUtils.getJSONBool(jUser, "current_user_follow", false);

        return theUser;
    }

    public UserModel() { }

    private UserModel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.city);
        dest.writeString(this.displayName);
        dest.writeString(this.id);
        dest.writeString(this.thumbPicture);
    }

    public void readFromParcel(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.city = in.readString();
        this.displayName = in.readString();
        this.id = in.readString();
        this.thumbPicture = in.readString();
    }

    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            return new UserModel(source);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    public static void getCurrentUserPrivateInfo(AQuery aq, final Callback callback) {
        ZalrezaAPI.getInstance().getCurrentUserPrivateData(aq, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Runs for any status, so callers must check the status before trusting the
                // model's fields.
                JSONObject jUserInfo = GogoUtils.getJSONObject(json, "result");
                String theFullName = GogoUtils.getJSONString(jUserInfo, "full_name");
                // A missing full name becomes "", so both name parts are empty strings.
                String[] fullNameParts = splitFullName(theFullName != null ? theFullName : "");
                String theEmail = GogoUtils.getJSONString(jUserInfo, "email");
                String theGogocity = GogoUtils.getJSONString(jUserInfo, "region");
                String theFbCity = GogoUtils.getJSONString(jUserInfo, "fb_hometown_name");

                UserModel theUser = new UserModel();
                theUser.firstName = fullNameParts[0];
                theUser.lastName = fullNameParts[1];
                theUser.email = theEmail;
                // City prefers the region, falls back to the hometown name, and otherwise stays
                // "".
                if (theGogocity != null) {
                    theUser.city = theGogocity;
                } else if (theFbCity != null) {
                    theUser.city = theFbCity;
                }

                if (callback != null) {
                    callback.callback(status, theUser);
                }

                super.callback(url, json, status);
            }
        });
    }

    /**
     * The default callback does nothing; callers override it to receive the status and model.
     */
    public abstract static class Callback {
        public void callback(AjaxStatus status, UserModel currentUser){}
    }
}
