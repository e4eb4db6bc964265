/*
 * Service that shows one ad as a floating overlay window above other apps, with a second
 * full-screen window while the ad is expanded. The first start builds the view, adds the collapsed
 * window and loads the ad; while that view exists, later starts do nothing. Dragging moves the
 * window by changing the shared mParams, a release snaps it to an edge, and a touch without
 * movement counts as a click. onDestroy stops loading and removes whichever windows are attached.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class PopUpAdService extends Service {
	public static final String EXTRA_SPACE_ID = "space_id";
	public static final String EXTRA_TESTING = "testing";
	/**
	 * Static and read only when a view is built, so it must be set before the service starts; it
	 * is shared by every instance.
	 */
	private static AdListener mListener;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private PopUpAdView mAdView;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against a second overlay when the service is started again.
		if (mAdView != null) {
			return Service.START_NOT_STICKY;
		}
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		mAdView = new PopUpAdView(this, intent.getStringExtra(EXTRA_SPACE_ID)) {
			private int mTouchX, mTouchY, mStartX, mStartY;
			private boolean mMoved;

			@Override
			protected boolean onDrag(View v, MotionEvent ev) {
				// Offsets are measured from the DOWN point in raw screen coordinates, so the
				// window moving under the finger does not skew them. Example: DOWN at 10,10 and
				// MOVE at 170,200 give dx 160 and dy 190.
				int dx = (int) ev.getRawX() - mTouchX;
				int dy = (int) ev.getRawY() - mTouchY;
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTouchX = (int) ev.getRawX();
					mTouchY = (int) ev.getRawY();
					mStartX = mParams.x;
					mStartY = mParams.y;
					mMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Once either offset passes the touch slop, |= keeps mMoved true for the rest
					// of the gesture, so moving back near the start does not turn it into a tap.
					mMoved |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
					if (mMoved) {
						// The target is the window's start position plus the offset; a window
						// starting at 0,0 goes to 160,190 in the example.
						moveTo(mStartX + dx, mStartY + dy);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mMoved) {
						Point edge = getEdgePoint(mParams.x, mParams.y);
						moveTo(edge.x, edge.y);
					} else {
						// A release without a drag counts as a click on the ad.
						v.performClick();
					}
					break;
				}
				// Consuming every event, DOWN included, keeps the rest of the gesture coming to
				// this view.
				return true;
			}

			@Override
			protected boolean onChange() {
				// The expanded view gets its own MATCH_PARENT window with no flags, so unlike the
				// collapsed one it can take focus; collapsing removes that window.
				if (isExpand()) {
					mWindowManager.addView(getExtendedView(), newParams(
							WindowManager.LayoutParams.MATCH_PARENT, 0));
				} else {
					mWindowManager.removeView(getExtendedView());
				}
				return true;
			}
		};
		mAdView.setAdListener(mListener);
		mAdView.setTesting(intent.getBooleanExtra(EXTRA_TESTING, false));
		// The collapsed window wraps its content and is FLAG_NOT_FOCUSABLE, so keys and focus stay
		// with the app below.
		mParams = newParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// mParams must exist before this add and before any drag, because onDrag and moveTo read
		// it.
		mWindowManager.addView(mAdView, mParams);
		mAdView.loadAd();
		return Service.START_NOT_STICKY;
	}

	private WindowManager.LayoutParams newParams(int size, int flags) {
		// Android O and later require TYPE_APPLICATION_OVERLAY for overlays, and older versions
		// use TYPE_PHONE; both need the overlay permission.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE, flags,
				PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
		// arithmetic assumes.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		return params;
	}

	private void moveTo(int x, int y) {
		mParams.x = x;
		mParams.y = y;
		mWindowManager.updateViewLayout(mAdView, mParams);
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.stopLoading();
			mWindowManager.removeView(mAdView);
			// Removed only while attached, because removeView throws for a view the WindowManager
			// does not hold.
			if (mAdView.getExtendedView().getParent() != null) {
				mWindowManager.removeView(mAdView.getExtendedView());
			}
		}
		super.onDestroy();
	}

	public static void setAdListener(AdListener listener) {
		mListener = listener;
	}
}
