/*
 * Shows one picture, loads the user's blogs and posts the picture to the chosen one. onCreate
 * reads the path from the intent, shows its thumbnail and sends a signed GET for the user info. A
 * single listener handles every reply by its request-type string: the blog list fills two parallel
 * lists and selects the remembered blog, and a post result shows a toast. mCurrentBlog stays -1
 * until the list arrives, and the post button does nothing until then. onDestroy cancels this
 * listener's pending requests.
 */
package com.obrara.mhm.share.tumblr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.networkengine.MHNetworkEngine;
import com.obrara.mhm.share.networkengine.MHNetworkEngine.MHNetworkProtocol;
import com.obrara.mhm.share.networkengine.MHNetworkEventListener;
import com.obrara.mhm.share.networkengine.MHProtocolParam;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Posts one picture as a Tumblr photo post with caption and tags, public or private, to the blog
 * chosen from the user's blogs; the choice is kept by title.
 */
public class TumblrUploadActivity extends BaseActivity {
    /**
     * Intent extra holding the picture's path; TumblrUploader passes the path under this key.
     */
    public static final String IMAGE_FILE_PATH = "ImageFilePath";
    /**
     * Holds the blog's title, not its name, so on reload the blog is found by matching titles.
     */
    public static final String PREFERENCE_KEY_TUMBLR_CURRENT_BLOG_TITLE = "PREFERENCE_KEY_TUMBLR_CURRENT_BLOG_TITLE";

    private static final String USER_INFO_URL = "https://api.tumblr.com/v2/user/info";
    private static final String POST_URL = "https://api.tumblr.com/v2/blog/";
    /**
     * Request-type strings that the engine passes back to mNetworkListener, which branches on
     * them.
     */
    private static final String BLOG_LIST_SUCCESS = "TumblrBlogListSuccess";
    private static final String BLOG_LIST_FAIL = "TumblrBlogListFail";
    private static final String POST_SUCCESS = "TumblrPostSuccess";
    private static final String POST_FAIL = "TumblrPostFail";

    private String mFilePath;
    private SharedPreferences mPreferences;
    private OAuthConsumer mConsumer;
    private ClearableEditText mMessage;
    private ClearableEditText mTagInput;
    private TextView mTextCount;
    private OnOffToggleButton mPrivate;
    private TextView mBlog;
    /**
     * Parallel lists with one entry per blog at the same index: names build the post URL, titles
     * are shown and saved.
     */
    private ArrayList<String> mBlogNames = new ArrayList<String>();
    private ArrayList<String> mBlogTitles = new ArrayList<String>();
    /**
     * Index into both lists; -1 until the blog list has loaded.
     */
    private int mCurrentBlog = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilePath = getIntent().getStringExtra(IMAGE_FILE_PATH);
        // Finishes before setContentView, so no views or requests are set up without a picture.
        if (mFilePath == null) {
            finish();
            return;
        }
        mPreferences = getSharedPreferences("MHM", MODE_PRIVATE);
        setContentView(R.layout.tumblr_upload_activity);
        mConsumer = TumblrUploader.createConsumer(this);

        SpinnerHeaderView header = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        header.setButtonClickable(false, true, true);
        header.setOnClickHeaderListener(mHeaderListener);

