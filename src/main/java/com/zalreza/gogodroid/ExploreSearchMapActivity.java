/*
 * Shows a list of places, passed in as a JSON array, as pins on a Google map, and can re-run the
 * nearby search over the visible area. onCreate restores the array from saved state or reads it
 * from the intent. prepareMap wires marker taps and a broadcast receiver for trip updates.
 * onResume and the search callback redraw the pins through buildMap. Each drawn place gets its
 * marker id written into its JSON object, so a tapped info window can be matched back to its
 * place. When refresh is allowed, leaving by back or home returns the refreshed flag, the map
 * centre and a looked-up place name as the activity result.
 */
package com.zalreza.gogodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.map.GogoMapMarker;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* Shows search results as pins on a map and optionally re-runs the search for the visible area
*/
public class ExploreSearchMapActivity extends GogoFragmentActivity {
	
	/**
	 * Broadcast action that marks a place in the shown list as added to or removed from a trip;
	 * the receiver registered in prepareMap handles it.
	 */
	public static final String INTENT_UPDATE_TRIP = "com.zalreza.gogodroid.ExploreSearchMapActivity.updatetrip";
	public static final String INTENT_UPDATE_TRIP_ACTION = "action";
	public static final String INTENT_UPDATE_TRIP_PLACEID = "placeid";
	/**
	 * Values for the action extra; the receiver treats a missing action as an add.
	 */
	public static final int INTENT_ACTION_ADD = 1;
	public static final int INTENT_ACTION_REMOVE = 2;
	/**
	 * Group and item ids of the refresh button, which only onCreateOptionsMenu adds and only
	 * onOptionsItemSelected checks.
	 */
	public static final int MENU_GROUP = 1000;
	public static final int MENU_ITEM_REFRESH = 1001;
	
	private static final String TAG="ExploreSearchMapActivity";

	/**
	 * Stays null when the map fragment yields no map; every redraw is guarded on this.
	 */
	private GoogleMap mMap = null;
	/**
	 * Places being shown. Objects gain a marker_id key in buildMap and a removed key from the
	 * receiver. The whole array is saved as text across recreation.
	 */
	private JSONArray mMapData = null;
	protected AQuery aq = null;
	/**
	 * True when rebuilt from saved state; this stops a second screen-view event for the same
	 * visit.
	 */
	private boolean bRotated = false;
	
	protected ExploreSearchInternalData searchData = null;
	/**
	 * Read from the allowRefresh extra; it gates both the refresh button and whether sendResults
	 * sets a result.
	 */
	protected boolean bAllowRefresh = false;
	/**
	 * Set once the user refreshes; it is saved with the instance state so the result stays correct
	 * after rotation.
	 */
	protected boolean bRefreshed = false;
	
	RelativeLayout rlProgressWrapper = null;

	private ExploreSearchMapActivityBroadcastReceiver broadcastReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be set before super.onCreate so the category theme applies to the
		// inflated views; the double type is truncated to an int.
		Bundle bundle = getIntent().getExtras();
	    
