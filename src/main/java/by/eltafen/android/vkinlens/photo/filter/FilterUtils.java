/*
 * Per-pixel filters and blend modes for Android bitmaps. apply scans every pixel row by row,
 * splits it into channels and passes them to a callback whose returned color is written either
 * into a new bitmap of the same size and config or back into the source. overlay, softLight and
 * multiply are built on apply: each reads the pixel at the same coordinate of a second bitmap, so
 * that bitmap must be at least as large as the top one. safe clamps blend results to 0..255, while
 * convolve filters the source bitmap in place.
 */
package by.eltafen.android.vkinlens.photo.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.photo.MediaUtils;

public class FilterUtils {

	private static final int _0 = 0;
	private static final double _0_5 = 0.5D;
	private static final double _1_9D = 1.9D;
	private static final double _1D = 1D;
	private static final double _1_0D = 1.0D;
	private static final double _0_9D = 0.9D;
	private static final int _255 = 255;

	/**
	 * With notCreate true the result is src itself, so a callback that reads other pixels of src
	 * sees values already replaced earlier in the scan.
	 */
	public static Bitmap apply(Bitmap src, FilterBuilder.IApply apply, boolean notCreate) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap bmOut = null;
		if (!notCreate) {
			bmOut = Bitmap.createBitmap(w, h, src.getConfig());
		} else {
			bmOut = src;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int pixelColor = src.getPixel(x, y);
				int A = Color.alpha(pixelColor);
				int R = Color.red(pixelColor);
				int G = Color.green(pixelColor);
				int B = Color.blue(pixelColor);
				int resultPixel = apply.apply(R, G, B, A, x, y, w, h, src);
				bmOut.setPixel(x, y, resultPixel);
			}
		}
		return bmOut;
	}

	/**
	 * Clamps to 0..255, then truncates toward zero: 300.7 gives 255, -4 gives 0, 127.9 gives 127.
	 */
	public static int safe(double i) {
		return (int) Math.min(_255, Math.max(_0, i));
	}

	/**
	 * Computes f / ((1/bi - 1.9) * (0.9 - f) + 1); for bi = 0.5 and f = 0.5 the divisor is 0.1 *
	 * 0.4 + 1 = 1.04, giving about 0.481.
	 */
	public static double calcBias(double f, double bi) {
		return f / (((_1_0D / bi) - _1_9D) * (_0_9D - f) + _1D);
	}

	/**
	 * Stretches the distance from 0.5 by c, so the result can leave 0..1: f = 0.8 and c = 2 give
	 * 1.1.
	 */
	public static double calc(double f, double c) {
		return (f - _0_5) * c + _0_5;
	}

	/**
	 * Only interior pixels from 1 to width-2 and height-2 are written, so a one-pixel border stays
	 * unchanged. Results go straight into src, so later windows read neighbours that were already
	 * filtered. The kernel is indexed [x][y], and its window starts one pixel up and left of the
	 * target. Alpha is convolved like the colors.
	 */
	public static Bitmap convolve(Bitmap src, double[][] knl) {
		int bmWidth = src.getWidth();
		int bmHeight = src.getHeight();
		int bmWidth_MINUS_2 = bmWidth - 2;
		int bmHeight_MINUS_2 = bmHeight - 2;
		int knlWidth = knl.length;
		int knlHeight = knl[0].length;
		for (int i = 1; i <= bmWidth_MINUS_2; i++) {
			for (int j = 1; j <= bmHeight_MINUS_2; j++) {
				int[][] subSrc = new int[knlWidth][knlHeight];
				for (int k = 0; k < knlWidth; k++) {
					for (int l = 0; l < knlHeight; l++) {
						// Indices past the right or bottom edge fall back to the window's first
						// column or row; this only happens with kernels wider or taller than 3.
						int subI = i - 1 + k;
						if (subI >= src.getWidth()) {
							subI = i - 1;
						}
						int subJ = j - 1 + l;
						if (subJ >= src.getHeight()) {
							subJ = j - 1;
						}
						subSrc[k][l] = src.getPixel(subI, subJ);
					}
				}
				int subSumA = 0;
				int subSumR = 0;
				int subSumG = 0;
				int subSumB = 0;
				for (int k = 0; k < knlWidth; k++) {
					for (int l = 0; l < knlHeight; l++) {
						// Compound assignment casts each double sum back to int, so the total is
						// truncated after every term, not once at the end.
						subSumA += (Color.alpha(subSrc[k][l]) * knl[k][l]);
						subSumR += (Color.red(subSrc[k][l]) * knl[k][l]);
						subSumG += (Color.green(subSrc[k][l]) * knl[k][l]);
						subSumB += (Color.blue(subSrc[k][l]) * knl[k][l]);
					}
				}
				// Each channel sum is clamped to 0..255 before the pixel is packed.
				if (subSumA < 0) {
					subSumA = 0;
				} else if (subSumA > 255) {
					subSumA = 255;
				}
				if (subSumR < 0) {
					subSumR = 0;
				} else if (subSumR > 255) {
					subSumR = 255;
				}
				if (subSumG < 0) {
					subSumG = 0;
				} else if (subSumG > 255) {
					subSumG = 255;
				}
				if (subSumB < 0) {
					subSumB = 0;
				} else if (subSumB > 255) {
					subSumB = 255;
				}
				src.setPixel(i, j, Color.argb(subSumA, subSumR, subSumG, subSumB));
			}
		}
		return src;
	}

	/**
	 * b is the bottom channel and t the top one. Above 128 a screen-like formula is used: b = 200,
	 * t = 100 gives 255 - 155 * 2 * 55 / 255, about 188.1. Otherwise a doubled multiply is used: b
	 * = 64, t = 200 gives about 100.4.
	 */
	public static double overlayCalc(double b, double t) {
		return b > 128.0D ? 255.0D - (255.0D - t) * 2D * (255.0D - b) / 255.0D : b * t * 2D / 255D;
	}

	/**
	 * Half of the background is added to half of the layer scaled by the layer's alpha. Background
	 * red 200 with layer red 100 at alpha 255 gives 100 + 50 = 150. Background alpha is ignored
	 * and the result is always opaque.
	 */
	public static int getColor(int backgroundColor, int layerColor) {
		int Ra = Color.red(backgroundColor);
		int Ga = Color.green(backgroundColor);
		int Ba = Color.blue(backgroundColor);

		int Ab = Color.alpha(layerColor);
		int Rb = Color.red(layerColor);
		int Gb = Color.green(layerColor);
		int Bb = Color.blue(layerColor);

		if (Ab > 0) {
			Log.d("alfa", Ab + "");
		}

		int R = Ra / 2 + (int) (((float) Rb * (float) Ab / 255.0f) / 2.0f);

		if (R > 255) {
			R = 255;
		}

		int G = Ga / 2 + (int) (((float) Gb * (float) Ab / 255.0f) / (float) 2);
		if (G > 255) {
			G = 255;
		}
		int B = Ba / 2 + (int) (((float) Bb * (float) Ab / 255.0f) / 2.0f);

		if (B > 255) {
			B = 255;
		}

		return Color.argb(255, R, G, B);
	}

	/**
	 * Same argument order as overlayCalc. For b = 100 and t = 200 the lower branch gives 328 * 100
	 * / 255, about 128.6.
	 */
	public static double softLightCalc(double b, double t) {
		return b > 128D ? 255D - (255D - b) * (255D - (t - 128D)) / 255D : (t + 128D) * b / 255D;
	}

	/**
	 * The top pixel's alpha is kept, and the bottom channel is passed as overlayCalc's first
	 * argument.
	 */
	public static Bitmap overlay(Bitmap top, final Bitmap bottom, boolean notCreate) {
		return apply(top, new FilterBuilder.IApply() {

			@Override
			public int apply(int r, int g, int b, int a, int x, int y, int w, int h, Bitmap src) {
				int bottomColor = bottom.getPixel(x, y);
				return Color.argb(a, safe(overlayCalc(Color.red(bottomColor), r)), safe(overlayCalc(Color.green(bottomColor), g)), safe(overlayCalc(Color.blue(bottomColor), b)));
			}

		}, notCreate);
	}

	public static Bitmap softLight(Bitmap top, final Bitmap bottom, boolean notCreate) {
		return apply(top, new FilterBuilder.IApply() {

			@Override
			public int apply(int r, int g, int b, int a, int x, int y, int w, int h, Bitmap src) {
				int bottomColor = bottom.getPixel(x, y);
				return Color.argb(a, safe(softLightCalc(Color.red(bottomColor), r)), safe(softLightCalc(Color.green(bottomColor), g)), safe(softLightCalc(Color.blue(bottomColor),
						b)));
			}

		}, notCreate);
	}

	/**
	 * Each channel becomes top * bottom / 255, so 200 and 128 give about 100.4, stored as 100.
	 */
	public static Bitmap multiply(Bitmap top, final Bitmap bottom, boolean isRecycleSource, boolean notCreate) {
		Bitmap result = apply(top, new FilterBuilder.IApply() {

			@Override
			public int apply(int r, int g, int b, int a, int x, int y, int w, int h, Bitmap src) {
				int bottomColor = bottom.getPixel(x, y);
				return Color.argb(a, safe(r * Color.red(bottomColor) / 255.0D), safe(g * Color.green(bottomColor) / 255.0D), safe(b * Color.blue(bottomColor) / 255.0D));
			}

		}, notCreate);
		// top is freed only when apply built a new bitmap, because otherwise top is the returned
		// result. bottom is freed whenever recycling is requested.
		if (isRecycleSource) {
			if (!notCreate) {
				MediaUtils.clear(top);
			}
			MediaUtils.clear(bottom);
		}
		return result;
	}

}
