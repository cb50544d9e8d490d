/*
 * Robolectric tests of reading and writing comments against the backend replacement, both in the
 * player's comment panel and on an album's detail page. Helpers post a comment as another account
 * straight through HttpRequestUtil, collect the comment texts a list's adapter holds, and drive
 * the write-comment dialog. Each test then polls with AppHost.await until the asynchronous server
 * round trip shows up in the list or as a toast. Every comment text carries System.nanoTime, so
 * texts stay unique across tests that share the backend.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dallalor.activities.DetailActivity;
import com.dallalor.activities.MainActivity;
import com.dallalor.dialog.CommentDialog;
import com.dallalor.utils.HttpRequestUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 5: comments, read and written, on the player (the album's) and on a detail page (CommentDialog). */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /** Another user's comment on the album, posted straight to the backend; returns its text. */
    static String someoneComments(String albumId) throws Exception {
        String text = "first " + System.nanoTime();
        JSONObject user = PlayerTest.account();
        Map<String, String> form = new HashMap<String, String>();
        form.put("uid", user.getString("id"));
        form.put("session_id", user.getString("session_id"));
        form.put("type", "album");
        form.put("id", albumId);
        form.put("content", text);
        // Mode 1 posts the map as a form, and the answer is discarded, so a refused post only
        // surfaces later, when the awaited text never appears.
        HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=user&a=comment", null, form);
        return text;
    }

    /** The comment texts the list shows, top first. */
    @SuppressWarnings("unchecked")
    static List<String> shown(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not maps are skipped, so the returned size counts only map rows,
            // which is what the comment_num checks compare against.
            if (list.getAdapter().getItem(i) instanceof Map) {
                texts.add(((Map<String, String>) list.getAdapter().getItem(i)).get("CommentContent"));
            }
        }
        return texts;
    }

    /** Opens the comment dialog with the view, types the text and sends it; returns the dialog. */
    static Dialog write(Activity activity, String text) {
        // Keeping the latest dialog from before the click lets assertNotSame prove that the click
        // opened a new dialog rather than finding an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.write_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog instanceof CommentDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.commit_edit)).setText(text);
        dialog.findViewById(R.id.submit_commit).performClick();
        return dialog;
    }

    static DetailActivity openAlbum(String albumId) {
        Intent intent = new Intent(MyApp.get(), DetailActivity.class);
        intent.putExtra("type", R.id.music_album_btn);
        intent.putExtra("id", albumId);
        // prepare resets the host (the backend wait, the download table's singleton, wifi, the
        // request log) because the activity is built here by hand instead of through
        // AppHost.launch.
        AppHost.prepare();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Creates and starts any services the activity requested during setup.
        AppHost.runHost();
        return detail;
    }

    @Test
    public void playerShowsAndWritesTheAlbumsComments() throws Exception {
        PlayerTest.signIn();
        String albumId = PlayerTest.firstRecommended().getString("album");
        String first = someoneComments(albumId);
        MainActivity main = PlayerTest.start();

        main.findViewById(R.id.trackop_comment).performClick();
        // The list fills asynchronously after the panel opens, so this polls for up to 15 seconds.
        assertTrue(AppHost.await(() -> shown(main, R.id.comment_list).contains(first), 15000));
        // The count label must equal the number of comment rows the adapter holds.
        assertEquals(String.valueOf(shown(main, R.id.comment_list).size()), PlayerTest.text(main, R.id.comment_num));

        String mine = "mine " + System.nanoTime();
        write(main, mine);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("评论成功!"), 15000));
        // Index 0 means the new comment is placed at the top, ahead of the earlier one.
        assertTrue(AppHost.await(() -> shown(main, R.id.comment_list).indexOf(mine) == 0, 15000));
        // The AppHost request log must hold an https address ending in the comment action, meaning
        // the app sent the comment over TLS.
        assertTrue(AppHost.calledOverTls("m=user&a=comment"));
        assertTrue(shown(main, R.id.comment_list).contains(first));
        assertEquals(String.valueOf(shown(main, R.id.comment_list).size()), PlayerTest.text(main, R.id.comment_num));

        // the next track of another album shows that album's comments
        String theirs = someoneComments(PlayerTest.playList().stream().map(m -> m.getAlbumID())
                .filter(id -> !albumId.equals(id)).findFirst().get());
        // Skips tracks until the current one belongs to a different album, whose comments must
        // then replace the first album's comments.
        while (albumId.equals(MyApp.get().getCurrectMusicData().getAlbumID())) {
            PlayerTest.skip(main, R.id.ctrl_next);
        }
        assertTrue(AppHost.await(() -> shown(main, R.id.comment_list).contains(theirs), 15000));
        assertFalse(shown(main, R.id.comment_list).contains(first));
    }

    @Test
    public void playerCommentPanelFadesOutAndGivesBackItsRoom() {
        MainActivity main = PlayerTest.start();
        View panel = main.findViewById(R.id.comment_layout), bottom = main.findViewById(R.id.player_bottom);
        int bottomHeight = bottom.getHeight();
        main.findViewById(R.id.trackop_comment).performClick();
        // Advancing the main looper by two seconds lets any posted or timed showing of the panel
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.comment_close).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility()); // still shown while it fades out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, panel.getVisibility());
        // Once the fade ends, the panel is GONE and the bottom bar is back to the height it had
        // before the panel opened.
        assertEquals(bottomHeight, bottom.getHeight());
    }

    @Test
    public void detailPageShowsAndWritesComments() throws Exception {
        PlayerTest.signIn();
        String albumId = PlayerTest.firstRecommended().getString("album");
        String first = someoneComments(albumId);
        DetailActivity detail = openAlbum(albumId);
        detail.findViewById(R.id.detail_comments).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comments).getVisibility());
        assertTrue(AppHost.await(() -> shown(detail, R.id.detail_comment).contains(first), 15000));

        String mine = "mine " + System.nanoTime();
        write(detail, mine);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("评论成功!"), 15000));
        assertTrue(AppHost.await(() -> shown(detail, R.id.detail_comment).indexOf(mine) == 0, 15000));
        // The earlier comment must appear exactly once, so reloading after the send must not
        // duplicate it.
        assertEquals(1, shown(detail, R.id.detail_comment).stream().filter(first::equals).count());
    }

    @Test
    public void emptyAndGuestCommentsAreRefused() {
        MainActivity main = PlayerTest.start();
        main.findViewById(R.id.trackop_comment).performClick();
        // an empty comment is not sent, the dialog stays
        Dialog empty = write(main, "  ");
        assertTrue(ShadowToast.showedToast("请填写内容后提交!"));
        assertTrue(empty.isShowing());
        empty.dismiss();
        // a guest's comment is refused by the server, whose message is shown
        String text = "guest " + System.nanoTime();
        write(main, text);
        // This test never signs in, so the server refuses the comment and the app shows the
        // server's message as a toast.
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("请先登录"), 15000));
        assertFalse(ShadowToast.showedToast("评论成功!"));
        assertFalse(shown(main, R.id.comment_list).contains(text));
        // the detail page asks a guest to log in before it opens the dialog
        DetailActivity detail = openAlbum(MyApp.get().getCurrectMusicData().getAlbumID());
        Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.write_comment).performClick();
        assertTrue(ShadowToast.showedToast("请登陆!"));
        // An identity check that no new dialog was shown.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }
}
