/*
 * Carries one recommendation's four strings from JSON into a Parcelable so it can travel in
 * intents and bundles. writeToParcel and the private Parcel constructor must write and read the
 * fields in the same order (userId, userName, userThumb, text), or values end up in the wrong
 * fields.
 */
package com.zalreza.gogodroid.trips;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalreza.utilities.GogoUtils;

import org.json.JSONObject;

/**
 * Someone who recommended a trip place: {user_id, user_name, user_thumb, text}.
 */
public class RecommendationModel implements Parcelable {
    public String userId;
    public String userName;
    public String userThumb;
    public String text;

    public RecommendationModel(JSONObject json) {
        userId = GogoUtils.getJSONString(json, "user_id");
        userName = GogoUtils.getJSONString(json, "user_name");
        userThumb = GogoUtils.getJSONString(json, "user_thumb");
        text = GogoUtils.getJSONString(json, "text");
    }

    private RecommendationModel(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        userThumb = in.readString();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userThumb);
        dest.writeString(text);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<RecommendationModel> CREATOR = new Parcelable.Creator<RecommendationModel>() {
        public RecommendationModel createFromParcel(Parcel in) {
            return new RecommendationModel(in);
        }

        public RecommendationModel[] newArray(int size) {
            return new RecommendationModel[size];
        }
    };
}
