/*
 * Shows a swipeable gallery with one page per JSON item, building each page's view once and
 * caching it by position so it can be shown again without reloading. A new page loads the item's
 * "topic" URL into an image that PhotoViewAttacher makes zoomable, and a private
 * BitmapAjaxCallback refreshes that attacher once the bitmap arrives. Pages can also show an
 * attribution line, which opens the item's attribution URL when tapped, but only if some installed
 * activity can handle it.
 */
package com.zalreza.gogodroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryAdapter extends PagerAdapter {

    private ArrayList<JSONObject> values = null;
    protected AQuery aq = null;
    /**
     * Holds one slot per item, indexed by pager position, where null means the page has not been
     * built yet. The slots are sized once in the constructor, so values must not grow afterwards.
     */
    public ArrayList<View> views = new ArrayList<View>();
    private Context context = null;
	   
    public GalleryAdapter(Context context, ArrayList<JSONObject> values, AQuery aq) {
        this.values = values;
        this.aq = aq;
        this.context = context;
        // Fills the slots with nulls because ArrayList.set throws past the current size, and
        // instantiateItem sets by position.
        for(int i = 0; i < values.size(); i++)
        views.add(null);
    }
    
    @Override
    public int getCount() {
        return values.size();
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {	   		
		JSONObject item = values.get(position);
		 View rootView = null;
       
       // A cached page is added back as it is, skipping inflation, the image request and the
       // listener setup.
       if(views.get(position)!=null) {
    	   rootView = views.get(position);
       } else {
       
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rootView = inflater.inflate(R.layout.gallery_entry, null);
	               
	        final ImageView imageView = (ImageView)rootView.findViewById(R.id.gallery_entry_image);
	        PhotoViewAttacher attacher;
	        // The attacher wraps the ImageView for pinch zoom and pan, and is handed to the
	        // callback so it can be updated after the load.
	        attacher = new PhotoViewAttacher(imageView);
	        
	        // Caches the page before its image arrives, so a later call for this position reuses
	        // it instead of starting a second load.
	        views.set(position, rootView);
	        
	        MyBitmapAjaxCallback bmcb = new MyBitmapAjaxCallback(attacher);            
	        aq.id(imageView).image(bmcb.url(GogoUtils.getJSONString(item, "topic")).fallback(-1));	            
	
	    	TextView tvAttribution = (TextView)rootView.findViewById(R.id.gallery_entry_attribution);
	    	final String strAttrName = GogoUtils.getJSONString(item, "attribution_name");
	    	String strAttrUserName = GogoUtils.getJSONString(item, "attribution_username");
	    	final String strAttrUrl;
	    	// Both name fields are needed for the line; username "x" and name "y" give "by x - y".
	    	// If either is missing, the text view keeps its layout default and gets no click
	    	// listener.
	    	if (strAttrName != null && strAttrUserName != null) {
	    		String strAttrText = "by "+strAttrUserName+" - "+strAttrName;
	    		tvAttribution.setText(strAttrText);

	    		strAttrUrl = GogoUtils.getJSONString(item, "attribution_url");		    		
	    		if (strAttrUrl != null) {
	    			tvAttribution.setOnClickListener(new View.OnClickListener() {			
	    				@Override
	    				public void onClick(View v) {
	    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strAttrUrl));
	    					PackageManager packageManager = context.getPackageManager();
	    					// resolveActivity returns null when nothing can open the URI, and
	    					// startActivity would then throw ActivityNotFoundException, so the tap
	    					// does nothing instead.
	    					ComponentName componentName = intent.resolveActivity(packageManager);
	    					if (componentName != null) {
	    					    context.startActivity(intent);
	    					}
	    				}
	    			});
	    		}
	    	}		 		            
       }
        
        if(rootView!=null) {
        	// Adds the page sized to the container's current width and height.
        	container.addView(rootView, container.getWidth(), container.getHeight());
        }
        
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View)o;
        // Only detaches the view: its slot in views stays filled, so instantiateItem re-adds the
        // same view later.
        collection.removeView(view);
    }    
    
    @Override
    public boolean isViewFromObject(View view, Object object) {        
        // Pages are keyed by their view, because instantiateItem returns the view itself.
        return view == (View)object;
    }    
    
    /**
     * On an HTTP 200 it sets the bitmap and rescales the attacher to FIT_CENTER, then calls update
     * so the zoom state matches the new image size.
     */
    private class MyBitmapAjaxCallback extends BitmapAjaxCallback {	    	
    	PhotoViewAttacher mAttacher = null;

    	MyBitmapAjaxCallback(PhotoViewAttacher attacher) {    		    		
    		mAttacher = attacher;            
    	}

    	@Override
    	protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){

    		if(status.getCode() == 200){
    			iv.setImageBitmap(bm);
    			mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mAttacher.update();            
    		}
    		// Runs for every status, so the base class still gets failed loads.
    		super.callback(url, iv, bm, status);
    	}   
    }

}
