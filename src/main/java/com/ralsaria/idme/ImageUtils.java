package com.ralsaria.idme;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class ImageUtils {

	static final String TAG = "ImageUtils";
	
	/* binarize
	 * given a histogram (array of floats between 0 and 1) guess a binarization
	 * threshold that fits blockNum blocks and apply it to the histogram in place. */
	public static void binarize(float[] histo, int blockNum) {

		// Larger than any possible distance, so the first tried threshold always sets both bests.
		float bestWidth = 999999;
		float bestThreshold = 0;
		float oldBestWidth = 999999;
		float oldBestThreshold = 0;
		
		// Tries thresholds 0.05 to 0.95 in steps of 0.05.
		for (int step = 1; step < 20; step++) {
			float threshold = step * 0.05f;
			Boolean lastSlotMax = true;
			int maxSlotCount = 0;
			int minSlotCount = 0;
			for (int i = 0; i < histo.length; i++) {
				if (histo[i] > threshold) {
					// Max slot 
					if (!lastSlotMax && (maxSlotCount > 5)) {
						minSlotCount++;
						maxSlotCount = 0;
					} else {
						if (lastSlotMax) {
							maxSlotCount++;
						}
					}
					lastSlotMax = true;
				} else {
					// Min slot 
					if (lastSlotMax && (maxSlotCount > 5)) {
						minSlotCount++;
						maxSlotCount = 0;
					} else if (!lastSlotMax) {
						maxSlotCount++;
					}
					lastSlotMax = false;
				}
			}
			
			// Decide for best fitting threshold
			float newWidth = Math.abs(blockNum * 2 - minSlotCount);
			// Each block should give two edges, so the target is blockNum * 2 counted changes.
			// "<=" keeps the highest threshold among equal fits and "<" below keeps the lowest;
			// their midpoint is applied. Example: if 0.30 to 0.50 all fit equally, the threshold
			// is 0.40.
			if (newWidth <= bestWidth) {
				bestWidth = newWidth;
				bestThreshold = threshold;
			}
			if (newWidth < oldBestWidth) {
				oldBestWidth = newWidth;
				oldBestThreshold = threshold;
			}
		}
		
		float threshold = (bestThreshold + oldBestThreshold) / 2.0f;
		for(int i = 0; i < histo.length; i++) {
			if (histo[i] > threshold) {
				histo[i] = 1.0f;
			} else {
				histo[i] = 0.0f;
			}
		}
	}

	/* 
	 * Extract a bitmap, from an array of pixels.
	 */
	public static Bitmap bitmapFromPixels(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2) {
		
		int localWidth = x2 - x1;
		int localHeight = y2 - y1;
		
		// x2 and y2 are exclusive, so both must exceed x1 and y1.
		Bitmap answer = Bitmap.createBitmap(localWidth, localHeight, Bitmap.Config.ARGB_8888);
		
		// Rows are read with stride width, starting at (x1, y1).
		answer.setPixels(allPixels, y1 * width + x1, width, 0, 0, localWidth, localHeight);
		
		return answer;
	}

    /*
     * The alpha value in captured images is unreliable. Sometimes the characters are displayed in 
     * light gray so that our regular filter fails and the characters remain light gray. To make
     * processing easier, we check whether there are any semi-transparent pixel at all. If not
     * we might be dealing with one of the unreliable images. 
     * In that case each pixel takes the lower alpha of its right or lower neighbour, which
     * makes the characters bolder.
     */
    public static void boldenIfNeeded(int[] pixels, int width, int height, int left, int top, int hWidth, int hHeight) {
    	
    	int semiTransparentPixelCount = 0;
    	
		// Samples every fourth pixel in both directions.
		for (int y = 0; y < hHeight; y+=4) {
			for (int x = 0; x < hWidth; x+=4) {
				int alpha = Color.alpha (pixels[(top + y) * width + left + x]);
				if (alpha < 60) {
					semiTransparentPixelCount++;
				}	
			}
		}
		
		// Needs more than a sixth of the samples under alpha 60. Example: a 400x100 area gives
		// 2500 samples and needs 417.
		if (semiTransparentPixelCount > hWidth / 4 * (hHeight / 4) / 6) {
			// Enough transparent pixels, no problem.
			return;
		}

		// Not enough semi-transparent pixels. bolden
		for(int y=1; y < hHeight - 1; y++) {
			// The scan runs in memory order and writes in place, but each pixel reads only its
			// right and lower neighbours, which are not yet visited, so every comparison sees
			// original values and the bolding spreads by only one pixel. The outer one-pixel
			// border is skipped, so neither read leaves the area.
			for(int x = 1; x < hWidth - 1; x++) {
				int xpos = (top + y) * width + left + x;

				if (Color.alpha(pixels[xpos + 1]) < Color.alpha(pixels[xpos])) {
					pixels[xpos] = pixels[xpos + 1];
				} else if (Color.alpha(pixels[xpos + width]) < Color.alpha(pixels[xpos])) {
					pixels[xpos] = pixels[xpos + width];
				}
			}
		}
    }
    
    /* checkFlashLight
     * Determine per-mille of area of picture that appears like flash light.
     */
    public static int checkFlashLight(int [] allPixels, int width, int height) {
    	
		// Samples a 35x35 grid over the central 3/5 of the image; all three channels must exceed
		// 245.
		int x0 = width / 5;
		int w = width * 3 / 5;
		int y0 = height / 5;
		int h = height * 3 / 5;
		int blocks = 35;
		int whiteLevel = 245;
		
		int count = 0;
		
		for (int j = 0; j < blocks; j++) {
			int y = y0 + h / blocks * j;
			for (int i = 0; i < blocks; i++) {
				int x = x0 + w / blocks * i;
				int pixel = allPixels[y * width + x];
				if (Color.red(pixel) > whiteLevel && Color.green(pixel) > whiteLevel && Color.blue(pixel) > whiteLevel) {
					count++;
				}
			}
		}
		
		// Per mille of samples. Example: 245 white of 1225 gives 200.
		count = (count * 1000) / (blocks * blocks);
    	
    	return count;
    }
    
	/* 
	 * Luminance and noise info of a bitmap.
	 */
	public static int[] checkLight(Bitmap myBitmap) {
		
		int w = myBitmap.getWidth();
		int h = myBitmap.getHeight();
		
		int [] allPixels = getPixels(myBitmap);
		
		return checkLight(allPixels, w, h);
	}
	
	/* checkLight
	 * find luminance min, max, averages and base noise. */
	public static int [] checkLight(int [] allPixels, int width, int height) {
		
		int blocks = 50;
		
		// Layout: 0 darkest, 1 brightest, 2 mean luminance, 3 to 5 mean red, green, blue, 6 noise.
		// Starting infos[0] at 255 lets any pixel lower it.
		int[] infos = new int[7];
		infos[0] = 255;

		int x0 = width / 5;
		int w = width * 3 / 5;
		int y0 = height / 5;
		int h = height * 3 / 5;

		// Luminance info
		for (int j = 0; j < blocks; j++) {
			int y = y0 + h / blocks * j;
			for (int i = 0; i < blocks; i++) {
				int x = x0 + w / blocks * i;
				int pixel = allPixels[y * width + x];
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);
				int lum = (r + g + b) / 3;
				infos[2] += lum;
				infos[3] += r;
				infos[4] += g;
				infos[5] += b;
				if (lum < infos[0]) {
					// darkest
					infos[0] = lum;
				}
				if (lum > infos[1]) {
					// brightest
					infos[1] = lum;
				}
			}
		}
		int blockCount = blocks * blocks;
		infos[2] /= blockCount;
		infos[3] /= blockCount;
		infos[4] /= blockCount;
		infos[5] /= blockCount;

		// Noise info
		int noiseWidth = 10;
		int noiseHeight = 10;

		float infoSamples = 0;
		
		float h0 = 0;
		float h1 = 0;
		float h2 = 0;

		// Rows start at height / 10 and columns at width / 10, so both must be at least 10 for the
		// four-neighbour reads to stay inside the array.
		for (int j = width / noiseWidth; j < width / 2; j++) {
			for (int k = height / noiseHeight; k < height / 5; k++) {
				int pixelPos = k * width + j;
				int p0 = allPixels[pixelPos];
				int p00 = (Color.red(p0) + Color.green(p0) + Color.blue(p0)) / 3;
				int p1 = allPixels[pixelPos - width];
				int p01 = (Color.red(p1) + Color.green(p1) + Color.blue(p1)) / 3;
				int p2 = allPixels[pixelPos + width];
				int p02 = (Color.red(p2) + Color.green(p2) + Color.blue(p2)) / 3;
				int p3 = allPixels[pixelPos - 1];
				int p03 = (Color.red(p3) + Color.green(p3) + Color.blue(p3)) / 3;
				int p4 = allPixels[pixelPos + 1];
				int p04 = (Color.red(p4) + Color.green(p4) + Color.blue(p4)) / 3;
				// Four-neighbour Laplacian of the grey value, scaled to -4..4.
				h0 = (p01 + p02 + p03 + p04 - 4 * p00) / 255.0f;
				h1 += h0;
				h2 += h0 * h0;
				infoSamples++;
			}
		}
		for (int j = width / 4; j < width * 3 / 4; j++) {
			for (int k = height * 7 / 10; k < height * 9 / 10; k++) {
				int pixelPos = k * width + j;
				int p0 = allPixels[pixelPos];
				int p00 = (Color.red(p0) + Color.green(p0) + Color.blue(p0)) / 3;
				int p1 = allPixels[pixelPos - width];
				int p01 = (Color.red(p1) + Color.green(p1) + Color.blue(p1)) / 3;
				int p2 = allPixels[pixelPos + width];
				int p02 = (Color.red(p2) + Color.green(p2) + Color.blue(p2)) / 3;
				int p3 = allPixels[pixelPos - 1];
				int p03 = (Color.red(p3) + Color.green(p3) + Color.blue(p3)) / 3;
				int p4 = allPixels[pixelPos + 1];
				int p04 = (Color.red(p4) + Color.green(p4) + Color.blue(p4)) / 3;
				h0 = (p01 + p02 + p03 + p04 - 4 * p00) / 255.0f;
				h1 += h0;
				h2 += h0 * h0;
				infoSamples++;
			}
		}
		// Standard deviation of the Laplacian
		infos[6] = (int) (Math.sqrt((h2 * infoSamples - h1 * h1) / (infoSamples * (infoSamples - 1))) * 10000.0);

		return infos;
	}
	
	/* increaseContrast
	 * normalize the brightness of the pixels and then threshold. */
	public static void increaseContrast(int[] allPixels, int width, int height, int y1, int y2) {
		
		int minR = 255;
		int maxR = 0;
		int minG = 255;
		int maxG = 0;
		int minB = 255;
		int maxB = 0;
		
		for (int i = y1 * width; i < y2 * width; i++ ) {
			int pixel = allPixels[i];
		    int r = Color.red(pixel);
		    int g = Color.green(pixel);
		    int b = Color.blue(pixel);
		    if (r > maxR) {
		    	maxR = r;
		    }
		    if (r < minR) {
		    	minR = r;
		    }
		    if (g > maxG) {
		    	maxG = g;
		    }
		    if (g < minG) {
		    	minG = g;
		    }
		    if (b > maxB) {
		    	maxB = b;
		    }
		    if (b < minB) {
		    	minB = b;
		    }
		}
		
		for (int i = y1 * width; i < y2 * width; i++) {
			int pixel = allPixels[i];
			int r = Color.red(pixel);
			int g = Color.green(pixel);
			int b = Color.blue(pixel);
			// Each channel must vary across the rows, otherwise this integer division throws
			// ArithmeticException.
			r = (r - minR) * 255 / (maxR - minR);
			g = (g - minG) * 255 / (maxG - minG);
			b = (b - minB) * 255 / (maxB - minB);
			// Alpha is a luminance with weights 2/6 red, 3/6 green, 1/6 blue. Example: pure red
			// 255 gives alpha 85.
			allPixels[i] = Color.argb((r + r + g + g + g + b) / 6, r, g, b);
		}

		// Adjust Alpha level
		int top = y1 + (y2 - y1) / 4;
		int bottom = (y2 * 3 + y1) / 4;
		
		// Fifteen strips of width / 15; the width % 15 rightmost columns are left untouched.
		int xw = width / 15;
		
		int minAlpha = 255;
		int maxAlpha = 0;
		
		for (int x = 0; x < 15; x++) {
			
			minAlpha = 255;
			maxAlpha = 0;
			
			for (int y = top; y < bottom; y++) {
				for (int i = x * xw; i < x * xw + xw; i++) {
					int pixelPos = y * width + i;
					int a = Color.alpha(allPixels[pixelPos]);
					if (a < minAlpha) {
						minAlpha = a;
					}
					if (a > maxAlpha) {
						maxAlpha = a;
					}
				}
			}
			
 			for (int y = y1; y < y2; y++) {
				for (int i = x * xw; i < x * xw + xw; i++) {
					int pixelPos = y * width + i;
					int pixel = allPixels[pixelPos];
					int a = Color.alpha(pixel);
					// Rows outside the measured band can map below 0 or above 255; the threshold
					// at 105 still sends them to 0 or 255. A strip with a single alpha value, such
					// as a blank margin, keeps its own level.
					if (maxAlpha > minAlpha) a = 255 * (a - minAlpha) / (maxAlpha - minAlpha);
					if (a > 105) {
						a = 255;
					} else {
						a = 0;
					}
					allPixels[pixelPos] = Color.argb(a, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
				}
			}
		}
	}
	
	/* determineRotation
	 * Determine the rotation of a bitmap area.
	 */
	public static double determineRotation(Bitmap myBitmap, int x1, int y1, int x2, int y2) {
		
		int w = myBitmap.getWidth();
		int h = myBitmap.getHeight();
		
		int [] allPixels = getPixels(myBitmap);
		
		// x2 and y2 reach getBrightCount as the area width and height.
		return determineRotation(allPixels, w, h, x1, y1, x2, y2);
	}
	
	/* determineRotation
	 * Try small rotations of the area and keep the one that gives the most bright lines.
	 * This routine returns the rotation from the normal horizontal.
	 */
	static public double determineRotation(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2) {
		// Step starts at 2.5 degrees and halves each pass (2.5, 1.25, 0.625), so the result stays
		// within about 4.4 degrees of horizontal. A side wins only if it beats both the current
		// angle and the other side.
		double rotationSlope = Math.PI / 72.0;
		double rotationAngle = 0;
		
		for (int i = 0; i < 3; i++) {
			int maxEdgeCount = getBrightCount(allPixels, width, height, x1, y1, x2, y2, rotationAngle);
			int edgeCountLeft = getBrightCount(allPixels, width, height, x1, y1, x2, y2, rotationAngle + rotationSlope);
			int edgeCountRight = getBrightCount(allPixels, width, height, x1, y1, x2, y2, rotationAngle - rotationSlope);
			if ((edgeCountLeft > maxEdgeCount) && (edgeCountRight < edgeCountLeft)) {
				rotationAngle += rotationSlope;
			} else if ((edgeCountRight > maxEdgeCount) && (edgeCountLeft < edgeCountRight)) {
				rotationAngle -= rotationSlope;
			}
			rotationSlope /= 2.0;
		}
		return rotationAngle;
	}
	
	/* extractCharacters
	 * from a rectangular line, extract the characters into separate bitmaps
	 * in bitmap [bitmapIndex to bitmapIndex + blockNum].
	 */
	public static Boolean extractCharacters(int[] allPixels, int width, int height, int x1, int y1, int lineWidth,
			int lineHeight, Bitmap[] bitmaps, int bitmapIndex, int blockNum) {
	
		// Modifies allPixels before the histogram is built, so the histogram sees the bolded
		// pixels.
		boldenIfNeeded(allPixels, width, height, x1, y1, lineWidth, lineHeight);
		
		float [] histo = hHisto(allPixels, width, height, x1, y1, lineWidth, lineHeight, true, true, false);
		
		binarize(histo, blockNum);
		
		// Expected pitch of one character. Example: lineWidth 600 with blockNum 8 gives 75.
		int countdistNormal = lineWidth / blockNum;
		int newSlot = 0;
		int oldSlot = 0;
		int blockPos = 0;
		for (int i = 0; i < histo.length - countdistNormal; ) {
			
			newSlot = findHistoChange(histo, true, true, i);
			if (newSlot < 0) {
				break;
			}
			
			if (oldSlot != 0) {
				// A start more than 1.25 pitches after the previous one is pulled back to exactly
				// one pitch after it.
				if ((newSlot - oldSlot) > 5 * countdistNormal / 4) {
					newSlot = oldSlot + countdistNormal;
				}
			}
			
			if (oldSlot != 0) {
				// A start closer than 0.75 pitch advances the previous start by one pitch instead
				// of taking newSlot.
				if ((newSlot - oldSlot) < 3 * countdistNormal / 4) {
					oldSlot = oldSlot + countdistNormal;
				} else {
					oldSlot = newSlot; 
				}
			} else {
				oldSlot = newSlot; 
			}
			
			int newSlot2 = findHistoChange(histo, true, false, oldSlot + countdistNormal / 3);
			if (newSlot2 < 0) {
				break;
			}
			
			// Character width is forced to 0.8 pitch when longer than a pitch or shorter than half
			// a pitch.
			if (newSlot2 - oldSlot > countdistNormal) {
				newSlot2 = oldSlot + 8 * countdistNormal / 10;
			}
			
			if (newSlot2 - oldSlot < countdistNormal / 2) {
				newSlot2 = oldSlot + 8 * countdistNormal / 10;
			}
			
			// Crops from one pixel before the start, adds a sixth of a pitch, and demands at least
			// 40% of a pitch in width and 50% in height. The loop is not bounded by blockNum, so
			// bitmaps needs room for every part found.
			bitmaps[bitmapIndex + blockPos] = ImageUtils.getCroppedBitmap(allPixels, width, height, x1 + oldSlot - 1, y1, newSlot2 - oldSlot + countdistNormal / 6, lineHeight, 40 * countdistNormal / 100, 50 * countdistNormal / 100);
			i = newSlot2 + countdistNormal / 8;
			blockPos++;
		}
		
		if (blockPos != blockNum) {
			String error = blockPos + " parts found in line, expected " + blockNum;
		}
		
		// True only for exactly blockNum parts; slots already filled stay filled either way.
		return (blockPos == blockNum);
	}
    
	/* 
	 * Cut an area out of a bitmap and recycle the original.
	 */
	public static Bitmap extractImage(Bitmap originalImage, int x, int y, int width, int height) {
		
		// Width and height are clamped to the image edge. The original is recycled, so callers
		// must not use it afterwards.
		Bitmap image = Bitmap.createBitmap(originalImage, x, y, x + width > originalImage.getWidth() ? originalImage.getWidth() - x : width, y + height > originalImage.getHeight() ? originalImage.getHeight() - y : height);
		// The whole of an immutable bitmap comes back as the same object, which stays.
		if (image != originalImage) originalImage.recycle();
		return image;
	}
    
	/**
	 * Given a histogram (array of floats between 0 and 1) locate a block boundary with
	 * as the function name indicates a change with gray from dark to bright. The width
	 * indicates how the transition should take place.
	 */
	static public int findBrightSlot(float[] histo, Boolean axisOfRotation, int minBrightSlotCount, int startPos) {
		
		// Walk immediately to the first dark slot
		int maxHisto = histo.length - 1;
		if (!axisOfRotation) {
			startPos = maxHisto - startPos;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		// Running dark and bright levels start at 0.5 and move a tenth of the way toward each new
		// extreme; their midpoint separates bright from dark. Example: a value of 1.0 lifts
		// maxCurrent from 0.5 to 0.55.
		float minCurrent = 0.5f;
		float maxCurrent = 0.5f;
		int minSlotCount = 0;
		int maxSlotCount = 0;
		int lastSlot = -1;
		for (int i = startPos; i <= maxHisto; i++) {
			float hVal = histo[i];
			if (!axisOfRotation) {
				hVal = histo[maxHisto - i];
			}
			
			if (hVal < minCurrent) {
				minCurrent = (minCurrent * 9.0f + hVal) / 10.0f;
			}
			if (hVal > maxCurrent) {
				maxCurrent = (maxCurrent * 9.0f + hVal) / 10.0f;
			}

			if (hVal > (maxCurrent + minCurrent) / 2.0f) {
				// Bright slot
				maxSlotCount++;
				if (maxSlotCount > 8) {
					minSlotCount = 0;
				}
				if (maxSlotCount >= minBrightSlotCount) {
					if (lastSlot > 0) {
						if (axisOfRotation) {
							return lastSlot;
						} else {
							return maxHisto - lastSlot;
						}
					}
				}
			} else {
				// Dark slot
				minSlotCount++;
				// More than 8 dark slots mark a candidate edge; it is returned once
				// minBrightSlotCount bright slots follow. Since lastSlot must be above 0, slot 0
				// is never returned. -1 means no edge.
				if (minSlotCount > 8) {
					lastSlot = i;
					maxSlotCount = 0;
				}
			}
		}
		return -1;
	}
    
	/* findDarkRanges
	 * Given a histogram (array of floats between 0 and 1) locate the left and right
	 * boundaries of the dark block ranges. Both are -1 if no range was found.
	 */
	static public int[] findDarkRanges(float[] histo, int bxc) {
		
		// Length scale for all searches: a thirteenth of the histogram. Results are [left, right],
		// or -1 in both when any step fails.
		int bxcHalf = histo.length / 13;
		
		int[] blockLeftRight = new int[2];
		
		// Block is from left to right originally.
		blockLeftRight[0] = histo.length / 4;
		blockLeftRight[1] = histo.length / 4;
		
		// Dark slot first
		int darkSlot = findDarkSlot(histo, true, bxcHalf, blockLeftRight[0] - 15);
		if (darkSlot < 0) {
			darkSlot = findDarkSlot(histo, true, bxcHalf, blockLeftRight[0] / 2);
		}
		if (darkSlot < 0) {
			blockLeftRight[0] = -1;
			blockLeftRight[1] = -1;
			return blockLeftRight;
		}
		blockLeftRight[0] = darkSlot;
		
		// Find bright slot after darkSlot.
		int brightSlot = findBrightSlot(histo, true, bxcHalf / 3, darkSlot);
		if (brightSlot < 0) {
			brightSlot = findBrightSlot(histo, true, bxcHalf / 5, darkSlot);
		}
		if (brightSlot < 0) {
			blockLeftRight[0] = -1;
			blockLeftRight[1] = -1;
			return blockLeftRight;
		}
		blockLeftRight[1] = brightSlot;
	
		// Find dark slot after brightSlot.
		darkSlot = findDarkSlot(histo, true, bxcHalf, blockLeftRight[1]);
		// A following dark slot counts only within two bxcHalf of the current right edge;
		// otherwise the search switches to scanning from the right end.
		if (darkSlot < 1 || darkSlot > (blockLeftRight[1] + bxcHalf * 2)) {
			// Block from right to left.
			// Dark slot first (from right to left)
			darkSlot = findDarkSlot(histo, false, bxcHalf, blockLeftRight[0]);
			if (darkSlot < 0) {
				blockLeftRight[0] = -1;
				blockLeftRight[1] = -1;
				return blockLeftRight;
			}
			// Find bright slot after darkSlot.
			brightSlot = findBrightSlot(histo, false, bxcHalf / 3, darkSlot);
			if (brightSlot < 0) {
				blockLeftRight[0] = -1;
				blockLeftRight[1] = -1;
				return blockLeftRight;
			}
			blockLeftRight[0] = brightSlot;
			if (bxc == 2) {
				return blockLeftRight;
			}
	
			// Then branch left again
			// Dark slot again
			darkSlot = findDarkSlot(histo, true, bxcHalf, blockLeftRight[1]);
			if (darkSlot < 1 || darkSlot > (blockLeftRight[1] + bxcHalf * 2)) {
				// Dark slot last try (from right to left)
				darkSlot = findDarkSlot(histo, false, bxcHalf, blockLeftRight[0]);
				if (darkSlot < 0) {
					blockLeftRight[0] = -1;
					blockLeftRight[1] = -1;
					return blockLeftRight;
				}
				
				// Find bright slot after darkSlot.
				brightSlot = findBrightSlot(histo, false, bxcHalf / 3, darkSlot);
				if (brightSlot < 0) {
					blockLeftRight[0] = -1;
					blockLeftRight[1] = -1;
					return blockLeftRight;
				}
				blockLeftRight[0] = brightSlot;
				return blockLeftRight;
			}
		} else {
			// Find bright slot after darkSlot.
			brightSlot = findBrightSlot(histo, true, bxcHalf / 3, darkSlot);
			if (brightSlot < 0) {
				blockLeftRight[0] = -1;
				blockLeftRight[1] = -1;
				return blockLeftRight;
			}
			blockLeftRight[1] = brightSlot;
			if (bxc == 2) {
				return blockLeftRight;
			}
			// Then branch right again (from left to right) Second time
			// dark slot second
			darkSlot = findDarkSlot(histo, true, bxcHalf, blockLeftRight[1]);
			if (darkSlot < 1 || darkSlot > (blockLeftRight[1] + bxcHalf * 2)) {
				// Dark slot third (from right to left)
				darkSlot = findDarkSlot(histo, false, bxcHalf, blockLeftRight[0]);
				if (darkSlot < 0) {
					blockLeftRight[0] = -1;
					blockLeftRight[1] = -1;
					return blockLeftRight;
				}
				
				// Find bright third slot after last darkSlot.
				brightSlot = findBrightSlot(histo, false, bxcHalf / 3, darkSlot);
				if (brightSlot < 0) {
					blockLeftRight[0] = -1;
					blockLeftRight[1] = -1;
					return blockLeftRight;
				}
				blockLeftRight[0] = brightSlot;
				return blockLeftRight;
			}
		}
		
		// Find last brightSlot after second darkSlot.
		brightSlot = findBrightSlot(histo, true, bxcHalf / 3, darkSlot);
		if (brightSlot < 0) {
			blockLeftRight[0] = -1;
			blockLeftRight[1] = -1;
			return blockLeftRight;
		}
		blockLeftRight[1] = brightSlot;
		
		return blockLeftRight;
	}
    
	/**
	 * Given a histogram (array of floats between 0 and 1) locate a block boundary which
	 * (as the function name indicates) produces a transition from bright to dark. The
	 * width indicates how the transition must take place.
	 */
	static public int findDarkSlot(float[] histo, Boolean axisOfRotation, int minDarkSlotCount, int startPos) {
		
		// For right block walk to last dark slot. For left block walk to the first dark slot.
		int maxHisto = histo.length - 1;
		if (!axisOfRotation) {
			startPos = maxHisto - startPos;
		}
		float minCurrent = 0.5f;
		float maxCurrent = 0.5f;
		int maxSlotCount = 0;
		int minSlotCount = 0;
		int lastSlot = -1;
		int counter = 0;
		for (int i = startPos; i <= maxHisto; i++) {
			
			float hVal = histo[i];
			if (!axisOfRotation) {
				hVal = histo[maxHisto - i];
			}
			
			if (hVal < minCurrent) {
				minCurrent = (minCurrent * 9.0f + hVal) / 10.0f;
			}
			if (hVal > maxCurrent) {
				maxCurrent = (maxCurrent * 9.0f + hVal) / 10.0f;
			}
			
			if (hVal < (maxCurrent + minCurrent) / 2.0f) {
				// Dark slot
				maxSlotCount++;
				if (maxSlotCount > 8) {
					minSlotCount = 0;
				}
				if (maxSlotCount >= minDarkSlotCount) {
					if (lastSlot > 0) {
						if (axisOfRotation) {
							return lastSlot;
						} else {
							return maxHisto - lastSlot;
						}
					}
				}
				counter = 0;
			} else {
				minSlotCount++;
				counter++;
				// A bright slot becomes the candidate after more than 3 bright with fewer than 3
				// dark, or after more than 10 bright in a row; any dark slot resets that run.
				if ((minSlotCount > 3) && (maxSlotCount < 3) || counter > 10) {
					lastSlot = i;
					maxSlotCount = 0;
				}
			}
		}
		return -1;
	}
    
	/* findHistoChange
	 * Given a histogram (array of floats between 0 and 1) locate the slot which
	 * (as the function name indicates) produces a transition. The width melange
	 * indicates how the transition must take place and how long it can be.
	 */
	static public int findHistoChange(float[] histo, Boolean axisOfRotation, Boolean lowToHigh, int startPos) {
	
		float hVal = 0;
		float h1 = 0;
		float h2 = 0;
		float h3 = 0;
		int maxHisto = histo.length - 1;
		// Spacing of the four sample points: one slot per 1000, at least 1. Example: 2501 slots
		// give 2.
		int melange = maxHisto / 1000;
		if (melange < 1) {
			melange = 1;
		}
		// startPos is given in forward coordinates and mirrored here; the result is mirrored back,
		// so callers always work with forward indices.
		if (!axisOfRotation) {
			startPos = maxHisto - startPos;
		}
		// Stops 4 * melange before the end so the furthest sample stays inside the array in both
		// directions.
		for (int i = startPos; i <= maxHisto - 4 * melange; i++) {
			hVal = histo[i];
			h1 = histo[i + melange];
			h2 = histo[i + melange * 2];
			h3 = histo[i + melange * 3];
			if (!axisOfRotation) {
				hVal = histo[maxHisto - i];
				h1 = histo[maxHisto - i - melange];
				h2 = histo[maxHisto - i - melange * 2];
				h3 = histo[maxHisto - i - melange * 3];
			}
			if (lowToHigh) {
				// With lowToHigh true this matches a fall along the scan direction: a value above
				// 0.4 that drops by at least 0.3 to below 0.66 over three steps of melange, never
				// rising unless it is already under 0.3. The false branch is the mirror, a rise.
				if (hVal > 0.4 && hVal >= h1 && (h1 >= h2 || h2 < 0.3) && (h2 >= h3 || h3 < 0.3) && h3 < 0.66 && h3 <= (hVal - 0.3)) {
					// Transition found
					if (axisOfRotation) {
						return i;
					} else {
						return maxHisto - i;
					}
				}
			} else {
				if (hVal < 0.6 && hVal <= h1 && (h1 <= h2 || h2 > 0.7) && (h2 <= h3 || h3 > 0.7) && h3 > 0.4 && h3 >= (hVal + 0.3)) {
					// Transition found
					if (axisOfRotation) {
						return i;
					} else {
						return maxHisto - i;
					}
				}
			}
		}
		return -1;
	}
    
	/* getBrightCount
	 * Run through the image and count the lines of pixels which should be bright if the picture is
	 * rotated at angle. By running this function at various angles, you can find the best angle.
	 */
	private static int getBrightCount(int[] allPixels, int width, int height, int x1, int y1, int areaWidth, int areaHeight, double angle) {

		int lineCount = 0;
	
		double slope = Math.atan(angle);
	
		// Samples every second row and every eighth column; only the green channel is tested.
		for (int y = y1; y < y1 + areaHeight - 1; y += 2) {
	
			int pixcount = 0;
			
			for (int x = x1; x < x1 + areaWidth - 1; x += 8) {
				
				int pixy = (int) (y + (x - x1) * slope);
				if (pixy >= height) {
					pixy = height - 1;
				}
				if (pixy < 0) {
					pixy = 0;
				}
				int pixel = allPixels[(pixy) * width + x];
				if (Color.green(pixel) > 127) {
					pixcount++;
				}
			}
			// A row counts when nearly all samples are bright. Example: areaWidth 800 needs more
			// than 98 of about 100 samples.
			if (pixcount > areaWidth * 98 / 100 / 8) {
				lineCount++;
			}
		}
		return lineCount;
	}

	/* getCroppedBitmap
	 * Given a rectangular area, get the largest rectangle that can be cut from the original 
	 * in order to remove the surrounding blankness. 
	 */
	public static Bitmap getCroppedBitmap(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2, int minwidth, int minheight) {
		
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		float [] histo = null;
		int i = 0;
	
		// x2 and y2 are the area width and height here.
		histo = hHisto(allPixels, width, height, x1, y1, x2, y2, true, true, false);
	
		// Find left
		for (i = 2; (i < histo.length - 3) && ((histo[i] > 0.85f) || (histo[i - 1] > 0.85f) || (histo[i - 2] > 0.85f)); i++) {
		}
		// Skips from the left while any of the last three slots is above 0.85.
		left = i - 2;
		if (left < 0) {
			left = 0;
		}
		// Find right
		for (i = histo.length - 3; (i > left) && ((histo[i] > 0.85f) || (histo[i + 1] > 0.85f) || (histo[i + 2] > 0.85f)); i--) {
		}
		right = i + 2;
		if (right - left < minwidth) {
			right = left + minwidth;
		}
		if (right >= histo.length) {
			right = histo.length - 1;
		}
	
		histo = vHisto(allPixels, width, height, x1, y1, x2, y2, true, true);
	
		// Find top
		for (i = 2; (i < histo.length - 3) && ((histo[i] > 0.85f) || (histo[i - 1] > 0.85f) || (histo[i - 2] > 0.85f)); i++) {
		}
		top = i - 2;
		if (top < 0) {
			top = 0;
		}
		// Check if s is bright from the middle to the left.
		int backtrack = histo.length / 2;
		while ((backtrack > 2) && ((histo[backtrack] < 0.85f) || (histo[backtrack - 1] < 0.85f) || (histo[backtrack - 2] < 0.85f))) {
			backtrack--;
		}
		if (backtrack > top) {
			top = backtrack - 2;
		}
		
		if (top < 0) {
			top = 0;
		}
		// Find bottom
		for (i = histo.length - 3; (i > top) && ((histo[i] > 0.85f) || (histo[i + 1] > 0.85f) || (histo[i + 2] > 0.85f)); i--) {
		}
		bottom = i + 2;
		if (bottom - top < minheight) {
			bottom = top + minheight;
		}
		if (bottom >= histo.length) {
			bottom = histo.length - 1;
		}
		// Check if s is bright from the middle to the right.
		backtrack = histo.length / 2;
		while (backtrack < histo.length - 2 && ((histo[backtrack] < 0.85f) || (histo[backtrack + 1] < 0.85f) || (histo[backtrack + 2] < 0.85f))) {
			backtrack++;
		}
		// If right end does not cut in the middle of the histogram and it is more than half the area height away from the top
		if (backtrack < bottom && backtrack - top > y2 / 2) { 
			bottom = backtrack + 2;
		}
		if (bottom >= histo.length) {
			bottom = histo.length - 1;
		}
	
		if ((right - left < 1) || (bottom - top < 1)) {
			// Final picture size is not useful
			setToAlpha(allPixels, width, height, x1, y1, x2, y2);
			return bitmapFromPixels(allPixels, width, height, x1, y1, x1 + x2 - 1, y1 + y2 - 1);
		}
	
		// setToAlpha rewrites the area in allPixels to grey, so callers see the change. The +1s
		// turn inclusive edges into the exclusive ends bitmapFromPixels takes.
		setToAlpha(allPixels, width, height, x1, y1, x2, y2);
		return bitmapFromPixels(allPixels, width, height, x1 + left, y1 + top, x1 + right + 1, y1 + bottom + 1);
	}

	/* getLines
	 * From a given rectangular area, get the top and bottom edges of 
	 * up to three lines of characters.
	 */
	public static int[] getLines(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2) {
		
		int[] lines = new int[6];
		
		float [] histo = vHisto(allPixels, width, height, x1, y1, x2, y2, true, true);
		
		Boolean axisOfRotation = false;
		
		// Scans from the bottom up: a fall going upward marks the lower edge of a text line and
		// the following rise marks its upper edge, so endPoint is above startPoint.
		int startPoint = findHistoChange(histo, axisOfRotation, true, histo.length - 1);
		
		int counter = 0;
		
		while (startPoint > 30) {
			if (startPoint < 0) {
				break;
			}
			int endPoint = findHistoChange(histo, axisOfRotation, false, startPoint);
			if (endPoint < 0) {
				break;
			}
			int nextStartPoint = findHistoChange(histo, axisOfRotation, true, endPoint);
			// Only bands taller than a tenth of the area count as lines. Each stored pair is top
			// minus 5 and bottom plus 5 in absolute rows; at most three pairs fit, and unused
			// entries stay 0.
			if ((startPoint - endPoint) > histo.length / 10) {
				lines[counter++] = y1 + endPoint - 5;
				lines[counter++] = y1 + startPoint + 5;
				if (counter >= 6) {
					return lines;
				}
			}
			startPoint = nextStartPoint;
		}
		
		return lines;
	}
    
	/* 
	 * Get pixels from the image
	 */
	public static int[] getPixels(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		// Row-major with stride width; every method here indexes pixel (x, y) as y * width + x.
		int[] allPixels = new int[width * height];

		image.getPixels(allPixels, 0, width, 0, 0, width, height);
		
		return allPixels;
	}

	/* hHisto
	 * Histogram of the alpha values of each column of the area, between 0 and 1.
	 */
	static public float[] hHisto(int[] allPixels, int width, int height, int left, int top, int width00, int height00, Boolean doNormalize, Boolean tightCrop, Boolean middleThird) {
	
		float histo[] = new float[width00];
		float hMax = 0;
		float hMin = 255;
		final int minInvisible = 60;
		
		int offAlphaLimit;
		// Near-transparent pixels (alpha 60 or less) add nothing, and enough of them halve a
		// column: 1% of the height above 100, else 2%, at least 2. Example: height 300 gives 3.
		if (height00 > 100) {
			offAlphaLimit =  height00 / 100;
		} else {
			offAlphaLimit = height00 / 50;
		}
		
		if (middleThird) {
			offAlphaLimit = offAlphaLimit * 2 / 3;
		}
	
		if (offAlphaLimit <= 1) {
			offAlphaLimit = 2;
		}
		
		for (int i = 0; i < width00; i++) {
			
			int offAlphaCount = 0;
			float average = 0;
	
			for (int j = 0; j < height00; j++) {
	
				// If middleThird, skip the middle third
				if (middleThird) {
					if (j >= height00 / 3 && j <= height00 * 2 / 3) {
						continue;
					}
				}
	
				int alphaValue = Color.alpha(allPixels[(top + j) * width + left + i]);
				if (tightCrop && (alphaValue <= minInvisible)) {
					offAlphaCount++;
				} else {
					average += alphaValue;
				}
			}
			// Normalize to between 0 and 1
			average = average / (((middleThird) ? height00 * 2 / 3 : height00) * 255.0f);
			if (offAlphaCount >= offAlphaLimit) {
				average = average / 2.0f;
			}
			// Find min and max (for normalizing range).
			if (average < hMin) {
				hMin = average;
			}
			if (average > hMax) {
				hMax = average;
			}
			histo[i] = average;
			if ((histo[i] < 0.0f) || (histo[i] > 1)) {
				String error = "*** Invalid histo value " + histo[i];
			}
		}
	
		// Recalc contrast in histo
		if (doNormalize) {
			float hCurrent = hMax - hMin;
			// A flat histogram divides by 1, so every value becomes 0.
			if (hCurrent == 0) {
				hCurrent = 1;
			}
			for (int i = 0; i < width00; i++) {
				float hValue = (histo[i] - hMin) / hCurrent;
				if (hValue < 0.0f) {
					hValue = 0;
				}
				if (hValue > 255) {
					hValue = 255;
				}
				histo[i] = hValue;
			}
			// Smooths one-slot spikes more than 0.4 from both neighbours; it works in place, so
			// the left neighbour is already smoothed.
			for (int i = 1; i < width00 - 1; i++) {
				float val = histo[i];
				float tooLight = val + 0.4f;
				float tooDark = val - 0.4f;
				float valueRight = histo[i + 1];
				float valueLeft = histo[i - 1];
				if ((valueRight > tooLight) && (valueLeft > tooLight)) {
					histo[i] = (valueRight + valueLeft) / 2.0f;
				} else if ((valueRight < tooDark) && (valueLeft < tooDark)) {
					histo[i] = (valueRight + valueLeft) / 2.0f;
				}
			}
		}
	
		return histo;
	}

	public static Bitmap resizeBitmap(Bitmap image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		float scaleWidth = 1;
		// A newHeight of 0 scales by width; otherwise height decides and newWidth is ignored. One
		// factor for both axes keeps the aspect ratio. Example: 1000x500 to width 500 gives
		// 500x250.
		if (newHeight == 0) {
			scaleWidth = ((float) newWidth) / width;
		} else {
			scaleWidth = ((float) newHeight) / height;
		}
		
		// Resize
		Matrix resizeMatrix = new Matrix();
		resizeMatrix.postScale(scaleWidth, scaleWidth);  
		
		Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, resizeMatrix, false);
		
		// An immutable bitmap already at the size comes back as the same object, which stays.
		if (resizedBitmap != image) image.recycle();
		
		return resizedBitmap;
	}

	/* 
	 * Rotate an image.
	 */
	public static Bitmap rotateImage(Bitmap original, float degrees) {
		
		Matrix rotationMatrix = new Matrix(); 
		rotationMatrix.postRotate(degrees);
		Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), rotationMatrix, true);

		// The original is recycled, unless an immutable one comes back unturned as the same
		// object; only the returned bitmap may be used.
		if (rotatedBitmap != original) original.recycle();

		return rotatedBitmap;
	}

	/* setToAlpha
	 * set to grey, transparency level.
	 */
	public static void setToAlpha(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2) {
		
		for (int y = y1; y < y1 + y2; y++) {
			for (int x = x1; x < x1 + x2; x++) {
				int xpos = y * width + x;
				int pixel = allPixels[xpos];
				// All four channels take the old alpha. Example: alpha 200 gives 0xC8C8C8C8.
				pixel = Color.alpha(pixel);
				allPixels[xpos] = Color.argb(pixel, pixel, pixel, pixel);
			}
		}
	}

	/* setToColor
	 * fill with the given color, or make the pixels opaque if r is negative.
	 */
	public static void setToColor(int[] allPixels, int width, int height, int x1, int y1, int x2, int y2, int r, int g, int b) {
		
		for (int y = y1; y < y1 + y2; y++) {
			for (int x = x1; x < x1 + x2; x++) {
				int xpos = y * width + x;
				// A negative r keeps each colour and sets alpha to 255; g and b are then ignored.
				if (r >= 0) {
					allPixels[xpos] = Color.rgb(r, g, b);
				} else {
					int pixel = allPixels[xpos];
					allPixels[xpos] = Color.argb(255, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
				}
			}
		}
	}
	
	/* vHisto
	 * Histogram of the alpha values of each row of the area, between 0 and 1.
	 */
	public static float[] vHisto(int[] allPixels, int width, int height, int left, int top, int width00, int height00, Boolean doNormalize, Boolean tightCrop) {
		
		float histo[] = new float[height00];
	
		float hMin = 255;
		float hMax = 0;
		
		final int minInvisible = 60;
	
		// Unlike hHisto there is no floor of 2 and the test is strict. Example: width 40 gives 0,
		// so one transparent pixel halves a row.
		int offAlphaLimit = (width00 > 100) ? (width00 / 100) : width00 / 50;
		for (int i = 0; i < height00; i++) {
			int offAlphaCount = 0;
			float average = 0;
	
			for (int j = 0; j < width00; j++) {
				int alphaValue = Color.alpha(allPixels[(top + i) * width + left + j]);
				if (tightCrop && (alphaValue <= minInvisible)) {
					offAlphaCount++;
				} else {
					average += alphaValue;
				}
			}
			// Normalize to between 0 and 1
			average = average / (width00 * 255.0f);
			if (offAlphaCount > offAlphaLimit) {
				average = average / 2.0f;
			}
	
			if (average < hMin) {
				hMin = average;
			}
			if (average > hMax) {
				hMax = average;
			}
			histo[i] = average;
			if ((histo[i] < 0.0f) || (histo[i] > 1)) {
				String error = "*** Invalid histo value " + histo[i];
			}
		}
		// Recalc contrast in histo
		if (doNormalize) {
			float hCurrent = hMax - hMin;
			if (hCurrent == 0) {
				hCurrent = 1;
			}
			for (int i = 0; i < height00; i++) {
				float hValue = (histo[i] - hMin) / hCurrent;
				if (hValue < 0.0f) {
					hValue = 0;
				}
				if (hValue > 255) {
					hValue = 255;
				}
				histo[i] = hValue;
			}
			for (int i = 1; i < height00 - 1; i++) {
				float val = histo[i];
				float tooLight = val + 0.4f;
				float tooDark = val - 0.4f;
				float valueRight = histo[i + 1];
				float valueLeft = histo[i - 1];
				if ((valueRight > tooLight) && (valueLeft > tooLight)) {
					histo[i] = (valueRight + valueLeft) / 2.0f;
				} else if ((valueRight < tooDark) && (valueLeft < tooDark)) {
					histo[i] = (valueRight + valueLeft) / 2.0f;
				}
			}
		}
	
		return (histo);
	}
}
