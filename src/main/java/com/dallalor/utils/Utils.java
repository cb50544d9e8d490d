/*
 * Static helpers for an Android app: storage directories under the product name, px/dp/sp
 * conversion from display metrics, small text file reads and writes, media store lookups, and
 * time, color and name formatting. The methods share no state; each reads the passed Context or
 * platform globals such as Environment, Locale and Build. Most catch their own exceptions and
 * return a fallback (empty string, null or zero) instead of throwing.
 */
package com.dallalor.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dallalor.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.util.Locale;

public class Utils {

    /**
     * Builds <external storage>/<product name>/.data/ when external storage is mounted, otherwise
     * /<product name>/.data/ from the filesystem root, creating missing parents; the same File is
     * returned whether or not mkdirs succeeded.
     */
    public static File initProductDir(AppInfo appInfo) {
        String parentPath = null;
        if (isSDCardMounted()) {
            parentPath = Environment.getExternalStorageDirectory().toString()
                    + System.getProperty("file.separator");
        } else {
            parentPath = System.getProperty("file.separator");
        }
        File productDir = new File(parentPath + appInfo.getProductName()
                + System.getProperty("file.separator") + ".data"
                + System.getProperty("file.separator"));

        if (!productDir.exists()) {
            productDir.mkdirs();
        }
        return productDir;
    }

    /**
     * Uses scaledDensity, which follows the user's font-size setting, instead of density; the +0.5
     * rounds as in dip2px.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to nearest, e.g. 11 dp at density 1.5
     * gives 16.5 + 0.5 = 17 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Reads the default display size in pixels through the Activity's WindowManager, so an
     * Activity is required rather than any Context.
     */
    public static int getDisplayWidth(Activity context) {
        return context.getWindowManager().getDefaultDisplay().getWidth();
    }

