/*
 * Feeds a RecyclerView with top-destination rows from RegionSearchDefaults, where row 0 stands for
 * the user's current location and every other row is a fixed region. The constructor labels row 0
 * with a generic title and a default cover. When setCurrentLocation receives a new position, it
 * requests the dashboard for those coordinates, and DashboardCallback rewrites row 0 with the
 * place name and an image URL. onBindViewHolder draws row 0 and region rows differently and
 * forwards taps to the TopDestinationListener, while showTribes adds up to two tribe labels,
 * putting the user's own tribes first.
 */
package com.zalreza.gogodroid.topdestinations;

import android.graphics.Color;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.globalsearch.RegionSearchDefaults;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TopDestinationsAdapter extends RecyclerView.Adapter {
    /**
     * The list returned by RegionSearchDefaults.getTopDestinations; its first item is edited in
     * place to represent the current location.
     */
    private ArrayList<RegionSearchDefaults.RegionItem> mRegionItems;
    private TopDestinationsFragment mFragment;
    private TopDestinationListener mListener = null;
    private static final int CURRENT_LOCATION_POSITION = 0;
    private static final int CITY_GUIDE_POSITION = 1;
    /**
     * The last location a dashboard request was sent for, used to skip repeat requests.
     */
    private Location mCurrentLocation = null;

    // Replaces the current-location row's name and photo with the dashboard's place data
    private class DashboardCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // Only a 200 response with a non-null result changes row 0; any other response leaves
            // the generic title and default cover in place.
            if (status.getCode() == 200) {
                JSONObject result = ZalrezaAPI.getResult(json);
                if (result != null) {
                    JSONObject placeInfo = GogoUtils.getJSONObject(result, "splashboard");
                    String placeName = GogoUtils.getJSONString(placeInfo, "name");
                    String image = GogoUtils.getJSONString(placeInfo, "ipad_image");
                    RegionSearchDefaults.RegionItem currentLoc = mRegionItems.get(0);
                    currentLoc.name = GogoDroidApplication.getApp().getString(R.string.current_location_destination, placeName);
                    // A photoId of 0 tells onBindViewHolder to load photoUrl with Glide instead of
                    // a drawable resource.
                    currentLoc.photoId = 0;
                    currentLoc.photoUrl = image;
                    notifyDataSetChanged();
                }
            }
        }
    }

    public static class DestinationViewHolder extends RecyclerView.ViewHolder {
        final ImageView background;
        final TextView locationName;
        final View tribesWrapper;
        final TextView tribe1;
        final TextView tribe2;

        public DestinationViewHolder(View itemView) {
            super(itemView);
            background = (ImageView) itemView.findViewById(R.id.destination_image);
            locationName = (TextView) itemView.findViewById(R.id.destination_title);
            tribesWrapper = itemView.findViewById(R.id.destination_tribe_wrapper);
            tribe1 = (TextView) itemView.findViewById(R.id.destination_tribe1);
            tribe2 = (TextView) itemView.findViewById(R.id.destination_tribe2);
        }
    }

    public interface TopDestinationListener {
        public void onCurrentLocationSelected();
        public void onRegionSelected(String regionId);
    }

    public TopDestinationsAdapter(TopDestinationsFragment fragment) {
        mFragment = fragment;
        mRegionItems = RegionSearchDefaults.getTopDestinations();
        // Row 0 starts with a generic title and the default cover until a dashboard answer
        // arrives.
        RegionSearchDefaults.RegionItem currentLoc = mRegionItems.get(0);
        currentLoc.name = fragment.getString(R.string.explore_current_location);
        currentLoc.photoId = R.drawable.default_cover;
    }

    public void setListener(TopDestinationListener listener) {
        mListener = listener;
        // Click handlers read mListener when tapped, so a listener set or replaced later also
        // takes effect for rows already bound.
        notifyDataSetChanged();
    }

    public void setCurrentLocation(Location location) {
        // Requests only for a non-null location that differs, by equals, from the last one sent,
        // so repeated updates with the same fix make no new request.
        if (location != null && (mCurrentLocation == null || !mCurrentLocation.equals(location))) {
            mCurrentLocation = location;
            AQuery aq = new AQuery(GogoDroidApplication.getApp());
            ZalrezaAPI.getInstance().getDashboard(aq, null, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                    new DashboardCallback());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_destination_row, parent, false);
        return new DestinationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RegionSearchDefaults.RegionItem item = mRegionItems.get(position);
        DestinationViewHolder vh = (DestinationViewHolder)holder;
        vh.locationName.setText(item.name);
        // Every visual property is set in both branches because holders are recycled between row 0
        // and region rows; otherwise the location icon, tribe visibility and click target would
        // carry over.
        if (position == 0) {
            vh.locationName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mFragment.getActivity(), R.drawable.geo_current_location), null, null, null);
            if (item.photoId == 0) {
                Glide.with(GogoDroidApplication.getApp()).load(item.photoUrl).crossFade().into(vh.background);
            } else {
                vh.background.setImageResource(item.photoId);
            }
            vh.tribesWrapper.setVisibility(View.GONE);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCurrentLocationSelected();
                    }
                }
            });
        } else {
            vh.locationName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            vh.background.setImageResource(item.photoId);
            showTribes(vh, item);
            // Copied into a final local so that the click handler keeps this row's id.
            final String regionId = item.id;
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRegionSelected(regionId);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mRegionItems.size();
    }

    private void showTribes(DestinationViewHolder vh, RegionSearchDefaults.RegionItem item) {
        List<String> userTribes = GogoDroidApplication.getApp().getUserTribes();
        List<String> commonTribes = new ArrayList<>();

        int numTribes = item.tribes.size();
        int iNumMembers = 0;  // tribes the user belongs to are moved to the front
        // For tribes [A, B, C] with the user in A and C: A goes to index 0, B is appended, and C
        // is inserted at index 1, giving [A, C, B]. The user's tribes keep their relative order.
        for (int i = 0; i < numTribes; i++) {
            String strTribeName = item.tribes.get(i);
            // A null user tribe list treats every tribe as not the user's.
            if (null != userTribes && userTribes.contains(strTribeName)) {
                commonTribes.add(iNumMembers, strTribeName);
                iNumMembers++;
            } else {
                commonTribes.add(strTribeName);
            }
        }

        vh.tribesWrapper.setVisibility(View.VISIBLE);
        // Both labels are hidden first so that a recycled holder does not keep labels from a row
        // with more tribes.
        vh.tribe1.setVisibility(View.GONE);
        vh.tribe2.setVisibility(View.GONE);
        int numCommon = commonTribes.size();
        // Only the first two ordered tribes are shown. A label gets the pink background when it is
        // one of the user's tribes and the white bordered one otherwise, with white text either
        // way.
        if (numCommon >= 1) {
            String strTribeName = commonTribes.get(0);
            vh.tribe1.setVisibility(View.VISIBLE);
            vh.tribe1.setText(strTribeName);
            if (null != userTribes && userTribes.contains(strTribeName)) {
                vh.tribe1.setTextColor(Color.WHITE);
                vh.tribe1.setBackgroundResource(R.drawable.button_pink);
            } else {
                vh.tribe1.setTextColor(Color.WHITE);
                vh.tribe1.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }

        if (numCommon >= 2) {
            String strTribeName = commonTribes.get(1);
            vh.tribe2.setVisibility(View.VISIBLE);
            vh.tribe2.setText(strTribeName);
            if (null != userTribes && userTribes.contains(strTribeName)) {
                vh.tribe2.setTextColor(Color.WHITE);
                vh.tribe2.setBackgroundResource(R.drawable.button_pink);
            } else {
                vh.tribe2.setTextColor(Color.WHITE);
                vh.tribe2.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }
    }
}
