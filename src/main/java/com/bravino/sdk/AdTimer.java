package com.bravino.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Counts down one ad's display time by posting a single delayed message. The no-argument Handler
 * binds to the Looper of the thread that constructs this timer, so that thread must have one.
 */
public class AdTimer {


	/**
	 * Important Waiting times
	 */
	/** 30 seconds */
	public static final long TIME_IMAGE_AD = 30*1000;
	/** 8 seconds */	
	public static final long TIME_TEXT_AND_QA = 8*1000;
	/** 3 seconds, display time after an answer has been selected */
	public static final long DELAY_ANSWER = 3*1000;
	/** 3 seconds, display time after the CFA view has been closed */
	public static final long DELAY_CFA_OPEN = 3*1000;


	private boolean mIsRunning = false;
	private TimeHandler mTimeHandler;
	private OnAdTimerListener mOnAdChangeListener;

	/**
	 * Call back interface, to send information to the outside
	 */
	public interface OnAdTimerListener{

		/**
		 * When the timer has stopped being invoked manually
		 */
		public void onTimerStopped();
		/**
		 * When the timer has started being invoked manually
		 * @param displayTime	time the ad will display
		 */
		public void onTimerStarted(long displayTime);
		/**
		 * When the timer has finished displaying an ad
		 */
		public void onTimerFinished();
		/**
		 * When the timer has been rescheduled
		 * @param displayTime	new time the ad will display
		 */
		public void onTimeChanged(long displayTime);
	}

	public AdTimer() {

		mTimeHandler = new TimeHandler();

	}

	public void startTimer(long time){
		mTimeHandler.startTimer(time);
	}

	public void stopTimer(){
		mTimeHandler.stopTimer();
	}

	public void setNewTime(long time){
		mTimeHandler.setNewTime(time);
	}

	/**
	 * Internal Handler, as the timer is only accessible through its methods
	 */
	private class TimeHandler extends Handler{

		// Sending Messages to handler
		private final int MSG_TIMER=0;

		public void startTimer(long time) {

			// Clearing the pending message first keeps at most one countdown queued, so a restart
			// replaces the old deadline instead of firing onTimerFinished twice.
			removeMessages(MSG_TIMER);

			sendEmptyMessageDelayed(MSG_TIMER,time);

			mIsRunning=true;
			if(mOnAdChangeListener!=null)
				mOnAdChangeListener.onTimerStarted(time);

		}

		public void stopTimer() {

			removeMessages(MSG_TIMER);

			// A stopped timer keeps its running state until it runs out, so a load that ends while
			// the ad is paused holds its question instead of showing it.
			if(mOnAdChangeListener!=null)
				mOnAdChangeListener.onTimerStopped();

		}

		public void setNewTime(long newTime) {

			removeMessages(MSG_TIMER);

			sendEmptyMessageDelayed(MSG_TIMER,newTime);

			mIsRunning=true;
			if(mOnAdChangeListener!=null)
				mOnAdChangeListener.onTimeChanged(newTime);
		}

		@Override
		public void handleMessage(Message msg) {

			// onTimerFinished fires only while running and only when a listener is set; the timer
			// counts as stopped before it fires, so a load it starts does not wait for it.
			boolean wasRunning=mIsRunning;
			mIsRunning=false;
			if(wasRunning&&mOnAdChangeListener!=null)
				mOnAdChangeListener.onTimerFinished();

		}


	}


	public void pause() {

	}


	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * May be null. Every callback checks for null, so the timer still runs without a listener.
	 */
	public void setOnAdChangeListener(OnAdTimerListener mOnAdChangeListener) {
		this.mOnAdChangeListener = mOnAdChangeListener;
	}

}
