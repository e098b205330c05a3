/*
 * Settings screen that loads saved options into toggle buttons, a three-way image-size control and
 * a folder label, and writes each change back as soon as the user makes it. onCreate calls
 * initActivity, which builds the share-service list through initShareListView, and onResume then
 * refreshes each row's connection flag through checkSharing. Tapping a row goes from the adapter's
 * click handler to mShareItemClickListener, which records the service in mSelectedItem and either
 * starts a sign-in or shows DIALOG_DISCONNECT. The dialog built in onCreateDialog reads
 * mSelectedItem and calls disconnectSharing on confirm. The folder label opens
 * FileExplorerActivity, and the chosen path comes back through onActivityResult.
 */
package com.obrara.mhm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.facebook.Util;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.OvjetSegmentedButtonView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

/**
 * Holds the UI state for the settings screen; all listeners are inner instances that share the
 * preference editor and the share-item list below.
 */
public class SettingActivity extends BaseActivity{
	
	/**
	 * Segment ids for the image-size control; they map to the pixel values 640, 800 and 1024
	 * stored under IMAGE_SIZE.
	 */
	private final static int IMAGE_SIZE_640 = 1;
	private final static int IMAGE_SIZE_800 = 2;
	private final static int IMAGE_SIZE_1024 = 3;
	
	/**
	 * Managed-dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_DISCONNECT = 1;
	
	/**
	 * Request code for the folder picker, checked in onActivityResult.
	 */
	private final static int ACTIVITY_EXPLORER = 1;
	
	/**
	 * Private "MHM" store that holds every setting this screen writes through mEditor.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Default shared preferences, read here only to decide whether Facebook counts as connected.
	 */
	private SharedPreferences mUseSharePreferences;
	/**
	 * Single editor shared by all change handlers; each handler commits right after its put, so
	 * every toggle is saved at once.
	 */
	private SharedPreferences.Editor mEditor;
	
	private SpinnerHeaderView mHeaderView;
	private OnOffToggleButton mStartWithToggleBtn;
	private OnOffToggleButton mSavePhotoToggleBtn;
	private OnOffToggleButton mSaveLocationToggleBtn;
	private OnOffToggleButton mShowGuidesToggleBtn;
	private OnOffToggleButton mImagePickerBtn;
	private OvjetSegmentedButtonView mImageSize;
	private ScrollView mScrollView;
	
	private ListView mShareListView;
	private ArrayList<ShareListItem> mItems;
	private ShareListAdapter mShareListAdapter;
	/**
	 * String resource id of the service whose row was last tapped; 0 means none, and
	 * onCreateDialog then defers to the superclass.
	 */
	private int mSelectedItem = 0;
	
