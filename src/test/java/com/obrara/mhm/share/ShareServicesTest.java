/*
 * Runs each share service against a local ShareServicesServer. setUp creates the server, publishes
 * its URL in the mhm.share.server property and makes it the HTTP proxy. It also initialises
 * ShareManager and writes a small JPEG whose bytes are compared with what the server receives. A
 * test asks ShareManager to sign in or upload and builds the activity the app then starts. It
 * plays any login page by fetching the server's redirect and handing it to the page's
 * WebViewClient. It then fills the form, posts, and checks server.posts in arrival order. The
 * await helper drives everything by idling the main looper between polls.
 */
package com.obrara.mhm.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.oauth.OAuthAuthorizeWebActivity;
import com.obrara.mhm.share.cyworld.CyworldAlbumListActivity;
import com.obrara.mhm.share.facebook.FacebookAlbumListActivity;
import com.obrara.mhm.share.flickr.FlickrAuthorizeWebActivity;
import com.obrara.mhm.share.flickr.FlickrPhotoSetListActivity;
import com.obrara.mhm.share.networkengine.MHNetworkEngine;
import com.obrara.mhm.share.networkengine.MHNetworkEngine.MHNetworkProtocol;
import com.obrara.mhm.share.networkengine.MHNetworkEventListener;
import com.obrara.mhm.share.twitter.TwitterSPListActivity;
import com.obrara.mhm.view.SharePopupView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import shareservices.ShareServicesServer;

