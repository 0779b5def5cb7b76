/*
 * Static helpers used across the app: toasts, HTML colouring of format arguments, checking for,
 * launching and installing other apps, MD5 names for cache files, and pixel conversion. installApk
 * calls prepare first, so the APK's folder exists and the file is world-readable before its URI
 * goes to the installer.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class AppUtils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The string resId formatted with args, each arg shown in the colour colorRes.
     */
    public static CharSequence colorFormat(Context context, int resId, int colorRes, String[] args) {
        // getColor gives ARGB; masking drops the alpha so %06X prints six digits, e.g. 0xFF4CAF50
        // becomes #4CAF50.
        String color = String.format("#%06X", 0xFFFFFF & context.getResources().getColor(colorRes));
        Object[] coloredArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Encoding each argument keeps characters such as < or & in it as text instead of
            // markup; the format string itself reaches fromHtml unencoded.
            coloredArgs[i] = "<font color=\"" + color + "\">" + TextUtils.htmlEncode(args[i]) + "</font>";
        }
        return Html.fromHtml(context.getString(resId, coloredArgs));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed,
            // which is the only false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity yields null, and then nothing happens.
        if (intent != null) {
            // Needed because context may be the application rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Hands the APK at path to the system installer; from Android 7 through this app's
     * FileProvider.
     */
    public static void installApk(Context context, String path) {
        File file = prepare(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the one the app's FileProvider declares, or getUriForFile
            // throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // Lets the installer read the content URI without storage access of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * The MD5 of text as 32 lowercase hex digits.
     */
    public static String hash(String text) {
        try {
            // Java platforms must support MD5 and UTF-8, so the catch wraps an exception that is
            // not expected to occur.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the number positive, and %032x pads leading zeros, so a digest
            // starting with byte 0x0f still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cache file name of an image URL.
     */
    public static String hashName(String url) {
        return hash(url);
    }

    /**
     * Makes the folder of path exist and the file, once there, readable by other apps (the
     * installer reads downloaded APKs).
     */
    public static File prepare(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // mkdirs also creates missing ancestors and returns false when they already exist, so
            // its result is not checked.
            parent.mkdirs();
        }
        if (file.exists()) {
            // setReadable(true, false) grants read to all users, not only the owner; a file that
            // does not exist yet is left as it is.
            file.setReadable(true, false);
        }
        return file;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
