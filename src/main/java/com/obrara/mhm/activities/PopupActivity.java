/*
 * Shows one popup image fetched for the current language, with link and close buttons that appear
 * only once the image is set. onCreate shows the progress dialog and reads the popup object from
 * PopupServiceManager, closing at once if the object is missing or invalid. Otherwise initActivity
 * wires the buttons and asks PopupImageDownloadManager for the image, which may come back directly
 * or later through the listener. Both paths end in setPopupImage, and onDestroy recycles the shown
 * bitmap and releases both managers.
 */
package com.obrara.mhm.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obrara.mhm.R;
import com.obrara.mhm.popup.PopupImageDownloadManager;
import com.obrara.mhm.popup.PopupObject;
import com.obrara.mhm.popup.PopupServiceManager;
import com.obrara.mhm.popup.PopupUtils;
import com.obrara.mhm.utilities.MarketUtils;

public class PopupActivity extends BaseActivity {
	private PopupObject mPopupObject;
	private Button mLinkButton;
	private Button mCloseButton;
	private ImageView mPopupImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_popup);
		mCameraProgressDialog.show();
		
		mPopupObject = PopupServiceManager.getInstance(getApplicationContext()).getPopupObject();
		// Without a valid popup object the screen closes at once and requests no image.
		if (mPopupObject == null || !mPopupObject.isValid()) {
			finish();
			return;
		}
		
		initActivity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mPopupImage is still null when onCreate finished early, so the null check covers that
		// path; the view is cleared before its bitmap is recycled so it no longer draws that
		// bitmap.
		Drawable drawable = mPopupImage != null ? mPopupImage.getDrawable() : null;
		if (drawable != null && drawable instanceof BitmapDrawable) {
			mPopupImage.setImageBitmap(null);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.recycle();
		}
		
		// Both managers are released on every destroy, including the early-finish path.
		PopupImageDownloadManager.getInstance(getApplicationContext()).release();
		PopupServiceManager.getInstance(getApplicationContext()).release();
	}

	private void initActivity() {
		mPopupImage = (ImageView)findViewById(R.id.PopupImage);
		
		mLinkButton = (Button)findViewById(R.id.PopupLinkButton);
		mLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupObject == null) return;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String link = null;
				// The first link wins when it is not empty. Otherwise the second is used, and the
				// third and fourth are tried only while the link is still empty and MarketUtils
				// reports the matching store app is available.
				if(!TextUtils.isEmpty(mPopupObject.links[0])){
					link = mPopupObject.links[0];
					intent.setData(Uri.parse(link));
				}
				else{
					link = mPopupObject.links[1];
					intent.setData(Uri.parse(link));
					if (TextUtils.isEmpty(link)) {
						link = mPopupObject.links[1];
						intent.setData(Uri.parse(link));
					}
					
					if (MarketUtils.isAvailableTstore(PopupActivity.this) && TextUtils.isEmpty(link)) {
						link = mPopupObject.links[2];
						intent.setData(Uri.parse(link));
					}
					
					if (MarketUtils.isAvailableOllehMarket(PopupActivity.this) && TextUtils.isEmpty(link)) {
						link = mPopupObject.links[3];
						intent.setData(Uri.parse(link));
					}
				}
				
				//전송 받은 link가 실제로 존재하는 데이터인지 체크 - 없을 경우 해당 link로 interent 접속 방지.
				if (!TextUtils.isEmpty(link)) {
					intent.setData(Uri.parse(link));
					
					// When the chosen string is the third or fourth link and parses with no URI
					// scheme, the intent is replaced by the store-specific one built by
					// MarketUtils; a link with a scheme keeps the plain ACTION_VIEW intent.
					if(link == mPopupObject.links[2] || link == mPopupObject.links[3]) { //테스토어나 올레마켓인 경우.
						if(Uri.parse(link).getScheme() == null) { //market, tstore, olleh market이 아닌 경우
							if(link == mPopupObject.links[2]) { //테스토어
								intent = MarketUtils.getTstoreIntent(link);
							}
							else { //올레마켓
								intent = MarketUtils.getOllehMarketIntent(link);
							}
						}
					}
					
					startActivity(intent);
				}
			}
		});
		
		mCloseButton = (Button)findViewById(R.id.PopupCloseButton);
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A non-null return is shown at once below; the listener also calls setPopupImage when a
		// download completes.
		Bitmap bitmap = PopupImageDownloadManager.getInstance(getApplicationContext()).getPopupImage(mPopupObject, PopupUtils.getCurrentLanguageIndex(), new PopupImageDownloadManager.PopupImageDownloadListener() {
			
			@Override
			public void onDownloadComplete(Bitmap[] bitmapArray) {
				// Reads slots 0 to 2: the current language's slot is shown, or closes the screen
				// if it is null. Every other non-null, unrecycled bitmap is recycled and its slot
				// cleared, so with index 1, slots 0 and 2 are freed.
				int index = PopupUtils.getCurrentLanguageIndex();
				for (int i = 0; i < 3; i++) {
					if (i == index) {
						if (bitmapArray[index] != null) {
							setPopupImage(bitmapArray[index]);
						} else {
							finish();
						}
					} else {
						if (bitmapArray[i] != null && !bitmapArray[i].isRecycled()) {
							bitmapArray[i].recycle();
							bitmapArray[i] = null;
						}
					}
				}
			}
		});
		
		if (bitmap != null) {
			setPopupImage(bitmap);
		}
	}
	
	private void setPopupImage(final Bitmap bitmap) {
		// runOnUiThread lets the download listener call this from any thread, since views may be
		// changed only on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Hides the progress dialog shown in onCreate, then makes both buttons visible
				// with their background.
				mCameraProgressDialog.hide();
				mPopupImage.setImageBitmap(bitmap);
				mLinkButton.setVisibility(View.VISIBLE);
				mCloseButton.setVisibility(View.VISIBLE);
				mLinkButton.setBackgroundResource(R.drawable.popup_button_background);
				mCloseButton.setBackgroundResource(R.drawable.popup_button_background);
			}
		});
	}
}