        mMessage = (ClearableEditText) findViewById(R.id.Message);
        mTagInput = (ClearableEditText) findViewById(R.id.TagInput);
        mTextCount = (TextView) findViewById(R.id.TextCount);
        // The counter shows the caption's length over 100 and is updated on every text change.
        mTextCount.setText("0 / 100");
        mMessage.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTextCount.setText(s.length() + " / 100");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mPrivate = (OnOffToggleButton) findViewById(R.id.PrivateToggleBtn);
        mPrivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // upload() reads this selected state to choose "private" or "published".
                mPrivate.setSelected(!mPrivate.isSelected());
            }
        });

        Bitmap bitmap = FileManager.getInstance().readFileForThumb(mFilePath);
        ImageRatioLayout ratioLayout = (ImageRatioLayout) findViewById(R.id.thumbnail_layout);
        ratioLayout.setPadding(false);
        ratioLayout.setOriginalImage(bitmap);
        ((ImageView) findViewById(R.id.ImageFilteringView)).setImageBitmap(bitmap);

        mBlog = (TextView) findViewById(R.id.SharingProvider);
        findViewById(R.id.SharingProviderLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chooser opens only after the blog list has loaded, so "which" is always a
                // valid index into both lists.
                if (mBlogTitles.size() != 0) {
                    new AlertDialog.Builder(TumblrUploadActivity.this).setTitle(R.string.sharing_provider)
                            .setItems(mBlogTitles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setCurrentBlog(which);
                                }
                            }).show();
                }
            }
        });

        // The dialog stays up until the listener hides it; the request is signed with the OAuth
        // consumer.
        mCameraProgressDialog.show();
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(USER_INFO_URL), BLOG_LIST_SUCCESS, BLOG_LIST_FAIL,
                MHNetworkProtocol.REQ_METHOD_GET);
        proto.setOAuthConsumer(mConsumer);
        MHNetworkEngine.getInstance().request(proto, mNetworkListener);
    }

    private void setCurrentBlog(int index) {
        mCurrentBlog = index;
        // The title is committed at once, so the next visit selects the same blog.
        mBlog.setText(mBlogTitles.get(index));
        mPreferences.edit().putString(PREFERENCE_KEY_TUMBLR_CURRENT_BLOG_TITLE, mBlogTitles.get(index)).commit();
    }

    private void upload() {
        // Needs mCurrentBlog >= 0, which onFunctionButtonClick checks; for a blog named "myblog"
        // the URL is POST_URL + "myblog/post".
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(POST_URL + mBlogNames.get(mCurrentBlog) + "/post"),
                POST_SUCCESS, POST_FAIL);
        proto.setOAuthConsumer(mConsumer);
        proto.Param(new MHProtocolParam("type", "photo"));
        proto.Param(new MHProtocolParam("caption", mMessage.getText().toString()));
        proto.Param(new MHProtocolParam("tags", mTagInput.getText().toString()));
        proto.Param(new MHProtocolParam("state", mPrivate.isSelected() ? "private" : "published"));
        // The third argument marks this parameter as a file, so the picture goes out as a
        // multipart part, not as text.
        proto.Param(new MHProtocolParam("data", mFilePath, true));
        mCameraProgressDialog.show();
        MHNetworkEngine.getInstance().request(proto, mNetworkListener);
    }

    private final MHNetworkEventListener mNetworkListener = new MHNetworkEventListener() {
        @Override
        public void onNetworkEvent(String requestType, int result, MHNetworkProtocol proto) {
            // Hidden first, for every outcome, including failures.
            mCameraProgressDialog.hide();
            if (requestType.equals(BLOG_LIST_SUCCESS)) {
                try {
                    JSONArray blogs = ((JSONObject) proto.getResult()).getJSONObject("response").getJSONObject("user").getJSONArray("blogs");
                    // Starts at the first blog and moves to a blog whose title equals the saved
                    // one; with titles "A", "B", "A" and "A" saved, the loop ends at index 2,
                    // because later matches overwrite earlier ones.
                    String saved = mPreferences.getString(PREFERENCE_KEY_TUMBLR_CURRENT_BLOG_TITLE, null);
                    int current = 0;
                    for (int i = 0; i < blogs.length(); i++) {
                        mBlogNames.add(blogs.getJSONObject(i).getString("name"));
                        mBlogTitles.add(blogs.getJSONObject(i).getString("title"));
                        if (mBlogTitles.get(i).equals(saved)) {
                            current = i;
                        }
                    }
                    // With an empty blog list, get(0) throws, and the catch below treats that like
                    // a failed request.
                    setCurrentBlog(current);
                } catch (Exception e) {
                    // Rewriting requestType sends a parse error into the BLOG_LIST_FAIL branch
                    // below.
                    requestType = BLOG_LIST_FAIL;
                }
            } else if (requestType.equals(POST_SUCCESS)) {
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_SHORT);
                finish();
            } else if (requestType.equals(POST_FAIL)) {
                // A failed post keeps the screen open so the user can try again.
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
            }
            // A separate if rather than an else-if, so that a blog-list parse error reassigned
            // above also lands here.
            if (requestType.equals(BLOG_LIST_FAIL)) {
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so that no reply reaches a destroyed screen.
        MHNetworkEngine.getInstance().cancelRequest(mNetworkListener);
        super.onDestroy();
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
        @Override
        public void onTitleTextClick(View view) {
        }

        @Override
        public void onPreviousButtonClick(View view) {
            finish();
        }

        @Override
        public void onFunctionButtonClick(View view) {
            // Ignored until the blog list has loaded and a blog is selected.
            if (mCurrentBlog >= 0) {
                mMessage.hideKeyboard();
                upload();
            }
        }
    };
}
