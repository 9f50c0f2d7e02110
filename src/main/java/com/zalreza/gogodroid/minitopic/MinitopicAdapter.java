/*
 * Feeds a GogoViewPager with one MinitopicFragment per place in a JSON array of mini topics. The
 * constructor copies each entry's name, distance, id, type, rate and booking URL into a list of
 * maps, and records the list position of each hotel. When hotels lack a rate and the search data
 * has check-in and check-out dates, it starts an asynchronous price lookup that later writes
 * prices into both the maps and the JSON, then broadcasts them. It also builds a sorted list of
 * trip place ids, taken from the app's active trip or from the entries' isTrip flags, which
 * getItem checks by binary search. getItemPosition returns POSITION_NONE so the pager rebuilds
 * fragments whenever notifyDataSetChanged is called.
 */
package com.zalreza.gogodroid.minitopic;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinitopicAdapter extends FragmentStatePagerAdapter
{
    private static final String TAG = "MinitopicAdapter";

    /**
     * One map per entry that parsed as a JSON object, in array order; the positions stored in
     * mPlaceIdHashMap index into this list.
     */
    private ArrayList<HashMap> mArrayList = new ArrayList<HashMap>();
    /**
     * The constructor replaces this with the JSON array length, which getCount reports.
     */
    private int MAX_MINI_TOPICS_TILES = 10;
    private GogoViewPager mViewPager;
    /**
     * Maps a hotel place id to its index in mArrayList, so asynchronously fetched prices can be
     * written back to the right row.
     */
    private HashMap<String, Integer> mPlaceIdHashMap = new HashMap<String, Integer>(); 
    private ExploreSearchInternalData mSearchData = null;
    private long mTripId = 0;
    private int mMapType = 1;
    /**
     * Kept sorted so isPartOfTrip can binary-search it.
     */
    private List<Long> mTripPlaceIds = new ArrayList<Long>();
    private JSONArray miniTopics;
    /**
     * Comma-separated tribe ids passed to every fragment, or null when no tribes are selected.
     */
    private String mTribeFilter = null;
    /**
     * Set and read only through setAboutToDie and aboutToDie; nothing in this class acts on it.
     */
    public boolean mAboutToDie = false;

    private static final String STRING_NAME = "name";
    private static final String STRING_DISTANCE = "distance";
    private static final String STRING_ID = "id";
    private static final String STRING_TYPE = "type";
    private static final String STRING_RATE = "lowest_rate";
    private static final String STRING_PROXY_BOOKING_URL="proxy_booking_url";
    private static final String STRING_ISTRIP="isTrip";

    public MinitopicAdapter(FragmentManager fm,  JSONArray miniTopics, GogoViewPager viewPager, long lTripId, int mapType, ExploreSearchInternalData searchData)
    {
        super(fm);
        this.miniTopics=miniTopics;
        // getCount reports this raw array length.
        MAX_MINI_TOPICS_TILES = miniTopics.length();
        mViewPager = viewPager;
        mMapType = mapType;
        mSearchData = searchData;
        // Runs after mSearchData is assigned, because processJSONData reads the check-in and
        // check-out dates from it to decide whether to request hotel prices.
        processJSONData(miniTopics);

        if (mSearchData != null && mSearchData.tribeIdList != null && mSearchData.tribeIdList.size() > 0)
        {
            String strTemp = mSearchData.tribeIdList.toString();
            // For a standard list, toString gives "[3, 7]"; dropping the first and last characters
            // leaves "3, 7".
            mTribeFilter = strTemp.substring(1, strTemp.length()-1);
        }

        setTripInfo(lTripId);
    }

    @Override
    public int getCount()
    {
        return MAX_MINI_TOPICS_TILES;
    }

    public void setTripInfo(long lTripId)
    {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // An id of zero, or one equal to the app's active trip, uses the app's cached place ids;
        // any other trip is rebuilt from the entries' isTrip flags.
        if (lTripId == 0 || app.mActiveTripId == lTripId)
        {
            useActiveTrip();
        }
        else
        {
            usePassedTrip(lTripId);
        }
    }
    
    public void useActiveTrip()
    {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // With no active trip, mTripId and mTripPlaceIds keep whatever values they already held.
        if (app.mActiveTripId != 0)
        {
            mTripId = app.mActiveTripId;
            mTripPlaceIds.clear();
            int iNumPlaces = app.mActiveTripPlaceIds.size();
            for(int i=0;i<iNumPlaces;++i)
            {
                long lTripPlaceId = app.mActiveTripPlaceIds.get(i);
                mTripPlaceIds.add(lTripPlaceId);
            }
            // The copy is sorted for binarySearch, leaving the order of the app's own list
            // untouched.
            Collections.sort(mTripPlaceIds);
        }                    
    }
    
    public void usePassedTrip(long lTripId)
    {
        mTripId = lTripId;
        mTripPlaceIds.clear();
        int iNumPlaces = miniTopics.length();
        for(int i=0;i<iNumPlaces;++i)
        {
            JSONObject jsonTopic = GogoUtils.getJSONObject(miniTopics, i);
            boolean bPartOfTrip = GogoUtils.getJSONBool(jsonTopic, STRING_ISTRIP, false);
            if (bPartOfTrip)
            {
                String strPlaceId = GogoUtils.getJSONString(jsonTopic, STRING_ID);
                // For an entry flagged isTrip, Long.parseLong throws NumberFormatException if the
                // id is missing or not numeric.
                long lPlaceId = Long.parseLong(strPlaceId);
                mTripPlaceIds.add(lPlaceId);
            }
        }
        // Sorted for the same reason as in useActiveTrip: isPartOfTrip binary-searches this list.
        Collections.sort(mTripPlaceIds);
    }
    
    public boolean isPartOfTrip(String strPlaceId)
    {
        boolean isInArray = false;
        if (mTripPlaceIds != null)
        {
            // A null comparator means natural Long order, which requires the sorted list. For
            // example, with [4, 9, 15], "9" gives index 1 and so true, while "10" gives a negative
            // index and so false.
            if(Collections.binarySearch(mTripPlaceIds, Long.parseLong(strPlaceId), null)>=0)
            {
                isInArray = true;
            }
            else
            {
                isInArray = false;        
            }
        }    
		
		return isInArray;
    }

    //Get Mini-Topic parameters
    private void processJSONData(JSONArray miniTopics){
        // Collects hotels with no usable rate, so one batched request can price them all.
        List<String> hotelIds = new ArrayList<String>();
        for(int i=0;i<miniTopics.length();i++){
            HashMap<String, String> hashMap = new HashMap<String, String>();
            JSONObject obj = null;

            try
            {
                obj = miniTopics.getJSONObject(i);
            }
            catch (JSONException e)
            {
                // Continue processing with the next item if this one is not a valid JSONObject
                continue;
            }

            if (obj != null)
            {
                String placeName = GogoUtils.getJSONString(obj,STRING_NAME);
                String distance = GogoUtils.getJSONString(obj,STRING_DISTANCE);
                String placeId = GogoUtils.getJSONString(obj,STRING_ID);
                String type = GogoUtils.getJSONString(obj,STRING_TYPE);
                String rate = GogoUtils.getJSONString(obj,STRING_RATE);
                String proxyBookingUrl = GogoUtils.getJSONString(obj,STRING_PROXY_BOOKING_URL);
                
                hashMap.put(STRING_NAME,placeName );
                hashMap.put(STRING_DISTANCE, distance);
                hashMap.put(STRING_ID, placeId);
                hashMap.put(STRING_TYPE,type);
                hashMap.put(STRING_RATE,rate);
                hashMap.put(STRING_PROXY_BOOKING_URL, proxyBookingUrl);

                mArrayList.add(hashMap);
                if (type.equals("Hotel"))
                {
                    // The hotel's index in mArrayList, stored so price results can find this row
                    // later.
                    int iPosition = mArrayList.size() - 1;
                    mPlaceIdHashMap.put(placeId, iPosition);

                    // A missing or zero lowest_rate puts the hotel on the price request list.
                    int iRate = GogoUtils.getJSONInt(obj, STRING_RATE, 0);
                    if (iRate == 0)
                    {
                        hotelIds.add(placeId);
                    }
                }
            }
        }

        // The lookup needs at least one unpriced hotel plus both dates; otherwise tiles show only
        // the rates from the JSON.
        if (hotelIds.size() > 0 && mSearchData != null && !StringUtils.isNullOrBlank(mSearchData.hotelCheckin) && !StringUtils.isNullOrBlank(mSearchData.hotelCheckout))
        {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            // AQuery is built on the application object, so the request is not tied to an
            // activity.
            AQuery aq = new AQuery(app);
            ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, mSearchData.hotelCheckin, mSearchData.hotelCheckout, hotelIds, 1, true, new HotelPricesAjaxCallback(hotelIds));
        }
    }

    private class HotelPricesAjaxCallback extends AjaxCallback<JSONObject>
    {
        List<String> mHotelIds = null;
        /**
         * Lives on this callback object, which is resubmitted on each retry, so the count
         * accumulates across attempts.
         */
        int iNumRetries = 0;
        public HotelPricesAjaxCallback(List<String> hotelIds)
        {
            super();
            mHotelIds = hotelIds;
        }
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status)
        {
            if (status.getCode() == 200)
            {
                int iStatus = ZalrezaAPI.getStatus(object);
                // 202 means the prices are not ready. Up to 10 repeat requests are sent with this
                // same callback; after that, a further 202 does nothing.
                if (iStatus == 202)
                {
                    // This means that the data is not yet ready so try again
                    if (iNumRetries < 10)
                    {
                        GogoDroidApplication app = GogoDroidApplication.getApp();
                        AQuery aq = new AQuery(app);
                        ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, mSearchData.hotelCheckin, mSearchData.hotelCheckout, mHotelIds, 1, false, this);
                        ++iNumRetries;
                    }
                }
                else
                {
                    // Any other status inside a 200 reply is treated as final results.
                    JSONArray hotelPrices = ZalrezaAPI.getResults(object);

                    HashMap<String, Integer> mapHotelPrices = new HashMap<String, Integer>();
                    HashMap<String, String> mapHotelBookingUrls = new HashMap<String, String>();

                    if (hotelPrices != null)
                    {
                        int iNumHotelPrices = hotelPrices.length();
                        for(int i=0;i<iNumHotelPrices;++i)
                        {
                            JSONObject jsonHotelPrice = GogoUtils.getJSONObject(hotelPrices, i);
                            if (jsonHotelPrice != null)
                            {
                                String strHotelId = GogoUtils.getJSONString(jsonHotelPrice, "hotel_id");
                                JSONArray jsonTopRates = GogoUtils.getJSONArray(jsonHotelPrice, "top_rates");
                                // Only the first entry of top_rates is used; a missing
                                // nightly_rate yields 0.
                                JSONObject jsonFirstTopRate = GogoUtils.getJSONObject(jsonTopRates, 0);
                                int iLowestPrice = GogoUtils.getJSONInt(jsonFirstTopRate, "nightly_rate", 0);
                                String strProxyBookingUrlPartial = GogoUtils.getJSONString(jsonFirstTopRate, "proxy_booking_url");
                                // Drops the partial URL's first character before appending it to
                                // the web path, so "/book/1" becomes the web path followed by
                                // "book/1". A null or empty partial gives a null URL.
                                String strProxyBookingUrl = (strProxyBookingUrlPartial == null || strProxyBookingUrlPartial.length() == 0) ? null : ZalrezaAPI.getWebPath() + strProxyBookingUrlPartial.substring(1);

                                Integer iPosition = mPlaceIdHashMap.get(strHotelId);
                                // Prices for hotel ids that are not in this adapter's list are
                                // ignored.
                                if (iPosition != null)
                                {
                                    mapHotelPrices.put(strHotelId, iLowestPrice);
                                    mapHotelBookingUrls.put(strHotelId, strProxyBookingUrl);

                                    // Updates both the row map and the original JSON entry at the
                                    // same index, so fragments built later by getItem, and any
                                    // later reader of miniTopics, see the new price.
                                    HashMap mItemMap = mArrayList.get(iPosition);
                                    mItemMap.put("lowest_rate", String.valueOf(iLowestPrice));
                                    mItemMap.put("proxy_booking_url", strProxyBookingUrl);

                                    JSONObject jsonItem = GogoUtils.getJSONObject(miniTopics, iPosition);
                                    if (jsonItem != null)
                                    {
                                        GogoUtils.putJSONInt(jsonItem, "lowest_rate", iLowestPrice);
                                        GogoUtils.putJSONString(jsonItem, "proxy_booking_url", strProxyBookingUrl);
                                    }
                                }
                            }
                        }

                        // Sent whenever a results array arrives, even if no id matched, with both
                        // maps attached as HashMap extras.
                        Intent intentHotelPrice = new Intent("com.zalreza.gogodroid.update_hotel_price");
                        intentHotelPrice.putExtra("hotel_price_list", mapHotelPrices);
                        intentHotelPrice.putExtra("hotel_booking_urls", mapHotelBookingUrls);
                        GogoDroidApplication.getApp().sendBroadcast(intentHotelPrice);
                    }
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) 
    {
        MinitopicFragment fragment = null;

        // With an empty list, getItem returns null.
        if(mArrayList!=null && mArrayList.size()>0){
            String placeName=(String)mArrayList.get(position).get(STRING_NAME);
            String distance=(String)mArrayList.get(position).get(STRING_DISTANCE);
            String type=(String)mArrayList.get(position).get(STRING_TYPE);
            String placeId = (String) mArrayList.get(position).get(STRING_ID);
            String rate = (String) mArrayList.get(position).get(STRING_RATE);
            String proxyBookingUrl = (String) mArrayList.get(position).get(STRING_PROXY_BOOKING_URL);
            // Membership is checked per tile against the sorted trip place ids.
            boolean bPartOfTrip = isPartOfTrip(placeId);

            // Each fragment gets the current trip id and tribe filter, plus back-references to the
            // pager and this adapter.
            fragment = MinitopicFragment.newInstance(placeName, distance, type, placeId, mTripId, bPartOfTrip, mMapType, rate, proxyBookingUrl, mTribeFilter);
            fragment.setViewPager(mViewPager);
            fragment.setMinitopicAdapter(this);
        }
        return fragment; 
    }
    
    @Override
    public int getItemPosition(Object object) 
    {
        // Makes the ViewPager recreate its MinitopicFragments whenever the data set changes
        return POSITION_NONE;
    }

    public void setAboutToDie(boolean aboutToDie)
    {
        mAboutToDie = aboutToDie;
    }

    public boolean aboutToDie()
    {
        return mAboutToDie;
    }
}
