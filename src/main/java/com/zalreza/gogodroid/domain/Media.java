/*
 * Holds one image's id, attribution details, orientation flag and URLs for several display
 * variants. The JSON constructor copies each key that is present into its field through the
 * setters; absent keys leave null or false. The remaining members are plain accessors.
 */
package com.zalreza.gogodroid.domain;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    private String id,attributionUsername,attributionUrl,attributionUrlHost,attributionName;
    private boolean isLandscape;
    /**
     * `medium` and `ipad` hold URLs from the keys of the same names, exposed as `getMediumUrl` and
     * `getIpadUrl`.
     */
    private String thumbUrl,medium,ipad;

    /**
     * Leaves every string null and `isLandscape` false.
     */
    public Media() {

    }

    public Media(JSONObject mediaJson) {
        // Keys are read in the order below, and a `JSONException` on one stops the rest. For
        // example, a non-boolean "is_landscape" leaves thumb, topic, medium and ipad null while
        // the attribution fields stay set.
        try {
            if (mediaJson.has("id"))
                setId(mediaJson.getString("id"));

            if (mediaJson.has("attribution_username"))
                setAttributionUsername(mediaJson.getString("attribution_username"));

            if (mediaJson.has("attribution_url"))
                setAttributionUrl(mediaJson.getString("attribution_url"));

            if (mediaJson.has("attribution_url_host"))
                setAttributionUrlHost(mediaJson.getString("attribution_url_host"));

            if (mediaJson.has("attribution_name"))
                setAttributionName(mediaJson.getString("attribution_name"));

            if (mediaJson.has("is_landscape"))
                setLandscape(mediaJson.getBoolean("is_landscape"));

            if (mediaJson.has("thumb"))
                setThumbUrl(mediaJson.getString("thumb"));

            if (mediaJson.has("topic"))
                setTopicUrl(mediaJson.getString("topic"));

            if (mediaJson.has("medium"))
                setMediumUrl(mediaJson.getString("medium"));

            if (mediaJson.has("ipad"))
                setIpadUrl(mediaJson.getString("ipad"));
        }
        catch(JSONException e) {
            // The failure is only logged; the partly filled object is still returned to the
            // caller.
            Log.e("Media",e.toString());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAttributionUsername() {
        return attributionUsername;
    }

    public void setAttributionUsername(String attributionUsername) {
        this.attributionUsername = attributionUsername;
    }

    public String getAttributionUrl() {
        return attributionUrl;
    }

    public void setAttributionUrl(String attributionUrl) {
        this.attributionUrl = attributionUrl;
    }

    public String getAttributionUrlHost() {
        return attributionUrlHost;
    }

    public void setAttributionUrlHost(String attributionUrlHost) {
        this.attributionUrlHost = attributionUrlHost;
    }

    public String getAttributionName() {
        return attributionName;
    }

    public void setAttributionName(String attributionName) {
        this.attributionName = attributionName;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * Filled from the "topic" key by the constructor, although it is declared below the other
     * fields.
     */
    private String topicUrl;

    public String getTopicUrl() {
        return topicUrl;
    }

    public void setTopicUrl(String topicUrl) {
        this.topicUrl = topicUrl;
    }

    public String getMediumUrl() {
        return medium;
    }

    public void setMediumUrl(String medium) {
        this.medium = medium;
    }

    public String getIpadUrl() {
        return ipad;
    }

    public void setIpadUrl(String ipad) {
        this.ipad = ipad;
    }
}
