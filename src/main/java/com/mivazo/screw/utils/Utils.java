/*
 * Static helpers called from the Unity side that act on UnityPlayer.currentActivity. Dialogs,
 * toasts, the rate popup, finishing the activity and opening other apps or social pages are posted
 * to the UI thread with runOnUiThread. Lookups of the package name, version, screen type and
 * advertising id run on the calling thread and return directly. Clicks on an alert dialog travel
 * back to Unity as a "dialog:<index>" message sent to the Bootstrap object's OnNativeMessage
 * method. Most methods read currentActivity at call time, so an activity must be current when they
 * are called.
 */
package com.mivazo.screw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mivazo.screw.R;
import com.unity3d.player.UnityPlayer;

public class Utils {
    /**
     * Sends the button index to Unity as a string; button 1, for example, becomes "dialog:1". The
     * indices are 0 for the positive, 1 for the negative and 2 for the neutral button, as wired in
     * doShowAlertDialog.
     */
    static void onDialogClicked(int button) {
        Log.d("Utils", "onDialogClicked " + button);
        UnityPlayer.UnitySendMessage("Bootstrap", "OnNativeMessage", "dialog:" + button);
    }

    /**
     * Dialogs must be built on the UI thread, so the work is posted there and this call returns
     * before the dialog appears. The user's choice arrives later through onDialogClicked.
     */
    public static void showAlertDialog(final String title, final String message, final String okButton, final String cancelButton, final String moreButton) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                doShowAlertDialog(title, message, okButton, cancelButton, moreButton);
            }
        });
    }

    /**
     * The positive button is always added. The negative and neutral buttons are added only when
     * their label is non-null and non-empty, so passing "" for cancelButton and moreButton gives a
     * one-button dialog.
     */
    static void doShowAlertDialog(final String title, final String message, final String okButton, final String cancelButton, final String moreButton) {
        AlertDialog.Builder builder;

        // Theme_Material_Dialog_Alert requires API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDialogClicked(0);
            }
        });

        if (cancelButton != null && cancelButton.length() > 0) {
            builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDialogClicked(1);
                }
            });
        }

        if (moreButton != null && moreButton.length() > 0) {
            builder.setNeutralButton(moreButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDialogClicked(2);
                }
            });
        }

        // Back and outside taps cannot dismiss the dialog, so it closes only through a button, and
        // each of those sends a message to Unity.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns the screen_type string resource as resolved for the activity's current
     * configuration.
     */
    public static String screenType() {
        return UnityPlayer.currentActivity.getResources().getString(R.string.screen_type);
    }

    /**
     * Any value other than exactly "phone" counts as a tablet, including an empty or unexpected
     * value.
     */
    public static boolean isTablet() {
        return !"phone".equals(screenType());
    }

    public static void showToast(final String text) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public static void finishActivity() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    public static String getPackageName() {
        return UnityPlayer.currentActivity.getApplicationContext().getPackageName();
    }

    /**
     * Returns "" when the lookup throws, so callers must treat an empty string as no id being
     * available.
     */
    public static String getAdvertisingId() {
        AdvertisingIdClient.Info idInfo;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
        } catch (Exception e) {
            Log.e("Utils", "Failed to get advertising id " + e.getMessage());
            return "";
        }

        return idInfo.getId();
    }

    /**
     * Flag 0 asks for no extra package data, since only versionName is read. Returns "" if the
     * app's own package cannot be found.
     */
    public static String getAppVersionName() {
        Activity activity = UnityPlayer.currentActivity;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns -1 when the package lookup fails; otherwise it returns the versionCode of the app's
     * own package.
     */
    public static int getAppVersionCode() {
        Activity activity = UnityPlayer.currentActivity;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The message and subtitle are joined with a newline. The single button first tries the Play
     * Store app through the market scheme. If no app handles that intent, startActivity throws,
     * and the catch opens the same listing on the web instead.
     */
    public static void showRatePopup(String title, String message, String subtitle, String button) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message + "\n" + subtitle);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                });
                builder.show();
            }
        });
    }

    public static void openFacebook(String profileUrlId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+ profileUrlId));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/"+ profileUrlId)));
                }
            }
        });
    }

    /**
     * Tries the Twitter app's screen_name link first. On any exception it opens the user's
     * twitter.com page with the same username.
     */
    public static void openTwitter(String username) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + username));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + username)));
                }
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and the
     * catch turns that into false.
     */
    public static boolean isAppInstalled(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Does nothing when the package is not installed or has no launch intent. Exceptions from
     * starting the activity are caught and dropped, so the caller gets no signal either way.
     */
    public static void openApp(final String packageName) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isAppInstalled(activity, packageName)) {
                    PackageManager manager = activity.getPackageManager();
                    try {
                        Intent intent = manager.getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }
}
