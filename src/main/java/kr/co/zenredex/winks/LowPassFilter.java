/*
 * Exponential smoothing with static state shared by all callers: alpha = 2/(1+2), about 0.667, so
 * each pass moves two thirds toward the new sample.
 */
package kr.co.zenredex.winks;

public class LowPassFilter {

	private static float value = 0.0f;
	private static float dt = 2.0f; //time-base
	private static float RC = 1.0f; //Timeconstant
	private static float alpha = dt / (RC+dt);

	public static void set(float v) {
		value = v;
	}

	public static float pass(float v) {
		value = alpha * v + (1-alpha) * value;
		return value;
	}
}
