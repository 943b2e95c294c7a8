/*
 * Shares text plus a PNG through ACTION_SEND, either via a system chooser or aimed directly at an
 * app picked by package prefix. Both paths start the activity with TWEET_REQUEST_CODE.
 * onActivityResult turns the result into a status string that is sent to the Unity object
 * "Bootstrap". Relative file paths resolve under the app's files directory, and the file is
 * exposed through FileProvider's "<package>.snapshots" authority.
 */
package com.mivazo.screw.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Twitter {
    public static final String TAG = "";

    public static final int TWEET_REQUEST_CODE = 8568;

    /**
     * Sends "twitter:0" for success, "twitter:1" for cancel and "twitter:2" when no app can handle
     * the share.
     */
    static private void callback(int status) {
        UnityPlayer.UnitySendMessage("Bootstrap", "OnNativeMessage", "twitter:" + status);
    }

    /**
     * Maps a service index to a package-name prefix that is matched with startsWith, so
     * "com.twitter.android" matches index 0.
     */
    public static HashMap<Integer, String> ServiceMap = new HashMap<>();

    static {
        ServiceMap.put(0, "com.twitter");
        ServiceMap.put(1, "com.sina.weibo");
        ServiceMap.put(2, "com.tencent.microblog");
    }

    /**
     * For example, "shot.png" becomes filesDir + "/shot.png". If the file is missing, or
     * getUriForFile throws, the chooser still opens with the text only.
     */
    static public void chooser(String message, String file) {
        Activity activity = UnityPlayer.currentActivity;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        File fileWithinDirectory = new File(file);
        if (!fileWithinDirectory.isAbsolute()) {
            file = activity.getFilesDir() + "/" + file;
            fileWithinDirectory = new File(file);
        }

        if (fileWithinDirectory.exists()) {
            try {
                String authority = activity.getPackageName() + ".snapshots";
                Uri uri = FileProvider.getUriForFile(activity, authority, fileWithinDirectory);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("screw.twitter", "Not found " + fileWithinDirectory.getAbsolutePath());
        }

        // Started for a result so that onActivityResult can report the outcome.
        activity.startActivityForResult(Intent.createChooser(intent, ""), TWEET_REQUEST_CODE);
    }

    /**
     * Other request codes are ignored; any result other than RESULT_OK counts as a cancel.
     */
    static public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TWEET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                callback(0); //CALLBACK_SUCCESS
            } else {
                Log.d(TAG, "Tweet CANCEL");
                callback(1); //CALLBACK_CANCEL
            }
        }
    }

    /**
     * The share runs on the activity's UI thread, posted through runOnUiThread.
     */
    static public void tweet(int service, String message, String file) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Twitter.tweetInternal(activity, Twitter.ServiceMap.get(service), message, file);
            }
        });
    }

    static public void tweet(String message, String file) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Twitter.tweetInternal(activity, Twitter.ServiceMap.get(0), message, file);
            }
        });
    }

    static private void tweetInternal(Activity activity, String service, String message, String file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        Uri uri = null;
        File fileWithinDirectory = new File(file);
        if (!fileWithinDirectory.isAbsolute()) {
            file = activity.getFilesDir() + "/" + file;
            fileWithinDirectory = new File(file);
        }

        if (fileWithinDirectory.exists()) {
            try {
                String authority = activity.getPackageName() + ".snapshots";
                uri = FileProvider.getUriForFile(activity, authority, fileWithinDirectory);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("screw.twitter", "Not found " + fileWithinDirectory.getAbsolutePath());
        }

        PackageManager packageManager = activity.getPackageManager();
        boolean found = false;
        // With no matching activity, the error status is reported and nothing is started.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfoList.size() == 0) {
            callback(2); //CALLBACK_ERROR
            return;
        }

        // Read and write URI permission is granted to each package checked up to the first match;
        // when none matches, every listed package gets it before the chooser opens.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (uri != null) {
                int permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, permissionFlags);
            }

            // The package name is lowercased with Locale.US so the prefix match does not depend on
            // the device locale.
            if (resolveInfo.activityInfo.packageName.toLowerCase(Locale.US).startsWith(service)) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                found = true;
                break;
            }
        }

        // A matched package receives the intent directly; otherwise the same intent goes through a
        // chooser.
        if (found) {
            activity.startActivityForResult(intent, TWEET_REQUEST_CODE);
        } else {
            activity.startActivityForResult(Intent.createChooser(intent, ""), TWEET_REQUEST_CODE);
        }
    }
}
