/*
 * Turns a photo into a framed postcard image. ApplyFilter() picks an output size from the photo's
 * orientation, runs one image effect through GogoImageUtils and places the result in a postcard
 * layout with the place and location text. It then lays the view out off screen, draws it to a
 * bitmap and halves that bitmap for display. PostcardWorkerTask runs this at full size in the
 * background and turns the result into upload bytes.
 */
package com.zalreza.gogodroid.postcards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TextViewPlus;
import com.zalreza.image.GogoImageUtils;

import java.io.ByteArrayOutputStream;

public class PostcardUtils {

	/**
	 * Values for ApplyFilter's iFilter; FILTER_NONE or any unknown value returns the source bitmap
	 * unchanged.
	 */
	public static final int FILTER_NONE = 0;
	public static final int FILTER_ULTRA = 1;
	public static final int FILTER_SUNLIT = 2;
	public static final int FILTER_LUSH = 3;	

	/**
	 * Output sides in pixels for PURPOSE_SEND; PURPOSE_DISPLAY halves both.
	 */
	public static final int SIDE_LONG = 1024;
	public static final int SIDE_SHORT = 768;	
	
	public static final int PURPOSE_SEND = 1;
	public static final int PURPOSE_DISPLAY = 2;
	
	/**
	 * Returns null for a null source and the source itself for no filter. Otherwise it returns a
	 * new bitmap and recycles the intermediate one, but never the source.
	 */
	public static Bitmap ApplyFilter(Context context, int iFilter, int iPurpose, String strName, String strLocation, Bitmap bmpSource){
		if (bmpSource == null){
			return null;
		}
		
		if (iFilter == FILTER_NONE){
			return bmpSource;			
		}
		
		
		Bitmap bmpOne;
		Bitmap bmpTwo;
		
		LayoutInflater linf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		ViewGroup linlInput = null;
		ImageView imgvFrame;
		ImageView imgvInputImage;
		TextViewPlus textLocation;
		TextViewPlus textUser;
		
		int iHeight;
		int iWidth;
		
		int iLayout = 0;
		int iBackground = 0;
		
		// Example: 4000x3000 gives 1024 wide by 768 high, 3000x4000 gives 768 by 1024, and a
		// square photo gives 1024 by 1024.
		if ( bmpSource.getWidth() > bmpSource.getHeight() ){
			// Landscape
			iHeight = SIDE_SHORT;			
			iWidth = SIDE_LONG;			
		} else if (bmpSource.getHeight() > bmpSource.getWidth()){
			// Portrait
			iHeight = SIDE_LONG;
			iWidth = SIDE_SHORT;			
		} else {
			// Square
			iHeight = SIDE_LONG;
			iWidth = SIDE_LONG;
		}
		
		// Filter parameters
		int iSaturation = 2;
		double dBrightness = 1.1;
		// Blur width scales with the source width: a 2400 px wide photo gives 10 and anything
		// narrower than 240 gives 0.
		int iBlurWidth = (bmpSource.getWidth() / 240);
		double iContrast = 30.0;
		
		switch (iFilter) {
		case FILTER_ULTRA:
			
			iLayout = R.layout.postcard_ultra;
			bmpTwo = GogoImageUtils.createContrast(bmpSource, iContrast);
				
			if (iHeight > iWidth){
				iBackground = R.drawable.ultra_portrait;
			} else {
				iBackground = R.drawable.ultra_landscape;
			}
				
			
			break;
		case FILTER_SUNLIT:
			
			iLayout = R.layout.postcard_sunlit;
			
			bmpTwo = GogoImageUtils.applySaturationFilter(bmpSource, iSaturation);
			
			// Gamma is applied to the saturated copy, which is recycled once the new bitmap
			// exists.
			Bitmap bmpThree = GogoImageUtils.doGamma(bmpTwo, dBrightness, dBrightness, dBrightness);
			
			bmpTwo.recycle();
			bmpTwo = bmpThree;
			
			if (iHeight > iWidth){
				iBackground = R.drawable.sunlit_portrait;
			} else {
				iBackground = R.drawable.sunlit_landscape;
			}
			break;
		case FILTER_LUSH:
			
			iLayout = R.layout.postcard_lush;
			// Keep the middle third sharp
			Rect r = new Rect(0, bmpSource.getHeight()/3, bmpSource.getWidth(), bmpSource.getHeight() - bmpSource.getHeight()/3); 
			
			bmpTwo = GogoImageUtils.doTiltShift(bmpSource, iBlurWidth, r, true);
			
			if (iHeight > iWidth){
				iBackground = R.drawable.t_postcard_portrait;
			} else {
				iBackground = R.drawable.t_postcard_landscape;
			}	
			break;
		default:
			
			return bmpSource;
		}
		System.gc();
		// The layout depends on the filter, but each one provides the frame, image and two text
		// views looked up below.
		linlInput = GogoUtils.inflateView(linf, iLayout, 0);
		
		
		imgvFrame = (ImageView)linlInput.findViewById(R.id.postcard_frame);
		try{
			// A failure to set the frame image is ignored, and the postcard is drawn without it.
			imgvFrame.setImageResource(iBackground);
		} catch (Exception e) {}
		
		
		
		imgvInputImage = (ImageView)linlInput.findViewById(R.id.postcard_imageview);
		imgvInputImage.setImageBitmap(bmpTwo);
		
		imgvInputImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The photo is cropped to fill exactly the chosen output size.
		imgvInputImage.setLayoutParams(new FrameLayout.LayoutParams(iWidth,
				iHeight));
		
		
		textLocation = (TextViewPlus)linlInput.findViewById(R.id.postcard_text);
		textLocation.setText(strName);
		textLocation.addLetterSpaces();
		textUser = (TextViewPlus)linlInput.findViewById(R.id.postcard_location);
		textUser.setText(strLocation);
		textUser.addLetterSpaces();
		
		
		// EXACTLY specs force the layout to the output size whatever its own dimensions say, so
		// the drawn bitmap matches the bitmap created below.
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY);
		
		
		
