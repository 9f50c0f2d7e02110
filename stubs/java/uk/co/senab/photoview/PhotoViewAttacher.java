// Stand-in for PhotoView's uk.co.senab.photoview.PhotoViewAttacher: makes an ImageView zoomable.
// The image is placed by the chosen scale type; pinching zooms it (1x to 3x about the fingers),
// dragging moves a zoomed image within the view, and a double tap returns it to 1x.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MAX_SCALE = 3f;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private ScaleType mScaleType = ScaleType.FIT_CENTER;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setOnTouchListener(this);
		mImageView.addOnLayoutChangeListener(this);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
						factor = target / scale;
						mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						if (!mScaleDetector.isInProgress() && getScale() > 1f) {
							mSuppMatrix.postTranslate(-dx, -dy);
							applyMatrix();
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// A double tap here always returns to 1x, whereas PhotoView's own attacher
						// steps from minimum to medium to maximum scale and then back.
						mSuppMatrix.reset();
						applyMatrix();
						return true;
					}
				});
		update();
	}

	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
		update();
	}

	/** Places the image again, at 1x; call it after the drawable changes. */
	public void update() {
		mImageView.setScaleType(ScaleType.MATRIX);
		mSuppMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = mImageView.getDrawable();
		float viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		float widthScale = viewWidth / src.width();
		float heightScale = viewHeight / src.height();
		switch (mScaleType) {
		case CENTER:
			mBaseMatrix.postTranslate((viewWidth - src.width()) / 2, (viewHeight - src.height()) / 2);
			break;
		case CENTER_CROP: {
			float scale = Math.max(widthScale, heightScale);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - src.width() * scale) / 2, (viewHeight - src.height() * scale) / 2);
			break;
		}
		case CENTER_INSIDE: {
			float scale = Math.min(1f, Math.min(widthScale, heightScale));
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - src.width() * scale) / 2, (viewHeight - src.height() * scale) / 2);
			break;
		}
		case FIT_START:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
			break;
		case FIT_END:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
			break;
		case FIT_XY:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			break;
		// MATRIX also lands here and is laid out like FIT_CENTER, whereas PhotoView's own attacher
		// rejects MATRIX with an IllegalArgumentException.
		default:
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			break;
		}
	}

	/** At 1x the image sits where the scale type put it; zoomed, it covers the view where it can. */
	private void applyMatrix() {
		if (getScale() <= 1f) {
			mSuppMatrix.reset();
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		Drawable d = mImageView.getDrawable();
		if (d != null && getScale() > 1f) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(rect);
			float viewWidth = mImageView.getWidth();
			float viewHeight = mImageView.getHeight();
			float dx = rect.width() <= viewWidth ? (viewWidth - rect.width()) / 2 - rect.left
					: rect.left > 0 ? -rect.left : rect.right < viewWidth ? viewWidth - rect.right : 0;
			float dy = rect.height() <= viewHeight ? (viewHeight - rect.height()) / 2 - rect.top
					: rect.top > 0 ? -rect.top : rect.bottom < viewHeight ? viewHeight - rect.bottom : 0;
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.postTranslate(dx, dy);
		}
		mImageView.setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (getScale() > 1f) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			updateBaseMatrix();
			applyMatrix();
		}
	}
}
