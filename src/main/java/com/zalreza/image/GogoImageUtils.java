package com.zalreza.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Photo filters on bitmaps (contrast, saturation, gamma, tilt-shift, blur). Each returns a new
 * bitmap and leaves its source as it was.
 */
public class GogoImageUtils {
	/** Blurred backgrounds are worked out at this fraction of the picture's size. */
	private static final int FAST_BLUR_SCALE = 4;
	private static final int FAST_BLUR_RADIUS = 8;

	/**
	 * Raises (positive value) or lowers (negative value, down to -100) the contrast.
	 */
	public static Bitmap createContrast(Bitmap src, double value) {
		int[] px = pixels(src);
		double contrast = Math.pow((100 + value) / 100, 2);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = clamp((((((c >> 16) & 0xff) / 255.0) - 0.5) * contrast + 0.5) * 255.0);
			int g = clamp((((((c >> 8) & 0xff) / 255.0) - 0.5) * contrast + 0.5) * 255.0);
			int b = clamp(((((c & 0xff) / 255.0) - 0.5) * contrast + 0.5) * 255.0);
			px[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return toBitmap(src, px);
	}

	/**
	 * Scales the colourfulness: 0 gives grey, 1 keeps the picture, more than 1 strengthens it.
	 */
	public static Bitmap applySaturationFilter(Bitmap src, int level) {
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 0xff;
			int g = (c >> 8) & 0xff;
			int b = c & 0xff;
			double lum = 0.213 * r + 0.715 * g + 0.072 * b;
			px[i] = (c & 0xff000000) | (clamp(lum + (r - lum) * level) << 16)
					| (clamp(lum + (g - lum) * level) << 8) | clamp(lum + (b - lum) * level);
		}
		return toBitmap(src, px);
	}

	/**
	 * Gamma correction per channel; values above 1 brighten.
	 */
	public static Bitmap doGamma(Bitmap src, double red, double green, double blue) {
		int[] rTable = gammaTable(red);
		int[] gTable = gammaTable(green);
		int[] bTable = gammaTable(blue);
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = (c & 0xff000000) | (rTable[(c >> 16) & 0xff] << 16) | (gTable[(c >> 8) & 0xff] << 8)
					| bTable[c & 0xff];
		}
		return toBitmap(src, px);
	}

	/**
	 * Blurs the picture outside the sharp rectangle, as if photographed with a tilted lens. With
	 * gradient the blur grows over half the rectangle's height away from it; without, it starts at
	 * the rectangle's edge.
	 */
	public static Bitmap doTiltShift(Bitmap src, int blurRadius, Rect sharp, boolean gradient) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = pixels(src);
		if (blurRadius <= 0) {
			return toBitmap(src, px);
		}
		int[] blurred = boxBlur(px.clone(), w, h, blurRadius);
		int fade = Math.max(1, sharp.height() / 2);
		for (int y = 0; y < h; y++) {
			int dy = (y < sharp.top) ? sharp.top - y : (y >= sharp.bottom ? y - sharp.bottom + 1 : 0);
			for (int x = 0; x < w; x++) {
				int dx = (x < sharp.left) ? sharp.left - x : (x >= sharp.right ? x - sharp.right + 1 : 0);
				int d = Math.max(dx, dy);
				if (d == 0) {
					continue;
				}
				int i = y * w + x;
				if (!gradient || d >= fade) {
					px[i] = blurred[i];
				} else {
					px[i] = blend(px[i], blurred[i], (float) d / fade);
				}
			}
		}
		return toBitmap(src, px);
	}

	/**
	 * A strongly blurred, smaller copy of the picture for backgrounds; null for null.
	 */
	public static Bitmap fastBlur(Context context, Bitmap src) {
		if (src == null) {
			return null;
		}
		int w = Math.max(1, src.getWidth() / FAST_BLUR_SCALE);
		int h = Math.max(1, src.getHeight() / FAST_BLUR_SCALE);
		Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
		int[] px = pixels(small);
		boxBlur(px, w, h, FAST_BLUR_RADIUS);
		// Two passes of a box blur come close to a gaussian one.
		boxBlur(px, w, h, FAST_BLUR_RADIUS);
		Bitmap out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		if (small != src) {
			small.recycle();
		}
		return out;
	}

	private static int[] pixels(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static Bitmap toBitmap(Bitmap src, int[] px) {
		return Bitmap.createBitmap(px, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
	}

	private static int clamp(double v) {
		return (v < 0) ? 0 : (v > 255 ? 255 : (int) v);
	}

	private static int[] gammaTable(double gamma) {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			table[i] = clamp(255.0 * Math.pow(i / 255.0, 1.0 / gamma) + 0.5);
		}
		return table;
	}

	private static int blend(int a, int b, float t) {
		int r = (int) (((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
		int g = (int) (((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
		int bl = (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
		return (a & 0xff000000) | (r << 16) | (g << 8) | bl;
	}

	/**
	 * Box blur in place: a horizontal then a vertical running average over 2 * radius + 1 pixels.
	 */
	private static int[] boxBlur(int[] px, int w, int h, int radius) {
		int[] tmp = new int[px.length];
		blurPass(px, tmp, w, h, radius, 1, w);
		blurPass(tmp, px, h, w, radius, w, 1);
		return px;
	}

	/**
	 * One direction of the box blur: lines of length len, step apart inside a line and lineStep
	 * apart from line to line.
	 */
	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			long sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; k++) {
				int c = in[base + Math.min(len - 1, Math.max(0, k)) * step];
				sa += (c >>> 24);
				sr += (c >> 16) & 0xff;
				sg += (c >> 8) & 0xff;
				sb += c & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = (int) ((sa / window) << 24 | (sr / window) << 16 | (sg / window) << 8 | (sb / window));
				int cOut = in[base + Math.max(0, i - radius) * step];
				int cIn = in[base + Math.min(len - 1, i + radius + 1) * step];
				sa += (cIn >>> 24) - (cOut >>> 24);
				sr += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
				sg += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
				sb += (cIn & 0xff) - (cOut & 0xff);
			}
		}
	}
}
