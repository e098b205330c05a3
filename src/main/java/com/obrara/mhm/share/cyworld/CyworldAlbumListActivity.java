/*
 * Shows the folder list passed in by the upload screen, marks one row as chosen, and hands the
 * chosen position back as the activity result. The starting choice comes from the album-number
 * extra, or 0 when that extra is absent, and a tap moves the mark. Leaving by the header's
 * previous button or the back key returns RESULT_OK with the current position. Without the folder
 * extra it logs and closes without showing a list.
 */
package com.obrara.mhm.share.cyworld;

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
import com.obrara.mhm.share.cyworld.CyworldUploadActivity.CyworldFolderData;
import com.obrara.mhm.view.SpinnerHeaderView;

import java.util.ArrayList;

/**
 * Lists the Cyworld folders handed in by CyworldUploadActivity and returns the position chosen.
 */
public class CyworldAlbumListActivity extends BaseActivity {
    private ListView mCyAlbumListView;
    private CyworldAlbumListAdapter mAdapter;

    /**
     * Holds a list position, not an identifier read from the folder data; the adapter compares it
     * with each row's position to decide where the check mark shows.
     */
    private int mAlbumNo;
    private SpinnerHeaderView mHeaderView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<CyworldFolderData> folders = (ArrayList<CyworldFolderData>) intent
                .getSerializableExtra(CyworldUploadActivity.INTENT_KEY_ALBUM_NAMES);
        // Returns before setContentView, so nothing below runs for a bad intent.
        if (folders == null) {
            SmartLog.e("CyworldAlbumListActivity", getResources().getString(R.string.invalid_intent));
            finish();
            return;
        }
        mAlbumNo = intent.getIntExtra(CyworldUploadActivity.INTENT_KEY_ALBUM_NO, 0);

        setContentView(R.layout.cyworld_album_list_layout);

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        mCyAlbumListView = (ListView) findViewById(R.id.CyworldAlbumList);
        mAdapter = new CyworldAlbumListAdapter(this, R.layout.cyworld_album_list_item_layout, folders);
        mCyAlbumListView.setAdapter(mAdapter);
        mCyAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing the list moves the check mark; nothing is returned to the caller until
                // the user leaves.
                mAlbumNo = position;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onFunctionButtonClick(View view) {
        }

        @Override
        public void onPreviousButtonClick(View view) {
            // The result is set before finish() so the caller receives the chosen position.
            setResult(RESULT_OK, new Intent().putExtra(CyworldUploadActivity.INTENT_KEY_ALBUM_NO, mAlbumNo));
            finish();
        }

        @Override
        public void onTitleTextClick(View view) {
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK records the result. The event is still passed on, so back
        // behaves as usual but leaves with this result set, the same one the header button gives.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK, new Intent().putExtra(CyworldUploadActivity.INTENT_KEY_ALBUM_NO, mAlbumNo));
        }
        return super.dispatchKeyEvent(event);
    }

    public class CyworldAlbumListAdapter extends ArrayAdapter<CyworldFolderData> {
        private Context mContext;
        private int mLayout;
        private ArrayList<CyworldFolderData> mItems;

        public CyworldAlbumListAdapter(Context context, int textViewResourceId, ArrayList<CyworldFolderData> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mLayout = textViewResourceId;
            mItems = objects;
        }

        /**
         * Reuses a recycled row when one is given, so every field, including the check mark's
         * visibility and the background, is set on each call rather than only at inflation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(mLayout, null);
            }
            ((TextView) view.findViewById(R.id.Item)).setText(mItems.get(position).mFolderName);
            ((TextView) view.findViewById(R.id.OpenType)).setText(mItems.get(position).mFolderOpenType);
            ((ImageView) view.findViewById(R.id.Checker)).setVisibility(mAlbumNo == position ? View.VISIBLE : View.GONE);
            // Alternates row colours: even positions 0, 2, 4 are white and odd positions take the
            // list background colour.
            view.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.white : R.color.filter_list_background_color));
            return view;
        }
    }
}
