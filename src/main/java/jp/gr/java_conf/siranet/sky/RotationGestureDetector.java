/*
 * Turns two-finger move events into rotation steps. Each event measures the angle of the line from
 * the first pointer to the second and reports the change since the last event, along with the
 * midpoint. Any other event resets the stored state.
 */
package jp.gr.java_conf.siranet.sky;

import android.view.MotionEvent;

public class RotationGestureDetector {
	public interface RotationListener {
		public boolean onRotate(float deltaAngle, float focusX, float focusY);
	}

	private float lastAngle;
	private float lastDeltaX = 0;
	private float lastDeltaY = 0;
	private RotationListener listener;

	public RotationGestureDetector(RotationListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getPointerCount() != 2) || (event.getActionMasked() != MotionEvent.ACTION_MOVE)) {
			lastDeltaX = 0;
			lastDeltaY = 0;
			lastAngle = 0;
			return false;
		}

		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		float a = (float) Math.atan2(dy, dx);

		boolean ret = true;
		// Skips the first move after a reset, and any move where a stored delta is exactly zero.
		if ((lastDeltaX != 0) && (lastDeltaY != 0)) {
			// Wraps the change into [-π, π]; a raw 6.2 rad becomes about -0.083.
			ret = listener.onRotate((float) Math.IEEEremainder(a - lastAngle, 2 * Math.PI), x, y);
		}

		lastDeltaX = dx;
		lastDeltaY = dy;
		lastAngle = a;

		return ret;
	}
}
