/*
 * Shows a two-row list of image hosts, checks the current one, and returns the chosen storage code
 * to the caller as a RESULT_OK extra. mStorage starts as a storage code from the launching intent
 * but becomes a list position after a tap, so it may hold either kind of value. storage() maps
 * position 1 to storage code 2, and the code applies it when checking rows and when returning the
 * result. The header's previous button and the back key both set the result, and the previous
 * button also finishes the activity.
 */
package com.obrara.mhm.share.twitter;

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
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.SpinnerHeaderView;

import java.util.ArrayList;

public class TwitterSPListActivity extends BaseActivity {
    private ListView mSPListView;
    private TwitterSPListAdapter mAdapter;

    private int mStorage;
    private SpinnerHeaderView mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null intent ends the activity before the layout is set, so no view field is
        // initialised.
        if (intent == null) {
            SmartLog.e("CyworldAlbumListActivity", getResources().getString(R.string.invalid_intent));
            finish();
            return;
        }

        // YFROG is the default when the caller sends no extra.
        mStorage = intent.getIntExtra(TwitterUploadActivity.INTENT_KEY_CURRENT_SP, TwitterAPI.TWITTER_IMAGE_STORAGE_YFROG);

        setContentView(R.layout.twitter_sp_list_layout);

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        mSPListView = (ListView) findViewById(R.id.TwitterSPList);
        ArrayList<String> twitterSpList = new ArrayList<String>();

        // Row order is fixed by the mapping: positions 0 and 1 become storage codes 0 and 2, so a
        // new row here would also need changes to storage() and onPreviousButtonClick.
        twitterSpList.add("Twitpic");
        twitterSpList.add("yfrog");
        mAdapter = new TwitterSPListAdapter(this, R.layout.twitter_sp_list_item_layout, twitterSpList);
        mSPListView.setAdapter(mAdapter);
        mSPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the list position, not the storage code; the refresh redraws the check
                // marks from it.
                mStorage = position;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /*-----------------------------------------------------------Listener----------------------------------------------------------------*/

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onFunctionButtonClick(View view) {
        }

        @Override
        public void onPreviousButtonClick(View view) {
            // 목록의 1번 항목(yfrog)을 스토리지 값으로 변환
            if (mStorage == 1) {
                mStorage++;
            }
            setResult(RESULT_OK, new Intent().putExtra(TwitterUploadActivity.INTENT_KEY_CURRENT_SP, mStorage));
            finish();
        }

        @Override
        public void onTitleTextClick(View view) {

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On back key-down only the result is set; the event still goes on to super.
            setResult(RESULT_OK, new Intent().putExtra(TwitterUploadActivity.INTENT_KEY_CURRENT_SP, storage(mStorage)));
        }
        return super.dispatchKeyEvent(event);
    }

    /** The storage value of a list position (1, yfrog, is stored as 2); a storage value stays as it is. */
    private static int storage(int value) {
        return value == 1 ? value + 1 : value;
    }

    public class TwitterSPListAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private int mLayout;
        private ArrayList<String> mItems;

        public TwitterSPListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mLayout = textViewResourceId;
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TwitterSPListHolder holder = null;
            // The holder is built on first inflation and cached in the view's tag, so recycled
            // rows skip the findViewById lookups.
            if (view == null) {
                holder = new TwitterSPListHolder();
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(mLayout, null);
                holder.main = (ViewGroup) view;
                holder.item = (TextView) view.findViewById(R.id.Item);
                holder.checker = (ImageView) view.findViewById(R.id.Checker);
                view.setTag(holder);

            } else {
                holder = (TwitterSPListHolder) view.getTag();
            }

            holder.item.setText(mItems.get(position));
            // Both sides pass through storage() because mStorage may be a code or a position; e.g.
            // mStorage 2 from the intent and row 1 both give 2, so the second row is checked, and
            // an incoming code of 1 also maps to 2.
            if (storage(mStorage) == storage(position)) {
                holder.checker.setVisibility(View.VISIBLE);
            } else {
                holder.checker.setVisibility(View.GONE);
            }

            // Rows alternate colours: even positions white, odd positions the list background
            // colour.
            if (position % 2 == 0) {
                holder.main.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                holder.main.setBackgroundColor(getResources().getColor(R.color.filter_list_background_color));
            }
            return view;
        }

        private class TwitterSPListHolder {
            ViewGroup main;
            TextView item;
            ImageView checker;
        }
    }
}
