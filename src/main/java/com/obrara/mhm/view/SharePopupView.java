/*
 * Shows a popup of share targets for one image file and sends each tap to a matching sharing path.
 * The constructor inflates the layout, fills two messenger slots with whichever of KakaoTalk and
 * WhatsApp are installed, and wires the buttons to a single click listener. That listener disables
 * the buttons, runs the chosen share (an Intent chooser, a ShareManager upload after an optional
 * sign-in, or a background wallpaper change) and hides the popup, which tells the cancel listener.
 * The file path must be set with setShareFileName before a button is pressed, and wallpaper
 * results come back through a Handler.
 */
package com.obrara.mhm.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.flickr.FlickrUploader;

import java.io.File;
import java.io.IOException;

public class SharePopupView extends RelativeLayout {

	private static final String TAG = SharePopupView.class.getSimpleName();

	/**
	 * Message codes the wallpaper thread posts to mHandler so that its result is handled on the
	 * Handler's thread.
	 */
	private static final int CHANGE_WALLPAPER_COMPLETE = 1;
	private static final int CHANGE_WALLPAPER_FAIL = 2;

	private Context mContext;
	private RelativeLayout mRoot;
	private LinearLayout mEmail;
	private LinearLayout mCopy;
	private LinearLayout mFacebook;
	private LinearLayout mTwitter;
	private LinearLayout mCyworld;
	private LinearLayout mMe2day;
	private LinearLayout mTumblr;
	private LinearLayout mFlickr;
	private LinearLayout mWallpaper;
	/**
	 * Two messenger slots, indexed in parallel with mMessengerIcon and mMessengerText; which app
	 * fills a slot depends on what is installed, not on the index.
	 */
	private LinearLayout[] mMessengerApp;
	private ImageButton[] mMessengerIcon;
	private TextView[] mMessengerText;
	private CustomTypefaceButton mCancel;

	/**
	 * Number of slots filled so far and the index of the next free slot; the constructor raises it
	 * from 0 up to at most 2.
	 */
	private int mMessengerAppCount = 0;

	/**
	 * Path of the image every share action reads; used by the share methods whenever they run, so
	 * it must be set before any tap.
	 */
	private String mShareFileName;
	private PopupViewCancelListener mCancelListener;
	private IndicatorListener mIndicatorListener;
	private WallpaperListener mWallpaperListener;

