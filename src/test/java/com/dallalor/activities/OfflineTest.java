package com.dallalor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.DownloadInfo;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.services.Downloader;
import com.dallalor.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 18: downloads and the offline list (OffLineActivity, Downloader, the download table). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /** The download table's rows (one a download thread) for the track's stream URL. */
    private static List<DownloadInfo> table(MusicData track) {
        // Download rows are found by the track's stream URL; each download thread has its own row.
        return DownloadSQLHelper.getInstance(MyApp.get()).getInfos(track.getListenURLFooterAndServerID());
    }

    private static int state(MusicData track) {
        List<DownloadInfo> rows = table(track);
        // 0 stands for no row at all; the table's states are 1 init, 2 downloading, 3 paused, 4
        // finished.
        return rows.isEmpty() ? 0 : rows.get(0).getState();
    }

    private static byte[] file(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            // Unchecked, so file() can be called inside assert expressions without a throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Logged in on the player, the playing track (the first recommended) is sent to the downloads. */
    private static MainActivity downloadFromPlayer() {
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 20000));
        AppHost.logIn(main);
        main.findViewById(R.id.trackop_download).performClick();
        assertEquals("已添加至下载列表！", ShadowToast.getTextOfLatestToast());
        return main;
    }

    private static OffLineActivity openOffline(MainActivity main) {
        main.findViewById(R.id.liston_offline_music).performClick();
        return AppHost.openNext(main);
    }

    private static View process(OffLineActivity offline) {
        List<View> rows = AppHost.rows((ListView) offline.findViewById(R.id.offline_listview));
        assertEquals(1, rows.size());
        return rows.get(0).findViewById(R.id.download_process);
    }

    /** The list refreshes each second: the finished row's button shows "listen". */
    private static boolean finished(OffLineActivity offline) {
        // The offline list redraws only once a second, so callers await this for up to 3 s.
        return shadowOf(((ImageView) process(offline)).getDrawable()).getCreatedFromResId() == R.drawable.listen;
    }

    private static String shown(OffLineActivity offline, int id) {
        return ((TextView) offline.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadShowPlayAndDelete() {
        MainActivity main = downloadFromPlayer();
        MusicData track = MyApp.get().getCurrectMusicData();
        OffLineActivity offline = openOffline(main);
        // The table reaches 4 before the screen shows it, so the row is awaited on its own.
        assertTrue(AppHost.await(() -> state(track) == 4, 20000));
        assertTrue(AppHost.await(() -> finished(offline), 3000));
        assertEquals("1", shown(offline, R.id.offline_num));
        // the finished track is in the right menu's 本地下载
        assertEquals(Collections.singletonList(track), MyApp.get().getRadioMusicDatas(-3));
        ListView list = offline.findViewById(R.id.offline_listview);
        assertEquals(track.getNameCh() + "/" + track.getNameEn(),
                ((TextView) AppHost.rows(list).get(0).findViewById(R.id.track_name)).getText().toString());

        // the Chinese and English names name the file; it holds the whole stream
        String path = FileUtil.DOWNLOAD_PATH + "/" + track.getNameCh() + "-" + track.getNameEn() + ".mp3";
        // Example: 沉思 with Meditation is saved as 沉思-Meditation.mp3 in the download folder.
        assertEquals(path, table(track).get(0).getLocalUrl());
        assertArrayEquals(AppHost.fetch(track.getListenURLFooterAndServerID(), null), file(path));

        // the player has gone on to the next track; the finished row plays its file
        main.findViewById(R.id.ctrl_next).performClick();
        // With the player on another track, the row's click must switch playback to the file.
        assertTrue(AppHost.await(() -> !track.equals(MyApp.get().getCurrectMusicData()), 10000));
        process(offline).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && path.equals(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()), 10000));

        // This toggles edit mode, in which the row's button deletes the download, its rows and its
        // file.
        offline.findViewById(R.id.ting_check).performClick();
        process(offline).performClick();
        assertTrue(AppHost.await(() -> table(track).isEmpty() && "0".equals(shown(offline, R.id.offline_num)), 5000));
        assertFalse(new File(path).exists());
    }

    /** The catalogue's longest track (流水 / Flowing Water, 405 s), as the backend describes it. */
    private static MusicData longest() throws Exception {
        return MusicData.createMusicData(new JSONObject(new String(AppHost.fetch(
                "http://api.dallalor.com/index.php?m=list&a=getMusicInfo", "id=3015"), "UTF-8")).getString("data"));
    }

    private static int done(MusicData track) {
        return table(track).get(0).getCompeleteSize();
    }

    @Test
    public void tableStatesAcrossPauseResumeAndFinish() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        AppHost.logIn(main);
        OffLineActivity offline = openOffline(main);
        ListView list = offline.findViewById(R.id.offline_listview);
        MusicData track = longest();
        offline.downloadMusic(track); // sent to the downloads on this screen
        // The longest track is used so the download is still running when paused.
        assertTrue(AppHost.await(() -> state(track) == 2, 10000)); // 1 init, 2 downloading

        // the downloading row shows its progress; its button pauses it: 3, and no byte more
        assertTrue(AppHost.await(() -> AppHost.rows(list).size() == 1 && AppHost.shownText(AppHost.rows(list).get(0)
                .findViewById(R.id.download_process_num)).endsWith("%\n"), 3000));
        process(offline).performClick();
        assertTrue(AppHost.await(() -> state(track) == 3, 5000));
        // After pausing, the thread still writes out the block it is on before it stops.
        AppHost.await(() -> false, 400); // the thread ends the block it is on
        int paused = done(track);
        AppHost.await(() -> false, 600);
        assertEquals(paused, done(track));
        // Paused short of the end position, so the resume below has bytes left to fetch.
        assertTrue(paused < table(track).get(0).getEndPos());

        // the paused row's button resumes it from there; "stop all" pauses it again
        assertTrue(AppHost.await(() -> AppHost.rows(list).get(0).findViewById(R.id.download_process_num)
                .getVisibility() == View.GONE, 3000));
        process(offline).performClick();
        assertTrue(AppHost.await(() -> state(track) == 2, 5000));
        offline.findViewById(R.id.stop_all).performClick();
        assertTrue(AppHost.await(() -> state(track) == 3, 5000));
        // Resuming went on from the paused count; a restart from 0 could stay below it.
        assertTrue(done(track) > paused);

        // "download all" resumes the paused ones to the end: 4, the file whole
        offline.findViewById(R.id.download_all).performClick();
        assertTrue(AppHost.await(() -> state(track) == 4, 20000));
        String path = table(track).get(0).getLocalUrl();
        assertArrayEquals(AppHost.fetch(track.getListenURLFooterAndServerID(), null), file(path));

        // "listen to all" plays the finished downloads from their files, as long as the media store has them
        Robolectric.buildContentProvider(AppHost.Media.class).create("media");
        // The media provider is made under the authority "media" and answers with this file and
        // its length.
        AppHost.Media.audio = path;
        // The track length is in seconds; the media store holds milliseconds, for example 405 s
        // gives 405000.
        AppHost.Media.audioMs = track.getTimeLength() * 1000;
        assertTrue(AppHost.await(() -> finished(offline), 3000));
        offline.findViewById(R.id.dallalor).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && path.equals(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()), 10000));
        assertEquals(track.getTimeLength(), MyApp.get().getCurrectMusicData().getTimeLength());
        assertFalse(AppHost.Media.given.isEmpty());
        // Every cursor the player asked the media store for must have been closed.
        for (Cursor cursor : AppHost.Media.given) {
            assertTrue(cursor.isClosed());
        }
    }

    /** A download whose connection fails: nothing kept when it can't begin; paused when it breaks, and resumed from there. */
    @Test
    public void brokenConnectionPausesTheDownload() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        AppHost.logIn(main);
        OffLineActivity offline = openOffline(main);
        int port;
        // Port 0 picks a free port; leaving the try closes the socket, so nothing listens there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MusicData track = new MusicData();
        track.set_ID("9001");
        track.setNameCh("断线");
        track.setNameEn("Broken");
        track.setListenURLFooterAndServerID("http://127.0.0.1:" + port + "/media/track/9001.mp3");
        // The connection is refused, so no row may be written for a download that never began.
        offline.downloadMusic(track); // no server answers yet
        AppHost.await(() -> false, 1500);
        assertTrue(table(track).isEmpty());

        AppHost.breakingServer(port);
        offline.downloadMusic(track);
        // The server breaks after one 8192-byte block; the download pauses (3) keeping what came
        // in.
        assertTrue(AppHost.await(() -> state(track) == 3 && done(track) == 8192, 10000));
        // End positions are inclusive, so 99999 is a 100000-byte stream.
        assertEquals(99999, table(track).get(0).getEndPos());
        ListView list = offline.findViewById(R.id.offline_listview);
        assertTrue(AppHost.await(() -> AppHost.rows(list).get(0).findViewById(R.id.download_process_num)
                .getVisibility() == View.GONE, 3000));
        process(offline).performClick(); // the paused row's button resumes it
        // 16384 is the first 8192 plus one more block, so the resume went on from byte 8192 rather
        // than starting over.
        assertTrue(AppHost.await(() -> state(track) == 3 && done(track) == 16384, 10000));
    }

    /** Two download threads, the first half nearly in: finished, and in the media library once, when both halves are. */
    @Test
    public void twoThreadsFinishTogether() throws Exception {
        AppHost.prepare();
        MusicData track = longest();
        String url = track.getListenURLFooterAndServerID();
        String path = FileUtil.DOWNLOAD_PATH + "/two-threads.mp3";
        byte[] stream = AppHost.fetch(url, null);
        // Example: a stream of 10000 bytes gives half 5000; thread 0 covers 0 to 4999 with 4900
        // in, thread 1 covers 5000 to 9999 with none.
        int half = stream.length / 2;
        byte[] begun = new byte[stream.length];
        // The file is made at full length with the first half, less 100 bytes, already in place,
        // matching thread 0's row.
        System.arraycopy(stream, 0, begun, 0, half - 100);
        Files.write(new File(path).toPath(), begun);
        String name = track.getNameCh() + "/" + track.getNameEn();
        // Both rows are paused (3), so download() resumes each from its completed size.
        DownloadSQLHelper.getInstance(MyApp.get()).saveInfos(Arrays.asList(
                new DownloadInfo(0, 0, half - 1, half - 100, url, track.get_ID(), name, 3, path),
                new DownloadInfo(1, half, stream.length - 1, 0, url, track.get_ID(), name, 3, path)));
        // Two threads, matching the two rows saved above.
        Downloader downloader = new Downloader(track, path, 2, MyApp.get(), null);
        // Reads the saved rows; download() then goes on from them.
        downloader.getDownloaderInfors();
        downloader.download();
        // the last thread marks the download finished, then writes the rows and registers the file
        assertTrue(AppHost.await(() -> !downloader.isdownloading()
                && !shadowOf(MyApp.get().getContentResolver()).getInsertStatements().isEmpty(), 20000));
        assertArrayEquals(stream, file(path));
        assertEquals(4, table(track).get(0).getState());
        assertEquals(4, table(track).get(1).getState());
        // Though both threads finish, the file is registered with the media library only once.
        assertEquals(1, shadowOf(MyApp.get().getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void accessUrlKeepsSpacesInThePath() {
        // A space in the path is encoded as %20.
        assertEquals("http://api.dallalor.com/media/a%20b.mp3", Downloader.getAccessUrl("http://api.dallalor.com/media/a b.mp3"));
    }

    /** The shown offline-mode notice, if any. */
    private static Dialog notice() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.dialog_text);
            // Matched by text, so other dialogs showing at the same time are not taken for the
            // notice.
            if (dialog.isShowing() && text != null && "没有检测到任何网络环境客户端将开启离线模式".equals(text.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** An earlier session's finished download (4): the whole stream saved under the track's names; its path. */
    private static String finishedDownload() throws Exception {
        MusicData track = longest();
        String url = track.getListenURLFooterAndServerID();
        String path = FileUtil.DOWNLOAD_PATH + "/" + track.getNameCh() + "-" + track.getNameEn() + ".mp3";
        byte[] stream = AppHost.fetch(url, null);
        Files.write(new File(path).toPath(), stream);
        // One row in state 4, covering bytes 0 to length-1 with all of them in.
        DownloadSQLHelper.getInstance(MyApp.get()).saveInfos(Collections.singletonList(new DownloadInfo(0, 0,
                stream.length - 1, stream.length, url, track.get_ID(), track.getNameCh() + "/" + track.getNameEn(), 4, path)));
        return path;
    }

    @Test
    public void offlineModePlaysTheDownloads() throws Exception {
        AppHost.prepare();
        String path = finishedDownload();

        // the app starts without a network: the offline notice, then the downloads play from their files
        ConnectivityManager cm = (ConnectivityManager) MyApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        // nor can the player's cache folder be made (a file has its name): the downloads play all the same
        File temp = new File(FileUtil.TEMP_PATH);
        // The cache folder is emptied and removed so the file below can take its name.
        FileUtil.delAllFile(temp.getPath());
        temp.delete();
        // With a file in its place the folder cannot be made.
        assertTrue(temp.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runHost();
        // Removed again once the app has started, so it does not stay for later tests.
        temp.delete();
        assertTrue(AppHost.await(() -> notice() != null, 10000));
        notice().findViewById(R.id.submit_btn).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying() && MyApp.get().getCurrectMusicData() != null
                && path.equals(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()), 10000));
        // -3 is the downloads list's key, the one the right menu's 本地下载 reads.
        assertEquals(-3, MyApp.get().getPlayMusicKey());
    }

    /** The network goes while an online track plays: past the notices, offline mode plays the downloads. */
    @Test
    public void networkLostTurnsToTheDownloads() throws Exception {
        AppHost.prepare();
        String path = finishedDownload();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runHost();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 20000));
        ConnectivityManager cm = (ConnectivityManager) MyApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The next track needs the network, which is now gone, so the notices follow.
        main.findViewById(R.id.ctrl_next).performClick();
        assertTrue(AppHost.await(() -> AppHost.dialogShowing("当前网络环境试听会产生流量费用") != null, 10000));
        // The traffic-cost notice comes first; only after it is passed does the offline notice
        // show.
        AppHost.dialogShowing("当前网络环境试听会产生流量费用").findViewById(R.id.submit_btn).performClick();
        assertTrue(AppHost.await(() -> notice() != null, 10000));
        notice().findViewById(R.id.submit_btn).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && path.equals(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()), 10000));
    }
}
