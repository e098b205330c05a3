/*
 * Lets the user pick a directory under external storage and returns its full path to the caller in
 * the EXTRA_DIR result extra. Each directory is listed by a DirScanTask on a background thread,
 * which builds a sorted DirInfo. When the scan completes, pushStack makes that DirInfo current and
 * saves the previous one on mStack. The adapter reads only the current DirInfo, so every change to
 * it is followed by notifyDataSetChanged. Tapping a row returns that subdirectory, tapping its
 * icon opens it, Back goes to the parent listing, and a menu item creates a subdirectory.
 */
package com.obrara.mhm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.view.CameraProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerActivity extends BaseActivity {

    private ListView mListView;
    private LayoutInflater mInflater;
    private DirListAdapter mAdapter;
    private CameraProgressDialog mCameraProgressDialog;

    /** 이 액티비티 호출한 액티비티에 전달되는 최종 디렉토리 패스명 */
    public static final String EXTRA_DIR = "DirPath";
    private static final int MENU_CREATE_DIR = 1;
    /**
     * Starting directory; onCreate begins the listing here.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Previously shown directories, with the most recent at index 0; Back takes from the front.
     */
    private ArrayList<DirInfo> mStack = new ArrayList<DirInfo>();
    private DirInfo mCurrentDirInfo;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_explorer_layout);

        mListView = (ListView) findViewById(R.id.DirList);
        mListView.setOnItemClickListener(mListener);

        mAdapter = new DirListAdapter();
        mListView.setAdapter(mAdapter);

        mInflater = LayoutInflater.from(this);

        mCameraProgressDialog = new CameraProgressDialog(FileExplorerActivity.this, null);
        mCameraProgressDialog.setCancelable(false);

        // The dialog stays up until the first scan's onPostExecute hides it.
        mCameraProgressDialog.show();
        new DirScanTask().execute(ROOT_DIR);
    }

    @Override
    protected void onDestroy() {
        if (mCameraProgressDialog != null) {
            mCameraProgressDialog.hide();
        }
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String selDir = (String) parent.getItemAtPosition(position);

            // Paths are joined with '/', so /mnt/sdcard plus DCIM gives /mnt/sdcard/DCIM.
            String selDirPath = mCurrentDirInfo.mDirPath + "/" + selDir;

            // 최종 선택한 디렉토리 Path명 만들기
            Intent completeIntent = new Intent();
            completeIntent.putExtra(EXTRA_DIR, selDirPath);

            setResult(RESULT_OK, completeIntent);
            finish();
        }
    };

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CREATE_DIR, 0, R.string.create_dir);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CREATE_DIR) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Input Directory Name");

            // Set an EditText view to get user input
            final EditText input = new EditText(this);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // The name is used as typed, inside the current directory. mkdir returns false
                    // when the entry already exists or the parent is missing. An empty name
                    // resolves to the current directory itself, which exists, so that fails too.
                    File f = new File(mCurrentDirInfo.mDirPath + "/" + value);
                    try {

                        if (!f.mkdir()) {
                            Toast.makeText(getApplicationContext(), "디렉토리 생성 실패", Toast.LENGTH_LONG).show();
                        } else {
                            // On success the list is updated in place and re-sorted rather than
                            // rescanned.
                            mCurrentDirInfo.mDirList.add(f.getName());
                            mCurrentDirInfo.sort();
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch(Exception e) {
                        Toast.makeText(getApplicationContext(), "디렉토리 생성 실패", Toast.LENGTH_LONG).show();
                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
            return true;
        }
        // Any other menu item gets the standard options handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes dirInfo current and puts the outgoing directory at the front of the stack so Back can
     * restore it. The first call, when nothing is current yet, pushes nothing.
     */
    private void pushStack(DirInfo dirInfo) {
        if (mCurrentDirInfo != null) {
            mStack.add(0, mCurrentDirInfo);
        }
        mCurrentDirInfo = dirInfo;
        mAdapter.notifyDataSetChanged();
        setTitlePath(dirInfo.mDirPath);
    }

    /**
     * The title keeps the leading slash, so /mnt/sdcard/DCIM shows as /DCIM.
     */
    private void setTitlePath(String dirPath) {
        int startIndex = dirPath.lastIndexOf('/');
        String dirName = dirPath.substring(startIndex);
        setTitle(dirName);
    }

    /**
     * 디렉토리 하나당 하나의 DirInfo 객체 생성
     *
     */
    private class DirInfo {
        /** 디렉토리의 Full Path명 , e.g /mnt/sdcard/file1 */
        String mDirPath;
        /** 각 디렉토리 안의 하부 디렉토리 문자열 리스트 */
        ArrayList<String> mDirList;

        /**
         * Sorts in place with String.compareTo. That comparison is case-sensitive, so Music comes
         * before alarms.
         */
        public void sort() {
            if (mDirList != null) {
                Collections.sort(mDirList, new StringComparator());
            }
        }

        private class StringComparator implements Comparator<String> {

            @Override
            public int compare(String first, String second) {
                return first.compareTo(second);
            }
        }
    }

    private class DirListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The list stays empty until the first scan completes.
            return mCurrentDirInfo == null ? 0: mCurrentDirInfo.mDirList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentDirInfo == null ? null : mCurrentDirInfo.mDirList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled through a ViewHolder. The position tags are refreshed on every
            // bind so the click handler reads the row that is shown now.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.directory_list_item_layout, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text1);
                holder.icon = (ImageView) convertView.findViewById(R.id.expand);
                holder.icon.setOnClickListener(mButtonListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(mCurrentDirInfo.mDirList.get(position));
            holder.text.setTag(position);
            holder.icon.setTag(position);

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView icon;
        }

        private View.OnClickListener mButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row position comes from the tag set in getView.
                Integer tag = (Integer) v.getTag();
                String selDir = (String) getItem(tag);

                if (v.getId() == R.id.text1) {
                    String selDirPath = mCurrentDirInfo.mDirPath + "/" + selDir;

                    // 최종 선택한 디렉토리 Path명 만들기
                    Intent completeIntent = new Intent();
                    completeIntent.putExtra(EXTRA_DIR, selDirPath);

                    setResult(RESULT_OK, completeIntent);
                    finish();
                } else {
                    // Opening a subdirectory scans it in the background, and the new listing is
                    // pushed when the scan is done.
                    String selDirPath = mCurrentDirInfo.mDirPath + "/" + selDir;

                    mCameraProgressDialog.show();
                    new DirScanTask().execute(selDirPath);
                }
            }
        };
    }

    private class DirScanTask extends AsyncTask<String, Integer, DirInfo> {

        @Override
        protected DirInfo doInBackground(String... params) {
            String dirPath = params[0];

            File f = new File(dirPath);
            File files[] = f.listFiles();

            ArrayList<String> fileList = new ArrayList<String>();

            // listFiles() returns null for unreadable or missing directories
            if (files != null) {
                for (File file : files) {
                    // Only subdirectories are listed, and names starting with a dot are left out.
                    if (file.isDirectory() && !file.getName().startsWith(".")) {
                        fileList.add(file.getName());
                    }
                }
            }

            DirInfo currentDir = new DirInfo();
            currentDir.mDirPath = dirPath;
            currentDir.mDirList = fileList;
            currentDir.sort();

            return currentDir;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(DirInfo result) {
            // A result that arrives after the activity has started finishing is dropped.
            if (!isFinishing()) {
                mCameraProgressDialog.hide();
                pushStack(result);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // With no parent saved, Back leaves the screen without setting a result. Otherwise the
        // front entry becomes current without a rescan, so the listing shows what was read when
        // that directory was first opened.
        if (mStack.size() == 0) {
            super.onBackPressed();
        } else {
            mCurrentDirInfo = mStack.get(0);
            mStack.remove(0);
            mAdapter.notifyDataSetChanged();
            setTitlePath(mCurrentDirInfo.mDirPath);
        }
    }
}
