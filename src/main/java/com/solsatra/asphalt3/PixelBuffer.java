/*
 * Holds a width-by-height pixel array in row-major order, one int per pixel; the format argument
 * is not stored. The TextureImage constructor shares that image's array, so writes show in the
 * image. setPixelsRgb packs tightly packed RGB byte triples into opaque alpha-red-green-blue ints,
 * and the rectangle must lie inside the buffer.
 */
package com.solsatra.asphalt3;

public class PixelBuffer {
	public static int ALPHA = 96;
	public static int LUMINANCE = 97;
	public static int LUMINANCE_ALPHA = 98;
	public static int RGB = 99;
	public static int RGBA = 100;
	public int[] pixels;
	public int width;
	public int height;

	public PixelBuffer(int format, int width, int height) {
		pixels = new int[width * height];
		this.width = width;
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public PixelBuffer(int format, Object target) {
		pixels = ((TextureImage) target).pixels;
		width = ((TextureImage) target).width;
		height = ((TextureImage) target).height;
	}

	public void setPixelsRgb(int x, int y, int w, int h, byte[] pixels) {
		for (int i = x; i < x + w; ++i)
			for (int j = y; j < y + h; ++j) {
				int px = i - x;
				int py = j - y;
				int index = (py * w + px) * 3;

				int r = pixels[index + 0] & 0xFF;
				int g = pixels[index + 1] & 0xFF;
				int b = pixels[index + 2] & 0xFF;

				this.pixels[j * width + i] = 0xFF << 24 | r << 16 | g << 8 | b;
			}
	}
}
