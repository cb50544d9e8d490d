/*
 * Robolectric tests that drive the music app through its real screen and through its player class
 * directly. The first three tests start the app with start(), read the play list, the current
 * track ID and the on-screen labels through small helpers, click controls and wait with
 * AppHost.await for the playing state to follow. skip and drag act as a user's click and finger
 * drag, and finishTrack plays a fully cached track to its end. The other four tests build an
 * HKMediaPlayer with player() and feed it backend URLs, a local file or streams from slowServer.
 * stream() fixes the bytes of each stream, so cached() can compare the player's cache file against
 * them. The object MyApp.get() returns carries the playing state that the assertions read.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallalor.activities.MainActivity;
import com.dallalor.data.MusicData;
import com.dallalor.services.HKMediaPlayer;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.MD5;
import com.dallalor.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Jobs 1-2 (start, player controls) and the play order under shuffle / repeat one / repeat all. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Launches the app as the user does and waits until the recommended list plays. */
    static MainActivity start() {
        // Launching alone is not enough because playback starts asynchronously. The helper waits
        // up to 20000 ms for both a current track and the playing flag, and fails the calling test
        // if either never appears.
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue("the player starts playing",
                AppHost.await(() -> MyApp.get().getCurrectMusicData() != null && MyApp.get().isPlaying(), 20000));
        return main;
    }

    /** A new account on the backend, logged in: the backend's user object (id, nickname, loginname, session_id). */
    static JSONObject account() throws Exception {
        // The same form is posted to registration and then to login, so the login uses exactly the
        // credentials just registered.
        Map<String, String> form = new HashMap<String, String>();
        // The nanosecond clock gives a new user name on each call, so registration does not meet
        // an existing account.
        form.put("username", "t1u" + System.nanoTime());
        form.put("pwd", "secret1");
        // The registration reply is ignored; a failed registration only shows up when the login
        // below returns no user.
        HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=user&a=register", null, form);
        // The login reply wraps the user in a data array, and its first element is the object
        // handed back.
        return new JSONObject(HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=user&a=login",
                null, form)).getJSONArray("data").getJSONObject(0);
    }

    /** Signs a new account in, stored as the log-in screen stores it; returns the user id. */
    static String signIn() throws Exception {
        JSONObject user = account();
        // The password is passed as the literal used at registration, because only the id, names
        // and session are read from the login reply.
        MyApp.get().setUserInfo(user.getString("id"), user.getString("nickname"), user.getString("loginname"),
                "secret1", user.getString("session_id"));
        return user.getString("id");
    }

    /** The first track the catalogue recommends (the backend puts the catalogue's picks first). */
    static JSONObject firstRecommended() throws Exception {
        // The catalogue is read relative to the test's working directory, and its tracks array is
        // searched in order.
        JSONArray tracks = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")),
                StandardCharsets.UTF_8)).getJSONArray("tracks");
        // The loop has no bound. It returns the first entry whose rec flag is true; if no entry
        // has it, getJSONObject past the end throws JSONException.
        for (int i = 0; ; i++) {
            // optBoolean treats a missing rec key as false, so entries without the flag are
            // skipped instead of failing.
            if (tracks.getJSONObject(i).optBoolean("rec")) {
                return tracks.getJSONObject(i);
            }
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int imageRes(MainActivity main, int id) {
        // Robolectric records which resource a drawable was created from, so icon states such as
        // ctrl_pause against ctrl_play are compared by resource id, not by pixels.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<MusicData> playList() {
        return MyApp.get().getRadioMusicDatas(MyApp.get().getPlayMusicKey());
    }

    static String current() {
        return MyApp.get().getCurrectMusicData().get_ID();
    }

    /** Clicks the view and waits until another track is the current one. */
    static String skip(MainActivity main, int id) {
        // The ID is captured before the click, so the wait below can tell a real change of track
        // from the old one still playing.
        String before = current();
        main.findViewById(id).performClick();
        // Both conditions are needed: the ID can change before the new track plays, and callers go
        // on only once it plays.
        assertTrue(AppHost.await(() -> !current().equals(before) && MyApp.get().isPlaying(), 20000));
        return current();
    }

    @Test
    public void startPlaysTheRecommendedListAndNotifies() throws Exception {
        MainActivity main = start();
        JSONObject first = firstRecommended();
        // The screen shows the two names joined by a slash, so the expected title is built the
        // same way from the catalogue entry.
        String name = first.getString("nameCh") + "/" + first.getString("nameEn");
        assertTrue(AppHost.await(() -> name.equals(text(main, R.id.music_name)), 15000));
        // The position label is one-based: the first track of the list shows 1.
        assertEquals("1", text(main, R.id.currect_music_num));
        assertEquals(String.valueOf(playList().size()), text(main, R.id.all_music_num));
        assertEquals(R.drawable.ctrl_pause, imageRes(main, R.id.ctrl_play));

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow notification manager holds the player's notification under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout, so its text
        // view can be read like any other view.
        View shown = notification.contentView.apply(main, new FrameLayout(main));
        // The notice text is a fixed prefix followed by the same title the main screen shows.
        assertEquals("正在播放：" + name, ((TextView) shown.findViewById(R.id.notice_text)).getText().toString());
    }

    @Test
    public void controlsPlayPauseSkipSeekAndVolume() {
        MainActivity main = start();
        List<MusicData> list = playList();
        assertTrue(list.size() > 2);

        // The play button toggles. The first click pauses and swaps the icon to ctrl_play; the
        // second resumes and swaps it back to ctrl_pause.
        main.findViewById(R.id.ctrl_play).performClick();
        assertTrue(AppHost.await(() -> !MyApp.get().isPlaying(), 15000));
        assertEquals(R.drawable.ctrl_play, imageRes(main, R.id.ctrl_play));
        main.findViewById(R.id.ctrl_play).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 15000));
        assertEquals(R.drawable.ctrl_pause, imageRes(main, R.id.ctrl_play));

        // From the first track, next lands on index 1 and previous returns to index 0; skip waits
        // for each change before the IDs are compared.
        assertEquals(list.get(1).get_ID(), skip(main, R.id.ctrl_next));
        // The position label updates asynchronously, so it is awaited: index 1 shows 2.
        assertTrue(AppHost.await(() -> "2".equals(text(main, R.id.currect_music_num)), 15000));
        assertEquals(list.get(0).get_ID(), skip(main, R.id.ctrl_prev));

        // seek: drag the time bar to one minute
        SeekBar time = (SeekBar) main.findViewById(R.id.time_seekbar);
        // Secondary progress is the buffered amount. The seek waits until more than 60000 is
        // cached, so its target lies in data already downloaded.
        assertTrue("the stream is cached", AppHost.await(() -> time.getSecondaryProgress() > 60000, 15000));
        drag(time, 60000);
        // Dragging to 60000 shows 01:00, so the time bar counts milliseconds.
        assertTrue(AppHost.await(() -> "01:00".equals(text(main, R.id.play_currect_time)), 20000));

        // volume: drag the bar, then the keys on the screen
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) main.findViewById(R.id.volume_seekbar);
        // The bar value becomes the music stream volume one to one: 3 on the bar gives volume 3.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each on-screen key moves the stream volume by one step and moves the bar with it, 3 to 4
        // and then back to 3.
        main.findViewById(R.id.volume_right).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volume.getProgress());
        main.findViewById(R.id.volume_left).performClick();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, volume.getProgress());
    }

    /** Drags the bar to {@code to} as a finger does. */
    static void drag(SeekBar bar, int to) {
        // setProgress alone would fire only the change callback. Wrapping it in the start and stop
        // tracking callbacks replays the whole sequence a finger produces.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    /** Drags the time bar to the end of the cached track and lets the player's clock run until {@code cond}. */
    static void finishTrack(MainActivity main, BooleanSupplier cond) {
        SeekBar time = (SeekBar) main.findViewById(R.id.time_seekbar);
        // The whole track must be cached, secondary progress at or past the max, before the drag
        // to its end; otherwise the seek would land past the downloaded data.
        assertTrue("the stream is cached", AppHost.await(() -> time.getMax() > 0 && time.getSecondaryProgress() >= time.getMax(), 15000));
        // The expected label comes from the app's own formatter applied to the bar's max less 5,
        // so it has exactly the screen's format.
        String end = Utils.getFormatTime(time.getMax() - 5);
        // a seek can be lost to HKMediaPlayer's timer thread updating the position at the same moment: drag again
        for (int i = 0; i < 3 && !end.equals(text(main, R.id.play_currect_time)); i++) {
            drag(time, time.getMax());
            AppHost.await(() -> end.equals(text(main, R.id.play_currect_time)), 7000);
        }
        // If all three drags were lost, the test fails here instead of waiting for a completion
        // that cannot come.
        assertEquals(end, text(main, R.id.play_currect_time));
        assertTrue(AppHost.await(() -> {
            // Each poll advances the main looper's clock by 10 ms, so callbacks posted on it with
            // a delay get to run under Robolectric.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return cond.getAsBoolean();
        }, 15000));
    }

    @Test
    public void playOrderUnderShuffleRepeatOneAndRepeatAll() {
        MainActivity main = start();
        List<MusicData> list = playList();
        int n = list.size();
        // repeat all is the default: previous from the first track wraps to the last, next from the last to the first
        assertEquals(R.drawable.repeat_round_1, imageRes(main, R.id.repeat_round));
        // Previous from index 0 wraps to index n - 1, and next from there wraps back to index 0.
        assertEquals(list.get(n - 1).get_ID(), skip(main, R.id.ctrl_prev));
        assertEquals(list.get(0).get_ID(), skip(main, R.id.ctrl_next));

        // shuffle: never the same track twice in a row, and not the list's order
        main.findViewById(R.id.repeat_random).performClick();
        assertEquals(R.drawable.repeat_random_1, imageRes(main, R.id.repeat_random));
        boolean inOrder = true;
        // Each of eight skips is compared with the list successor (from + 1) % n; from the last
        // track, index n - 1, that is index 0. inOrder stays true only if every skip matched.
        for (int i = 0; i < 8; i++) {
            int from = list.indexOf(MyApp.get().getCurrectMusicData());
            inOrder &= skip(main, R.id.ctrl_next).equals(list.get((from + 1) % n).get_ID());
        }
        // At least one of the eight skips must leave list order; the exact shuffled sequence is
        // not checked.
        assertFalse(inOrder);

        // the round button leaves shuffle (repeat all), a second click repeats one: a finished track starts again
        main.findViewById(R.id.repeat_round).performClick();
        assertEquals(R.drawable.repeat_random_0, imageRes(main, R.id.repeat_random));
        main.findViewById(R.id.repeat_round).performClick();
        assertEquals(R.drawable.repeat_single_1, imageRes(main, R.id.repeat_round));
        String one = current();
        // The index is saved so the later repeat-all check can expect the successor of this same
        // track.
        int at = list.indexOf(MyApp.get().getCurrectMusicData());
        // Under repeat one the finished track restarts: the time label falls back to 00:0x and the
        // current ID stays the same.
        finishTrack(main, () -> text(main, R.id.play_currect_time).startsWith("00:0"));
        assertEquals(one, current());

        // a third click repeats all: a finished track is followed by the next one
        main.findViewById(R.id.repeat_round).performClick();
        assertEquals(R.drawable.repeat_round_1, imageRes(main, R.id.repeat_round));
        // With repeat all on again, the wait ends on a different current track, which must be the
        // list successor (index 0 after the last).
        finishTrack(main, () -> !current().equals(one));
        assertEquals(list.get((at + 1) % n).get_ID(), current());
    }

    /** The player as the service sets it up, on the app's cache folder. */
    static HKMediaPlayer player() throws Exception {
        // The player is built outside the service, so the app is set up first. The cache folder
        // must exist before the player writes into it.
        AppHost.prepare();
        FileUtil.checkAndCreatFolder(FileUtil.TEMP_PATH);
        HKMediaPlayer player = new HKMediaPlayer();
        // The player writes each stream into this folder; cached() looks there for a file named by
        // the MD5 of the URL.
        player.setCachePathHeader(FileUtil.TEMP_PATH);
        return player;
    }

    /** 60000 bytes of the name's first letter: the stream at {@code /<name>}. */
    static byte[] stream(String path) {
        // Each stream is 60000 bytes of the character after the leading slash. For example, /a.mp3
        // gives 60000 bytes of 'a', so the a, b and c streams differ.
        byte[] b = new byte[60000];
        Arrays.fill(b, (byte) path.charAt(1));
        return b;
    }

    /** A slow network: each stream sends its first 10000 bytes, stalls 1.5 s, then the rest. */
    static HttpServer slowServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool gives every request its own thread, so a stream stalled in its
        // sleep does not hold up a request for another stream.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            byte[] b = stream(ex.getRequestURI().getPath());
            // The full 60000-byte length is declared up front, while only the first part has been
            // sent.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 10000 bytes are flushed before the 1.5 s stall. The player can start
                // on them, and a source changed during the stall meets a half-sent stream.
                out.write(b, 0, 10000);
                out.flush();
                Thread.sleep(1500);
                // If the player drops the connection, the write or the sleep fails and the handler
                // just ends; the outcome is judged only from the cache file.
                out.write(b, 10000, b.length - 10000);
            } catch (IOException | InterruptedException e) {
            }
        });
        server.start();
        return server;
    }

    /** Whether the player's cache file of the stream holds the stream. */
    static boolean cached(String url) {
        try {
            // The cache file sits in TEMP_PATH under the MD5 of the URL's bytes and must equal
            // what the server sends for that path. A missing file throws IOException and counts as
            // not cached, so the caller's await keeps polling.
            return Arrays.equals(stream(new URL(url).getPath()),
                    Files.readAllBytes(new File(FileUtil.TEMP_PATH, MD5.getMD5(url.getBytes())).toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void playAfterTheStreamIsPreparedLoadsAndPlaysIt() throws Exception {
        HKMediaPlayer player = player();
        AtomicInteger prepared = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setDataSource("http://api.dallalor.com/media/track/" + firstRecommended().getString("id") + ".mp3");
        player.prepareAsync();
        assertTrue(AppHost.await(() -> prepared.get() == 1, 10000));
        // play() is called only after exactly one prepare has finished, and the wrapped
        // MediaPlayer must then report playing.
        player.play();
        assertTrue(AppHost.await(() -> player.getmMediaPlayer().isPlaying(), 10000));
        player.release();
    }

    @Test
    public void pausingTheNextTrackWhileItLoadsIsNoError() throws Exception {
        HKMediaPlayer player = player();
        // EMULATE makes the shadow answer calls made in a wrong state as the real player does,
        // instead of ignoring them. A misplaced pause or stop therefore reaches the error
        // listener.
        shadowOf(player.getmMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        AtomicInteger prepared = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        // The listener counts each error and returns true, since the count is at least 1 after
        // incrementing.
        player.setOnErrorListener((mp, info) -> errors.incrementAndGet() > 0);
        int id = firstRecommended().getInt("id");
        player.setDataSource("http://api.dallalor.com/media/track/" + id + ".mp3");
        player.prepareAsync();
        assertTrue(AppHost.await(() -> prepared.get() == 1, 10000));
        player.play();
        assertTrue(AppHost.await(() -> player.getmMediaPlayer().isPlaying(), 10000));
        // the next track: prepared, not yet loaded
        player.reset();
        player.setDataSource("http://api.dallalor.com/media/track/" + (id + 1) + ".mp3");
        player.prepareAsync();
        assertTrue(AppHost.await(() -> prepared.get() == 2, 10000));
        player.pause();
        player.stop();
        // The condition never holds, so this only lets up to 500 ms pass for a late error callback
        // to arrive before the count is checked.
        AppHost.await(() -> false, 500);
        assertEquals(0, errors.get());
        player.release();
    }

    @Test
    public void anotherStreamWhileOneLoadsIsCachedWhole() throws Exception {
        HttpServer server = slowServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HKMediaPlayer player = player();
        AtomicInteger prepared = new AtomicInteger();
        // Here the prepared callback starts playback itself, so every prepared stream begins
        // playing without the test calling play().
        player.setOnPreparedListener(mp -> {
            prepared.incrementAndGet();
            mp.play();
        });
        // another track while the first one loads
        player.setDataSource(base + "/a.mp3");
        player.prepareAsync();
        // b is requested only after a plays, so a's download is still inside the server's stall
        // when the source changes.
        assertTrue(AppHost.await(() -> player.getmMediaPlayer().isPlaying(), 10000));
        player.setDataSource(base + "/b.mp3");
        player.prepareAsync();
        // Two seconds is longer than the 1.5 s stall, so b's stream has had time to arrive in full
        // before the cache is polled.
        Thread.sleep(2000);
        assertTrue(AppHost.await(() -> cached(base + "/b.mp3"), 10000));

        // the same track again, its URL read anew, while it loads
        String c = base + "/c.mp3";
        player.setDataSource(c);
        player.prepareAsync();
        assertTrue(AppHost.await(() -> prepared.get() == 3, 10000));
        // A 200 ms pause puts c's download into the server's stall before the same URL is set
        // again.
        AppHost.await(() -> false, 200);
        // new String(c) has the same characters as c but is a different object, so the URL has to
        // match by content. c must still reach a fourth prepare and a whole cache file.
        player.setDataSource(new String(c));
        player.prepareAsync();
        assertTrue(AppHost.await(() -> prepared.get() == 4, 10000));
        assertTrue(AppHost.await(() -> cached(c), 10000));
        player.release();
        server.stop(0);
    }

    @Test
    public void aLocalTrackEndsOnceAndIsKeptOnReset() throws Exception {
        HKMediaPlayer player = player();
        FileUtil.checkAndCreatFolder(FileUtil.DOWNLOAD_PATH);
        File track = new File(FileUtil.DOWNLOAD_PATH, "track.mp3");
        // The local track holds the same kind of bytes as a stream for path /t and lives in the
        // download folder.
        Files.write(track.toPath(), stream("/t"));
        AtomicInteger ends = new AtomicInteger();
        player.setOnCompletionListener(mp -> ends.incrementAndGet());
        player.setDataSource(track.getPath());
        player.prepareAsync();
        // The seek is issued right after prepareAsync and jumps far into the track, so completion
        // comes soon. The main looper is advanced 100 ms per poll so that the completion callback
        // can run.
        player.seekTo(179000);
        assertTrue(AppHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ends.get() > 0;
        }, 15000));
        // A further 2500 ms with no second completion shows the track is not looped.
        AppHost.await(() -> false, 2500);
        assertEquals("a track played without looping ends once", 1, ends.get());

        // Setting the same path again as a new string and then resetting must leave the downloaded
        // file on disk.
        player.setDataSource(new String(track.getPath()));
        player.reset();
        assertTrue(track.exists());
        player.release();
        // After release, the wrapped MediaPlayer's shadow is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.getmMediaPlayer()).getState());
    }
}
