/*
 * Drives a frame loop on the Android message queue. start picks the step's sign, calls onStart and
 * runs the first step at once; each FrameTicker run then calls onStep and reposts itself every 16
 * ms (1000 / 60 in integer division) while the listener's hasMore returns true. The listener, not
 * this class, tracks progress and decides when to finish. stop cancels the queued frame, and a
 * listener must be set before start.
 */
package com.bradeno.manager1.component;

import android.os.Handler;
import android.os.Message;

/**
 * Steps a listener by a fixed amount on each frame until it reports no more.
 */
class ScrollAnimator {
	// speed default 7
	private static int DEFAULT_SPEED = 7;
	// frame delay in ms
	private static int FRAME_DELAY = 1000 / 60;

	private static int MSG_WHAT = 0x100;

	private AnimateListener listener;
	private int step;
	private int endValue;
	private int startValue;
	private boolean running = false;
	private int speed = DEFAULT_SPEED;
	/**
	 * A Handler built without a Looper argument binds to the calling thread's Looper, so frames
	 * run on the thread that created this animator.
	 */
	private FrameHandler handler = new FrameHandler();

	private ScrollAnimator() {
	}

	static ScrollAnimator newInstance() {
		return new ScrollAnimator();
	}

	ScrollAnimator setAnimateListener(AnimateListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					"onAnimateListener can not be null");
		}

		this.listener = listener;
		return this;
	}

	/**
	 * The two values set only the sign and speed sets the size: at default speed start(0, 100)
	 * steps +7, start(100, 0) steps -7, and equal values call onEnd without onStart.
	 */
	void start(int toXDelta, int fromXDelta) {
		// A frame still queued from an earlier run would step the listener a second time each frame.
		handler.removeMessages(MSG_WHAT);
		running = true;
		this.endValue = toXDelta;
		this.startValue = fromXDelta;
		this.step = speed;
		if (startValue > endValue) {
			step = Math.abs(speed);
		} else if (startValue < endValue) {
			step = -Math.abs(speed);
		} else {
			// nothing to animate
			running = false;
			listener.onEnd();
			return;
		}

		listener.onStart();
		new FrameTicker().run();
	}

	void stop() {
		running = false;
		handler.removeMessages(MSG_WHAT);
	}

	public void setSpeed(int speed) {
		if (speed <= 0) {
			this.speed = DEFAULT_SPEED;
		} else {
			this.speed = speed;
		}
	}

	interface AnimateListener {
		void onStart();

		void onStep(int step);

		boolean hasMore();

		void onEnd();
	}

	class FrameTicker implements Runnable {
		@Override
		public void run() {
			if (running) {
				listener.onStep(step);
				if (listener.hasMore()) {
					scheduleNext();
				} else {
					stop();
					listener.onEnd();
				}
			}
		}

		private void scheduleNext() {
			Message message = handler.obtainMessage();
			message.what = MSG_WHAT;
			message.obj = this;
			handler.sendMessageDelayed(message, FRAME_DELAY);
		}
	}

	private static class FrameHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WHAT && msg.obj != null) {
				Runnable r = (Runnable) msg.obj;
				r.run();
			}
		}
	}
}
