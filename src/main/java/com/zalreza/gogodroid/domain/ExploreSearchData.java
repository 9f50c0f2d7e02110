/*
 * Holds one place item's display data, or an "UPSELL" item when built with no arguments. The JSON
 * constructor reads the required id, type and name, then each optional key that is present. It
 * builds nested `Address`, `Media`, `User`, `Tribe`, `Cuisine` and `CategoryItem` objects and
 * appends them to lists. The getters and setters expose the fields. `getOpenStatusString` turns
 * the three-state open flag into a localized label, or null.
 */
package com.zalreza.gogodroid.domain;

import android.content.Context;
import android.util.Log;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.CategoryItem;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreSearchData {

    /**
     * `placeId` is kept as the JSON "id" string, not converted to a number.
     */
    private String placeName,placeId,placeType;
    private Address address;
    private double avgUserRating;
    private int reviewCount;
    private Media placeMedia;
    /**
     * Read from its own count key, so it need not equal the size of `visitedUsers`.
     */
    private int numberOfVisitedUsers;
    /**
     * The lists start empty so the constructor can append through the getters. A setter replaces
     * the whole list object.
     */
    private List<User> visitedUsers = new ArrayList<>();
    private int hotelPrice;
    private List<Tribe> tribeList = new ArrayList<>();
    private List<Cuisine> cuisineList = new ArrayList<>();
    private int hotelClass;
    private String itemType;
    private List<CategoryItem> categoryList = new ArrayList<>();
    private String travelUnit;
    private int userPriceRange;
    /**
     * null means the "open_now" key was absent, which is distinct from true or false.
     */
    private Boolean openNow = null;
    /**
     * The JSON constructor never fills this field; it stays 0 unless `setLowestPrice` is called.
     */
    private int lowestPrice;


    /**
     * Only `itemType` is set; every place field stays null, 0 or an empty list.
     */
    public ExploreSearchData() {
        setItemType("UPSELL");
    }

    public ExploreSearchData(JSONObject searchJson) {
        // `super()` runs `Object`'s constructor, not the no-arg one above, so "UPSELL" is never
        // assigned here.
        super();

        try {
            setItemType("PLACE");
            // `getString` throws when "id", "type" or "name" is missing. The catch below then
            // leaves an item typed "PLACE" with those fields and all later ones unset.
            setPlaceId(searchJson.getString("id"));
            setPlaceType(searchJson.getString("type"));
            setPlaceName(searchJson.getString("name"));
            // Each optional key is guarded by `has()`, so an absent key leaves the field's
            // default.
            if (searchJson.has("address")) {
                JSONObject addressJson = searchJson.getJSONObject("address");
                setAddress(new Address(addressJson));
            }
            if (searchJson.has("media")) {
                setPlaceMedia(new Media(searchJson.getJSONObject("media")));
            }
            if (searchJson.has("user_avg_rating")) {
                setAvgUserRating(searchJson.getDouble("user_avg_rating"));
            }
            if (searchJson.has("review_count")) {
                setReviewCount(searchJson.getInt("review_count"));
            }
            if (searchJson.has("visited_network_users")) {
                JSONArray visitedUserJsonArray = searchJson.getJSONArray("visited_network_users");
                // Elements are parsed in array order. A non-object element throws and abandons the
                // rest of parsing, including the keys after this one.
                for (int i = 0; i < visitedUserJsonArray.length(); i++) {
                    User user = new User(visitedUserJsonArray.getJSONObject(i));
                    getVisitedUsers().add(user);
                }
            }
            if (searchJson.has("visited_network_users_count")) {
                // Parsed after the user list; the two values are not checked against each other.
                setNumberOfVisitedUsers(searchJson.getInt("visited_network_users_count"));
            }
            if (searchJson.has("top_tribes")) {
                JSONArray tribeJsonArray = searchJson.getJSONArray("top_tribes");
                for (int i = 0; i < tribeJsonArray.length(); i++) {
                    Tribe tribe = new Tribe(tribeJsonArray.getJSONObject(i));
                    getTribeList().add(tribe);
                }
            }

            if (searchJson.has("nightly_rate_usd")) {
                // These two integers go through the `GogoUtils` helper, unlike "review_count" and
                // "user_price_range", which use `getInt` directly.
                setHotelPrice(GogoUtils.getJSONInt(searchJson,"nightly_rate_usd"));
            }

            if (searchJson.has("hotel_class")) {
                setHotelClass(GogoUtils.getJSONInt(searchJson,"hotel_class"));
            }

            if (searchJson.has("cuisines")) {
                JSONArray cuisineJsonArray = searchJson.getJSONArray("cuisines");
                for (int i = 0; i < cuisineJsonArray.length(); i++) {
                    Cuisine cuisine = new Cuisine(cuisineJsonArray.getJSONObject(i));
                    getCuisineList().add(cuisine);
                }
            }

            if (searchJson.has("categories")) {
                JSONArray categoryJsonArray = searchJson.getJSONArray("categories");
                for (int i = 0; i < categoryJsonArray.length(); i++) {
                    CategoryItem categoryItem = new CategoryItem(categoryJsonArray.getJSONObject(i));
                    getCategoryList().add(categoryItem);
                }
            }

            if (searchJson.has("travel_unit")) {
                setTravelUnit(searchJson.getString("travel_unit"));
            }

            if (searchJson.has("user_price_range")) {
                setUserPriceRange(searchJson.getInt("user_price_range"));
            }

            if (searchJson.has("open_now")) {
                setOpenNow(GogoUtils.getJSONBool(searchJson,"open_now"));
            }

        } catch (JSONException e) {
            // The exception is only logged. The caller gets a partly filled object that keeps
            // every field parsed before the failure.
            Log.e("ExploreSearchData", e.toString());
        }
    }

    public Media getPlaceMedia() {
        return placeMedia;
    }

    public void setPlaceMedia(Media placeMedia) {
        this.placeMedia = placeMedia;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceType() {
        return placeType;
    }

    public void setPlaceType(String placeType) {
        this.placeType = placeType;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public double getAvgUserRating() {
        return avgUserRating;
    }

    public void setAvgUserRating(double avgUserRating) {
        this.avgUserRating = avgUserRating;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public List<User> getVisitedUsers() {
        return visitedUsers;
    }

    public void setVisitedUsers(List<User> visitedUsers) {
        this.visitedUsers = visitedUsers;
    }

    public int getHotelPrice() {
        return hotelPrice;
    }

    public void setHotelPrice(int hotelPrice) {
        this.hotelPrice = hotelPrice;
    }

    public List<Tribe> getTribeList() {
        return tribeList;
    }

    public void setTribeList(List<Tribe> tribeList) {
        this.tribeList = tribeList;
    }

    public int getNumberOfVisitedUsers() {
        return numberOfVisitedUsers;
    }

    public void setNumberOfVisitedUsers(int numberOfVisitedUsers) {
        this.numberOfVisitedUsers = numberOfVisitedUsers;
    }

    public List<Cuisine> getCuisineList() {
        return cuisineList;
    }

    public void setCuisineList(List<Cuisine> cuisineList) {
        this.cuisineList = cuisineList;
    }

    public int getHotelClass() {
        return hotelClass;
    }

    public void setHotelClass(int hotelClass) {
        this.hotelClass = hotelClass;
    }

    public List<CategoryItem> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<CategoryItem> categoryList) {
        this.categoryList = categoryList;
    }

    public void setItemType(String strItemType) {
        itemType = strItemType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setTravelUnit(String strTravelUnit) {
        travelUnit = strTravelUnit;
    }

    public String getTravelUnit() {
        return travelUnit;
    }

    public void setUserPriceRange(int iUserPriceRange) {
        userPriceRange = iUserPriceRange;
    }

    public int getUserPriceRange() {
        return userPriceRange;
    }

    public void setOpenNow(Boolean bOpenNow) {
        openNow = bOpenNow;
    }

    /**
     * Returns the boxed value. Unboxing it into a `boolean` throws a `NullPointerException` when
     * the key was absent.
     */
    public Boolean isOpenNow() {
        return openNow;
    }

    /**
     * For example, true gives `R.string.open`, false gives `R.string.closed`, and null returns
     * null, so callers must handle a missing label.
     */
    public String getOpenStatusString(Context context) {
        String strOpenStatus = null;
        if(openNow != null) {
            if(openNow)
                strOpenStatus = context.getString(R.string.open);
            else
                strOpenStatus = context.getString(R.string.closed);
        }
        return strOpenStatus;
    }

    public void setLowestPrice(int iLowestPrice) {
        lowestPrice = iLowestPrice;
    }

    public int getLowestPrice() {
        return lowestPrice;
    }
}
