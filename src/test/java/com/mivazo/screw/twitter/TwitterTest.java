/*
 * Exercises the sharing path the game uses: Twitter.tweet sends the text and a content URI for a
 * file in the files folder as an ACTION_SEND intent, started for a result under
 * TWEET_REQUEST_CODE. install registers apps that accept image sends, so each test decides whether
 * the intent goes to one package, through a chooser or nowhere. Outcomes reach the game through
 * Twitter.onActivityResult and are read back as the newest "Unity" log message. The URIs come from
 * the plug-in's FileProvider under the authority com.norrivex.gang.snapshots, and setUp writes the
 * snapshot file each test shares.
 */
package com.mivazo.screw.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * The bytes written to snap.png, compared with what the shared URI serves.
     */
    private static final byte[] SNAPSHOT = {1, 2, 3};
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // androidx's FileProvider caches its roots statically, and each test has a new files folder.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Written after the cache is cleared so each test's URI resolves to its own files folder.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "snap.png"))) {
            out.write(SNAPSHOT);
        }
    }

    private void install(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Gives null when nothing was started, which the test with no sharing app relies on.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Returns null instead of failing when no message has reached the game.
     */
    private String lastMessageToGame() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Reads the URI through the content resolver, so the test proves the file is served and not
     * only that a URI was built.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void tweetSendsToTheServicesAppWithTheSnapshot() throws Exception {
        // Both apps accept the share, yet tweet with the number 1 must pick com.sina.weibo, while
        // the two-argument form picks com.twitter.android.
        install("com.sina.weibo");
        install("com.twitter.android");

        Twitter.tweet(1, "Hello", "snap.png");

        ShadowActivity.IntentForResult result = started();
        assertEquals(Twitter.TWEET_REQUEST_CODE, result.requestCode);
        assertEquals(Intent.ACTION_SEND, result.intent.getAction());
        assertEquals("com.sina.weibo", result.intent.getPackage());
        assertEquals("Hello", result.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = result.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.norrivex.gang.snapshots", uri.getAuthority());
        assertArrayEquals(SNAPSHOT, read(uri));
    }

    @Test
    public void tweetWithoutTheServicesAppOpensTheChooser() throws Exception {
        // Only an unrelated app accepts images, so tweet must fall back to a chooser whose wrapped
        // send intent names no package.
        install("com.example.share");

        Twitter.tweet(2, "Hello", "snap.png");

        Intent chooser = started().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getPackage());
    }

    @Test
    public void tweetWithNoSharingAppReportsAnError() {
        // No app is installed, so nothing starts and the game receives code 2 instead.
        Twitter.tweet(0, "Hello", "snap.png");

        assertNull(started());
        assertEquals("Bootstrap.OnNativeMessage(twitter:2)", lastMessageToGame());
    }

    @Test
    public void tweetWithoutAServiceGoesToTwitter() throws Exception {
        install("com.sina.weibo");
        install("com.twitter.android");

        Twitter.tweet("Hello", "snap.png");

        assertEquals("com.twitter.android", started().intent.getPackage());
    }

    @Test
    public void chooserWrapsTheSendIntentWithTheSnapshot() throws Exception {
        // chooser takes an absolute path, unlike tweet, which takes a name inside the files
        // folder.
        Twitter.chooser("Hello", new File(activity.getFilesDir(), "snap.png").getAbsolutePath());

        ShadowActivity.IntentForResult withFile = started();
        assertEquals(Twitter.TWEET_REQUEST_CODE, withFile.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, withFile.intent.getAction());
        Intent send = withFile.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(SNAPSHOT, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // A missing file still opens the chooser, only without EXTRA_STREAM.
        Twitter.chooser("Hello", "missing.png");
        Intent withoutFile = started().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(withoutFile.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onActivityResultReportsTheOutcomeToTheGame() {
        // Under the tweet request code, RESULT_OK is sent as 0 and RESULT_CANCELED as 1.
        Twitter.onActivityResult(Twitter.TWEET_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals("Bootstrap.OnNativeMessage(twitter:0)", lastMessageToGame());

        Twitter.onActivityResult(Twitter.TWEET_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Bootstrap.OnNativeMessage(twitter:1)", lastMessageToGame());

        // Cleared so the message from the previous call cannot satisfy the null check.
        ShadowLog.clear();
        // A request code other than TWEET_REQUEST_CODE sends nothing; this relies on 1 differing
        // from it.
        Twitter.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(lastMessageToGame());
    }

    @Test
    public void providerQueryAddsTheDataColumn() {
        // FileProvider here is the class in this package, not androidx's, since only the latter is
        // named in full.
        Uri uri = FileProvider.getUriForFile(activity, "com.norrivex.gang.snapshots", new File(activity.getFilesDir(), "snap.png"));

        // A query with a null projection must return the display name and the MediaStore DATA
        // column, with the file's own name in the first row.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            List<String> columns = Arrays.asList(cursor.getColumnNames());
            assertTrue(columns.contains(OpenableColumns.DISPLAY_NAME));
            assertTrue(columns.contains(MediaStore.MediaColumns.DATA));
            assertTrue(cursor.moveToFirst());
            assertEquals("snap.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