	    if ( bundle != null )
	    {
	    	double category = bundle.getDouble( "type" );
	    	setTheme( GogoUIUtils.getSearchCategoryTheme( (int) category ) );
	    }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps_layout);
		aq = new AQuery (this);
		
		searchData = (ExploreSearchInternalData) getIntent().getSerializableExtra( "searchData" );
		bAllowRefresh = getIntent().getBooleanExtra( "allowRefresh", false );
		
		bRotated = false;
		// A saved state means recreation, so the possibly refreshed list is used instead of the
		// intent list; text that fails to parse falls back to an empty array.
		if ( savedInstanceState != null )
		{
			String strMapData = savedInstanceState.getString( "mapdata" );
			try {
				mMapData = new JSONArray( strMapData );
			} catch ( JSONException e) {
				mMapData = new JSONArray();
			}
			bRefreshed = savedInstanceState.getBoolean( "refreshed", false );
			bRotated = true;
		} else {
			String arr = getIntent().getStringExtra( "search" );
			
			try {
				mMapData = new JSONArray( arr );
			} catch ( JSONException e) {
				mMapData = new JSONArray();
			}
		}
		
		rlProgressWrapper = (RelativeLayout) findViewById( R.id.map_progress_wrapper );
				
		// If getMap returns null, no listener or receiver is set up and nothing is drawn.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if ( mMap != null )
			prepareMap();
	}
	
	@Override
	public void onSaveInstanceState ( Bundle savedInstanceState )
	{
		// A Bundle cannot hold a JSONArray, so the list travels as its JSON text and is parsed
		// again in onCreate.
		String strMapData = mMapData.toString();
		savedInstanceState.putString( "mapdata", strMapData );
		savedInstanceState.putBoolean( "refreshed", bRefreshed );
		super.onSaveInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume() {
		if ( mMap != null )
		{
			// onResume runs on every return to the screen, so old pins are cleared first to avoid
			// duplicates; passing false also re-fits the camera.
			mMap.clear();
			buildMap( false );
		}
		sendMixpanelScreenView();
		super.onResume();
	}	
	
	public void sendMixpanelScreenView()
	{
		// Reported only for a fresh launch, not for recreation from saved state.
		if ( !bRotated )
		{
			Bundle bundle = getIntent().getExtras();
			
			String strScreenType = "list page map";
			String strTripId = null ;
			String strPlaceId = null ;
			String strPlaceName = null ;
			
			if ( bundle != null )
			{
				long lTripId = bundle.getLong( "tripId" );
				// A nonzero tripId switches the screen type; for example, tripId 42 reports "my
				// places map" with trip id "42".
				if ( lTripId != 0 )
				{
					strScreenType = "my places map";
					strTripId = String.valueOf(lTripId);
				}
				strPlaceId = bundle.getString( "mixpanel_placeid" );
				strPlaceName = bundle.getString( "mixpanel_placename" );
				
				// A place name that has no id is reported with the id "current location".
				if(strPlaceName != null && strPlaceId == null)
				{
					strPlaceId = "current location";
				}
			}
			
			MixPanelHelper.sendScreenView( strScreenType, null, false, strPlaceId, strPlaceName, strTripId, 0, 0 );
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		mMap = null;
		mMapData = null;
		System.gc();
		// The receiver exists only if prepareMap ran, so it is unregistered only then.
		if ( broadcastReceiver != null )
		{
			unregisterReceiver( broadcastReceiver );
			broadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed ()
	{
		// The result must be set before super.onBackPressed finishes the activity.
		sendResults();		
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// The button is added only when refresh is allowed and a map exists, because its
			// handler reads the map projection.
			if ( bAllowRefresh && mMap != null )
			{
				int refreshIcon = GogoUIUtils.getAttrId( R.attr.ab_refresh_ic, this );
		
				MenuItem item;
				item = menu.add( MENU_GROUP, MENU_ITEM_REFRESH, 0, 
								null);
				item.setIcon( refreshIcon );
				item.setTitle( R.string.refresh );
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			
			return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bHandled = true;
		
		if ( item.getItemId() == MENU_ITEM_REFRESH )
		{
			// The flag is set when the request is sent, not when results arrive.
			bRefreshed = true;
			
			// The progress overlay stays visible until mapSearchCallback hides it.
			rlProgressWrapper.setVisibility( View.VISIBLE );
			
			LatLngBounds llBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			
			LatLngBounds limitedBounds = limitSearch( llBounds );
			// placeId is cleared before the area search; the sort dialog hides its distance option
			// only while placeId is set.
			searchData.placeId = null;
			ZalrezaAPI.getInstance().searchNearby( aq, null, limitedBounds, searchData, 1, mapSearchCallback, true );
		} else if ( item.getItemId() == android.R.id.home )
		{
			sendResults();
			bHandled = super.onOptionsItemSelected(item);
		} else {
			bHandled = super.onOptionsItemSelected(item);
		}
		
		return bHandled;
	}
	
	private void sendResults ()
	{
		// Without refresh permission no result is set, so the caller gets the default cancelled
		// result.
		if ( bAllowRefresh )
		{
			Intent i = new Intent();
			i.putExtra( "mapRefreshed", bRefreshed );
			//If we refreshed the map
			if ( bRefreshed )
			{
				// The centre of the visible region is passed as a Location labelled "MAPLOCATION".
				LatLngBounds llBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

				//Pass the center of the map
				LatLng llMapCenter = llBounds.getCenter();
				Location locMapCenter = new Location("MAPLOCATION");
				locMapCenter.setLatitude( llMapCenter.latitude );
				locMapCenter.setLongitude( llMapCenter.longitude );
				i.putExtra( "mapLocation", locMapCenter );

				//Pass translated name if you can
				if ( locMapCenter != null )
				{
					// The name is null when the lookup throws or finds nothing; the extra is then
					// left out.
					String strLocationName = getNameFromLocation( llMapCenter.latitude, llMapCenter.longitude );
					if ( strLocationName != null )
						i.putExtra( "mapLocationName", strLocationName );
				}
			
			}
			setResult( RESULT_OK, i );
		}
	}
	
	private String getNameFromLocation ( double latitude, double longitude)
	{
		// With Locale.US, the returned address fields are localised for US English whatever the
		// device language is.
		Geocoder geo = new Geocoder( this, Locale.US );
		List<Address> results = null;
		try {
			results = geo.getFromLocation(
					latitude,longitude , 1 );
		} catch (IOException e) {
			e.printStackTrace();
		}

        String locality = null;
		// Falls back from locality to sub-locality to sub-admin area, then to a generic string
		// resource; the result is null only if no address came back.
		if(results != null && results.size() > 0)
		{
			Address a  = results.get(0);
			locality = a.getLocality();
			if(locality == null)
				locality = a.getSubLocality();
			if(locality == null)
				locality = a.getSubAdminArea();
            if ( locality == null )
                locality = getResources().getString( R.string.explore_map_location );
		}
		
		return locality;
	}
	
	/**
	 * Returns the bounds unchanged when their latitude span is at most DEGREE_THRESHOLD; otherwise
	 * it builds a box around the centre, scaling each half-span by the ratio of the edge lengths
	 * measured on the ground.
	 */
	private LatLngBounds limitSearch ( LatLngBounds llOriginal )
	{
		double DEGREE_THRESHOLD = 1.44927;
		LatLngBounds llBounds = llOriginal;
		
		if ( Math.abs( llOriginal.southwest.latitude - llOriginal.northeast.latitude ) > DEGREE_THRESHOLD )
		{
			// Shrink the search area around the map center, keeping the map's aspect ratio
			double degreesFormCenter = DEGREE_THRESHOLD/2;
			LatLng centerMap = llOriginal.getCenter();
			float realWidth[] =  new float[1];
			// realWidth is the ground distance along the north edge, from the west corner to the
			// east corner.
			Location.distanceBetween( llOriginal.northeast.latitude, llOriginal.southwest.longitude, llOriginal.northeast.latitude, llOriginal.northeast.longitude, realWidth);
			float realHeight[];
			realHeight = new float[1];
			// realHeight is the ground distance along the west edge, from the north corner to the
			// south corner.
			Location.distanceBetween( llOriginal.northeast.latitude, llOriginal.southwest.longitude, llOriginal.southwest.latitude, llOriginal.southwest.longitude, realHeight );
			// Example: a 200 km north edge and a 400 km west edge give factors of 0.5 and 2. The
			// box then spans the centre ±1.4493 degrees latitude and ±0.3623 degrees longitude.
			double widthHeightFactor = realWidth[0]/realHeight[0];
			double heightWidthFactor	= (double)1/widthHeightFactor;
			
			double latitudeMin = centerMap.latitude - heightWidthFactor*degreesFormCenter;
			double longitudeMin	= centerMap.longitude - widthHeightFactor*degreesFormCenter;
			double latitudeMax = centerMap.latitude + heightWidthFactor*degreesFormCenter;
			double longitudeMax	= centerMap.longitude + widthHeightFactor*degreesFormCenter;
			
			LatLng llSouthWest = new LatLng( latitudeMin, longitudeMin );
			LatLng llNorthEast = new LatLng( latitudeMax, longitudeMax );
			llBounds = new LatLngBounds( llSouthWest, llNorthEast );
		}
		
		return llBounds;
	}

	private void prepareMap ()
	{
		// Scans the list for the object whose marker_id equals the tapped marker's id and opens
		// Topic2Activity with that place and this screen's trip extras. Objects without marker_id
		// throw and are skipped, so the extra placeName pin opens nothing.
		mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener(){
			@Override
			public void onInfoWindowClick(Marker marker) {
				int mapLength = mMapData.length();
				
				for ( int i = 0; i < mapLength; i++ )
				{
					try {
						JSONObject jsonObject = mMapData.getJSONObject(i);
						
						if ( jsonObject.get( "marker_id" ).equals( marker.getId() ) )
						{
							Intent oldIntent = getIntent();
							Intent intent = new Intent( ExploreSearchMapActivity.this, Topic2Activity.class );
							intent.putExtra("placeId", jsonObject.getString( "id" ) );
							intent.putExtra("placeType", jsonObject.getString( "type" ) );
							intent.putExtra("tripId", oldIntent.getLongExtra( "tripId", 0 ) );
							intent.putExtra("tripRemove", oldIntent.getBooleanExtra( "tripRemove", false ) );
							startActivity(intent);
						}
						
					} catch ( JSONException e )	{
				
					}
											
				}
				
			}
	        });
		
		mMap.setMyLocationEnabled(true);

		// Registered only here and unregistered in onDestroy, so a missing map means there is no
		// receiver to remove.
		IntentFilter intentFilter = new IntentFilter( INTENT_UPDATE_TRIP );
		broadcastReceiver = new ExploreSearchMapActivityBroadcastReceiver();
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	/**
	 * Hides the progress overlay for any response. Only on HTTP 200 does it replace the list with
	 * result.places and redraw with refresh true, which leaves the camera where the user put it.
	 * Other codes keep the old pins.
	 */
	private AjaxCallback<JSONObject> mapSearchCallback = new AjaxCallback<JSONObject>(){
		
		@Override
		public void callback( String url, JSONObject json, AjaxStatus status )
		{
			rlProgressWrapper.setVisibility( View.GONE );
			int code = status.getCode();
			
			if ( code == 200 )
			{
				
				JSONObject result = GogoUtils.getJSONObject( json, "result" );
				mMapData = GogoUtils.getJSONArray( result, "places" );
				
				if ( mMap != null )
				{
					mMap.clear();
					buildMap(true);
				}
			}
		}
	};
		
	
	/**
	 * Draws one pin per usable place, records each marker id on its JSON object and, unless
	 * bRefresh is set, fits the camera to the drawn places.
	 */
	private void buildMap ( boolean bRefresh )
	{
		LatLngBounds.Builder latlngBuilder = new LatLngBounds.Builder();
		
		Boolean added = false;
		
		Intent intent = getIntent();
		
		// The extra pin needs all three extras. It uses the "Default" pin with no snippet, is not
		// in mMapData, and is left out of the camera bounds.
		if ( intent.hasExtra("placeName") && intent.hasExtra("placeLat") &&
			intent.hasExtra("placeLng") )
		{
			LatLng position = new LatLng( intent.getFloatExtra("placeLat", 0), intent.getFloatExtra("placeLng", 0) );
			MarkerOptions  markerOptions = getMarkerOption( position, intent.getStringExtra( "placeName" ), null, "Default" );
			mMap.addMarker( markerOptions );
		}
		
		int mapDataLength = mMapData.length();
		
		for ( int i = 0; i < mapDataLength; i++ )
		{
			JSONObject obj = null;
			try {
				obj = mMapData.getJSONObject( i );
			} catch ( JSONException e ) {
				
			}
			
			if ( obj == null )
				continue;
			
			JSONObject address = GogoUtils.getJSONObject( obj, "address" );
			double lat = GogoUtils.getJSONDouble( address, "lat" );
			double lng = GogoUtils.getJSONDouble( address, "lng" );
			boolean bRemoved = GogoUtils.getJSONBool( obj, "removed", false );

			// A latitude or longitude of exactly 0 is treated as missing. Places flagged removed
			// by the receiver drop out at the next redraw, for example on resume.
			if ( lat != 0 && lng != 0 && !bRemoved )
			{
				String placeType = GogoUtils.getJSONString( obj, "type" );
				String name = GogoUtils.getJSONString( obj, "name" );
				LatLng position = new LatLng(lat, lng);
				MarkerOptions markerOptions = getMarkerOption( position, name, placeType, placeType );
				
				Marker marker = mMap.addMarker( markerOptions );
				try {
					// This id lets the info-window listener map a tap back to its place.
					obj.put("marker_id", marker.getId() );
				} catch ( JSONException e ) {
					
				}

				latlngBuilder.include( position );
				added = true;
			}
		}
		
		// The camera fit happens only when at least one pin was added and this is not a refresh
		// redraw.
		if (added && !bRefresh) {
			final LatLngBounds bounds = latlngBuilder.build();

			// The bounds fit waits for the camera change that this move causes; newLatLngBounds
			// with padding alone needs the map view to be laid out.
			mMap.moveCamera( CameraUpdateFactory.newLatLng( bounds.northeast ) );

			mMap.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange( CameraPosition arg0 ) {
					if ( mMap != null ) {
						mMap.animateCamera(
								CameraUpdateFactory
										.newLatLngBounds( bounds, 50 ),
								800,
								null );

						// The listener removes itself, so only the first camera change animates to
						// the bounds, with 50 px padding over 800 ms.
						mMap.setOnCameraChangeListener( null );
					}
				}
			} );

		}
	}
	
	/**
	 * A null snippet leaves the info window without a second line; placeType picks the pin image
	 * through GogoMapMarker.
	 */
	private MarkerOptions getMarkerOption( LatLng position, String title, String snippet, String placeType )
	{
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position( position );
		markerOptions.title( title );
		if ( snippet != null )
			markerOptions.snippet( snippet );
		markerOptions.icon( BitmapDescriptorFactory.fromResource( GogoMapMarker.getMapPin( placeType ) ) );
		return markerOptions;
	}
	
	private class ExploreSearchMapActivityBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without an action extra counts as an add.
			int iAction = intent.getIntExtra(INTENT_UPDATE_TRIP_ACTION, INTENT_ACTION_ADD);				
			String strPlaceId = intent.getStringExtra( INTENT_UPDATE_TRIP_PLACEID );
			
			if ( strPlaceId != null )
			{
				int length = mMapData.length();
				boolean bFound = false;
				JSONObject jsonObject = null;
				
				// The loop stops at the first place with a matching id, leaving jsonObject
				// pointing at it; with no match nothing changes.
				for ( int i = 0; i < length && !bFound; i++ )
				{
					try {
						jsonObject = mMapData.getJSONObject(i);
						String strTempId = GogoUtils.getJSONString( jsonObject, "id" );
						if ( strPlaceId.equals( strTempId ) )
							bFound = true;
						
					} catch (JSONException e) {
						Log.d(TAG, e.toString());
					}
								
				}

                // Only the removed flag changes here; the pins themselves update at the next
                // buildMap.
                if ( bFound )
                {
                    if ( iAction == INTENT_ACTION_ADD )
                        GogoUtils.putJSONBool( jsonObject, "removed", false );

                    if ( iAction == INTENT_ACTION_REMOVE )
                        GogoUtils.putJSONBool( jsonObject, "removed", true );
                }
			}
		}
	}
	
}
