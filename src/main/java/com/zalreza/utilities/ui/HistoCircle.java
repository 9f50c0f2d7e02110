/*
 * Draws a ring score from three paints set up once in the constructor: a translucent full ring, a
 * foreground arc and centred text, all sized from the display density. setPercent clamps the value
 * and invalidates, and draw reads it against the current bounds each time, so the drawing fits
 * whatever bounds it is given; the intrinsic size is only a default. setAlpha and setColorFilter
 * are applied to all three paints.
 */
package com.zalreza.utilities.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * A round score drawable: a faint full ring, an arc of the foreground colour covering the
 * percentage, and the percentage written in the middle. The percentage is a property
 * ("percent") so an animator can count it up.
 */
public class HistoCircle extends android.graphics.drawable.Drawable {
	private static final float SIZE_DP = 56f;
	private static final float STROKE_DP = 4f;
	private static final float TEXT_SP = 14f;

	private final int mSize;
	private final float mStroke;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mPercent = 0;

	public HistoCircle(DisplayMetrics dm) {
		// 56 dp at density 2.0 gives a 112-pixel side, with an 8-pixel stroke.
		mSize = Math.round(SIZE_DP * dm.density);
		mStroke = STROKE_DP * dm.density;

		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStroke);
		mRingPaint.setColor(0x33000000);

		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(mStroke);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		mArcPaint.setColor(0xff000000);

		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// scaledDensity also follows the user's font size setting.
		mTextPaint.setTextSize(TEXT_SP * dm.scaledDensity);
		mTextPaint.setColor(0xff000000);
	}

	public void setForegroundColor(int color) {
		mArcPaint.setColor(color);
		invalidateSelf();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidateSelf();
	}

	public void setPercent(int percent) {
		// Out-of-range values are clamped: 120 draws as 100% and -5 as 0%.
		mPercent = Math.max(0, Math.min(100, percent));
		invalidateSelf();
	}

	public int getPercent() {
		return mPercent;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float half = mStroke / 2f;
		// The oval is inset by half the stroke so that the stroke's outer edge stays inside the
		// bounds.
		mOval.set(b.left + half, b.top + half, b.right - half, b.bottom - half);
		canvas.drawOval(mOval, mRingPaint);
		// The arc starts at -90 degrees, which is twelve o'clock, and sweeps clockwise; 25% sweeps
		// 90 degrees.
		canvas.drawArc(mOval, -90f, 360f * mPercent / 100f, false, mArcPaint);

		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs are centred on the middle of the bounds.
		float textY = b.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(mPercent + "%", b.exactCenterX(), textY, mTextPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mRingPaint.setAlpha(alpha);
		mArcPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mRingPaint.setColorFilter(cf);
		mArcPaint.setColorFilter(cf);
		mTextPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