		linlInput.measure(measuredWidth, measuredHeight);
		linlInput.layout(0, 0, linlInput.getMeasuredWidth(), linlInput.getMeasuredHeight());
		
		// Draw the view into a bitmap

		System.gc();

        Bitmap bmpTemp = Bitmap.createBitmap(iWidth, iHeight,
                Bitmap.Config.ARGB_8888);
		
        Canvas c = new Canvas(bmpTemp);
        
		System.gc();
		
		linlInput.draw(c);
		
		// The view lets go of the filtered bitmap before it is recycled, so it is not drawn again
		// once recycled.
		imgvInputImage.setImageBitmap(null);
		
		// The filtered bitmap is no longer needed once drawn
		bmpTwo.recycle();
        
        // Release the layout's drawables
        GogoUtils.unbindDrawables(linlInput); 
		
		System.gc();
		Runtime.getRuntime().gc();
		// PURPOSE_SEND keeps the full-size bitmap. Display scales it to half, for example 1024x768
		// to 512x384, and recycles the full-size one.
		if (iPurpose == PURPOSE_SEND) {
			bmpOne = bmpTemp;
		} else { // display
			bmpOne = Bitmap.createScaledBitmap(bmpTemp, iWidth/2, iHeight/2, false );
			bmpTemp.recycle();
			System.gc();
		}
		
		
		return bmpOne;
	}
	
	

	
	/**
	 * Off the UI thread: renders the postcard at full size (PURPOSE_SEND) with the filter given to
	 * execute, compresses it as JPEG 85 into the request's picture, then queues the request with
	 * the application, whose upload outlives the screen that started it.
	 */
	public static class PostcardWorkerTask extends AsyncTask<Integer, Void, byte[]> {
		private final Bitmap mBitmap;
		private final String mName;
		private final String mPlace;
		private final PostcardRequest mRequest;

		public PostcardWorkerTask(Bitmap bitmap, String strName, String strPlace, PostcardRequest request) {
			mBitmap = bitmap;
			mName = strName;
			mPlace = strPlace;
			mRequest = request;
		}

		@Override
		protected byte[] doInBackground(Integer... filter) {
			Bitmap bmpPostcard = ApplyFilter(GogoDroidApplication.getApp(), filter[0], PURPOSE_SEND, mName, mPlace, mBitmap);
			// A null source gives a null result; onPostExecute still queues the request, with
			// picture set to null.
			if (bmpPostcard == null)
				return null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG quality 85 out of 100.
			bmpPostcard.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			return stream.toByteArray();
		}

		@Override
		protected void onPostExecute(byte[] picture) {
			mRequest.picture = picture;
			GogoDroidApplication.getApp().enqueuePostcardRequest(mRequest);
		}
	}
}
