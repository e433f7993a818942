package com.evlebex.bite4bite;

/**
 * Colour sums of camera preview frames, for the heart-rate meter.
 */
public class ImageProcessing
{
	/**
	 * Converts each pixel of an NV21 frame (the full-size Y plane, then V and U interleaved at half
	 * resolution) to RGB in 0..255, and puts the frame's sum of each channel in element 0.
	 */
	public static void decodeYUV420SPtoRGBSum(byte[] yuv, int width, int height, float[] red, float[] green, float[] blue)
	{
		double r = 0, g = 0, b = 0;
		for (int row = 0; row < height; row++)
		{
			// The V/U rows follow the width*height Y bytes, one row per two pixel rows: at
			// 640x480, row 3 reads from 307200 + 640 = 307840.
			int uvRow = width * height + (row / 2) * width;
			for (int col = 0; col < width; col++)
			{
				float y = 1.164f * ((yuv[row * width + col] & 0xff) - 16);
				// col & ~1 gives the pair's even index, V first then U; & 0xff reads the byte
				// unsigned.
				float v = (yuv[uvRow + (col & ~1)] & 0xff) - 128;
				float u = (yuv[uvRow + (col & ~1) + 1] & 0xff) - 128;
				r += clamp(y + 1.596f * v);
				g += clamp(y - 0.813f * v - 0.391f * u);
				b += clamp(y + 2.018f * u);
			}
		}
		// A 640x480 sum reaches 78,336,000, past a float's exact 16,777,216, so the stored sum is
		// rounded.
		red[0] = (float) r;
		green[0] = (float) g;
		blue[0] = (float) b;
	}

	private static float clamp(float channel)
	{
		return Math.max(0, Math.min(255, channel));
	}
}
