/*
 * Loads an image from the classpath into a row-major float array holding each pixel's lowest byte
 * (blue in the ARGB int) divided by 255, then returns bilinear samples at fractional pixel
 * coordinates. setSmooth only changes how later sample calls blend.
 */
package talvoto.btaweather.util;

import talvoto.btaweather.BTAWeather;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageSampler {
	private final float[] data;
	private final int width;
	private final int height;

	private boolean smooth;
	private final String path;

	public ImageSampler(String path) {
		this.path = path;

		BufferedImage image = null;

		// 1) Try thread context classloader
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);

		// 2) Try our own classloader (mod classloader)
		if (is == null) {
			is = ImageSampler.class.getClassLoader().getResourceAsStream(path);
		}

		// 3) Try class-relative lookup with the leading slash toggled
		if (is == null) {
			// Class-relative lookup treats a leading slash as absolute, so toggling it tries the
			// other form of the path.
			String alt = path.startsWith("/") ? path.substring(1) : "/" + path;
			is = ImageSampler.class.getResourceAsStream(alt);
		}

		if (is != null) {
			try {
				image = ImageIO.read(is);
				is.close();
			} catch (IOException e) {
				BTAWeather.LOGGER.warn("Failed to read image: " + path, e);
			}
		} else {
			BTAWeather.LOGGER.warn("Cloud map NOT FOUND: " + path);
		}

		if (image == null) {
			BTAWeather.LOGGER.error("ImageSampler FALLBACK to 1x1 black for: " + path);
			// A fresh TYPE_INT_ARGB image is all zero, so every later sample returns 0 instead of
			// failing.
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}

		this.width = image.getWidth();
		this.height = image.getHeight();
		this.data = new float[width * height];

		int[] rgb = new int[data.length];
		image.getRGB(0, 0, width, height, rgb, 0, width);

		for (int i = 0; i < data.length; i++) {
			data[i] = (rgb[i] & 0xFF) / 255.0f;
		}

		BTAWeather.LOGGER.info("ImageSampler loaded: " + path + " (" + width + "x" + height + ")");
	}

	public ImageSampler setSmooth(boolean smooth) {
		this.smooth = smooth;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Blends the four pixels around (x, z); the array lookups rely on MathUtil.wrap giving an
	 * index within 0..width-1 and 0..height-1.
	 */
	public float sample(double x, double z) {
		int x1 = floor(x);
		int z1 = floor(z);
		int x2 = MathUtil.wrap(x1 + 1, width);
		int z2 = MathUtil.wrap(z1 + 1, height);

		// Taken before x1 is wrapped so the fraction stays in [0,1): x = -0.25 gives x1 = -1 and
		// dx = 0.75.
		float dx = (float)(x - x1);
		float dz = (float)(z - z1);

		x1 = MathUtil.wrap(x1, width);
		z1 = MathUtil.wrap(z1, height);

		float a = data[z1 * width + x1];
		float b = data[z1 * width + x2];
		float c = data[z2 * width + x1];
		float d = data[z2 * width + x2];

		if (smooth) {
			dx = MathUtil.smoothStep(dx);
			dz = MathUtil.smoothStep(dz);
		}

		float ab = a + dx * (b - a);
		float cd = c + dx * (d - c);
		return ab + dz * (cd - ab);
	}

	/**
	 * Casting truncates toward zero, so negative non-integers step down one: -1.5 casts to -1,
	 * which is above -1.5, giving -2, while -3.0 stays -3.
	 */
	private static int floor(double v) {
		int i = (int) v;
		return v < i ? i - 1 : i;
	}
}
