/*
 * Shows the album names passed in the launching intent as a list, marks the album whose ID matches
 * the selected ID with a check mark, and hands that ID back to the caller as the activity result.
 * Names and IDs are parallel lists that share an index, so a tapped row's position picks the ID.
 * The adapter reads the activity's IDs and selected ID while drawing rows, so a tap only stores
 * the new ID and asks the list to redraw. The result is set when the header's previous button is
 * pressed or the back key goes down.
 */
package com.obrara.mhm.share.facebook;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.view.SpinnerHeaderView;

import java.util.ArrayList;

public class FacebookAlbumListActivity extends BaseActivity {

    private static final String TAG = FacebookAlbumListActivity.class.getSimpleName();
    
    public static final int INTENT_ALBUM_ID = 1;
    public static final String INTENT_ALBUM_NAMES = "album_names";
    public static final String INTENT_ALBUM_IDS = "album_ids";
    public static final String INTENT_SELECTED_ID = "selected_id";
    public static final String INTENT_KEY_ALBUM_ID = "album_ID";

    SpinnerHeaderView mHeaderView;
    ListView mAlbumListView;
    FBAlbumListAdapter mAdapter;
    ArrayList<String> mAlbumList;
    ArrayList<String> mAlbumIDs;
    /**
     * Album ID whose row shows the check mark; it starts from the intent and may match no row, in
     * which case no row is checked.
     */
    String mSelectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_album_list_layout);

        // Must run before initActivity, which hands the adapter built here to the list view.
        initIntentData();

        initActivity();
    }

    private void initIntentData() {
        Intent intent = getIntent();
        String[] albumNames = intent.getStringArrayExtra(INTENT_ALBUM_NAMES);
        String[] albumIds = intent.getStringArrayExtra(INTENT_ALBUM_IDS);
        mSelectedId = intent.getStringExtra(INTENT_SELECTED_ID);

        if (albumNames == null || albumIds == null) {
            this.finish();
            return;
        }

        // set album names
        mAlbumList = new ArrayList<String>();

        // Both arrays are read up to the names' length, so the ID at index i belongs to the name
        // at index i.
        int size = albumNames.length;
        for (int i = 0; i < size; i++) {
            mAlbumList.add(albumNames[i]);
        }

        // set album ids
        mAlbumIDs = new ArrayList<String>();

        for (int i = 0; i < size; i++) {
            mAlbumIDs.add(albumIds[i]);
        }

        mAdapter = new FBAlbumListAdapter(getApplicationContext(), R.layout.facebook_album_list_item_layout, mAlbumList);
    }

    private void initActivity() {
        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        mAlbumListView = (ListView) findViewById(R.id.FacebookAlbumList);
        mAlbumListView.setAdapter(mAdapter);
        mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are redrawn after the change so the check mark moves: tapping position 2
                // stores the third ID, and on redraw only row 2 matches it.
                mSelectedId = mAlbumIDs.get(position);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onTitleTextClick(View v) {
        }

        @Override
        public void onPreviousButtonClick(View v) {
            // The result carries the selected ID, which may still be the one from the intent if
            // nothing was tapped.
            setResult(RESULT_OK, (new Intent()).putExtra(INTENT_KEY_ALBUM_ID, mSelectedId));
            finish();
        }

        @Override
        public void onFunctionButtonClick(View v) {
            // no use
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Set on key down only, before the default back handling runs, so the result is in
            // place when the activity closes; other keys pass through unchanged.
            setResult(RESULT_OK, (new Intent()).putExtra(INTENT_KEY_ALBUM_ID, mSelectedId));
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Draws each album row, reusing the holder stored in a recycled view's tag to skip repeated
     * view lookups.
     */
    public class FBAlbumListAdapter extends ArrayAdapter<String> {

        private Context mContext;
        private int mLayout;
        private ArrayList<String> mItems;

        private class FBAlbumHolder {
            LinearLayout main;
            TextView item;
            ImageView checker;
        }

        public FBAlbumListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.mContext = context;
            this.mLayout = textViewResourceId;
            this.mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FBAlbumHolder holder;
            if (convertView == null) {
                holder = new FBAlbumHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The layout's root is cast to LinearLayout below, so the item layout must have a
                // LinearLayout at its root.
                View itemView = inflater.inflate(mLayout, null);

                holder.main = (LinearLayout) itemView;
                holder.item = (TextView) itemView.findViewById(R.id.Item);
                holder.checker = (ImageView) itemView.findViewById(R.id.Checker);

                itemView.setTag(holder);
                convertView = itemView;
            }

            holder = (FBAlbumHolder) convertView.getTag();
            holder.item.setText(mItems.get(position));

            // set checker
            holder.checker.setVisibility(View.VISIBLE);

            // The row is checked when its ID at the same position equals the selected ID.
            if (mAlbumIDs.get(position).equals(mSelectedId)) {
                holder.checker.setVisibility(View.VISIBLE);
                mSelectedId = mAlbumIDs.get(position);
            } else {
                holder.checker.setVisibility(View.GONE);
            }

            // alternate line color
            if ((position % 2) == 0) {
                holder.main.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                holder.main.setBackgroundColor(getResources().getColor(R.color.filter_list_background_color));
            }

            return convertView;
        }

    }

}
