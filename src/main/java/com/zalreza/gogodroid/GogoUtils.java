/*
 * Static helpers used across the app: tolerant JSON getters and setters that swallow JSONException
 * and fall back to defaults, media-file creation and sampled bitmap loading with EXIF rotation,
 * date and distance arithmetic, analytics events, intent and view helpers, and a Facebook login
 * flow. The login callbacks share the single static fbLoginData, so each call to
 * authenticateWithFacebook, authenticateWithFacebookEx or loadFacebookPermissions replaces the
 * state of any flow still running. A login proceeds asynchronously: open session, fetch "me",
 * fetch "me/permissions", optionally prompt for email and then publish permission, then log in to
 * the app backend through ZalrezaAPI and report the outcome through FacebookCallback. Permission
 * grants are kept as name-to-1 entries in the application's mFBPermissions, which
 * hasFacebookPermission and hasFacebookPermissionLogin read.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GogoUtils {

    /**
     * Passed to the SDK's permission requests; requestFacebookPermissionLogin sends this one as a
     * read permission, since the SDK does not classify it as a publish permission.
     */
    final public static String FB_PERMISSION_EMAIL = "email";
    /**
     * Requested through requestNewPublishPermissions; its grant state drives the toggle buttons in
     * the two button callbacks below.
     */
    final public static String FB_PERMISSION_PUBLISH = "publish_stream";
    private static final String TAG = "GogoUtils";
	/**
	 * Type codes accepted by getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * The span helpers divide by this, so their distance arguments are in miles.
     */
    public static final double EARTH_RADIUS = 3959; // earth's radius in miles
    /**
     * Converts the mile radius into the meters sent to the Places nearby search, e.g. 2 miles
     * becomes 3218.68.
     */
    public static final double METERS_PER_MILE = 1609.34;
    public static final double RADIANS_PER_DEGREE = Math.PI / 180.0;
    public static final double DEGREES_PER_RADIAN = 180.0 / Math.PI;

    /**
     * Null until one of the three Facebook entry points runs; the login callbacks dereference it
     * without a null check, so they rely on that call having happened first.
     */
    private static FacebookLoginData fbLoginData = null;

	/** Create a file Uri for saving an image or video */
	public static  Uri getOutputMediaFileUri(int type){
	      return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Counts whole-day steps on a clone, so the caller's calendar is left unchanged, until the
	 * copy is no longer before endDate; a partial day therefore counts as a full one. Example:
	 * start day 1 at 10:00 and end day 3 at 09:00 step to day 2 10:00, then day 3 10:00, returning
	 * 2. If endDate is not after startDate the result is 0. Cost grows linearly with the gap.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
	    Calendar date = (Calendar) startDate.clone();
	    long daysBetween = 0;
	    while (date.before(endDate)) {
	        date.add(Calendar.DAY_OF_MONTH, 1);
	        daysBetween++;
	    }
	    return daysBetween;
	}
	/** Create a File for saving an image or video */
	public  static File getOutputMediaFile(int type){
		File mediaFile = null;
		// The public directory lookup is only meaningful when external storage is mounted, so an
		// unmounted state skips straight to returning null.
		Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

		if (isSDPresent)
		{		    
			File mediaStorageDir = null;		    
			mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			
			// Create the storage directory if it does not exist
			if (! mediaStorageDir.exists()){
				if (! mediaStorageDir.mkdirs()){
					Log.d("Zalreza", "failed to create directory");
					return null;
				}
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			
			if (type == MEDIA_TYPE_IMAGE){
			    mediaFile = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");
			} else if(type == MEDIA_TYPE_VIDEO) {
			    mediaFile = new File(mediaStorageDir.getPath() + File.separator +"VID_"+ timeStamp + ".mp4");
			}
		}
		return mediaFile;
	}
	
	
	/**
	 * Decodes in two passes: a bounds-only decode reads the image size, calculateInSampleSize
	 * picks a downsampling factor from it, and a second decode loads the reduced pixels. The
	 * stream is reopened between passes because the first decode consumes it. A rotation angle
	 * read from the EXIF data of the MediaStore file path is applied afterwards. A null uri
	 * returns null.
	 */
	public static Bitmap loadBitmapWithSize(Context ctx, Uri uri, int nWidth, int nHeight)
	{

		Bitmap mSourceBitmap = null;
		InputStream in = null;  

		ContentResolver cr = ctx.getContentResolver();

		if (uri != null)
		{
			try 
			{
				in = cr.openInputStream(uri);
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			
			// -1 means no rotation; it stays so when the path cannot be resolved, when reading
			// EXIF throws, or when the orientation is normal or any value other than the three
			// rotations, such as a mirrored one.
			int angle = -1;
			try {
				// ExifInterface is built from a file path here, so the content Uri is first
				// resolved to its MediaStore _data path; Uris that MediaStore cannot resolve yield
				// null and no rotation.
				String filePath = getImagePath(ctx, uri);
				if (filePath != null) {
					
					ExifInterface exif = new ExifInterface(filePath);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					System.out.println("Orientation: "+orientation);
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.v("GGBT", "BMP Rotate: "+angle);
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			
			// With this flag set, decodeStream only fills outWidth and outHeight and allocates no
			// pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			// Closed before the second openInputStream so the first stream is not left open.
			closeQuietly(in);
			// For a 4000 by 3000 photo with a 800 by 600 target this yields 5, which the decoder
			// reduces to 4.
			o.inSampleSize = calculateInSampleSize(o, nWidth, nHeight);
			
			o.inPurgeable = true;
			o.inInputShareable = true;
		    o.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// Must be cleared again, otherwise the second decode would also return no bitmap.
			o.inJustDecodeBounds = false;	        	                 
			try 
			{
				in = cr.openInputStream(uri);
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			mSourceBitmap = BitmapFactory.decodeStream(in, null, o);
			closeQuietly(in);
			
			// Only the three EXIF rotations set a positive angle, so normal images skip the extra
			// copy.
			if (angle > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				// Creates a rotated copy with filtering; the width and height swap for 90 and 270
				// degrees.
				Bitmap tempBitmap = Bitmap.createBitmap(mSourceBitmap, 0, 0, mSourceBitmap.getWidth(), mSourceBitmap.getHeight(), matrix, true);
							
				// The unrotated original is no longer referenced after this, so its pixel memory
				// is released before the rotated copy replaces it.
				mSourceBitmap.recycle();
				System.gc(); 
				mSourceBitmap = tempBitmap;
			}
		}		
		return mSourceBitmap;
	}
	
	/**
	 * Close helper for the decode streams: accepts null and logs an IOException instead of
	 * propagating it.
	 */
	private static void closeQuietly(InputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads MediaStore's ORIENTATION column for the Uri. Returns -1 when the query gives no cursor
	 * or anything other than exactly one row, so a collection Uri yields -1 rather than the first
	 * image's value.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
            return -1;
        }
        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }	
	
	/**
	 * Returns 0 for a null object, a missing key or a value that cannot be read as a double, so a
	 * stored 0 cannot be told apart from absence.
	 */
	public static double getJSONDouble(JSONObject obj, String s) {
		double i = 0;
		
		if (obj == null) {
			i = 0;
		} else {		
			try {
				i = obj.getDouble(s);
			} catch(JSONException e) {
				
			}
		}
		
		return i;
	}
	
	/**
	 * Maps the three button labels to the numeric type codes passed as startSearch's type
	 * argument; any other label gives 0. btnType must be non-null because equals is called on it.
	 */
	public static double fromPlaceTypeStringToDouble(String btnType) {
		double nType = 0;  	    		    		                	
  		if (btnType.equals("Restaurant")) {
  			nType = 5001;
  		} else if (btnType.equals("Attraction")) {
  			nType = 5003;
  		} else if (btnType.equals("Hotel")) {
  			nType = 5002;
  		} 
		                			
  		return nType;
	}	
	
    /**
     * Opens ExploreSearchActivity with the search described in one Bundle. The double type is
     * truncated to an int. The place is identified either by locationId when id is non-null or by
     * the Location parcel otherwise, never both.
     */
    public static void startSearch(Context ctx, double type, String placeType, Location location, String id, String source, String previous_screen, String placeName, float placeLat, float placeLng) {
    	final Intent intent = new Intent(ctx, ExploreSearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", (int) type);
        bundle.putString("placeType", placeType);            
        bundle.putString("source", source);
        // The named-place extras are added only with a non-empty name and both coordinates
        // non-zero, so a place lying exactly on the equator or the prime meridian is sent without
        // them.
        if (!"".equals(placeName) && placeName != null &&  placeLat != 0 && placeLng != 0) {
            bundle.putString("placeName", placeName);
            bundle.putFloat("placeLat", placeLat);
            bundle.putFloat("placeLng", placeLng);
        }
        
        if (id == null) {
        	bundle.putParcelable("location", location);
        } else { 
        	bundle.putString("locationId", id);
        }
                
        bundle.putString("previous_screen", previous_screen);        
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }		

    /**
     * Sends one analytics event for a hotel booking. The "data" entry of the bundle must hold a
     * JSON string containing a "place" object. If parsing fails partway, the fields put so far are
     * still tracked.
     */
    public static void sendBookNowMixPanelInfo(Context ctx, Bundle data, GregorianCalendar checkinDate, GregorianCalendar checkoutDate) {
        GogoDroidApplication app = (GogoDroidApplication) ctx.getApplicationContext();        
        JSONObject config = new JSONObject();
        try {
        	JSONObject json;
			json = new JSONObject(data.getString("data"));
	        JSONObject place = getJSONObject(json,"place");
			// A null value from getJSONString makes put remove the key, so fields missing from the
			// place are simply absent from the event.
			config.put("Region name", getJSONString(place,"travel_unit"));
			config.put("Item name", getJSONString(place,"name"));
			config.put("Item ID", getJSONString(place,"id"));
			// Counts from now to check-in with daysBetween, so a check-in today or in the past
			// gives 0.
			config.put("Days from search", String.valueOf(daysBetween(GregorianCalendar.getInstance(), checkinDate)));
			config.put("Duration of stay", String.valueOf(daysBetween(checkinDate, checkoutDate)));
			config.put("Booking partner", "booking.com");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        app.mMixpanel.track("Mobile hotel transaction",config);
    }	
    
    /**
     * Uses the global application instance rather than a Context, so it can run from code that has
     * none.
     */
    public static void sendUpsellMixPanelInfo(String strPlacement, String strUpsellType, String strAction) {
    	GogoDroidApplication app = GogoDroidApplication.getApp();
        JSONObject info = new JSONObject();
        try {
        	info.put("placement", strPlacement);
        	info.put("upsell type", strUpsellType);
        	info.put("action", strAction);
        	
        }catch (JSONException e) {
        	Log.d(TAG,e.toString());
        }

    	app.mMixpanel.track("Mobile upsell",info);    	
    }
    
    /**
     * Returns 0 for a null object, a missing key or a non-numeric value.
     */
    public static long getJSONLong(JSONObject obj, String s) {
		long i = 0;
		if (obj != null) {		
			try {
				i = obj.getLong(s);
			} catch(JSONException e) {
				
			}
		}		
		return i;
	}

	/**
	 * Same fallback rule as getJSONLong, with 0 as the result whenever reading fails.
	 */
	public static int getJSONInt(JSONObject obj, String s) {
		int i = 0;
		if (obj != null) {		
			try {
				i = obj.getInt(s);
			} catch(JSONException e) {
				
			}
		}
		
		return i;
	}
	
	/**
	 * Like getJSONInt but with a caller-chosen fallback, which lets hasFacebookPermissionInternal
	 * distinguish an explicit 1 from absence.
	 */
	public static int getJSONInt(JSONObject obj, String s, int iDefault) {
		int i = iDefault;
		if (obj != null) {		
			try {
				i = obj.getInt(s);
			} catch(JSONException e) {
				
			}
		}
		
		return i;
	}	
	
	/**
	 * getString coerces numbers to text, e.g. an id stored as 42 comes back as "42". JSON null
	 * reads as the text "null", which is mapped to strDefault together with a real null, so
	 * callers never see the literal "null".
	 */
	public static String getJSONString(JSONObject obj, String s, String strDefault) {
		String str = strDefault;
		
		if (obj == null) {
			str = strDefault;
		} else {		
			try {
				str = obj.getString(s);
			} catch(JSONException e) {
				
			}
			if (str == null || str.equals("null")) str = strDefault;
		}
		
		return str;
	}	
	
	public static String getJSONString(JSONObject obj, String s) {
		// Null default, so callers test the result against null for a missing, JSON null or
		// unreadable field.
		return GogoUtils.getJSONString(obj, s, null);
	}
	
	/**
	 * A missing index yields null. The element is cast rather than coerced, so it has to already
	 * be a String.
	 */
	public static String getJSONString(JSONArray a, int i) {
		String str = null;
		
		if (a != null) {		
			try {
				str = (String)a.get(i); 
			} catch(JSONException e) {
				
			}
		}
		
		return str;
	}	
	
	/**
	 * obj must be non-null. Putting a null value removes the key instead of storing JSON null.
	 */
	public static void putJSONString(JSONObject obj, String name, String strValue) {
		try {
			obj.put(name, strValue);
        } catch (JSONException e) {
        	Log.d(TAG,e.toString());
        }		
	}
	
	public static void putJSONInt(JSONObject obj, String name, int iValue) {
		try {
			obj.put(name, iValue);
        } catch (JSONException e) {
        	Log.d(TAG,e.toString());
        }		
	}	
		
	/**
	 * Returns a Boolean so that null can signal a missing or unreadable value in addition to true
	 * and false.
	 */
	public static Boolean getJSONBool(JSONObject obj, String s) {
		Boolean i = null;
		if (obj != null) {		
			try {
				i = obj.getBoolean(s);
			} catch(JSONException e) {
				
			}
		}
		
		return i;
	}
	
	/**
	 * Primitive variant: any failure returns bDefault.
	 */
	public static boolean getJSONBool(JSONObject obj, String s, boolean bDefault) {
		boolean i = bDefault;
		if (obj != null) {		
			try {
				i = obj.getBoolean(s);
			} catch(JSONException e) {
				
			}
		}
		
		return i;
	}
	
	public static void putJSONBool(JSONObject obj, String name, boolean bValue) {
		try {
			obj.put(name, bValue);
        } catch (JSONException e) {
        	Log.d(TAG,e.toString());
        }		
	}	
	
    /**
     * Shallow merge: each key of objectSec whose value in objectPri is not a JSONObject receives
     * objectSec's object for that key. Existing object values in objectPri win and are not merged
     * further. A key whose value is not an object on both sides is removed from objectPri, because
     * the lookup yields null and putting null removes a key.
     */
    public static void mergeJSON(JSONObject objectPri, JSONObject objectSec)
    {	
    	if (objectPri == null || objectSec == null || objectSec.names() == null) return;
    	for (int i=0; i<objectSec.names().length(); i++) {
    		String objectName = null;
			try {
				objectName = objectSec.names().getString(i);
			} catch (JSONException e) {
			}
    		if (objectName == null) continue;
    		
    		JSONObject obj = getJSONObject(objectPri, objectName);
    		if (obj == null) {
    			try {
					objectPri.put(objectName, getJSONObject(objectSec, objectName));
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}    	
    }	
    
    /**
     * Scans the "mobile_prefs" string array of the logged-in user's info for an exact match; a
     * null userInfo or a missing array gives false. A non-string element only logs and the scan
     * continues.
     */
    public static boolean isNotificationSet(String strNotification) {
    	boolean bReturn = false;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		JSONArray emailPrefsArray = GogoUtils.getJSONArray(app.userInfo, "mobile_prefs");
		
		int numPrefs = 0;
		if (emailPrefsArray != null) {
			numPrefs = emailPrefsArray.length();
		}			
		
		for (int i=0; i<numPrefs; i++) {
			try {
				String strUserNotification = emailPrefsArray.getString(i);
				if (strUserNotification.equals(strNotification)) {
					bReturn = true;
					break;
				}
				
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}		    	
		return bReturn;
    }
    
	/**
	 * Returns the manifest versionName of this package, or null if the lookup fails.
	 */
	public static String getSoftwareVersion(Context ctx){
		String versionName = null;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = pInfo.versionName;        			            
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("GGBT", "Package name not found", e);
		}
	    return versionName;
	}    		
	
    /**
     * Queries the Uri for its _data file path and returns the first row's value, or null when
     * there is no cursor or no row. With a collection Uri the descending _ID order makes that the
     * most recently added image.
     */
    public static String getImagePath(Context ctx, Uri fileUri) {
    	String path = null;
    	
    	final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    	final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
    	
    	Cursor imageCursor = ctx.getContentResolver().query(fileUri, imageColumns, null, null, imageOrderBy);
    	
        if (imageCursor != null && imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            Log.d("GGBT", "getLastImageId::id " + id);
            Log.d("GGBT", "getLastImageId::path " + path);
        }
        if (imageCursor != null) imageCursor.close();
  	
    	return path;
    }    
    
    public static Uri getLastImagePath(Activity activity) {
    	
    	final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    	final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
    	
    	Cursor imageCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
    	Uri path = null;
    	
        if (!imageCursor.moveToFirst()) {
            imageCursor.close();
        } else {
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            Log.d("GGBT", "getLastImageId::id " + id);
            Log.d("GGBT", "getLastImageId::path " + fullPath);
            imageCursor.close();
                    
            path = Uri.fromFile(new File(fullPath));            
        } 

    	return path;
    }
    
    public static Uri storeImage(Bitmap image, boolean bUseGogoDirectory) {
        File pictureFile;
        Uri result = null;
        if (bUseGogoDirectory) {
        	pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        } else {
        	Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	        if(!isSDPresent)
	        	return null;
	        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        pictureFile = new File(sdDir, "zalreza_"+new Date().getTime()+".jpg");
        }
        if (pictureFile == null){
            return null;
        }
        System.out.println("File: "+pictureFile);
        FileOutputStream fos=null;
		try {
			fos = new FileOutputStream(pictureFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	        
		if (fos != null) {
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        try {
				// Closing the buffered stream flushes its data into the file stream and then closes
				// that, even when the flush fails.
		        bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        result = Uri.parse("file://"+pictureFile.getAbsolutePath());
		}
        return result;
    }
    
	/**
	 * Scales by the shorter side: for a landscape image height over reqHeight, otherwise width
	 * over reqWidth, rounded to nearest. Example: 4000 by 3000 with 800 by 600 gives
	 * round(3000/600) = 5; 1000 by 1000 with 800 by 800 gives round(1.25) = 1. A result of 0, e.g.
	 * 2000 by 100 against 800 by 800, is treated as 1 by BitmapFactory, which also rounds other
	 * values down to a power of two.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / reqHeight);
			} else {
				inSampleSize = Math.round((float) width / reqWidth);
			}
		}
		return inSampleSize;
	}            
        		
	/**
	 * Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ and renders it relative to the
	 * device's local day: "today at" plus time, "yesterday at" plus time, or an abbreviated date
	 * with time. Text that does not parse returns an empty string.
	 */
	public static String returnFuzzyTimeStamp(Context ctx, String strDate) {
		String strReturnDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    // The trailing Z is matched as a literal, so GMT has to be set explicitly for the value to
	    // be read as UTC.
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    Date parsed = null;
		try {
			parsed = sdf.parse(strDate);
			System.out.println(parsed);
		} catch (ParseException e) {
			e.printStackTrace();
		}  
		if (parsed == null) return strReturnDate;
		
		if (DateUtils.isToday(parsed.getTime())) {
			strReturnDate = ctx.getString(R.string.today_at) + " " + DateUtils.formatDateTime(ctx, parsed.getTime(), DateUtils.FORMAT_SHOW_TIME);
		} else if (DateUtils.isToday(parsed.getTime()+86400000 /*24 * 60 * 60 * 1000*/)) {
			strReturnDate = ctx.getString(R.string.yesterday_at) + " " + DateUtils.formatDateTime(ctx, parsed.getTime(), DateUtils.FORMAT_SHOW_TIME);			
		} else {
	        strReturnDate = DateUtils.formatDateTime(ctx, parsed.getTime(), 
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME);
		}
		
		return strReturnDate;
	}	
					
	/**
	 * Returns null for null input or malformed JSON text instead of throwing.
	 */
	public static JSONObject createJSONObject(String str) {
		JSONObject jsonObj = null;
		try {
			if (str != null)
				jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Returns null when obj is null, the key is missing or its value is not an object.
	 */
	public static JSONObject getJSONObject(JSONObject obj, String s) {
		JSONObject jsonObj = null;
		
		if (obj == null) {
			jsonObj = null;
		} else {		
			try {
				jsonObj = obj.getJSONObject(s);
			} catch(JSONException e) {
				
			}
		}
		
		return jsonObj;
	}	
	
	/**
	 * Returns null when the array is null, the index is out of range or the element is not an
	 * object.
	 */
	public static JSONObject getJSONObject(JSONArray a, int i) {
		JSONObject obj = null; 
		if (a == null) {
			obj = null;
		} else {
			try {
				obj = a.getJSONObject(i);
			} catch(JSONException e) {
				
			}
		}
		
		return obj;
	}				
	
	/**
	 * Returns null when obj is null, the key is missing or its value is not an array.
	 */
	public static JSONArray getJSONArray(JSONObject obj, String s) {
		JSONArray ret = null; 
		if (obj == null) {
			ret = null;
		} else {
			try {
				ret = obj.getJSONArray(s);
			} catch(JSONException e) {
				
			}
		}
		
		return ret;
	}		
	
	/**
	 * Returns the object's key names, not its values; names() gives null for an object with no
	 * keys.
	 */
	public static JSONArray getJSONArray(JSONObject obj) {
		JSONArray ret = null; 
		if (obj == null) {
			ret = null;
		} else {
			ret = obj.names();
		}
		
		return ret;
	}			

	/**
	 * Releases a view tree depth-first: each background drawable drops its callback so it no
	 * longer refers to the view, and children are visited before the parent removes them, since
	 * removing first would leave the loop nothing to visit.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) return;
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        
	        // adapter views don't support removeAllViews()
	        if (!(view instanceof AdapterView<?>)) {
                ((ViewGroup) view).removeAllViews(); 
	        }
	    }
	}
    
	/**
	 * Inflates a layout without a parent and retries after requesting garbage collection on any
	 * exception, including a ClassCastException when the root is not a ViewGroup. Each retry
	 * passes nInteraction plus one and the method gives up with null once a failure happens above
	 * 5, so a first call with 0 makes at most seven attempts.
	 */
	public static ViewGroup inflateView(LayoutInflater inf, int resource, int nInteraction) {
    	ViewGroup out = null;
    	try {
    		out = (ViewGroup) inf.inflate(resource, null, false);
    	}catch (Exception e) {
    		e.printStackTrace();
    		if (nInteraction > 5) {
    			out = null;
    		} else {
				System.gc();
				Runtime.getRuntime().gc();
				out = inflateView(inf, resource, nInteraction+1); 
    		}
    	}    	
    	
    	return out;
    }
    
    /**
     * Prefers the Uri returned in the result intent, as an image picker supplies, and otherwise
     * falls back to selectedImage, such as the output Uri given to a camera.
     */
    public static Uri getImageUrl(Activity activity, Intent data, Uri selectedImage) { 
    	Uri result = selectedImage; 	
		if (data != null && data.getData() != null) {
			result = data.getData();
		}
        return result;
}  
    
	/**
	 * The header view must contain a TextView with id section_header_text; a null header is
	 * ignored.
	 */
	public static void setSectionHeaderText(View sectionHeader, int iResourceId){
		if (sectionHeader != null) {
			TextView tv = (TextView) sectionHeader.findViewById(R.id.section_header_text);
			tv.setText(iResourceId);
		}
	}			
	
	public static String getFacebookId(Context ctx){				
		return ctx.getString(R.string.facebook_id);
	}
	
	public static String getTextFromWidget(TextView v) {
		// Maps a null widget text to an empty string so callers can use the result directly.
		return v.getText() == null ? "" : v.getText().toString();
	}
	
	/**
	 * Returns the token only for an open active session, otherwise null.
	 */
	public static String getFacebookToken() {
		String strToken = null;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			strToken = session.getAccessToken();
		}
		return strToken;
	}
	
	/**
	 * Requires both the backend's is_facebook_connected flag in userInfo and an open SDK session
	 * with a token; either alone gives false.
	 */
	public static boolean isFacebookConnected(Context ctx) {
		boolean bReturn = false;
		GogoDroidApplication app = (GogoDroidApplication)ctx.getApplicationContext();
		if (app.userInfo != null) {
			boolean bGBThinksFBIsConnected = GogoUtils.getJSONBool(app.userInfo,"is_facebook_connected", false);
			if (bGBThinksFBIsConnected) {
				String strToken = GogoUtils.getFacebookToken();
				if (strToken != null) bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Stores the signed-in user's display name in the application and in preferences under
	 * "fbUserName", but only while userInfo is loaded; request errors are ignored.
	 */
	private static class facebookUserCallback implements Request.GraphUserCallback {
		Activity mActivity = null;
		public facebookUserCallback(Activity act) {
			mActivity = act;
		}
		public void onCompleted(GraphUser user, Response response) { 			
			GogoDroidApplication app = (GogoDroidApplication)mActivity.getApplicationContext();
			FacebookRequestError error = response.getError();
			if (error == null && user != null) {
				if (app.userInfo != null) {
					app.mFBUserName = user.getName();
					SharedPreferences.Editor ed = app.mPrefs.edit();
					ed.putString("fbUserName", app.mFBUserName);
					ed.commit();
				}

			}
		}
	}	
	
	/**
	 * Fetches the name asynchronously through facebookUserCallback; does nothing unless an active
	 * session is open.
	 */
	public static void loadFacebookUserName(Activity ctx) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Request req = Request.newMeRequest(session, new facebookUserCallback(ctx));
			req.executeAsync();
		}		
	}
	
	/**
	 * Outcome notifications of the Facebook flows: AuthOk after backend login or a permission
	 * request completes, FacebookError on an SDK error or missing session, GeneralError on a
	 * backend failure, Cancel when the user cancels the SDK login.
	 */
	public static interface FacebookCallback {
		public void OnFacebookAuthOk();
		public void OnFacebookError();
		public void OnGeneralError();
		public void OnCancel();
	}
	
	/**
	 * State of one Facebook flow, shared by its callbacks through fbLoginData. mAuthenticating
	 * separates a login from a permission refresh, mSilent suppresses the progress dialog, toasts
	 * and permission prompts, and mAskedForPublish stops facebookPermissionLoginCallback from
	 * requesting publish permission a second time.
	 */
	private static class FacebookLoginData {
		private boolean mAuthenticating = false;
		private Activity mActivity = null;
		private AQuery mAQ = null;
		private boolean mEmailPerm = false;
		private boolean mPublishPerm = false;
		private boolean mSilent = false;
		private FacebookCallback mFBCallback = null;
		private ProgressDialog mProgress = null;
		private Session mSession = null;		
		private boolean mAskedForEmail = false;
		private boolean mAskedForPublish = false;		
	}	
	
	/**
	 * Reacts to session state changes after an open request. A user cancel reports OnCancel; an
	 * open session shows a progress dialog unless silent, fetches the "me" user, and unregisters
	 * this callback so later state changes do not restart the chain. Other states leave it
	 * registered.
	 */
	private static class facebookStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
			fbLoginData.mSession = session;
			GogoDroidApplication app = (GogoDroidApplication)fbLoginData.mActivity.getApplicationContext();
			if (exception != null && exception instanceof FacebookOperationCanceledException) {
				fbLoginData.mFBCallback.OnCancel();
			} else if (session.isOpened()) {
				fbLoginData.mProgress = null;
				if (!fbLoginData.mSilent) {
					fbLoginData.mProgress = ProgressDialog.show(fbLoginData.mActivity, "Please wait", "Authenticating...");
					fbLoginData.mProgress.setCanceledOnTouchOutside(true);
				}
				
				Request req = Request.newMeRequest(session, new facebookGraphUserCallback());
				req.executeAsync();
				session.removeCallback(this);
			}
		}
	}	
	
	/**
	 * Handles the backend's reply to the Facebook login. On HTTP 200 it identifies the analytics
	 * user, adopts the returned access_token and, if ZalrezaAPI accepts the token, marks the user
	 * connected, saves the token and reports success. Any other status parses the error body as
	 * JSON and reports OnGeneralError.
	 */
	private static class facebookAjaxCallback extends AjaxCallback<JSONObject> {		
		public void callback(String url, JSONObject json, AjaxStatus status) {
			GogoDroidApplication app = (GogoDroidApplication)fbLoginData.mActivity.getApplicationContext();
			if (status.getCode() == 200) {
				String strIdentity = GogoUtils.getJSONString(json, "mixpanel_token");
				app.mMixpanel.identify(strIdentity);
				try {
					// When access_token is missing, getString throws and the token ZalrezaAPI
					// already held is kept, so isTokenOk below judges that earlier token.
					if (json.getString("access_token") != null) {
						ZalrezaAPI.getInstance().token = json.getString("access_token");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (ZalrezaAPI.getInstance().isTokenOk()) {
					if (fbLoginData.mProgress != null) fbLoginData.mProgress.dismiss();
					// Marks the user as connected before OnFacebookAuthOk runs, so the callback's
					// hasFacebookPermission checks already see the connected flag.
					GogoUtils.updateFBUserInfo(app,true,fbLoginData.mSession.getAccessToken());
					ZalrezaAPI.getInstance().saveToken(fbLoginData.mActivity);
					fbLoginData.mFBCallback.OnFacebookAuthOk();
				} else {
					if (fbLoginData.mProgress != null) fbLoginData.mProgress.dismiss();
					if (!fbLoginData.mSilent) {
						org.holoeverywhere.widget.Toast toast = org.holoeverywhere.widget.Toast.makeText(fbLoginData.mActivity, fbLoginData.mActivity.getString(R.string.no_fb_access), org.holoeverywhere.widget.Toast.LENGTH_SHORT);				
						toast.show();	
					}
					fbLoginData.mFBCallback.OnGeneralError();
				}
			} else {
				// Falls back to an empty object when the error body is absent or not JSON, so the
				// "error" lookup below returns null instead of throwing.
				JSONObject error = null; 
				try{
					if(status != null && status.getError() != null)
						error = new JSONObject(status.getError());
					else
						error = new JSONObject();
				}catch(JSONException e)
				{
					error = new JSONObject();
				}
				if (fbLoginData.mProgress != null) fbLoginData.mProgress.dismiss();
				if (!fbLoginData.mSilent) {
					if (GogoUtils.getJSONString(error, "error") != null && GogoUtils.getJSONString(error, "error").equals("fb_account_used")) {
						org.holoeverywhere.widget.Toast.makeText(fbLoginData.mActivity, fbLoginData.mActivity.getString(R.string.fb_account_used), org.holoeverywhere.widget.Toast.LENGTH_LONG).show();
					} else {
						org.holoeverywhere.widget.Toast toast = org.holoeverywhere.widget.Toast.makeText(fbLoginData.mActivity, fbLoginData.mActivity.getString(R.string.fb_general_error), org.holoeverywhere.widget.Toast.LENGTH_LONG);
						toast.show();
					}
				}
				fbLoginData.mFBCallback.OnGeneralError();
			}
		}
	}	
	
	/**
	 * Runs after a permission prompt returns. Records every permission the session now holds as 1
	 * in mFBPermissions, then either asks for publish permission if it is still wanted, not yet
	 * asked for and not held, or logs in to the backend. It unregisters itself whatever the state,
	 * so a session that is not open ends the flow without a backend login or FacebookCallback
	 * call.
	 */
	private static class facebookPermissionLoginCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
			GogoDroidApplication app = (GogoDroidApplication)fbLoginData.mActivity.getApplicationContext();
			
			if (session.isOpened()) {
				List<String> currentSessionPerms = session.getPermissions();
				String strPermission = null;
				for (Iterator<String> it = currentSessionPerms.iterator(); it.hasNext(); ) {
					strPermission = it.next();
					if (app.mFBPermissions == null) app.mFBPermissions = new JSONObject();
		        	try {
		        		app.mFBPermissions.put(strPermission, 1);
		        	} catch (JSONException e) {
		        		Log.e(TAG,e.toString());
		        	}					
				}
				
				if (fbLoginData.mPublishPerm && !fbLoginData.mAskedForPublish && !GogoUtils.hasFacebookPermissionLogin(FB_PERMISSION_PUBLISH)) {
				    fbLoginData.mAskedForPublish = true;			
		    		GogoUtils.requestFacebookPermissionLogin(FB_PERMISSION_PUBLISH);
				} else {
					ZalrezaAPI.getInstance().loginWithFacebook(fbLoginData.mActivity, fbLoginData.mAQ, app.mFBUserId, fbLoginData.mSession.getAccessToken(), new facebookAjaxCallback());					
				}
			}
			session.removeCallback(this);
		}
	}						
	
	/**
	 * Replaces mFBPermissions with the first element of the "data" array from me/permissions, the
	 * name-to-1 map hasFacebookPermissionInternal reads; an error leaves the previous map. During
	 * a login it then prompts for email first, publish second, each only if wanted, missing and
	 * not silent, and otherwise logs in to the backend.
	 */
	private static class facebookLoadPermissionsCallback implements Request.Callback {
		public void onCompleted(Response response) {			
			GogoDroidApplication app = (GogoDroidApplication)fbLoginData.mActivity.getApplicationContext();
			FacebookRequestError error = response.getError();
			if (error == null) {
				GraphObject graphObject = response.getGraphObject();
				if ( graphObject != null ) {
					JSONObject jsonObject = graphObject.getInnerJSONObject();
					if ( jsonObject != null ) {
						try {
							JSONArray jsonDataArray = jsonObject.getJSONArray("data");
							if (jsonDataArray != null && jsonDataArray.length() > 0 ) {
								app.mFBPermissions = jsonDataArray.getJSONObject(0);
							}
							
						} catch (JSONException e) {
							Log.e(TAG,e.toString());
						}
					}
				}
			}
			
			if (fbLoginData.mAuthenticating) {
				if (fbLoginData.mEmailPerm && !GogoUtils.hasFacebookPermissionLogin(GogoUtils.FB_PERMISSION_EMAIL) && !fbLoginData.mSilent) {
					fbLoginData.mAskedForEmail = true;
		    		GogoUtils.requestFacebookPermissionLogin(GogoUtils.FB_PERMISSION_EMAIL);
				} else if (fbLoginData.mPublishPerm && !GogoUtils.hasFacebookPermissionLogin(GogoUtils.FB_PERMISSION_PUBLISH) && !fbLoginData.mSilent) {
				    fbLoginData.mAskedForPublish = true;			
		    		GogoUtils.requestFacebookPermissionLogin(GogoUtils.FB_PERMISSION_PUBLISH);
				} else {
					ZalrezaAPI.getInstance().loginWithFacebook(fbLoginData.mActivity, fbLoginData.mAQ, app.mFBUserId, fbLoginData.mSession.getAccessToken(), new facebookAjaxCallback());
				}
			}
		}
	}	
	
	/**
	 * Handles the "me" request of a login: stores the user id used for the backend login, persists
	 * the name, and continues with the permissions request. On an SDK error it dismisses the
	 * progress dialog, shows the SDK message unless silent, and reports OnFacebookError. A null
	 * user without an error ends the chain with no callback.
	 */
	private static class facebookGraphUserCallback implements Request.GraphUserCallback {
		public void onCompleted(GraphUser user, Response response) {
			GogoDroidApplication app = (GogoDroidApplication)fbLoginData.mActivity.getApplicationContext();
			FacebookRequestError error = response.getError();
			if (error == null) {
				if (user != null) {
					app.mFBUserId = user.getId();
					app.mFBUserName = user.getName();
					SharedPreferences.Editor ed = app.mPrefs.edit();
					ed.putString("fbUserName", app.mFBUserName);
					ed.commit();
	
					Request req = Request.newGraphPathRequest(fbLoginData.mSession, "me/permissions", new facebookLoadPermissionsCallback());
					req.executeAsync();
				}
			} else {
				if (fbLoginData.mProgress != null) fbLoginData.mProgress.dismiss();
				if (!fbLoginData.mSilent) {
					String strError = error.getErrorMessage();
					String strToast = fbLoginData.mActivity.getString(R.string.fb_access_failed) + " " + strError;
					org.holoeverywhere.widget.Toast toast = org.holoeverywhere.widget.Toast.makeText(fbLoginData.mActivity, strToast, org.holoeverywhere.widget.Toast.LENGTH_LONG);				
					toast.show();
				}
				if (fbLoginData.mFBCallback != null) {
					fbLoginData.mFBCallback.OnFacebookError();
				}
			}
		}
	}	
	
	/**
	 * Starts an interactive login: openActiveSession with UI allowed may show the Facebook login
	 * screen, and the email and publish flags decide which permission prompts follow.
	 */
	public static void authenticateWithFacebook(Activity ctx, AQuery aq, boolean bEmailPerm, boolean bPublishPerm, FacebookCallback callback) {
		fbLoginData = new FacebookLoginData();
		fbLoginData.mAuthenticating = true;		
		fbLoginData.mActivity = ctx;
		fbLoginData.mAQ = aq;
		fbLoginData.mEmailPerm = bEmailPerm;
		fbLoginData.mPublishPerm = bPublishPerm;
		fbLoginData.mSilent = false;
		fbLoginData.mFBCallback = callback;
	    Session.openActiveSession(ctx, true, new facebookStatusCallback());		
	}		
	
	/**
	 * Starts a silent login from a token already held, with no permission prompts, progress dialog
	 * or toasts; the result arrives only through the callback.
	 */
	public static void authenticateWithFacebookEx(Activity ctx, AQuery aq, String strToken, FacebookCallback callback) {
		fbLoginData = new FacebookLoginData();
		fbLoginData.mAuthenticating = true;		
		fbLoginData.mActivity = ctx;
		fbLoginData.mAQ = aq;
		fbLoginData.mEmailPerm = false;
		fbLoginData.mPublishPerm = false;
		fbLoginData.mSilent = true;
		fbLoginData.mFBCallback = callback;			
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(strToken, null, null, null, null);
		Session.openActiveSessionWithAccessToken(ctx, accessToken, new facebookStatusCallback());
	}
	
	/**
	 * Refreshes mFBPermissions only. It replaces any flow in progress, and with mAuthenticating
	 * false the permissions callback neither prompts nor logs in, and no FacebookCallback is
	 * invoked.
	 */
	public static void loadFacebookPermissions(Activity ctx) {
		fbLoginData = new FacebookLoginData();
		fbLoginData.mAuthenticating = false;
		fbLoginData.mActivity = ctx;
		fbLoginData.mSession = Session.getActiveSession();
		if (fbLoginData.mSession != null && fbLoginData.mSession.isOpened()) {
			Request req = Request.newGraphPathRequest(fbLoginData.mSession, "me/permissions", new facebookLoadPermissionsCallback());
			req.executeAsync();
		}		
	}	
	
	/**
	 * Registers facebookPermissionLoginCallback before sending the request so the resulting state
	 * change reaches it, and lets the SDK's isPublishPermission choose between a publish and a
	 * read request. Requires fbLoginData.mSession to be set; a session that is not open does
	 * nothing and the flow stops there.
	 */
	private static void requestFacebookPermissionLogin(String strPermission) {
		Session session = fbLoginData.mSession; 
		if (session.isOpened()) {
			Session.NewPermissionsRequest newPermRequest = new Session.NewPermissionsRequest(fbLoginData.mActivity, strPermission);
			session.addCallback(new facebookPermissionLoginCallback());
			if (Session.isPublishPermission(strPermission)) {
				session.requestNewPublishPermissions(newPermRequest);
			} else {
				session.requestNewReadPermissions(newPermRequest);
			}
		}	
	}		
	
	/**
	 * Skips the connected flag because it is used during login, before updateFBUserInfo sets
	 * is_facebook_connected.
	 */
	public static boolean hasFacebookPermissionLogin(String strPermission) {
		return hasFacebookPermissionInternal(strPermission, false);
	}
	
	/**
	 * Counts a permission only when the backend also considers the account connected.
	 */
	public static boolean hasFacebookPermission(String strPermission) {
		return hasFacebookPermissionInternal(strPermission, true);
	}
		
	/**
	 * True only when mFBPermissions maps the name to exactly 1; a null map or a missing name gives
	 * 0 and therefore false.
	 */
	private static boolean hasFacebookPermissionInternal(String strPermission, boolean bCheckConnected) {
		boolean bReturn = false;
		boolean bGBThinksFBIsConnected = false;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if (bCheckConnected) {
			bGBThinksFBIsConnected = GogoUtils.getJSONBool(app.userInfo,"is_facebook_connected", false);
		}
		if (bGBThinksFBIsConnected || !bCheckConnected) {
			int iPermission = GogoUtils.getJSONInt(app.mFBPermissions, strPermission, 0);
			if (iPermission == 1) {
				bReturn = true;
			}
		}
		return bReturn;		
	}
	
	/**
	 * Completes a permission request made outside login: once the session is open it logs in to
	 * the backend without a result callback, records the permission if granted, and reports
	 * OnFacebookAuthOk even when the permission was declined, leaving the callback to check
	 * hasFacebookPermission.
	 */
	private static class facebookPermissionCallback implements Session.StatusCallback {
		private Activity mActivity = null;
		private AQuery mAQ = null;
		private String mPermission = null;
		private FacebookCallback mFBCallback = null;
		
		public facebookPermissionCallback(Activity ctx, AQuery aq, String strPermission, FacebookCallback fbCallBack){
			mActivity = ctx;
			mAQ = aq;
			mPermission = strPermission;
			mFBCallback =  fbCallBack;
		}
		
		public void call(Session session, SessionState state, Exception exception) {
			GogoDroidApplication app = (GogoDroidApplication)mActivity.getApplicationContext();
			if (session.isOpened()) {
				ZalrezaAPI.getInstance().loginWithFacebook(mActivity, mAQ, app.mFBUserId, session.getAccessToken(), null);
				List<String> currentSessionPerms = session.getPermissions();
				if (currentSessionPerms.contains(mPermission)) {
					if (app.mFBPermissions == null) app.mFBPermissions = new JSONObject();
		        	try {
		        		app.mFBPermissions.put(mPermission, 1);
		        	} catch (JSONException e) {
		        		Log.e(TAG,e.toString());
		        	}
				}				
				mFBCallback.OnFacebookAuthOk();
				session.removeCallback(this);
			}
		}
	}	
	
	/**
	 * Always requests the permission as a publish permission. Without an open active session
	 * nothing is requested and OnFacebookError is reported at once, if a callback was given.
	 */
	public static void requestFacebookPermission(Activity ctx, AQuery aq, String strPermission, FacebookCallback fbCallback) {
		boolean bRequestSent = false;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Session.NewPermissionsRequest newPermRequest = new Session.NewPermissionsRequest(ctx, strPermission);
			session.addCallback(new facebookPermissionCallback(ctx, aq, strPermission, fbCallback));
			session.requestNewPublishPermissions(newPermRequest);
			bRequestSent = true;
		} 
		if (!bRequestSent && fbCallback != null){
			fbCallback.OnFacebookError();
		}		
	}
	
	/**
	 * Keeps a toggle in step with the publish permission: every outcome other than error and no-op
	 * cases re-reads the stored grant state.
	 */
	public static class facebookButtonPermissionCallback implements FacebookCallback {
		CompoundButton mButton = null;
		Context mContext = null;
		
		public facebookButtonPermissionCallback(CompoundButton button, Context context)
		{
			mButton = button;	
			mContext = context;
		}
		
		public void OnFacebookAuthOk() {
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));
		}
		
		/**
		 * Clears the session's token information, resyncs the toggle and shows a permission error
		 * toast.
		 */
		public void OnFacebookError(){
			Session session = Session.getActiveSession();
            if (session != null)
                session.closeAndClearTokenInformation();			
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));
			Toast toast = Toast.makeText(mContext, mContext.getString(R.string.fb_permission_error), Toast.LENGTH_LONG);
			toast.show();
		}		

		public void OnGeneralError(){
		
		}
		public void OnCancel() {
			
		}
	}
	
	/**
	 * Login variant of the toggle callback: every non-success outcome clears the session's token
	 * information and resyncs the toggle, whose checked state comes from the stored flags rather
	 * than the session just cleared.
	 */
	public static class facebookButtonLoginCallback implements FacebookCallback {
		CompoundButton mButton = null;
		
		public facebookButtonLoginCallback(CompoundButton button)
		{
			mButton = button;			
		}
		
		public void OnFacebookAuthOk() {
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));
		}
		
		public void OnFacebookError(){
			Session session = Session.getActiveSession();
            if (session != null)
                session.closeAndClearTokenInformation();			
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));
		}	
		
		public void OnGeneralError(){
			Session session = Session.getActiveSession();
            if (session != null)
                session.closeAndClearTokenInformation();			
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));
		}		
		
		public void OnCancel(){
			Session session = Session.getActiveSession();
            if (session != null)
                session.closeAndClearTokenInformation();			
			mButton.setChecked(GogoUtils.hasFacebookPermission(GogoUtils.FB_PERMISSION_PUBLISH));			
		}
	}
	
	/**
	 * Records the connection state and token in the cached user info; does nothing before userInfo
	 * is loaded.
	 */
	public static void updateFBUserInfo(GogoDroidApplication app, boolean bConnected, String strToken) {
		if (app.userInfo != null) {
        	try {
            	app.userInfo.put("is_facebook_connected", bConnected);
            	app.userInfo.put("fb_oauth_token", strToken);
            	
            } catch (JSONException e) {
            	Log.e(TAG, e.toString());
            }        		
		}			
	}	
	
	/**
	 * Shows the no-connection alert; the OK button only dismisses it, and onDismiss, when given,
	 * runs for both the button and the back key.
	 */
	public static void showNetworkFailureMessage(Activity ctx, DialogInterface.OnDismissListener onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.no_connection_description)
		       .setTitle(R.string.no_connection);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (onDismiss != null) dialog.setOnDismissListener(onDismiss);
		dialog.show();				
	}
	
	/**
	 * Compares with the user info id, which getJSONString coerces to text; userId must be
	 * non-null, and a missing id gives false.
	 */
	public static boolean isCurrentUser(Context ctx, String userId) {
		GogoDroidApplication app = (GogoDroidApplication)ctx.getApplicationContext();
		return userId.equals(getJSONString(app.userInfo, "id"));
	}
	
	/**
	 * True when at least one activity can handle the bare action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}		
	
	/**
	 * True when some activity resolves a VIEW intent for the given Uri.
	 */
	public static boolean isIntentUriAvailable(Context context, String strUri) {
		Intent test = new Intent(Intent.ACTION_VIEW,Uri.parse(strUri));
		PackageManager manager = context.getPackageManager();
		if (manager.resolveActivity(test, 0) != null)
			return true;
		return false;
	}		
	
	/**
	 * Splits on "&" then "=" and URL-decodes both halves, so "q=a%20b&x" gives q to "a b" and x to
	 * "". Only the text between the first and second "=" is kept, e.g. "a=b=c" maps a to "b", and
	 * a repeated key keeps its last value. strQuerystring must be non-null.
	 */
	public static Map<String, String> getHashMapFromQueryString(String strQuerystring)
	{
	    Map<String, String> map = new HashMap<String, String>();
	    String[] strValues = strQuerystring.split("&");
	    for (String strValue:strValues)
	    {
	        final String[] pair = strValue.split("=");
	        String key;
	        try {
	            key = URLDecoder.decode(pair[0], "UTF-8");
	        }
	        catch (UnsupportedEncodingException e1)
	        {
	            continue;
	        }
	        String value = "";
	        if (pair.length > 1)
	        {
	            try
	            {
	                value = URLDecoder.decode(pair[1], "UTF-8");
	            }
	            catch (UnsupportedEncodingException e)
	            {
	                continue;
	            }
	        }
	        map.put(key, value);
	    }
	    return map;
	}
	
	/**
	 * Logged in means ZalrezaAPI currently holds a token it accepts.
	 */
	public static boolean isLoggedIn() {		
		return ZalrezaAPI.getInstance().isTokenOk();
	}
	
	/**
	 * Opens the booking page in a browser. A logged-in user's private info is fetched first so the
	 * booking URL can include it, and the page opens only when check-in sorts before check-out; a
	 * guest gets a URL without user data and no date check.
	 */
	public static void startHotelBooking(final Context ctx, AQuery aq, final BookNowCalendar bookNowCalendar, final String hotelId) {
		if (GogoUtils.isLoggedIn()) {
			UserModel.getCurrentUserPrivateInfo(aq, new UserModel.Callback() {			
				@Override
				public void callback(AjaxStatus status, UserModel currentUser) {
					if(bookNowCalendar.getCheckinDate().compareTo(bookNowCalendar.getCheckoutDate())  == -1){
						Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(bookNowCalendar.getBookingUrl(hotelId, currentUser)));
		            	ctx.startActivity(openBrowser);
			        }
				}
			});	
		} else {
			Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(bookNowCalendar.getBookingUrl(hotelId, null)));
        	ctx.startActivity(openBrowser);
		}
	}
	
	public static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[\\w]+[\\w\\+\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	/**
	 * Divides the distance by the earth's radius to get the arc angle in radians; e.g. 69.1 miles
	 * gives 69.1 / 3959 = 0.01745 radians, about 1 degree.
	 */
	public static double getLatitudeSpan(double miles) {

	    // first convert the radius from radians to degrees
	    double dLatSpan = miles / EARTH_RADIUS * DEGREES_PER_RADIAN;
	    return dLatSpan;
	}
	
	/**
	 * A longitude span widens with latitude because the parallel's radius shrinks: at 60 degrees
	 * the cosine is 0.5, the radius 1979.5 miles, so 69.1 miles covers about 2 degrees.
	 */
	public static double getLongitudeSpan(double miles, double latitude) {

	    // first, we need to compute the radius at this latitude
	    // e.g. at the equator, it's approximately the earth's
	    // radius, at 90 degrees, it's zero
	    double dRadius = EARTH_RADIUS * Math.cos(latitude * RADIANS_PER_DEGREE);

	    // now convert the radius from radians to degrees
	    double dLonSpan = miles / dRadius * DEGREES_PER_RADIAN;
	    return dLonSpan;
	}	
	
	/**
	 * Builds a Places nearby-search request around the application's current location, which must
	 * be set, and sends it asynchronously, delivering the JSON reply to cb. Values are URL-encoded
	 * while keys are appended as they are.
	 */
	public static void googleNearbyPlacesNew(AQuery aq, Context context, String strQuery, double dMiles, AjaxCallback<JSONObject> cb){
		GogoDroidApplication app = (GogoDroidApplication)context.getApplicationContext();
		Location location = app.mCurrentLocation;
		// Locale.US keeps the decimal point a dot whatever the device locale, since a comma would
		// break the lat,lng pair.
		String strLatLon = String.format(Locale.US, "%.5f,%.5f", location.getLatitude(), location.getLongitude()); 
		double dMeters = dMiles * METERS_PER_MILE;
		String strMeters = Double.toString( dMeters );
		
		Map<String, String> params = new HashMap<String, String>();
	    params.put("key",GogoGlobals.BROWSER_APP_GOOGLE_API_KEY);
	    params.put("location",strLatLon);
	    params.put("radius",strMeters);
	    params.put("sensor","true");
	    params.put("name",strQuery);
	    StringBuilder sb = new StringBuilder();
	    // Parameter order follows HashMap iteration and is unspecified, which a query string
	    // tolerates.
	    for(Map.Entry<String, String> e : params.entrySet()) {
	        if(sb.length() > 0)
	            sb.append('&');
	        try {
	            sb.append(e.getKey());
	            sb.append('=');
	            sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
	        }catch(Exception exc)
	        {
	            exc.printStackTrace();
	        }
	    }
	    String strParams = sb.toString();
	    
	    String strURL = getPlacesBaseUrl(context) + "nearbysearch/json?" + strParams;		
		aq.ajax(strURL, JSONObject.class, cb);
	}	
	
	/**
	 * Same request building as the nearby search, for the details endpoint with a place reference;
	 * the base URL is resolved from the AQuery's context.
	 */
	public static void googlePlaceDetails(AQuery aq, String strReference, AjaxCallback<JSONObject> cb)
	{
		Map<String, String> params = new HashMap<String, String>();
	    params.put("key",GogoGlobals.BROWSER_APP_GOOGLE_API_KEY);
	    params.put("reference",strReference);
	    params.put("sensor","true");
	    StringBuilder sb = new StringBuilder();
	    for(Map.Entry<String, String> e : params.entrySet()) {
	        if(sb.length() > 0)
	            sb.append('&');
	        try {
	            sb.append(e.getKey());
	            sb.append('=');
	            sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
	        }catch(Exception exc)
	        {
	            exc.printStackTrace();
	        }
	    }
	    String strParams = sb.toString();
	    String strURL = getPlacesBaseUrl(aq.getContext()) + "details/json?" + strParams;
		aq.ajax(strURL, JSONObject.class, cb);	
	}	

	/** The Places service root, from the "places_base_url" setting (default R.string.places_base_url). */
	private static String getPlacesBaseUrl(Context ctx) {
		// Callers append "nearbysearch/json?" or "details/json?" directly, so the stored value
		// must end with a slash.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("places_base_url",
				ctx.getString(R.string.places_base_url));
	}
}