    public static int getDisplayHeight(Activity context) {
        return context.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Returns the DATA column of the first row for the Uri, the Uri's own path when the resolver
     * gives no cursor, or an empty string if the query or column read throws; the cursor is closed
     * in every case.
     */
    public static String getRealPathFromURI(Context contxt, Uri contentUri) {
        String path = "";
        Cursor cursor = null;
        try {
            cursor = contxt.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                path = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Same layout as initProductDir, with a temp subdirectory in place of .data.
     */
    public static File initTempDir(AppInfo appInfo) {
        String parentPath = null;
        if (isSDCardMounted()) {
            parentPath = Environment.getExternalStorageDirectory().toString()
                    + System.getProperty("file.separator");
        } else {
            parentPath = System.getProperty("file.separator");
        }
        File productDir = new File(parentPath + appInfo.getProductName()
                + System.getProperty("file.separator") + "temp"
                + System.getProperty("file.separator"));
        if (!productDir.exists()) {
            productDir.mkdirs();
        }
        return productDir;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
     */
    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null for a null path; otherwise reads UTF-8 and joins lines with no separator, so
     * line breaks are lost. If reading throws, the text gathered so far is returned, an empty
     * string when opening fails.
     */
    public static String readFile(Context context, String path) {
        String content = "";
        if (path == null) {
            content = null;
        } else {
            long time = System.currentTimeMillis();
            try {
                LineNumberReader lineNumberReader = new LineNumberReader(
                        new InputStreamReader(new FileInputStream(path),
                                "utf-8"));
                while (lineNumberReader.ready()) {
                    content += lineNumberReader.readLine();
                }
                lineNumberReader.close();

                LOG.d("apand string time:" + (System.currentTimeMillis() - time));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Same line joining as readFile; on failure returns the text gathered so far, possibly empty,
     * never null.
     */
    public static String readConfFromAssets(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            LineNumberReader lineNumberReader = new LineNumberReader(
                    new InputStreamReader(context.getAssets().open(fileName),
                            "utf-8"));
            while (lineNumberReader.ready()) {
                builder.append(lineNumberReader.readLine());
            }
            lineNumberReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name and text uses the platform default
     * charset; the inner finally closes the stream even when write throws, and errors are only
     * printed.
     */
    public static void writeInternalStorage(Context context, String fileName, String content) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(content.getBytes());
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of writeInternalStorage; returns the lines joined without separators, or null
     * when the file is missing or reading fails.
     */
    public static String readInternalStorage(Context context, String fileName) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            InputStreamReader inputReader = new InputStreamReader(fis);
            StringBuilder builder = new StringBuilder();
            LineNumberReader lineReader = new LineNumberReader(inputReader);
            while (lineReader.ready()) {
                builder.append(lineReader.readLine());
            }
            fis.close();
            return builder.toString();
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Matches substrings of the lowercased full locale string, language and country together, e.g.
     * ja_JP becomes ja_jp and matches jp, and ar_EG matches ar.
     */
    public static boolean isJpOrArbLocale() {
        return (Locale.getDefault().toString().toLowerCase()
                .contains("jp") || Locale.getDefault().toString().toLowerCase()
                .contains("ar"));
    }

    public static boolean isArbLocale() {
        return (Locale.getDefault().toString().toLowerCase()
                .contains("ar"));
    }

    /**
     * The cast means contxt must be an Activity; the toast is shown before the activity finishes,
     * then garbage collection is requested.
     */
    public static void dealOutOfMemory(Context contxt, String opts) {
        Toast.makeText(contxt, "out of memory", Toast.LENGTH_SHORT).show();
        ((Activity) contxt).finish();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Masks off the alpha byte and prints six upper-case hex digits, e.g. 0xFF336699 gives #336699
     * and 0x80FF0000 gives #FF0000.
     */
    public static String intColorToString(int color) {
        String result = "";
        try {
            result = String.format("#%06X", 0xFFFFFF & color);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getNativePhoneNumber(Context context) {
        TelephonyManager telephonemanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonemanager.getLine1Number();
    }

    /**
     * Integer division drops leftover milliseconds before formatting, e.g. 125999 ms gives 125 s
     * and then 02:05.
     */
    public static String getFormatTime(int time) {
        return getFormatSecond(time / 1000);
    }

    public static String getFormatSecond(int time) {
        StringBuffer showTime = new StringBuffer("");
        // 计算分钟
        int minute = (int) Math.floor(time / 60);
        // Minutes do not wrap at 60, so 3700 seconds gives 61:40; each part is padded to at least
        // two digits.
        showTime.append(new DecimalFormat("00").format(minute) + ":");
        // 计算秒数
        int second = time - (minute * 60);
        showTime.append(new DecimalFormat("00").format(second));
        return showTime.toString();
    }

    /**
     * A singer that is null, blank or the text "null" falls back to the name alone; otherwise
     * filterInfo and name follow the singer only when name is a real value, e.g. ("A", "B", " - ")
     * gives A - B and ("A", null, " - ") gives A.
     */
    public static String getFormatName(String singer, String name, String filterInfo) {
        StringBuffer str = new StringBuffer();
        if (singer == null || "".equals(singer.trim()) || "null".equals(singer.trim())) {
            str.append(name);
        } else {
            str.append(singer);
            if (name != null && !"".equals(name.trim()) && !"null".equals(name.trim())) {
                str.append(filterInfo + name);
            }
        }

        return str.toString();
    }

    /**
     * Finds the external audio row whose DATA equals filePath and returns its DURATION, given in
     * milliseconds, truncated to whole seconds (5999 gives 5); no matching row, a null cursor or
     * any other exception leaves 0.
     */
    public static int getDurationByPosition(Context context, String filePath) {
        int duration = 0;
        Cursor cursor = null;
        try {
            String[] cursor_cols = {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION};

            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{filePath}, null);
            cursor.moveToFirst();

            int durationIndex = cursor
                    .getColumnIndex(MediaStore.Audio.Media.DURATION);

            duration = cursor.getInt(durationIndex) / 1000;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return duration;
    }

    /**
     * Parses the string SDK field and returns 0 when it is not a number.
     */
    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }
}