	/**
	 * Callback from a share-list row, given the service's string id and the connection state that
	 * row showed when it was tapped.
	 */
	public interface ShareItemClickListener {
		public void onItemClick(int itemId, boolean isConnected);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		
		initActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mShareListAdapter != null && mItems != null) {
			int count = mItems.size();
			for(int i=0;i<count;i++) {
				mItems.get(i).isConnected = checkSharing(mItems.get(i).name);
			}
			mShareListAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Binds the views, loads the stored values into them and attaches listeners; onCreate calls it
	 * after setContentView, so findViewById can resolve the layout's ids.
	 */
	public void initActivity() {
		
		mUseSharePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPreferences = getSharedPreferences("MHM", Activity.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		 
		
		mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
		mHeaderView.setButtonClickable(false, true, true);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);
		
		mStartWithToggleBtn = (OnOffToggleButton)findViewById(R.id.StartToggleBtn);
		mSavePhotoToggleBtn = (OnOffToggleButton)findViewById(R.id.SaveOriginalToggleBtn);
		mSaveLocationToggleBtn = (OnOffToggleButton)findViewById(R.id.LocationToggleBtn);
		mShowGuidesToggleBtn = (OnOffToggleButton)findViewById(R.id.ShowGuidesToggleBtn);
		mImagePickerBtn = (OnOffToggleButton)findViewById(R.id.ImagePickerBtn);
		
		mStartWithToggleBtn.setOnClickListener(mButtonListener);
		mSavePhotoToggleBtn.setOnClickListener(mButtonListener);
		mSaveLocationToggleBtn.setOnClickListener(mButtonListener);
		mShowGuidesToggleBtn.setOnClickListener(mButtonListener);
		mImagePickerBtn.setOnClickListener(mButtonListener);
		
		// START_ACTIVITY defaults to 1, which shows the toggle off; any other stored value shows
		// it on, and the click handler writes 2 for on.
		int startAsId = mPreferences.getInt("START_ACTIVITY", 1);
		if(startAsId == 1) {
			mStartWithToggleBtn.setSelected(false);
		} else {
			mStartWithToggleBtn.setSelected(true);
		}
		
		mSavePhotoToggleBtn.setSelected(mPreferences.getBoolean("SAVE_ORIGINAL_IMAGE", false));
		mSaveLocationToggleBtn.setSelected(mPreferences.getBoolean("SAVE_LOCATION_INFO", false));
		mShowGuidesToggleBtn.setSelected(mPreferences.getBoolean("SHOW_GUIDES", false));
		// The image-picker flag lives in MHPreferenceManager rather than the "MHM" store, so it is
		// read and written through that manager.
		mImagePickerBtn.setSelected(MHPreferenceManager.getInstance().isDefaultImagePicker());
		
		mScrollView = (ScrollView)findViewById(R.id.ScrollView);
		initShareListView();
		// Returns the scroll view to the top after the share list has been filled.
		mScrollView.smoothScrollTo(0, 0);
		
		mImageSize = (OvjetSegmentedButtonView)findViewById(R.id.ImageSize);
		mImageSize.setDrawableId(R.drawable.segmented_button_left, R.drawable.segmented_button_center, R.drawable.segmented_button_right);
		mImageSize.setFontColorId(R.color.segmented_btn_text_color);
		mImageSize.addButton("640 px", IMAGE_SIZE_640);
		mImageSize.addButton("800 px", IMAGE_SIZE_800);
		mImageSize.addButton("1024 px", IMAGE_SIZE_1024);
		
		// An absent IMAGE_SIZE reads as 640; a stored value other than 640, 800 or 1024 matches no
		// case, so no segment is set here.
		int imageSize = mPreferences.getInt("IMAGE_SIZE", 640);
		switch(imageSize) {
		case 640 :
			mImageSize.setSelectedId(IMAGE_SIZE_640);
			break;
		case 800 :
			mImageSize.setSelectedId(IMAGE_SIZE_800);
			break;
		case 1024 :
			mImageSize.setSelectedId(IMAGE_SIZE_1024);
			break;
		}
		
		mImageSize.setOnSegmentedClickListener(new OvjetSegmentedButtonView.OnSegmentedClickListener() {
			@Override
			public void onClick(View view, int id) {
				// When checkFreeVersion(true) returns false, the control snaps back to 640 and
				// nothing is written, so only 640 can be chosen in that case.
				if(!checkFreeVersion(true)) {
					mImageSize.setSelectedId(IMAGE_SIZE_640);
					return;
				}
				
				switch(id) {
				case IMAGE_SIZE_640 :
					mEditor.putInt("IMAGE_SIZE", 640);
					break;
				case IMAGE_SIZE_800 :
					mEditor.putInt("IMAGE_SIZE", 800);
					break;
				case IMAGE_SIZE_1024 :
					mEditor.putInt("IMAGE_SIZE", 1024);
					break;
				}
				mEditor.commit();
			}
		});
		
		// The folder label doubles as a button: mButtonListener opens the folder explorer when it
		// is clicked.
		TextView exPath = (TextView)findViewById(R.id.FolderName);
		
		exPath.setText(MHPreferenceManager.getInstance().getImagePath());
		exPath.setOnClickListener(mButtonListener);
	}
	
	/**
	 * Builds six rows in a fixed order. Twitter, Cyworld, Flickr and Tumblr start as not connected
	 * and Facebook and me2day are checked now; onResume, which runs after onCreate, recomputes all
	 * six.
	 */
	public void initShareListView() {
		mShareListView = (ListView)findViewById(R.id.ShareListView);
		
		mItems = new ArrayList<ShareListItem>();
		
		ShareListItem twitter = new ShareListItem(R.string.share_twitter, R.drawable.icon_twitter, false);
		mItems.add(twitter);
		
		ShareListItem facebook = new ShareListItem(R.string.share_facebook, R.drawable.icon_facebook, checkSharing(R.string.share_facebook));
		mItems.add(facebook);
		
		ShareListItem me2Day = new ShareListItem(R.string.share_me2day, R.drawable.icon_me2day, checkSharing(R.string.share_me2day));
		mItems.add(me2Day);
		
		ShareListItem cyworld = new ShareListItem(R.string.share_cyworld, R.drawable.icon_cyworld, false);
		mItems.add(cyworld);
		
		ShareListItem flickr = new ShareListItem(R.string.share_flickr, R.drawable.icon_flickr, false);
		mItems.add(flickr);
		
		ShareListItem tumblr = new ShareListItem(R.string.share_tumblr, R.drawable.icon_tumblr, false);
		mItems.add(tumblr);
		
		mShareListAdapter = new ShareListAdapter(mItems);
		mShareListAdapter.setListener(mShareItemClickListener);
		
		mShareListView.setAdapter(mShareListAdapter);
		
	}
	
	/**
	 * Maps a service's string resource id to its sign-in state. Facebook counts as connected when
	 * "YOUR_FACEBOOK_APP_ID" in the default preferences is non-empty, the other services ask
	 * ShareManager, and an unknown id gives false.
	 */
	public boolean checkSharing(int item) {
		boolean isConnected = false;
		if(item == R.string.share_facebook) {
			String accessMark = mUseSharePreferences.getString("YOUR_FACEBOOK_APP_ID", "");
			if(accessMark != null && accessMark.length() != 0) {
				isConnected = true;
			}
		} else if(item == R.string.share_me2day) {
			isConnected = ShareManager.getInstance().isMe2daySignIn();
		} else if(item == R.string.share_cyworld) {
			isConnected = ShareManager.getInstance().isCyworldSignIn();
		} else if(item == R.string.share_flickr) {
			isConnected = ShareManager.getInstance().isFlickrSignIn();
		} else if(item == R.string.share_tumblr) {
			isConnected = ShareManager.getInstance().isTumblrSignIn();
		} else if(item == R.string.share_twitter) {
			isConnected = ShareManager.getInstance().isTwitterSignIn();
		}
		
		return isConnected;
	}
	
	/**
	 * Signs the service out, clears the flag on the first row whose name matches the id, and then
	 * redraws the list; an id with no matching row changes no row.
	 */
	public void disconnectSharing(int item) {
		if(item == R.string.share_facebook) {
			ShareManager.getInstance().signOutFacebook();
		} else if(item == R.string.share_me2day) {
			ShareManager.getInstance().signOutMe2day();
		} else if(item == R.string.share_cyworld) {
			ShareManager.getInstance().signOutCyworld();
		} else if(item == R.string.share_flickr) {
			ShareManager.getInstance().signOutFlickr();
		} else if(item == R.string.share_tumblr) {
			ShareManager.getInstance().signOutTumblr();
		} else if(item == R.string.share_twitter) {
			ShareManager.getInstance().signOutTwitter();
		}
		
		int count = mItems.size();
		for(int i=0;i<count;i++) {
			if(mItems.get(i).name == item) {
				mItems.get(i).isConnected = false;
				break;
			}
		}
		
		mShareListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One row of the share list: name is a string resource id that also serves as the service key
	 * in checkSharing, disconnectSharing and the click listener.
	 */
	public class ShareListItem {
		public int icon;
		public int name;
		public boolean isConnected = false;
		
		public ShareListItem(int txtId, int imageId, boolean isConnected) {
			icon = imageId;
			name = txtId;
			this.isConnected = isConnected;
		}
	}
	
	/**
	 * Cached child views of a row; index is rewritten on each getView, so a recycled row reports
	 * its current position.
	 */
	public class ViewHolder {
		int index;
		ViewGroup mainView;
		TextView connected;
		TextView name;
		ImageView icon;
	}
	
	public class ShareListAdapter extends BaseAdapter {
		
		private ArrayList<ShareListItem> src;
		private LayoutInflater inflater;
		private int layoutId;
		private ShareItemClickListener listener;
		
		public void setListener(ShareItemClickListener listener) {
			this.listener = listener;
		}
		
		public ShareListAdapter(ArrayList<ShareListItem> data) {
			// The adapter is an inner class, so it can use the activity's getSystemService to get
			// the inflater.
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			src = data;
			layoutId = R.layout.setting_share_list_item_layout;
		}

		@Override
		public int getCount() {
			
			return src != null?src.size():0;
		}

		@Override
		public Object getItem(int position) {
			return src != null?src.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and builds a holder only for a new row; a recycled convertView already
			// carries its holder in its tag.
			if(convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
				
				ViewHolder holder = new ViewHolder();
				holder.mainView = (ViewGroup)convertView.findViewById(R.id.MainBg);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.name = (TextView)convertView.findViewById(R.id.Name);
				holder.connected = (TextView)convertView.findViewById(R.id.Connected);
				
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.index = position;
			holder.name.setText(src.get(position).name);
			holder.icon.setImageResource(src.get(position).icon);
			
			if(src.get(position).isConnected) {
				// A connected row shows the disconnect label and an unconnected row shows the
				// connecting label, which tells the user what a tap will do.
				holder.connected.setText(R.string.disconnect);
			} else {
				holder.connected.setText(R.string.connecting);
			}
			
			// Storing the holder on mainView lets the click handler read the row's position from
			// the view that was clicked.
			holder.mainView.setTag(holder);
			holder.mainView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener != null) {
						// Reads the position when the click happens, not when the listener was
						// made, so it stays right after the row is recycled.
						int index = ((ViewHolder)v.getTag()).index;
						boolean isConnected = src.get(index).isConnected;
						// mItems is the same list that was handed to this adapter as src, so both
						// lookups return the same row.
						int itemId = mItems.get(index).name;
						listener.onItemClick(itemId, isConnected);
					}
					
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Clears cookies through Util.clearCookies before handling any row. Each branch stores the
	 * service in mSelectedItem, then shows the disconnect dialog if the row was connected or
	 * starts that service's sign-in otherwise.
	 */
	ShareItemClickListener mShareItemClickListener = new ShareItemClickListener() {
		
		@Override
		public void onItemClick(int itemId, boolean isConnected) {
			
			Util.clearCookies(SettingActivity.this);
			
			if(itemId == R.string.share_facebook) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().loginToFacebook();
				}
			} else if(itemId == R.string.share_me2day) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().loginToMe2day();
				}
			} else if(itemId == R.string.share_cyworld) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().signInCyworld(new OAuthManager.OAuthManagerListener() {
						@Override
						public void authorizationFail(OAuthManager oauthManager, String status) {
							// Only a failure status of "NO" shows the not-linked toast; other
							// failures and a completed sign-in give no message here.
							if(status.equals("NO")) {	
								ToastManager.show(getApplicationContext(), R.string.popup_share_cyworld_not_linked, Toast.LENGTH_LONG);
							}
						}

						@Override
						public void authorizationComplete(OAuthManager oauthManager, String status) {
						}});
				}
			} else if(itemId == R.string.share_flickr) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().signInFlickr(null);
				}
			} else if(itemId == R.string.share_tumblr) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().signInTumblr(null);
				}
			} else if(itemId == R.string.share_twitter) {
				mSelectedItem = itemId;
				if(isConnected) {
					showDialog(DIALOG_DISCONNECT);
				} else {
					ShareManager.getInstance().signInTwitter(null);
				}
			}
		}
	};
	
	/**
	 * The back button closes the screen, the function button opens AboutActivity, and a title tap
	 * does nothing.
	 */
	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
		
		@Override
		public void onTitleTextClick(View v) {	
		}
		
		@Override
		public void onPreviousButtonClick(View v) {
			finish();
		}
		
		@Override
		public void onFunctionButtonClick(View v) {
			
			Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Routes clicks by view id. Each toggle branch saves the button's current selected state, and
	 * the folder label starts the explorer for a result.
	 */
	View.OnClickListener mButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(v.getId() == R.id.StartToggleBtn) {
				// A selected toggle stores 2 and an unselected one stores 1, matching how
				// initActivity reads START_ACTIVITY.
				if(mStartWithToggleBtn.isSelected()) {
					mEditor.putInt("START_ACTIVITY", 2);
				} else {
					mEditor.putInt("START_ACTIVITY", 1);
				}
				mEditor.commit();
			} else if(v.getId() == R.id.SaveOriginalToggleBtn) {
				if(mSavePhotoToggleBtn.isSelected()) {
					mEditor.putBoolean("SAVE_ORIGINAL_IMAGE", true);
				} else {
					mEditor.putBoolean("SAVE_ORIGINAL_IMAGE", false);
				}
				mEditor.commit();
			} else if(v.getId() == R.id.LocationToggleBtn) {
				if(mSaveLocationToggleBtn.isSelected()) {
					mEditor.putBoolean("SAVE_LOCATION_INFO", true);
				} else {
					mEditor.putBoolean("SAVE_LOCATION_INFO", false);
				}
				mEditor.commit();
			} else if(v.getId() == R.id.ShowGuidesToggleBtn) {
				if(mShowGuidesToggleBtn.isSelected()) {
					mEditor.putBoolean("SHOW_GUIDES", true);
				} else {
					mEditor.putBoolean("SHOW_GUIDES", false);
				}
				mEditor.commit();
			} else if(v.getId() == R.id.ImagePickerBtn) {
				if(mImagePickerBtn.isSelected()) {
					MHPreferenceManager.getInstance().setDefaultImagePicker(true);
				} else {
					MHPreferenceManager.getInstance().setDefaultImagePicker(false);
				}
			} else if(v.getId() == R.id.FolderName) {
				Intent intent = new Intent(SettingActivity.this, FileExplorerActivity.class);
				startActivityForResult(intent,
						ACTIVITY_EXPLORER);
			}
			
		}
	};
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACTIVITY_EXPLORER && resultCode == Activity.RESULT_OK) {
			String selectedPath = data.getStringExtra("DirPath");
			
			MHPreferenceManager.getInstance().setImagePath(selectedPath);
			FileManager.getInstance().setImagePath(selectedPath);
			
			TextView exPath = (TextView)findViewById(R.id.FolderName);
			exPath.setText(selectedPath);
		}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_DISCONNECT :
			if(mSelectedItem == 0) {
				dialog = super.onCreateDialog(id);
			} else {
				dialog = new AlertDialog.Builder(this)
					.setTitle(mSelectedItem)
					.setMessage(R.string.do_you_disconnect)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads mSelectedItem when OK is pressed, so it signs out the service
							// that opened this dialog.
							disconnectSharing(mSelectedItem);
							removeDialog(DIALOG_DISCONNECT);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_DISCONNECT);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_DISCONNECT);	
						}
					})
					.create();
			}
			break;
			default :
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
}
