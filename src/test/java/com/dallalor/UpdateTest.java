/*
 * Checks the update flow against the version offered in the backend catalogue file. Launching the
 * player while the installed version is older shows a dialog, and confirming it downloads a
 * package and starts the installer. The second test sets the installed version code by reflection.
 * With a code equal to the offered one, a manual check reports no update. With a lower code on
 * mobile data, the check shows nothing at all.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallalor.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

/** Job 13: the update check, the new version's dialog, the APK download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String NO_UPDATE = "没有检测到新版本!";

    /** The version the backend offers, from its catalogue. */
    private static JSONObject offered() throws Exception {
        // The path is resolved against the working directory, and the app object carries
        // versionName and versionCode.
        byte[] catalogue = Files.readAllBytes(Paths.get("stubs/backend/catalogue.json"));
        return new JSONObject(new String(catalogue, StandardCharsets.UTF_8)).getJSONObject("app");
    }

    /** Makes the installed app report this version code. */
    private static void installedVersion(int code) throws Exception {
        // Writes the private versionCode field of the app's own AppInfo instance, so the version
        // comparison sees this code.
        Field field = AppInfo.class.getDeclaredField("versionCode");
        field.setAccessible(true);
        field.setInt(MyApp.get().getAppInfo(), code);
    }

    @Test
    public void newVersionDownloadedAndInstalled() throws Exception {
        AppHost.launch(MainActivity.class);
        String ask = "有新版本V" + offered().getString("versionName");
        assertTrue(AppHost.await(() -> AppHost.dialogShowing(ask) != null, 20000));
        AppHost.dialogShowing(ask).findViewById(R.id.submit_btn).performClick();

        // A one-element array lets the lambda store the intent it finds.
        Intent[] install = new Intent[1];
        // Each poll takes the next started-activity intent off Robolectric's queue.
        assertTrue(AppHost.await(() -> (install[0] = shadowOf(MyApp.get()).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // An APK is a zip archive, so a missing, truncated or non-zip download makes ZipFile
        // throw, and try-with-resources closes the file.
        try (ZipFile apk = new ZipFile(new File(install[0].getData().getPath()))) {
            assertTrue(apk.size() > 0);
        }
        assertNull(AppHost.dialogShowing(ask));
        assertTrue(AppHost.calledOverTls("m=list&a=getVersion"));
    }

    @Test
    public void noDialogWhenCurrentOrOffWifi() throws Exception {
        JSONObject offered = offered();
        installedVersion(offered.getInt("versionCode"));
        MainActivity main = AppHost.launch(MainActivity.class);
        main.findViewById(R.id.check_update).performClick();	// the menu's own check tells the user
        assertTrue(AppHost.await(() -> NO_UPDATE.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(AppHost.dialogShowing("有新版本"));

        installedVersion(offered.getInt("versionCode") - 1);	// outdated, but on mobile data: no check at all
        ConnectivityManager cm = (ConnectivityManager) MyApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so the count below covers only the second click.
        ShadowToast.reset();
        main.findViewById(R.id.check_update).performClick();
        // The condition never holds, so the call waits its full two seconds and gives the check
        // time to show a dialog or toast.
        AppHost.await(() -> false, 2000);
        assertNull(AppHost.dialogShowing("有新版本"));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