/**
 * Each service against the share-services replacement: sign in, upload a picture with a message,
 * and the replacement holds both (where the screen offers it, in the album chosen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareServicesTest {
    private ShareServicesServer server;
    private Application app;
    /**
     * Path of the JPEG that every upload in these tests sends.
     */
    private String picture;
    /**
     * The file's bytes as written, compared with each picture the server records.
     */
    private byte[] pictureBytes;

    @Before
    public void setUp() throws Exception {
        server = new ShareServicesServer(0, null);
        System.setProperty("mhm.share.server", server.getUrl());
        // These standard JVM properties send plain http connections through the replacement, so
        // requests meant for the real service hosts reach it instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        ShareManager.getInstance().init(app);
        File file = new File(app.getFilesDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64x48 ARGB_8888 bitmap compressed at quality 90; only its exact bytes
            // matter, as the expected upload content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture = file.getPath();
        pictureBytes = Files.readAllBytes(file.toPath());
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties are JVM-wide, so clearing them keeps later tests from routing through
        // a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("mhm.share.server");
    }

    @Test
    public void twitter() throws Exception {
        ShareManager.getInstance().signInTwitter(null);
        oauthSignIn();
        ShareManager.getInstance().uploadToTwitter(picture);
        // Builds the upload screen that uploadToTwitter started through the application.
        Activity screen = start();
        // yfrog picked in the host list and left with the Back key; the list then ticks it
        screen.findViewById(R.id.SharingProviderLayout).performClick();
        Intent pick = startedForResult(screen, TwitterSPListActivity.class);
        Activity list = Robolectric.buildActivity(TwitterSPListActivity.class, pick).setup().get();
        ((ListView) list.findViewById(R.id.TwitterSPList)).performItemClick(null, 1, 1);
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric does not pass results between separately built activities, so the result the
        // list set on Back is delivered here by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        screen.findViewById(R.id.SharingProviderLayout).performClick();
        // A second list is opened only to check that row 1, picked before, now shows its checker.
        ListView hosts = Robolectric.buildActivity(TwitterSPListActivity.class, startedForResult(screen, TwitterSPListActivity.class)).setup().get().findViewById(R.id.TwitterSPList);
        assertEquals(View.VISIBLE, hosts.getAdapter().getView(1, null, hosts).findViewById(R.id.Checker).getVisibility());
        ((EditText) screen.findViewById(R.id.Message)).setText("hello twitter");
        post(screen);
        // The picture goes first to the chosen host as posts[0]. The message follows as a separate
        // post[1], which may carry more text after what was typed, hence startsWith.
        assertEquals("yfrog.com", server.posts.get(0).service);
        assertArrayEquals(pictureBytes, server.posts.get(0).picture);
        assertTrue(server.posts.get(1).message.startsWith("hello twitter"));
    }

    @Test
    public void cyworldIntoChosenFolder() throws Exception {
        // Adds a folder with id 30 named Family; the assertion below expects the upload there.
        server.addAlbum("cyworld", "30", "Family", "allOpen");
        ShareManager.getInstance().signInCyworld(null);
        oauthSignIn();
        // a position saved from a longer folder list falls back to the first folder
        app.getSharedPreferences("MHM", 0).edit().putInt("CURRENT_ALBUM", 9).commit();
        ShareManager.getInstance().uploadToCyworld(picture);
        Activity screen = start();
        // Waits for the screen to settle on the first folder, shown as Photos, after the
        // out-of-range saved position 9.
        await(() -> ((TextView) screen.findViewById(R.id.CurrentAlbum)).getText().toString().equals("Photos"));
        screen.findViewById(R.id.AlbumLayout).performClick();
        Intent pick = startedForResult(screen, CyworldAlbumListActivity.class);
        Activity list = Robolectric.buildActivity(CyworldAlbumListActivity.class, pick).setup().get();
        ListView folders = list.findViewById(R.id.CyworldAlbumList);
        // Picks position 2 of the list; the post is then expected in folder 30.
        folders.performItemClick(null, 2, 2);
        // The left header button closes the list, which sets the result passed back next.
        list.findViewById(R.id.LeftButtonLayout).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ((EditText) screen.findViewById(R.id.TitleInput)).setText("title");
        ((EditText) screen.findViewById(R.id.ContentInput)).setText("hello cyworld");
        post(screen);
        assertEquals("30", server.posts.get(0).album);
        // Title and content arrive joined by one newline in a single message.
        assertEquals("title\nhello cyworld", server.posts.get(0).message);
        assertArrayEquals(pictureBytes, server.posts.get(0).picture);
    }

    @Test
    public void facebookIntoChosenAlbum() throws Exception {
        // No explicit sign-in here; the upload screen itself opens on a login WebView.
        ShareManager.getInstance().uploadToFacebook(picture);
        Activity screen = start();
        // Returns the WebView once it has loaded a URL, so that the redirect can be fetched from
        // that URL.
        WebView login = await(() -> {
            WebView v = screen.findViewById(R.id.FbView);
            return shadowOf(v).getLastLoadedUrl() != null ? v : null;
        });
        // Hands the replacement's redirect target to the client as if the page had navigated
        // there, completing the login.
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, redirect(shadowOf(login).getLastLoadedUrl()));
        await(() -> screen.findViewById(R.id.ArrowRight).isShown());
        screen.findViewById(R.id.AlbumNameLayout).performClick();
        Intent pick = startedForResult(screen, FacebookAlbumListActivity.class);
        // The album names come from the replacement, in the order Wall then Holidays.
        assertArrayEquals(new String[] { "Wall", "Holidays" }, pick.getStringArrayExtra("album_names"));
        // The list screen is never built; its result choosing album A2 is delivered directly.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("album_ID", "A2"));
        ((EditText) screen.findViewById(R.id.Message)).setText("hello facebook");
        post(screen);
        assertTrue(ShareManager.getInstance().isFacebookSignIn());
        assertEquals("A2", server.posts.get(0).album);
        assertEquals("hello facebook", server.posts.get(0).message);
        assertArrayEquals(pictureBytes, server.posts.get(0).picture);
    }

    @Test
    public void flickrIntoChosenPhotoset() throws Exception {
        ShareManager.getInstance().signInFlickr(null);
        Activity auth = start();
        // The Flickr login runs in its own activity, started for a result by the auth screen, with
        // the login URL in the AuthUrl extra.
        Intent web = startedForResult(auth, FlickrAuthorizeWebActivity.class);
        Activity page = Robolectric.buildActivity(FlickrAuthorizeWebActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.WebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect(web.getStringExtra("AuthUrl")));
        // Passes the web page's result back to the auth screen, which completes the sign-in
        // asynchronously; hence the await below.
        shadowOf(auth).receiveResult(web, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        await(() -> ShareManager.getInstance().isFlickrSignIn());
        ShareManager.getInstance().uploadToFlickr(picture);
        // the photoset list held back: the album row waits for it
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks started while the screen is built are queued in held instead of run, so the
        // screen opens without its photoset list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity screen = start();
        // Restores the default executor at once so that later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Drops intents started earlier so the null check below sees only what the tap starts.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.AlbumLayout).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Releases the held tasks onto the real thread pool; the album row gains text once they
        // finish.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        await(() -> ((TextView) screen.findViewById(R.id.CurrentAlbum)).length() > 0);
        screen.findViewById(R.id.AlbumLayout).performClick();
        Intent pick = startedForResult(screen, FlickrPhotoSetListActivity.class);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_PHOTOSET_NO", "S2"));
        ((EditText) screen.findViewById(R.id.TitleInput)).setText("title");
        ((EditText) screen.findViewById(R.id.ContentInput)).setText("hello flickr");
        post(screen);
        assertEquals("S2", server.posts.get(0).album);
        assertEquals("title\nhello flickr", server.posts.get(0).message);
        // flickrapi sends the picture padded with zeros to whole kilobytes
        assertArrayEquals(pictureBytes, Arrays.copyOf(server.posts.get(0).picture, pictureBytes.length));
        // the photostream (no photoset) chosen: the upload reports success
        ShareManager.getInstance().uploadToFlickr(picture);
        // A second upload opens a fresh screen that must load its own photoset list.
        Activity stream = start();
        await(() -> ((TextView) stream.findViewById(R.id.CurrentAlbum)).length() > 0);
        stream.findViewById(R.id.AlbumLayout).performClick();
        pick = startedForResult(stream, FlickrPhotoSetListActivity.class);
        // Photoset number -1 stands for the photostream; the post is then expected with no album.
        shadowOf(stream).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_PHOTOSET_NO", "-1"));
        post(stream);
        assertNull(server.posts.get(1).album);
    }

    @Test
    public void me2day() throws Exception {
        ShareManager.getInstance().uploadToMe2day(picture);
        Activity screen = start();
        // Unlike Facebook, the login URL is already loaded once the screen is set up, so there is
        // no wait.
        WebView login = screen.findViewById(R.id.WebView);
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, redirect(shadowOf(login).getLastLoadedUrl()));
        // The sign-in flag is checked straight after the redirect, with no looper idling between.
        assertTrue(ShareManager.getInstance().isMe2daySignIn());
        ((EditText) screen.findViewById(R.id.Message)).setText("hello me2day");
        ((EditText) screen.findViewById(R.id.Tag)).setText("tag");
        post(screen);
        // Message and tag arrive joined by a newline.
        assertEquals("hello me2day\ntag", server.posts.get(0).message);
        assertArrayEquals(pictureBytes, server.posts.get(0).picture);
    }

    @Test
    public void tumblrIntoChosenBlog() throws Exception {
        ShareManager.getInstance().signInTumblr(null);
        oauthSignIn();
        ShareManager.getInstance().uploadToTumblr(picture);
        Activity screen = start();
        // Non-empty provider text shows that the blog list has loaded, so the chooser dialog has
        // items.
        await(() -> ((TextView) screen.findViewById(R.id.SharingProvider)).length() > 0);
        screen.findViewById(R.id.SharingProviderLayout).performClick();
        // Dialog item 1 is expected to post to the blog that the server records as second.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screen.findViewById(R.id.PrivateToggleBtn).performClick();
        ((EditText) screen.findViewById(R.id.Message)).setText("hello tumblr");
        post(screen);
        assertEquals("second", server.posts.get(0).album);
        // Toggling private appends a blank line and the word private to the message.
        assertEquals("hello tumblr\n\nprivate", server.posts.get(0).message);
        assertArrayEquals(pictureBytes, server.posts.get(0).picture);
    }

    @Test
    public void networkEngineReportsEachAnswer() throws Exception {
        String[] event = new String[1];
        // Records state and result separated by a space, for example done 0.
        MHNetworkEventListener listener = (state, result, proto) -> event[0] = state + " " + result;
        // an answer the protocol does not parse is a success
        MHNetworkProtocol me = new MHNetworkProtocol(ShareManager.getServiceUrl("https://graph.facebook.com/me"), "done", "failed");
        me.setResultType(MHNetworkProtocol.RESULT_TYPE_NONE);
        MHNetworkEngine.getInstance().request(me, listener);
        assertEquals("done 0", await(() -> event[0]));
        // a request cancelled at once reports nothing
        event[0] = null;
        MHNetworkEngine.getInstance().request(me, listener);
        MHNetworkEngine.getInstance().cancelRequest(listener);
        // Waits a full second before idling, so that a late callback would have had time to queue.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(event[0]);
        // a refused GET with a plain-text body is an authorization error (6)
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            // The length 12 matches the 12 bytes of the Unauthorized body written next.
            ex.sendResponseHeaders(401, 12);
            ex.getResponseBody().write("Unauthorized".getBytes());
            ex.close();
        });
        refusing.start();
        MHNetworkEngine.getInstance().request(new MHNetworkProtocol("http://127.0.0.1:" + refusing.getAddress().getPort() + "/me", "done", "failed",
                MHNetworkProtocol.REQ_METHOD_GET), listener);
        assertEquals("failed 6", await(() -> event[0]));
        // stop(0) shuts the server down without waiting for open exchanges.
        refusing.stop(0);
    }

    @Test
    public void emailAndCopyHandTheFileToAChooser() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharePopupView popup = new SharePopupView(host, Robolectric.buildAttributeSet().build());
        popup.setShareFileName(picture);
        // Both buttons are checked the same way: each must start a chooser whose wrapped intent
        // carries the picture's file URI as its stream.
        for (int id : new int[] { R.id.Email, R.id.Copy }) {
            popup.findViewById(id).performClick();
            Intent chooser = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.fromFile(new File(picture)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /** Follows the authorize page of OAuthManager's sign-in to its callback. */
    private void oauthSignIn() throws Exception {
        // The authorize page is started from the application context, so its intent is read from
        // the application's shadow.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        Activity page = Robolectric.buildActivity(OAuthAuthorizeWebActivity.class, intent).setup().get();
        WebView view = page.findViewById(R.id.WebView);
        // The AuthUrl redirect leads to the callback, which the page handles before finishing.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect(intent.getStringExtra("AuthUrl")));
        await(() -> page.isFinishing());
    }

    /** The page a sign-in step of the replacement redirects to. */
    private static String redirect(String url) throws Exception {
        // Redirects are not followed, so the Location header of the first answer gives the page
        // the login would have been sent to.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        return conn.getHeaderField("Location");
    }

    @SuppressWarnings("unchecked")
    private Activity start() throws Exception {
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        // Builds whichever activity class the intent names, so one helper serves every service's
        // screen.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the activity started for a result that is of the given class. */
    private static Intent startedForResult(Activity activity, Class<? extends Activity> cls) {
        return await(() -> {
            // Each poll consumes one started-for-result intent. Intents for other classes are
            // dropped, and polling goes on until the wanted class appears.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(cls.getName()) ? started.intent : null;
        });
    }

    /** Taps the header's post button and waits until the screen closes on success. */
    private static void post(Activity screen) {
        screen.findViewById(R.id.RigthButton).performClick();
        // The screen finishing is taken as a successful post; if it stays open, await times out
        // and fails the test.
        await(() -> screen.isFinishing());
    }

    /**
     * Makes up to 500 passes, about 10 s with 20 ms sleeps, idling the main looper before each
     * check. A value counts as ready when it is non-null and not Boolean.FALSE, so the helper
     * serves boolean conditions and value lookups alike.
     */
    private static <T> T await(Supplier<T> condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped because Supplier-based callers declare no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        // Never reached, since fail throws; Java still requires a return here.
        return null;
    }
}
