package com.dallalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.database.dbhelper.DownloadSQLHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric records but does not carry out: the network is wifi, every media data source
 * prepares, started services are created and started, started activities are built. Shared by the start command
 * and the tests.
 */
public final class AppHost {
    private AppHost() {
    }

    public static void prepare() {
        // Waits for the backend first, so a test fails here with a clear message rather than on
        // its first request.
        awaitBackend();
        newProcess();
        Application app = MyApp.get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every data source reports 180000 ms with no preparation delay, so preparing succeeds for
        // any track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Cleared before the new cache is installed, so calledOverTls sees only this test's
        // requests.
        CALLS.clear();
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                CALLS.add(uri);
                // Null means no cached answer, so every request still goes to the network; the URI
                // is recorded first.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection conn) {
                // Nothing is stored, so no later request is answered from here.
                return null;
            }
        });
    }

    /** Every address requested through HttpURLConnection since the start (a ResponseCache that keeps nothing sees each). */
    private static final List<URI> CALLS = Collections.synchronizedList(new ArrayList<>());

    /** The app has called the backend's {@code index.php?m=..&a=..} action over TLS (it carries passwords and session ids). */
    public static boolean calledOverTls(String action) {
        // The lock is needed because streaming a synchronizedList is not guarded by the list
        // itself, and requests may be recorded from other threads meanwhile.
        synchronized (CALLS) {
            // Matches by suffix, so action must be the very end of the URL, e.g.
            // "m=user&a=comment". A request with more parameters after it does not count.
            return CALLS.stream().anyMatch(uri -> "https".equals(uri.getScheme()) && uri.toString().endsWith(action));
        }
    }

    /**
     * Each test is a new start of the app, but Robolectric keeps static fields between tests: the download table's
     * singleton would keep the last test's database, so it is dropped and opens this test's own.
     */
    private static void newProcess() {
        try {
            // Reached by name. Renaming the field makes every test fail here with an
            // IllegalStateException.
            Field instance = DownloadSQLHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend replacement is started by the build beside the tests: wait until it answers. */
    private static void awaitBackend() {
        // Polls every 200 ms for up to 60 s. Only a TCP connect on port 80 is tried, no HTTP
        // request.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("api.dallalor.com", 80)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the backend replacement does not answer", e);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            }
        }
    }

    /** Starts the app as its launcher does: the main activity, then the services it starts. */
    public static <T extends Activity> T launch(Class<T> activityClass) {
        prepare();
        // setup() takes the activity through create, start and resume. Services it started on the
        // way are run right after.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        runHost();
        return controller.get();
    }

    /** Creates and starts every service the app asked for since the last call. */
    public static void runHost() {
        Intent intent;
        while ((intent = shadowOf(MyApp.get()).getNextStartedService()) != null) {
            startService(intent);
        }
    }

    /** The services running in this test's app: a start request reaches the running one, as on a phone. */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static Application servicesApp;

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        // A new Application means a new test, so the previous test's services are forgotten and
        // each is created anew.
        if (servicesApp != MyApp.get()) {
            SERVICES.clear();
            servicesApp = MyApp.get();
        }
        // Only explicit intents work; one without a component fails here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = SERVICES.get(name);
        // A second start of the same class reaches the running service's onStartCommand without a
        // second onCreate.
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(name, controller);
        }
        // Every request gets flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Activity from) {
        // The started intent is taken off the queue. from must have started an activity since the
        // last take, or this fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T next = Robolectric.buildActivity(cls, intent).setup().get();
            runHost();
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main thread run until the condition holds (work on other threads posts back to it). */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The condition is checked at least once, even with 0 ms. An interrupt gives false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs due main-thread tasks, then any services they started, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            runHost();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String shownText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts add no line.
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The dialog on screen whose shown text holds {@code text}, or null. */
    public static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog dismissed since it was shown does not count.
            if (dialog.isShowing() && shownText(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The test's own request: POSTs the form and returns the answer's bytes. */
    public static byte[] fetch(String url, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // With a form the connection posts it; without one it is a GET.
            if (form != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // An error status (400 and up) throws here and comes back as IllegalStateException.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stream server on the port whose every answer promises 100000 bytes and breaks off (reset) after 8192. */
    public static void breakingServer(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // A single read takes in the request, at most 8192 bytes; anything beyond is
                    // not read.
                    socket.getInputStream().read(new byte[8192]);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length says 100000, but only 8192 zero bytes follow, so the client
                    // is left waiting for the rest.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[8192]);
                    Thread.sleep(2000);
                    // Linger 0 makes the close at the end of the try send a reset instead of a
                    // normal end of stream. The 2 s pause before it keeps the connection open but
                    // silent.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    // Any failure, such as an accept error, ends the server thread; no later
                    // connection is answered.
                    return;
                }
            }
        });
        // Daemon, so the endless loop does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Registers a new user at the backend (the test's own call) and logs in with the left menu's log-in form. */
    public static void logIn(Activity activity) {
        // The nano-time suffix makes the name new on each call, so registering never meets an
        // existing account.
        String name = "user" + System.nanoTime();
        fetch("http://api.dallalor.com/index.php?m=user&a=register", "username=" + name + "&pwd=secret");
        activity.findViewById(R.id.menu_login_btn).performClick();
        // The log-in form appears only after the menu button's click; up to 5 s are allowed.
        await(() -> activity.findViewById(R.id.login_btn) != null, 5000);
        ((TextView) activity.findViewById(R.id.user_name)).setText(name);
        ((TextView) activity.findViewById(R.id.user_pass)).setText("secret");
        activity.findViewById(R.id.login_btn).performClick();
        // Up to 10 s for the log-in answer.
        if (!await(() -> MyApp.get().isLogin(), 10000)) {
            throw new IllegalStateException("log-in failed");
        }
    }

    /** Lays the list out on a tall screen, as the window would, and returns its item rows (no header or footer). */
    public static List<View> rows(ListView list) {
        // 480 by 4000 px, exact, so every row that fits in 4000 px gets a child view. Rows beyond
        // that come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Child views are numbered from the first visible position, not from the adapter's
            // start.
            rows.add(list.getChildAt(i - list.getFirstVisiblePosition()));
        }
        return rows;
    }

    /** The shown text of the list's item rows. */
    public static String shownRows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (View row : rows(list)) {
            out.append(shownText(row));
        }
        return out.toString();
    }

    /** The phone's media store as the app reaches it: a picture's row names its file; an audio file's row, its length. */
    public static class Media extends ContentProvider {
        public static String picture;
        public static String audio;
        public static int audioMs;
        public static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            MatrixCursor cursor;
            // An audio query gets a row only when it asks DATA = ? with the stored audio path;
            // args must then be non-null. Any other audio query gets an empty cursor with the
            // asked columns.
            if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
                cursor = new MatrixCursor(cols);
                if ((MediaStore.Audio.Media.DATA + "=?").equals(where) && args[0].equals(audio)) {
                    // Only the duration column is filled; other asked columns stay null.
                    cursor.newRow().add(MediaStore.Audio.Media.DURATION, audioMs);
                }
            } else {
                // Every non-audio URI gets one row with the picture path in DATA, whatever columns
                // were asked.
                cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
                cursor.addRow(new Object[] { picture });
            }
            // Every cursor handed out is kept, so a test can look at them afterwards.
            given.add(cursor);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
