/*
 * Shows a floating ad with two states: a small collapsed tile (icon and caption over a translucent
 * shadow) and a full-size expanded panel that holds an AdWebView. loadAd builds a request URL from
 * the space id and device parameters and runs an AdRequest. Its responseHandler fills in the icon
 * and HTML, makes the view visible and calls show. AdWebView's onLoad then marks the ad ready.
 * Taps switch between extendAds and shrinkAds, and AdStatus property changes become AdListener
 * callbacks only once the ad is ready. onExpand, onDrag and onChange are empty protected hooks,
 * and getExtendedView exposes the expanded panel, which this class never adds to itself.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

class PopUpAdView extends FrameLayout implements Ad {
	private static final String TAG = "[TorviTo]PopUpAdView";
	/**
	 * Passed to every AdRequest this class creates.
	 */
	private static int REQUEST_CODE = 2;
	/**
	 * A URL template whose %s is filled with mSpaceId in loadAd. Device parameters are then
	 * appended with "&". This one is used only after setTesting(true).
	 */
	private static String mTestUrl = "http://www.testhub.example/sdk/?act=get_ad&sid=%s&os=android";
	private static String mBaseUrl = "http://www.ads.example/get_ad/?sid=%s&os=android";
	private boolean mTesting = false;
	/**
	 * Set true only by the web view's onLoad, and cleared when loadAd starts or a response fails.
	 * Every AdListener callback from AdStatus changes is gated on it.
	 */
	private boolean mReady = false;
	/**
	 * Set by show and cleared by hide. "showed" is reported only when this and mReady are both
	 * true.
	 */
	private boolean mShow = false;
	private final Context mContext;
	private final String mSpaceId;

	private FrameLayout mWrapperView;
	private FrameLayout mShrinkView;
	private FrameLayout mShadowView;
	private ImageView mIconView;
	private TextView mInfo;

	private FrameLayout mExtendView;
	private FrameLayout mAdsWrapperView;
	private AdWebView mWebview;

	private AdStatus mAdStatus;
	private AdRequest mAdRequest;
	private AdListener mAdListener = null;
	private AdResult mAdResult;

	/**
	 * These three hold dp values until init converts them to pixels in place, so init must run
	 * exactly once. At density 2.0, 48dp becomes 96px, 10dp becomes 20px and 3dp becomes 6px.
	 */
	private int mIconSize = 48;
	private int mMargin = 10;
	private int mShadowMargin = 3;
	private int mBackgroundColor;
	private boolean mIsExpanded = false;
	/**
	 * Collapsed tile size in pixels, derived in init. With the density 2.0 numbers, the width is
	 * 96 + 20*2 = 136 and the height is 136 + 28 = 164.
	 */
	private int mShrinkHeight = 0;
	private int mShrinkWidth = 0;

	/**
	 * On HTTP 200 it stores the result, fills the icon and the web view, and shows the view. Any
	 * other status becomes a failure callback. Exceptions raised while applying a result are
	 * caught here and never propagate.
	 */
	private ResponseInterface responseHandler = new ResponseInterface() {
		@Override
		public void onResponse(AdResult result) {
			try {
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:

					// Must be stored before the web view can report a click, because that click
					// handler reads the tracker link from mAdResult.
					mAdResult = result;

					mIconView.setImageBitmap(mAdResult.getAppIcon());
					mWebview.setHtml(mAdResult.getAds());
					// The view has been INVISIBLE since initShrink, so it appears only after a
					// successful response.
					PopUpAdView.this.setVisibility(View.VISIBLE);
					show();
					break;
				default:
					// A failed load leaves the ad not ready. The listener receives the server's
					// status and message wrapped in an AdErrorCode.
					mReady = false;
					AdErrorCode adErrorCode = new AdErrorCode(result.status,
							result.message);
					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), adErrorCode);
					}
					break;
				}
			} catch (Exception e) {
			}
		}

	};

	private Ad getAd() {
		return this;
	}

	private void hide() {
		// AdStatus "closed" turns into onDismissScreen, but only if the ad is ready and a listener
		// is set.
		mShow = false;
		mAdStatus.setClosed(true);
	}

	/**
	 * Toggles between the expanded and collapsed states and always reports the tap as handled.
	 */
	protected boolean onClick() {
		if (!mIsExpanded) {
			extendAds();
		} else {
			shrinkAds(false);
		}
		return true;
	}

	private void init() {
		Log.d(TAG, "init with space id:" + mSpaceId);

		// The conversions must come before the tile sizes below, because those sums use the pixel
		// values.
		mShadowMargin = convertDpToPx(mShadowMargin);
		mIconSize = convertDpToPx(mIconSize);
		mMargin = convertDpToPx(mMargin);
		mShrinkWidth = mIconSize + mMargin * 2;
		// The extra 14dp leaves room for the caption under the icon.
		mShrinkHeight = mShrinkWidth + convertDpToPx(14.0f);
		mBackgroundColor = Color.parseColor("#232323");
		initShrink();
		initExtend();
		mAdStatus = new AdStatus();
		// Only the names "clicked", "closed" and "showed" are mapped to callbacks; any other
		// property name is ignored.
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					String propertyName = evt.getPropertyName();
					if (mReady && mAdListener != null) {
						if (propertyName.equals("clicked")) {
							if (mAdListener != null) {
								mAdListener.onLeaveApplication(getAd());
							}
						} else if (propertyName.equals("closed")) {
							if (mAdListener != null) {
								mAdListener.onDismissScreen(getAd());
							}
						} else if (propertyName.equals("showed")) {
							if (mAdListener != null) {
								mAdListener.onPresentScreen(getAd());
							}
						}
					}
				} catch (Exception e) {
				}
			}

		});
		// Created up front so that loadAd can inspect its AsyncTask status on the first call.
		mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
	}

	@SuppressLint("RtlHardcoded")
	private void initShrink() {
		FrameLayout.LayoutParams params = new LayoutParams(mShrinkWidth
				+ mShadowMargin, mShrinkHeight + mShadowMargin);
		params.gravity = Gravity.BOTTOM;
		mWrapperView = new FrameLayout(mContext);
		mWrapperView.setLayoutParams(params);
		addView(mWrapperView);

		params = new LayoutParams(mShrinkWidth, mShrinkHeight);
		params.leftMargin += mShadowMargin;
		params.topMargin += mShadowMargin;
		mShadowView = new FrameLayout(mContext);
		mShadowView.setBackgroundColor(mBackgroundColor);
		// setAlpha exists only from API 11, so on older devices the shadow stays opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mShadowView.setAlpha(0.3f);
		}
		mShadowView.setLayoutParams(params);

		addView(mShadowView);
		params = new LayoutParams(mShrinkWidth, mShrinkHeight);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.bottomMargin += mShadowMargin;
		params.rightMargin += mShadowMargin;
		mShrinkView = new FrameLayout(mContext);
		mShrinkView.setBackgroundColor(mBackgroundColor);
		mShrinkView.setLayoutParams(params);
		mWrapperView.addView(mShrinkView);

		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.bottomMargin += mMargin / 2;
		mInfo = new TextView(mContext);
		mInfo.setText(" try this!");
		mInfo.setTextColor(Color.WHITE);
		mInfo.setTypeface(null, Typeface.BOLD);
		mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
		mInfo.setEnabled(false);
		mInfo.setLayoutParams(params);
		mShrinkView.addView(mInfo);
		params = new LayoutParams(mIconSize, mIconSize);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.topMargin += mMargin;
		params.leftMargin += mMargin;
		params.rightMargin += mMargin;
		mIconView = new ImageView(mContext);
		mIconView.setEnabled(false);
		mIconView.setLayoutParams(params);
		mShrinkView.addView(mIconView);

		// Taps on the collapsed tile toggle the state. The touch listener installed next delegates
		// to onDrag, and because the default onDrag returns false, normal click handling still
		// runs.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PopUpAdView.this.onClick();
			}
		});
		enableListener(true);

		// Stays hidden until responseHandler gets a successful response.
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * The ads wrapper is inset by mMargin on every side. The shadow's insets are shifted by
	 * mShadowMargin toward the bottom-right: with a 20px margin and a 6px shadow, the shadow's top
	 * and left are 26 and its bottom and right are 14, so it shows 6px below and to the right.
	 */
	private void initExtend() {

		mExtendView = new FrameLayout(mContext);
		FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		shadowParams.bottomMargin += mMargin - mShadowMargin;
		shadowParams.topMargin += mMargin + mShadowMargin;
		shadowParams.leftMargin += mMargin + mShadowMargin;
		shadowParams.rightMargin += mMargin - mShadowMargin;
		FrameLayout extendShadowView = new FrameLayout(mContext);
		extendShadowView.setBackgroundColor(mBackgroundColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			extendShadowView.setAlpha(0.3f);
		}
		extendShadowView.setLayoutParams(shadowParams);

		FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		adsParams.bottomMargin += mMargin;
		adsParams.topMargin += mMargin;
		adsParams.leftMargin += mMargin;
		adsParams.rightMargin += mMargin;
		mAdsWrapperView = new FrameLayout(mContext);
		mAdsWrapperView.setLayoutParams(adsParams);
		mAdsWrapperView.setBackgroundColor(mBackgroundColor);

		mWebview = new AdWebView(mContext);
		mWebview.setListener(new AdsHandleInterface() {

			@Override
			public boolean onClose() {
				shrinkAds(true);
				return true;
			}

			@Override
			public boolean onClick() {
				// The activity flag FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a
				// Service rather than an Activity. The click is recorded after the view is
				// collapsed and the link is opened.
				shrinkAds(true);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(mAdResult.getTrackerLink()));
				mContext.startActivity(intent);
				mAdStatus.setClicked(true);
				return true;
			}

			@Override
			public void onLoad() {
				// responseHandler calls show right after setHtml, so show usually runs before
				// loading finishes and reports "showed" as false. This line then reports it as
				// true. mReady is set first so the status listener passes its readiness check.
				mReady = true;
				mAdStatus.setShowed(mShow && mReady);
				if (mAdListener != null) {
					mAdListener.onReceiveAd(getAd());
				}
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mWebview.setLayoutParams(params);
		// The web view is initialised and made touchable before it is attached to the wrapper.
		mWebview.init();
		mWebview.enableTouch();
		mAdsWrapperView.addView(mWebview);

		mExtendView.addView(mAdsWrapperView);
		mExtendView.addView(extendShadowView);

		// The shadow was added after the wrapper, so without this it would draw over the ad.
		mAdsWrapperView.bringToFront();

		// Tapping the expanded panel outside the web view also toggles the state.
		mExtendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopUpAdView.this.onClick();
			}
		});
	}

	protected FrameLayout getExtendedView() {
		return mExtendView;
	}

	public PopUpAdView(Context context, String id) {
		super(context);
		this.mContext = context;
		this.mSpaceId = id;
		// init reads mContext and mSpaceId, so both must be assigned before it runs.
		init();
	}

	/**
	 * With true, the ad is marked closed and PopUpAdService is stopped with State 0. With false,
	 * the collapsed tile is brought back to the front, its drag listener is restored and the
	 * onChange hook runs.
	 */
	public void shrinkAds(boolean isClosed) {
		mIsExpanded = false;
		if (isClosed) {
			hide();
			mContext.stopService(new Intent(mContext, PopUpAdService.class)
					.putExtra("State", 0));
		} else {
			bringToFront();
			enableListener(true);
			onChange();
		}
	}

	public void extendAds() {
		mIsExpanded = true;
		// The drag listener is removed while expanded. Expanding also counts as a click, so a
		// ready ad reports onLeaveApplication.
		enableListener(false);
		onExpand();
		mAdStatus.setClicked(true);
		onChange();
	}

	protected void onExpand() {

	}

	protected Point getExpandLowestPoint() {
		// Returns a point one full screen height above the origin.
		int height = getScreenSize().y;
		return new Point(0, -height);
	}

	/**
	 * Snaps x to the nearer side edge and clamps y inside the screen. With width 1080, a tile
	 * width of 136, a margin of 20 and a shadow of 6, the threshold is (1080-136)/2 = 472. So
	 * x=300 becomes 20, and x=600 becomes 1080-136-20-6 = 918. The usable height is the screen
	 * height minus 25dp.
	 */
	protected Point getEdgePoint(int x, int y) {
		int height = getScreenSize().y - convertDpToPx(25.0f);
		int width = getScreenSize().x;
		Log.d(TAG, "screensize:" + width + "X" + height);
		if (x < (width - mShrinkWidth) / 2) {
			x = mMargin;
		} else {
			x = width - mShrinkWidth - mMargin - mShadowMargin;
		}
		if (y < mMargin) {
			y = mMargin;
		} else if (y > height - mMargin - mShrinkHeight) {
			y = height - mMargin - mShrinkHeight - mShadowMargin;
		}
		return new Point(x, y);
	}

	protected boolean onDrag(View v, MotionEvent ev) {
		return false;
	}

	protected boolean onChange() {
		return false;
	}

	private int convertDpToPx(final float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Returns (0,0) when the context is neither an Activity nor a Service, because no display is
	 * looked up.
	 */
	private Point getScreenSize() {
		Display display = null;
		if (mContext instanceof Activity) {
			display = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay();
		} else if (mContext instanceof Service) {
			display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		Point size = new Point();
		if (display != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				size.x = dm.widthPixels;
				size.y = dm.heightPixels;
			}
		}
		return size;
	}

	private void enableListener(boolean isEnable) {
		if (isEnable) {
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					return onDrag(v, ev);
				}
			});
		} else {
			setOnTouchListener(null);
		}
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void loadAd() {
		// Each load starts from a clean state: the ad is not ready and the AdStatus flags are
		// reset.
		mReady = false;
		mAdStatus.reset();
		DeviceInfo info = AdUtils.getDeviceInfo();
		// If device info is not available yet, AdUtils fetches it and onload calls loadAd again.
		if (AdUtils.isDeviceInfoReady()) {
			String url;
			if (mTesting) {
				url = String.format(mTestUrl, mSpaceId);
			} else {
				url = String.format(mBaseUrl, mSpaceId);
			}
			// Each device parameter is appended as given, prefixed with "&" and not encoded here.
			String[] params = info.toArray("ad");
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					url += "&" + params[i];
				}
			}

			// An AsyncTask can run only once, so a finished request is replaced. A request that is
			// still RUNNING is left alone, which makes a call during an in-flight load a no-op.
			if (mAdRequest.getStatus() == AsyncTask.Status.FINISHED) {
				mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
			}
			if (mAdRequest.getStatus() == AsyncTask.Status.PENDING) {
				// The request task can only be executed once
				mAdRequest.execute(url);
			}
		} else {
			AdUtils utils = new AdUtils() {

				@Override
				public void onload() {
					loadAd();
				}
			};
			utils.request(mContext);
		}

	}

	@Override
	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	@Override
	public void stopLoading() {
		// Aborts both the pending request and any page the web view is still loading.
		mAdRequest.abort();
		mWebview.stopLoading();
	}

	@Override
	public void show() {
		mShow = true;
		mAdStatus.setShowed(mShow && mReady);
	}

	@Override
	public void setTesting(boolean test) {
		mTesting = test;
	}

	public boolean isExpand() {
		return mIsExpanded;
	}

}
