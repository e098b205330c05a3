/*
 * Lets the user pick one photoset from a list handed over by the launching screen and returns the
 * chosen id. onCreate reads the current id and the serialized list from the intent, and the
 * adapter draws each row with a check mark on the row whose id equals mCurrentNo. Tapping a row
 * moves mCurrentNo and redraws the list. Both the header's previous button and the Back key put
 * mCurrentNo into a RESULT_OK intent under INTENT_KEY_PHOTOSET_NO, so the caller gets the
 * selection whichever way the screen closes.
 */
package com.obrara.mhm.share.flickr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.SpinnerHeaderView;

import java.util.ArrayList;

public class FlickrPhotoSetListActivity extends BaseActivity {
    private SpinnerHeaderView mHeaderView;
    private ListView mPhotosetListView;
    private FlickrPhotoSetAdapter mAdapter;
    private ArrayList<FlickrUploadActivity.FlickrPhotoSetData> mPhotosetList;
    /**
     * Id of the checked photoset: it starts as the caller's id and is compared with each row's mId
     * in getView, so it has to be non-null before the list draws.
     */
    private String mCurrentNo;
    
    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
        @Override
        public void onTitleTextClick(View v) {
        }

        @Override
        public void onPreviousButtonClick(View v) {
        	// The result is set before finish() so that the caller's onActivityResult receives the
        	// last tapped id.
        	Intent resultIntent = new Intent();
        	FlickrPhotoSetListActivity.this.setResult(RESULT_OK, resultIntent.putExtra(FlickrUploadActivity.INTENT_KEY_PHOTOSET_NO, mCurrentNo));
            finish();
        }

        @Override
        public void onFunctionButtonClick(View v) {
        }

    };    
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent displayIntent = getIntent();
        if(displayIntent == null){
            SmartLog.e("FlickrPhotoSetListActivity", getResources().getString(R.string.invalid_intent));
            finish();
        }

        setContentView(R.layout.flickr_photoset_list_layout);

        mCurrentNo = displayIntent.getStringExtra(FlickrUploadActivity.INTENT_KEY_PHOTOSET_NO);
        mPhotosetList = (ArrayList<FlickrUploadActivity.FlickrPhotoSetData>) displayIntent.getSerializableExtra(FlickrUploadActivity.INTENT_KEY_PHOTOSET_LIST);

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        mPhotosetListView = (ListView) findViewById(R.id.FlickrPhotoSetList);
        mAdapter = new FlickrPhotoSetAdapter(this, R.layout.flickr_photoset_list_item_layout, mPhotosetList);
        mPhotosetListView.setAdapter(mAdapter);
        mPhotosetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes mPhotosetList directly, which is the same list the adapter was
            	// built from; notifyDataSetChanged then redraws every visible row so the check
            	// mark moves.
            	mCurrentNo = mPhotosetList.get(position).mId;
            	mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only ACTION_DOWN sets the result, so one press sets it once; the default key handling in
        // super then closes the screen with the result already in place.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
        	Intent resultIntent = new Intent();
        	FlickrPhotoSetListActivity.this.setResult(RESULT_OK, resultIntent.putExtra(FlickrUploadActivity.INTENT_KEY_PHOTOSET_NO, mCurrentNo));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Inner class, so getView reads the activity's mCurrentNo and mPhotosetList to decide which
     * row gets the check mark.
     */
    public class FlickrPhotoSetAdapter extends ArrayAdapter<FlickrUploadActivity.FlickrPhotoSetData> {

        private ArrayList<FlickrUploadActivity.FlickrPhotoSetData> mItems;
        private Context mContext;
        private int mLayout;

        public FlickrPhotoSetAdapter(Context context, int textViewResourceId, ArrayList<FlickrUploadActivity.FlickrPhotoSetData> items) {
            super(context, textViewResourceId, items);
            mContext = context;
            mLayout = textViewResourceId;
            mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
                                    
            // A newly inflated row stores its holder as the view tag; a recycled convertView
            // already carries one, and the getTag below picks up whichever applies.
            FlickrHolder holder = new FlickrHolder();
            if(v == null){
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mLayout, null);
                holder.main = (RelativeLayout) v;
            	holder.item = (TextView) v.findViewById(R.id.Item);
            	holder.checker = (ImageView) v.findViewById(R.id.Checker);
                v.setTag(holder);
            }
            
            holder = (FlickrHolder) v.getTag();

            holder.item.setText(mItems.get(position).mName);
            
         	// Only rows whose id equals mCurrentNo show the checker; with mCurrentNo "-1", only
         	// the photostream entry is checked.
         	if(mCurrentNo.equals(mPhotosetList.get(position).mId)){
         		holder.checker.setVisibility(View.VISIBLE);
         	}
         	else{
         		holder.checker.setVisibility(View.GONE);
         	}
            
            // Rows alternate colours by position: row 0 is white, row 1 uses
            // filter_list_background_color, row 2 is white again.
            if(position % 2 == 0){
                holder.main.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else{
                holder.main.setBackgroundColor(getResources().getColor(R.color.filter_list_background_color));
            }
            
            
            return v;
        }
        /**
         * Caches the row's root layout, label and check image so a recycled row skips
         * findViewById.
         */
        private class FlickrHolder{
            RelativeLayout main;
        	TextView item;
        	ImageView checker;
        }
    }
    
}
