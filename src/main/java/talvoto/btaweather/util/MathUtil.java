package talvoto.btaweather.util;

/**
 * Small float and int helpers shared by the samplers, renderers and mixins.
 */
public final class MathUtil {
	private MathUtil() {}

	public static float clamp(float v, float min, float max) {
		// A NaN fails both tests and is returned unchanged.
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Blends from a at t = 0 to b at t = 1; t comes first, as every caller passes it.
	 */
	public static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	/**
	 * Hermite ease 3t^2 - 2t^3 for t in 0..1: flat at both ends, so bilinear samples lose their
	 * creases at texel edges.
	 */
	public static float smoothStep(float t) {
		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * Wraps value into [0, size), negatives too: -1 gives size - 1.
	 */
	public static int wrap(int value, int size) {
		// Java's % keeps the dividend's sign: -1 % 16 is -1, which becomes 15. A size of 0 throws
		// ArithmeticException.
		int r = value % size;
		return r < 0 ? r + size : r;
	}
}
