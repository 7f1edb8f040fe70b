/*
 * Composes a per-pixel color pipeline. Each chain method adds an IApply step, multiply, overlay
 * and softlight add other built builders as blend layers, and build() wraps all of them in one
 * resultApply. That wrapper runs the plain steps, then the multiply, overlay and soft light
 * layers, then the steps added after the first multiply call, carrying r, g, b and a from stage to
 * stage. Steps are added, then build() is called, and only then do apply or applyAndContinue hand
 * resultApply to FilterUtils.apply for a whole bitmap. A builder passed to another one must be
 * built first.
 */
package by.eltafen.android.vkinlens.photo.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import by.eltafen.android.vkinlens.photo.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterBuilder implements IFilterApply {
	
	/**
	 * Sepia weights: each output channel is a weighted sum of input red, green and blue, in rows
	 * for red, green and blue.
	 */
	private final static double _0_393D = 0.393;
	private final static double _0_769D = 0.769;
	private final static double _0_189D = 0.189;
	private final static double _0_349D = 0.349;
	private final static double _0_686D = 0.686;
	private final static double _0_168D = 0.168;
	private final static double _0_272D = 0.272;
	private final static double _0_534D = 0.534;
	private final static double _0_131D = 0.131;
	
	/**
	 * Steps added before the first multiply call; once multiplyApplies exists, addApply sends new
	 * steps to listAppliesAfterMultiply instead.
	 */
	private List<IApply> listApplies = null;
	private List<IApply> listAppliesAfterMultiply = null;
	private List<IApply> multiplyApplies = null;
	private List<IApply> overlayApplies = null;
	private List<IApply> softLightApplies = null;
	
	/**
	 * Null until build() runs; other builders read it through getResultApply when this one is used
	 * as a layer or a prefix.
	 */
	private IApply resultApply;
	
	private Bitmap currentBitmap;

	private static final double[][] KRN_BLUR = new double[][] { { 1.0, 2.0, 1.0} ,
																  { 2.0, 2.0, 2.0} ,
			                                                      { 1.0, 2.0, 1.0} 
															};
	
	/**
	 * One stage of the pipeline: it gets the current channels, the pixel's position, the image
	 * size and the source bitmap, and returns a packed ARGB color from which the next stage
	 * unpacks its channels.
	 */
	public static interface IApply {
		int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap);
	}

	public  IApply getResultApply() {
		return resultApply;
	}

	public FilterBuilder saturation(final double t) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Pushes each channel away from or toward the channel average: t of 1 keeps the
				// pixel, 0 makes it gray, and with t 1.5, red 200, green 100, blue 0 (gray 100)
				// give 250, 100 and -50 before FilterUtils.safe.
				double gray = (pR + pG + pB) / 3.0;
				pR = FilterUtils.safe(t * (pR - gray) + gray);
	            pG = FilterUtils.safe(t * (pG - gray) + gray);
	            pB = FilterUtils.safe(t * (pB - gray) + gray);
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder adjust(final double rS, final double gS, final double bS) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Scales each channel by one plus its factor, so rS 0.1 turns red 200 into 220 and
				// -0.5 halves it.
				pR = FilterUtils.safe(pR * (1 + rS));
	            pG = FilterUtils.safe(pG * (1 + gS));
	            pB = FilterUtils.safe(pB * (1 + bS));
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	public FilterBuilder bias(final double val) {
		addApply(new IApply() {
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
                // Each channel is multiplied by a factor FilterUtils.calcBias computes from that
                // channel scaled to 0..1.
                pR = FilterUtils.safe(pR * FilterUtils.calcBias(pR / 255.0, val));
                pG = FilterUtils.safe(pG * FilterUtils.calcBias(pG / 255.0, val));
                pB = FilterUtils.safe(pB * FilterUtils.calcBias(pB / 255.0, val));
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	
	
	public FilterBuilder brightness(final int val) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Adds the same offset to every channel; a negative val darkens.
				pR = FilterUtils.safe(val + pR);
	            pG = FilterUtils.safe(val + pG);
	            pB = FilterUtils.safe(val + pB);
				
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder tint(final int[] minRGB, final int[] maxRGB) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Stretches each channel so minRGB maps to 0 and maxRGB to 255: with min 20 and
				// max 220, a value of 120 becomes 100 * 1.275 = 127.5 before FilterUtils.safe.
				pR = FilterUtils.safe((pR - minRGB[0]) * (255.0/(maxRGB[0] - minRGB[0])));
	            pG = FilterUtils.safe((pG - minRGB[1]) * (255.0/(maxRGB[1] - minRGB[1])));
	            pB = FilterUtils.safe((pB - minRGB[2]) * (255.0/(maxRGB[2] - minRGB[2])));
				
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder posterize(final double levels) {
		// The step is computed once per call: 4 levels give floor(63.75) = 63, and a channel of
		// 200 then becomes floor(200 / 63) * 63 = 189.
		final double step = Math.floor(255 / levels);
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				pR = FilterUtils.safe((Math.floor(pR/step)*step));
				pG = FilterUtils.safe((Math.floor(pG/step)*step));
				pB = FilterUtils.safe((Math.floor(pB/step)*step));
				
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	
	public FilterBuilder contrast(final double val) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Works on the channel scaled to 0..1 through FilterUtils.calc and scales the
				// result back to 0..255.
				pR = FilterUtils.safe(FilterUtils.calc(pR / 255.0, val)*255.0);
				pG = FilterUtils.safe(FilterUtils.calc(pG / 255.0, val)*255.0);
				pB = FilterUtils.safe(FilterUtils.calc(pB / 255.0, val)*255.0);

				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder grayScale() {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// Unweighted average, so 30, 60 and 90 all become 60.
				double gray = (pR + pG + pB) / 3.0;
	            pR = FilterUtils.safe(gray);
	            pG = FilterUtils.safe(gray);
	            pB = FilterUtils.safe(gray);
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder fill(final int rF, final int gF, final int bF) {
		addApply(new IApply() {
			
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
	            // Replaces the color with the fixed one and keeps only the incoming alpha.
	            pR = FilterUtils.safe(rF);
	            pG = FilterUtils.safe(gF);
	            pB = FilterUtils.safe(bF);
				return Color.argb(pA, pR, pG, pB);
			}
		});
		return this;
	}
	
	public FilterBuilder sepia() {
		addApply(new IApply() {
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// White 255, 255, 255 gives about 344.5, 306.8 and 238.9 here, so the first two
				// sums exceed 255 before FilterUtils.safe.
				int srcR = FilterUtils.safe(pR * _0_393D + pG * _0_769D + pB * _0_189D);
				int srcG = FilterUtils.safe(pR * _0_349D + pG * _0_686D + pB * _0_168D);
				int srcB = FilterUtils.safe(pR * _0_272D + pG * _0_534D + pB * _0_131D);
				return Color.argb(pA, srcR, srcG, srcB);
			}
		});
		return this;
	}
	
	
	private void addApply(IApply pApply) {
		addApply(pApply, -1);
	}
	
	/**
	 * A position of -1 appends; any other position inserts at that index of whichever list is
	 * current, which is the after-multiply list once multiply() has been called, whatever overlay
	 * or softlight did.
	 */
	private void addApply(IApply pApply, int pPosition) {
		if (multiplyApplies == null) {
			if (listApplies == null) {
				listApplies = new ArrayList<FilterBuilder.IApply>();
			}
			if (pPosition == -1) {
				listApplies.add(pApply);
			} else {
				listApplies.add(pPosition, pApply);
			}
		} else {
			if (listAppliesAfterMultiply == null) {
				listAppliesAfterMultiply = new ArrayList<FilterBuilder.IApply>();
			}
			if (pPosition == -1) {
				listAppliesAfterMultiply.add(pApply);
			} else {
				listAppliesAfterMultiply.add(pPosition, pApply);
			}
		}
		
	}
	
	public FilterBuilder addBefore(FilterBuilder filterBuilder) {
		// Puts the other builder's built pipeline at the front of the current list, so it runs
		// before this builder's own steps of that stage.
		addApply(filterBuilder.getResultApply(), 0);
		return this;
	}
	
	public FilterBuilder build() {
		// The wrapper reads the lists when it runs rather than copying them, so steps added after
		// build() still take part; a second build() only replaces the wrapper.
		resultApply = new IApply() {
			
			private int r, g, b, a;
					
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {
				// The running channels live in fields of this one wrapper and are reset from the
				// input on every call.
				this.r = pR;
				this.g = pG;
				this.b = pB;
				this.a = pA;
				if (listApplies != null && !listApplies.isEmpty()) {
					for (IApply filterApply : listApplies) {
						int source = filterApply.apply(r, g, b, a, pX, pY, pMaxWidth, maxHeight, pBitmap);
						this.r = Color.red(source);
						this.g = Color.green(source);
						this.b = Color.blue(source);
						this.a = Color.alpha(source);
					}
				}
				if (multiplyApplies != null) {
					for (IApply filterApply : multiplyApplies) {
						// Each multiply layer is fed the original input pixel, not the running
						// result, and the two are multiplied channel by channel over 255: running
						// red 200 with layer red 128 gives about 100.4. Alpha is left as it was.
						int source = filterApply.apply(pR, pG, pB, pA, pX, pY, pMaxWidth, maxHeight, pBitmap);
						this.r = FilterUtils.safe(r * Color.red(source)/255.0);
						this.g = FilterUtils.safe(g * Color.green(source)/255.0);
						this.b = FilterUtils.safe(b * Color.blue(source)/255.0);
					}
				}
				// only the first overlay layer is used
				if (overlayApplies != null) {
					for (IApply filterApply : overlayApplies) {
						// Overlay and soft light layers also read the original input pixel; the
						// layer's channel goes first into the FilterUtils blend and the running
						// value second.
						int source = filterApply.apply(pR, pG, pB, pA, pX, pY, pMaxWidth, maxHeight, pBitmap);
						this.r = FilterUtils.safe(FilterUtils.overlayCalc(Color.red(source), r));
						this.g = FilterUtils.safe(FilterUtils.overlayCalc(Color.green(source), g));
						this.b = FilterUtils.safe(FilterUtils.overlayCalc(Color.blue(source), b));
						break;
					}
				}
				// only the first soft light layer is used
				if (softLightApplies != null) {
					for (IApply filterApply : softLightApplies) {
						int source = filterApply.apply(pR, pG, pB, pA, pX, pY, pMaxWidth, maxHeight, pBitmap);
						this.r = FilterUtils.safe(FilterUtils.softLightCalc(Color.red(source), r));
						this.g = FilterUtils.safe(FilterUtils.softLightCalc(Color.green(source), g));
						this.b = FilterUtils.safe(FilterUtils.softLightCalc(Color.blue(source), b));
						break;
					}
				}
				if (listAppliesAfterMultiply != null) {
					for (IApply filterApply : listAppliesAfterMultiply) {
						// These steps start from the blended channels, so they act on the output
						// of the layers.
						int source = filterApply.apply(r, g, b, a, pX, pY, pMaxWidth, maxHeight, pBitmap);
						this.r = Color.red(source);
						this.g = Color.green(source);
						this.b = Color.blue(source);
						this.a = Color.alpha(source);
					}
				}
				return Color.argb(a, r, g, b);
			}
		};
		return this;
	}

	public FilterBuilder blur(final boolean pIsRecycleSource) {
		addApply(new IApply() {
			@Override
			public int apply(int pR, int pG, int pB, int pA, int pX, int pY, int pMaxWidth, int maxHeight, Bitmap pBitmap) {

				// Pixels in column 0, row 0, column width-2 and row height-2 are returned
				// unchanged; every other pixel averages its 3x3 neighbourhood read from pBitmap,
				// so results come from the source bitmap and not from pixels already blurred.
				if (pX == 0 || pY  == 0 || pX == pMaxWidth - 2 || pY == maxHeight - 2) {
					return Color.argb(pA, pR, pG, pB);
				}
				int[] rgba = new int[4];
				int K = KRN_BLUR.length;
				int L = KRN_BLUR[0].length;
				int I = pX;
				int J = pY;

				int[][] sample = new int[K][L];

				int k,l;
				// 3x3 neighbourhood centered on the current pixel
				for(k=0; k < K ; k++) {
					for(l=0; l < L ; l++) {
						int newI = I - 1 + k;
						// A neighbour past the right or bottom edge is replaced by the one at
						// offset -1.
						if (newI >= pMaxWidth) {
							newI = I - 1;
						}
						int newJ = J - 1 + l;
						if (newJ >= maxHeight) {
							newJ = J - 1;
						}
						sample[k][l] = pBitmap.getPixel(newI, newJ);
					}
				}
				for(k=0; k < K ; k++) {
					for(l=0; l < L ; l++) {
						// Slot 0 holds alpha and slots 1 to 3 red, green and blue, the order
						// Color.argb takes below.
						rgba[0] += Color.alpha(sample[k][l])   * KRN_BLUR[k][l];
						rgba[1] += Color.red(sample[k][l])   * KRN_BLUR[k][l];
						rgba[2] += Color.green(sample[k][l]) * KRN_BLUR[k][l];
						rgba[3] += Color.blue(sample[k][l])  * KRN_BLUR[k][l];
					}
				}


				// Integer division truncates: a neighbourhood of red 100 everywhere sums to 1400
				// and gives back 100.
				for(int m = 0 ; m < rgba.length ; m++)
				{
					// the kernel weights add up to 14
					rgba[m] /= 14;
					if(rgba[m] < 0) {rgba[m] = 0;}
					else if(rgba[m] > 255) {rgba[m] = 255;}
				}
				return Color.argb(rgba[0], rgba[1], rgba[2], rgba[3]);
			}
		});
		return this;
	}
	
	public Bitmap getCurrentBitmap() {
		return currentBitmap;
	}
	
	public void setCurrentBitmap(Bitmap currentBitmap) {
		this.currentBitmap = currentBitmap;
	}
	
	public FilterBuilder multiply(FilterBuilder pFilterBuilder) {
		// Each call adds one more multiply layer and, from then on, routes new steps to
		// listAppliesAfterMultiply.
		if (multiplyApplies == null) {
			multiplyApplies = new ArrayList<FilterBuilder.IApply>();
		}
		multiplyApplies.add(pFilterBuilder.getResultApply());
		return this;
	}
	
	public FilterBuilder overlay(FilterBuilder pFilterBuilder) {
		if (overlayApplies == null) {
			overlayApplies = new ArrayList<FilterBuilder.IApply>();
		}
		overlayApplies.add(pFilterBuilder.getResultApply());
		return this;
	}
	
	public FilterBuilder softlight(FilterBuilder pFilterBuilder) {
		if (softLightApplies == null) {
			softLightApplies = new ArrayList<FilterBuilder.IApply>();
		}
		softLightApplies.add(pFilterBuilder.getResultApply());
		return this;
	}
	
	@Override
	public Bitmap apply(Bitmap pBitmap, boolean pIsRecycleSource, boolean pReIP) {
		long time = System.currentTimeMillis();
		
		Bitmap bitmap = FilterUtils.apply(pBitmap, resultApply, pReIP);

		if (pIsRecycleSource && !pReIP) {
			MediaUtils.clear(pBitmap);
		}
		Log.d("FilterBuilder", "duration:" + (System.currentTimeMillis() - time) + " w:" + pBitmap.getWidth() + "h:" + pBitmap.getHeight());
		return bitmap;
	}
	
	public FilterBuilder applyAndContinue(Bitmap pBitmap, boolean pIsRecycleSource, boolean pReIP) {
		// Unlike apply, the source is recycled whenever pIsRecycleSource is set; the result goes
		// into currentBitmap and the builder is returned for chaining.
		long time = System.currentTimeMillis();
		
		Bitmap bitmap = FilterUtils.apply(pBitmap, resultApply, pReIP);
		if (pIsRecycleSource) {
			MediaUtils.clear(pBitmap);
		}
		Log.d("FilterBuilder", "duration:" + (System.currentTimeMillis() - time) + " w:" + pBitmap.getWidth() + "h:" + pBitmap.getHeight());
		currentBitmap = bitmap;
		return this;
	}
	
}