	/***** 버튼 클릭 리스너 *****/
	OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Every share branch hides the popup and disables the buttons after starting its
			// share, so a second tap cannot start another share while one is running.
			if (v.equals(mEmail)) {

				shareEmail();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mMessengerApp[0])) {

				// A slot's app is known only by its label, because KakaoTalk takes slot 0 when
				// installed and WhatsApp otherwise moves into slot 0; comparing with the string
				// resources picks the right share.
				String text = mMessengerText[0].getText().toString();

				if (text.equals(getResources().getString(R.string.popup_share_kakaotalk))) {
					shareKakaotalk();
				} else if (text.equals(getResources().getString(R.string.popup_share_whatsapp))) {
					shareWhatsapp();
				}

				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mMessengerApp[1])) {

				String text = mMessengerText[1].getText().toString();

				if (text.equals(getResources().getString(R.string.popup_share_kakaotalk))) {
					shareKakaotalk();
				} else if (text.equals(getResources().getString(R.string.popup_share_whatsapp))) {
					shareWhatsapp();
				}

				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mCopy)) {

				shareCopy();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mFacebook)) {

				shareFacebook();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mTwitter)) {

				shareTwitter();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mCyworld)) {

				shareCyworld();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mMe2day)) {

				shareMe2day();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mTumblr)) {

				shareTumblr();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mFlickr)) {

				shareFlickr();
				hideRootView();
				setClickableAllBtn(false);

			} else if (v.equals(mWallpaper)) {

				// Unlike the other branches, this one does not hide the popup here: mHandler hides
				// it once the background wallpaper thread reports success or failure.
				shareWallpaper();
				setClickableAllBtn(false);

			} else if (v.equals(mCancel)) {
				// Stops the root layout from consuming taps as it goes away, undoing any block set
				// through setBlockTouch.
				mRoot.setClickable(false);
				setClickableAllBtn(false);
				hideRootView();
			}
		}
	};

	/***** 핸들러 *****/
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Both branches hide the indicator before notifying the listener, then close the popup.
			if (msg.what == CHANGE_WALLPAPER_COMPLETE) {

				if (mIndicatorListener != null) {
					mIndicatorListener.hideActivityIndicator();
				}

				if (mWallpaperListener != null) {
					mWallpaperListener.WallpaperChangeComplete();
				}

				// The popup closes only after the listeners have been told, so the listeners still
				// see it as visible.
				hideRootView();

			} else if (msg.what == CHANGE_WALLPAPER_FAIL) {

				if (mIndicatorListener != null) {
					mIndicatorListener.hideActivityIndicator();
				}

				if (mWallpaperListener != null) {
					mWallpaperListener.WallpaperChangeFail();
				}

				hideRootView();

			}
		}
	};

	public SharePopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent and attached at the end of the constructor with addView, so
		// lookups run on the detached tree first.
		mRoot = (RelativeLayout) inflater.inflate(R.layout.share_popup_view_layout, null);

		mEmail = (LinearLayout) mRoot.findViewById(R.id.Email);
		mCopy = (LinearLayout) mRoot.findViewById(R.id.Copy);
		mFacebook = (LinearLayout) mRoot.findViewById(R.id.Facebook);
		mTwitter = (LinearLayout) mRoot.findViewById(R.id.Twitter);
		mCyworld = (LinearLayout) mRoot.findViewById(R.id.Cyworld);
		mMe2day = (LinearLayout) mRoot.findViewById(R.id.Me2day);
		mTumblr = (LinearLayout) mRoot.findViewById(R.id.Tumblr);
		mFlickr = (LinearLayout) mRoot.findViewById(R.id.Filckr);
		mWallpaper = (LinearLayout) mRoot.findViewById(R.id.Wallpaper);
		mMessengerApp = new LinearLayout[2];
		mMessengerApp[0] = (LinearLayout) mRoot.findViewById(R.id.MessengerApp1);
		mMessengerApp[1] = (LinearLayout) mRoot.findViewById(R.id.MessengerApp2);
		mMessengerIcon = new ImageButton[2];
		mMessengerIcon[0] = (ImageButton) mRoot.findViewById(R.id.MessengerApp1Icon);
		mMessengerIcon[1] = (ImageButton) mRoot.findViewById(R.id.MessengerApp2Icon);
		mMessengerText = new TextView[2];
		mMessengerText[0] = (TextView) mRoot.findViewById(R.id.MessengerApp1Text);
		mMessengerText[1] = (TextView) mRoot.findViewById(R.id.MessengerApp2Text);

		mCancel = (CustomTypefaceButton) mRoot.findViewById(R.id.Cancel);

		// Slots are filled in a fixed order, KakaoTalk then WhatsApp. For example, with only
		// WhatsApp installed, the KakaoTalk check adds nothing and WhatsApp lands in slot 0 with
		// the count ending at 1.
		mMessengerAppCount = 0;

		// 카카오톡 설치 확인
		try {
			Intent kakao = mContext.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
			if (kakao != null) {
				// Only a filled slot gets the click listener, so an empty slot never reaches the
				// messenger branches of onClick.
				mMessengerApp[mMessengerAppCount].setOnClickListener(mButtonClickListener);
				mMessengerApp[mMessengerAppCount].setClickable(true);
				mMessengerApp[mMessengerAppCount].setVisibility(View.VISIBLE);
				mMessengerIcon[mMessengerAppCount].setBackgroundResource(R.drawable.icon_kakaotalk);
				mMessengerText[mMessengerAppCount].setText(getResources().getString(R.string.popup_share_kakaotalk));

				mMessengerAppCount++;

			}
		} catch (Exception e) {
			// If the lookup throws, the slot at the current index is hidden and the count stays
			// the same, so the next app check can still take that index.
			mMessengerApp[mMessengerAppCount].setClickable(false);
			mMessengerApp[mMessengerAppCount].setVisibility(View.INVISIBLE);
		}

		// 왓츠앱 설치 확인
		try {
			Intent whatsapp = mContext.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
			if (whatsapp != null) {
				mMessengerApp[mMessengerAppCount].setOnClickListener(mButtonClickListener);
				mMessengerApp[mMessengerAppCount].setClickable(true);
				mMessengerApp[mMessengerAppCount].setVisibility(View.VISIBLE);
				mMessengerIcon[mMessengerAppCount].setBackgroundResource(R.drawable.icon_whatsapp);
				mMessengerText[mMessengerAppCount].setText(getResources().getString(R.string.popup_share_whatsapp));

				mMessengerAppCount++;

			}
		} catch (Exception e) {
			mMessengerApp[mMessengerAppCount].setClickable(false);
			mMessengerApp[mMessengerAppCount].setVisibility(View.INVISIBLE);
		}

		mEmail.setOnClickListener(mButtonClickListener);
		mCopy.setOnClickListener(mButtonClickListener);
		mFacebook.setOnClickListener(mButtonClickListener);
		mTwitter.setOnClickListener(mButtonClickListener);
		mCyworld.setOnClickListener(mButtonClickListener);
		mMe2day.setOnClickListener(mButtonClickListener);
		mTumblr.setOnClickListener(mButtonClickListener);
		mFlickr.setOnClickListener(mButtonClickListener);
		mWallpaper.setOnClickListener(mButtonClickListener);
		mCancel.setOnClickListener(mButtonClickListener);

		// Attaching mRoot last makes the fully wired tree this view's only child.
		addView(mRoot);
	}

	/*** 리스너 ***/
	public interface PopupViewCancelListener {
		public void onHidePopup();
	}

	/**
	 * The cancel listener is called each time the popup hides itself, whether after a share, a
	 * wallpaper result or Cancel.
	 */
	public void setCancelListener(PopupViewCancelListener listener) {
		mCancelListener = listener;
	}

	public interface IndicatorListener {
		public void showActivityIndicator();

		public void hideActivityIndicator();
	}

	public void setIndicatorListener(IndicatorListener listener) {
		mIndicatorListener = listener;
	}

	public interface WallpaperListener {
		public void WallpaperChangeComplete();

		public void WallpaperChangeFail();
	}

	public void setWallpaperListener(WallpaperListener listener) {
		mWallpaperListener = listener;
	}

	/**
	 * GONE removes the popup from layout as well as hiding it; callers reopen it by changing its
	 * visibility themselves.
	 */
	private void hideRootView() {
		setVisibility(View.GONE);
		if (mCancelListener != null) {
			mCancelListener.onHidePopup();
		}
	}

	/***** 공유 함수 *****/
	private void shareFlickr() {

		// With no Flickr sign-in, the upload waits for the authorization callback; only a result
		// of 1 starts it, and any other result ends the flow silently.
		setClickableAllBtn(false);

		if (ShareManager.getInstance().isFlickrSignIn() == false) {

			ShareManager.getInstance().signInFlickr(new FlickrUploader.FlickrAuthListener() {

				@Override
				public void authorizationComplete(int result) {
					if (1 == result) {
						ShareManager.getInstance().uploadToFlickr(mShareFileName);
					}
				}

			});

		} else {

			ShareManager.getInstance().uploadToFlickr(mShareFileName);

		}

	}

	private void shareTumblr() {

		setClickableAllBtn(false);

		if (ShareManager.getInstance().isTumblrSignIn() == false) {

			ShareManager.getInstance().signInTumblr(new OAuthManager.OAuthManagerListener() {

				@Override
				public void authorizationFail(OAuthManager auth, String message) {
					
				}

				@Override
				public void authorizationComplete(OAuthManager auth, String message) {
					// The file name is checked again inside the callback because the sign-in
					// finishes later; a null or blank name is only logged and nothing is uploaded.
					if (mShareFileName == null || mShareFileName.trim().length() == 0) {
						SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
					} else {
						ShareManager.getInstance().uploadToTumblr(mShareFileName);
					}
				}

			});

		} else {

			if (mShareFileName == null || mShareFileName.trim().length() == 0) {
				SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
			} else {
				ShareManager.getInstance().uploadToTumblr(mShareFileName);
			}

		}

	}

	private void shareMe2day() {

		setClickableAllBtn(false);

		// The upload is handed to ShareManager straight away, with no sign-in step and no check of
		// the file name here.
		ShareManager.getInstance().uploadToMe2day(mShareFileName);

	}

	private void shareCyworld() {

		setClickableAllBtn(false);

		if (ShareManager.getInstance().isCyworldSignIn() == false) {

			ShareManager.getInstance().signInCyworld(new OAuthManager.OAuthManagerListener() {

				@Override
				public void authorizationFail(OAuthManager auth, String message) {
					// A failure whose message is exactly "NO" shows a toast; any other failure
					// message is dropped without feedback.
					if (message.equals("NO")) {
						ToastManager.show(mContext, R.string.popup_share_cyworld_not_linked, Toast.LENGTH_LONG);
					}
				}

				@Override
				public void authorizationComplete(OAuthManager auth, String message) {
					if (mShareFileName == null || mShareFileName.trim().length() == 0) {
						SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
					} else {
						ShareManager.getInstance().uploadToCyworld(mShareFileName);
					}
				}

			});

		} else {

			if (mShareFileName == null || mShareFileName.trim().length() == 0) {
				SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
			} else {
				ShareManager.getInstance().uploadToCyworld(mShareFileName);
			}

		}

	}

	private void shareWallpaper() {

		setClickableAllBtn(false);

		// Setting the wallpaper runs off the calling thread, and its only channel back is
		// mHandler, which then hides the indicator and the popup.
		Thread t = new Thread() {

			@Override
			public void run() {
				try {

					WallpaperManager wm = WallpaperManager.getInstance(mContext);
					// The file is read as a bitmap through FileManager; a read or set IOException
					// posts CHANGE_WALLPAPER_FAIL rather than COMPLETE.
					wm.setBitmap(FileManager.getInstance().readFile(mShareFileName));
					mHandler.sendEmptyMessage(CHANGE_WALLPAPER_COMPLETE);

				} catch (IOException e1) {
					mHandler.sendEmptyMessage(CHANGE_WALLPAPER_FAIL);
				}
			}
		};

		// The indicator listener is used here without a null check, so setIndicatorListener must
		// have been called before the wallpaper button is pressed. The indicator is shown before
		// the thread starts, so the hide from mHandler always follows it.
		mIndicatorListener.showActivityIndicator();
		t.start();
	}

	private void shareFacebook() {

		setClickableAllBtn(false);

		ShareManager.getInstance().uploadToFacebook(mShareFileName);

	}

	private void shareCopy() {

		setClickableAllBtn(false);

		// If the file is missing, this returns without feedback, but the click handler still hides
		// the popup.
		File shareFile = new File(mShareFileName);

		if (shareFile.exists()) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
			intent.setType("image/jpeg");

			// The chooser lets the user pick any app that accepts an image/jpeg stream, using the
			// copy label as its title.
			mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.popup_share_copy)));
		}
	}

	private void shareEmail() {

		setClickableAllBtn(false);

		File shareFile = new File(mShareFileName);

		if (shareFile.exists()) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.popup_share_email));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
			// The message/rfc822 type limits the chooser to apps that handle mail, and the text
			// extra supplies a default message body.
			intent.setType("message/rfc822");

			mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.popup_share_mail)));
		}

	}

	private void shareKakaotalk() {

		setClickableAllBtn(false);

		File shareFile = new File(mShareFileName);

		if (shareFile.exists()) {

			try {

				// The install check is repeated at share time, since the app may have been removed
				// after the constructor filled its slot; a failed lookup or launch is swallowed.
				Intent kakao = mContext.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
				if (kakao != null) {

					Intent intent = new Intent(Intent.ACTION_SEND);
					// setPackage limits the send to KakaoTalk, so the chooser offers only that
					// app's targets.
					intent.setPackage("com.kakao.talk");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
					intent.setType("image/jpeg");

					mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.popup_share_kakaotalk)));

				}
			} catch (Exception e) {
			}
		}

	}

	private void shareWhatsapp() {

		setClickableAllBtn(false);

		File shareFile = new File(mShareFileName);

		if (shareFile.exists()) {

			try {

				Intent whatsapp = mContext.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
				if (whatsapp != null) {

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage("com.whatsapp");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
					intent.setType("image/jpeg");

					mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.popup_share_whatsapp)));

				}
			} catch (Exception e) {
			}
		}

	}

	private void shareTwitter() {

		setClickableAllBtn(false);

		// Twitter follows the same flow as Tumblr: sign in if needed, then upload only a non-blank
		// file name, with sign-in failures ignored.
		if (ShareManager.getInstance().isTwitterSignIn() == false) {

			ShareManager.getInstance().signInTwitter(new OAuthManager.OAuthManagerListener() {

				@Override
				public void authorizationFail(OAuthManager auth, String message) {
					
				}

				@Override
				public void authorizationComplete(OAuthManager auth, String message) {
					if (mShareFileName == null || mShareFileName.trim().length() == 0) {
						SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
					} else {
						ShareManager.getInstance().uploadToTwitter(mShareFileName);
					}
				}

			});

		} else {

			if (mShareFileName == null || mShareFileName.trim().length() == 0) {
				SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
			} else {
				ShareManager.getInstance().uploadToTwitter(mShareFileName);
			}

		}

	}

	/***** 변수 set 함수 *****/
	public void setShareFileName(String shareFilename) {
		mShareFileName = shareFilename;
	}

	/**
	 * A clickable root consumes touches on its own area, so passing true keeps taps from reaching
	 * views behind the popup.
	 */
	public void setBlockTouch(boolean isBlock) {
		mRoot.setClickable(isBlock);
	}

	/**
	 * Applied after a tap with false; to reuse the popup, callers must call this with true again.
	 */
	public void setClickableAllBtn(boolean isClickable) {
		mCopy.setClickable(isClickable);
		mFacebook.setClickable(isClickable);
		mTwitter.setClickable(isClickable);
		mCyworld.setClickable(isClickable);
		mMe2day.setClickable(isClickable);
		mTumblr.setClickable(isClickable);
		mFlickr.setClickable(isClickable);
		mCancel.setClickable(isClickable);
		mWallpaper.setClickable(isClickable);
	}

}
