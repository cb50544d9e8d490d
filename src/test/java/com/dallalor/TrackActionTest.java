/*
 * Drives the player through the actions on the track that is current at start, checking each
 * result against what the app and the backend record, then checks that a guest is refused the
 * account actions. The signed-in steps run in a fixed order, and blocking comes last because it
 * drops the track from the play list and moves playback on. Results that depend on a server reply
 * are awaited, while a guest's refusals are checked straight after each click.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

import com.dallalor.activities.MainActivity;
import com.dallalor.data.DownloadInfo;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.dialog.ShareDialog;
import com.dallalor.services.Downloader;
import com.dallalor.utils.HttpRequestUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 4: the player's track actions (favourite, download, recommend, block, share, info overlay). */
@RunWith(RobolectricTestRunner.class)
public class TrackActionTest {

    /**
     * Polls for up to 20 s until a toast with exactly this text has been shown, because the
     * signed-in actions show their toast only after a server reply.
     */
    static boolean toast(String text) {
        return AppHost.await(() -> ShadowToast.showedToast(text), 20000);
    }

    @Test
    public void trackActions() throws Exception {
        // The returned user id is sent below as the UserID field when the favourite list is read
        // back.
        String uid = PlayerTest.signIn();
        MainActivity main = PlayerTest.start();
        // Read before any action, so later checks refer to this track even after the block step
        // has moved playback on.
        MusicData track = MyApp.get().getCurrectMusicData();
        // The info overlay is expected to describe this first recommended entry, so the current
        // track must be that entry.
        JSONObject first = PlayerTest.firstRecommended();

        // info overlay: the cover opens the track's name and introduction
        main.findViewById(R.id.player_face_back).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_info_cover).getVisibility());
        // The introduction fills in after a load, hence the wait, and it must match the entry's
        // intro exactly.
        assertTrue(AppHost.await(() -> first.optString("intro").equals(PlayerTest.text(main, R.id.play_info)), 15000));
        // This is only a prefix match, because the name view may show more than the Chinese name.
        assertTrue(PlayerTest.text(main, R.id.play_info_name).startsWith(first.getString("nameCh")));
        main.findViewById(R.id.play_info_close).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.play_info_cover).getVisibility());

        // favourite: the server keeps it, the icon shows it
        main.findViewById(R.id.trackop_fav).performClick();
        assertTrue(toast("收藏成功!"));
        // The icon switches to trackop_fav_1, while a guest keeps trackop_fav_0.
        assertEquals(R.drawable.trackop_fav_1, PlayerTest.imageRes(main, R.id.trackop_fav));
        Map<String, String> form = new HashMap<String, String>();
        form.put("UserID", uid);
        String favs = HttpRequestUtil.getHttpResponseStr(1,
                "http://api.dallalor.com/index.php?m=list&a=getUserTrackFavList", null, form);
        // Only the first result is compared, so the new favourite must head the returned list.
        assertEquals(track.get_ID(), new JSONObject(favs).getJSONObject("data").getJSONArray("result")
                .getJSONObject(0).getString("id"));

        // recommend
        main.findViewById(R.id.type_reco).performClick();
        assertTrue(toast("成功推荐单曲！"));

        // download: a finished row in the download table and the file on disk
        main.findViewById(R.id.trackop_download).performClick();
        assertTrue(toast("已添加至下载列表！"));
        String url = track.getListenURLFooterAndServerID();
        assertTrue(AppHost.await(() -> {
            List<DownloadInfo> rows = DownloadSQLHelper.getInstance(MyApp.get()).getInfos(url);
            // There must be exactly one row for the URL, in the finished state, so a duplicate row
            // fails the check.
            return rows.size() == 1 && rows.get(0).getState() == Downloader.FINISH;
        }, 15000));
        // The row's local path must name a non-empty file.
        assertTrue(new File(DownloadSQLHelper.getInstance(MyApp.get()).getInfos(url).get(0).getLocalUrl()).length() > 0);

        // share: the dialog copies the track's page
        main.findViewById(R.id.trackop_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        share.findViewById(R.id.share_copy_url).performClick();
        ClipboardManager clip = (ClipboardManager) MyApp.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://m.musicbox.example/d/track/" + track.get_ID(), clip.getText().toString());
        share.dismiss();

        // block: dropped from the list, the next track plays
        List<MusicData> list = PlayerTest.playList();
        // This is read before blocking, so the current track must not be the last entry, or get
        // throws.
        String next = list.get(list.indexOf(track) + 1).get_ID();
        main.findViewById(R.id.play_del).performClick();
        assertTrue(ShadowToast.showedToast("添加到屏蔽列表，将自动播放下一首！"));
        // The list was fetched before the click, so this holds only if playList returns the live
        // list that blocking removes from.
        assertFalse(list.contains(track));
        assertEquals(track, MyApp.get().getDelMusicMap().get(MyApp.get().getPlayMusicKey()));
        assertTrue(AppHost.await(() -> next.equals(PlayerTest.current()) && MyApp.get().isPlaying(), 20000));
    }

    @Test
    public void aGuestIsRefusedTheAccountActions() {
        MainActivity main = PlayerTest.start();
        main.findViewById(R.id.trackop_fav).performClick();
        assertTrue(ShadowToast.showedToast("请先登陆!"));
        assertEquals(R.drawable.trackop_fav_0, PlayerTest.imageRes(main, R.id.trackop_fav));
        main.findViewById(R.id.trackop_download).performClick();
        assertTrue(ShadowToast.showedToast("请登陆!"));
        assertFalse(ShadowToast.showedToast("已添加至下载列表！"));
        main.findViewById(R.id.type_reco).performClick();
        assertTrue(ShadowToast.showedToast("请登陆后进行单曲推荐！"));
        main.findViewById(R.id.hq_on).performClick();
        assertTrue(ShadowToast.showedToast(HighQualityTest.REFUSED));
        // High quality stays off after the refusal.
        assertFalse(MyApp.get().isHQMusic());
    }
}
