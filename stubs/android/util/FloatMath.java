/*
 * Stand-in for android.util.FloatMath, which the Android SDK dropped after API 22: the classic
 * dial calls cos and sin, LinePageIndicator calls ceil; each is computed in double and narrowed
 * to float.
 */
package android.util;

public class FloatMath {
	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float ceil(float value) {
		return (float) Math.ceil(value);
	}
}
