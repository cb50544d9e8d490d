/*
 * Checks the account settings page against a freshly registered, logged-in user, using the shared
 * menu helpers for every tap and field. The tests cover setting a nickname and seeing it in the
 * menu header, the security notice dialog, and choosing an avatar. The avatar flow goes pick, crop
 * and confirm: the test hands each started activity's result back to the main activity by hand and
 * runs the cropper itself. Password changes are proved by logging out and in again. A gallery
 * content URI is resolved through a test media provider whose cursors must all be closed. Blank
 * nicknames and wrong old passwords are refused.
 */
package com.dallalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.csms.cropimage.CropImageActivity;
import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the account settings page: nickname, avatar, password, security notice; and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void nicknameAvatarPasswordAndSecurityNotice() throws Exception {
        MainActivity main = Account.openMenu();
        String name = Account.newUser(main, "secret1");
        // The nano time makes the nickname differ from any earlier run's.
        String nick = "nick" + System.nanoTime();
        Account.click(main, R.id.user_info);
        // The panel shows asynchronously after the user info page opens, so the test waits for it
        // before typing.
        assertTrue(AppHost.await(() -> Account.view(main, R.id.reset_nick_name_panel).getVisibility() == View.VISIBLE, 5000));
        Account.type(main, R.id.user_name_edit, nick);
        Account.click(main, R.id.set_nick_name_btn);
        assertTrue(AppHost.await(() -> nick.equals(MyApp.get().getUserNickName()), 5000));
        Account.idle();
        // Going back to the menu lets the header show the nickname just saved.
        Account.click(main, R.id.login_back);
        assertEquals(nick, Account.text(main, R.id.user_name));

        Account.click(main, R.id.user_info);
        Account.click(main, R.id.safty_setting);
        // The security notice is a dialog whose text must include a web address.
        assertTrue(AppHost.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("http://www.soundapp.example"));
        ShadowDialog.getLatestDialog().dismiss();

        // avatar: pick a picture, the cropper crops it, confirm; the menu header shows it
        Account.click(main, R.id.user_head_pic);
        Account.click(main, R.id.choose_photo);
        // An 800 by 600 PNG is written to the cache directory to stand as the picked picture.
        File picture = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is fed back as a file URI pointing at that PNG.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent toCrop = shadow.getNextStartedActivityForResult().intent;
        // The app answers the pick by starting the cropper. The test builds that activity from the
        // same intent and passes its result code and intent back as the crop result.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
        shadow.receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Account.idle();
        assertTrue(Account.shown(main) instanceof UserHeadConfirmSettingFragment);
        Account.click(main, R.id.ok_btn);
        String head = "file://" + toCrop.getStringExtra("save-path");
        assertEquals(head, MyApp.get().getUserHeadPicUrl());
        // The header must show the bitmap the image loader cached for that address.
        assertTrue(AppHost.await(() -> Account.headerShows(main, head), 5000));

        // password: change it, log out, log in with the new one (the server's nickname comes back)
        Account.click(main, R.id.user_info);
        Account.click(main, R.id.reset_password);
        Account.type(main, R.id.old_pass, "secret1");
        Account.type(main, R.id.new_pass, "secret2");
        Account.click(main, R.id.submit);
        // The success toast comes after a server round trip, so the test waits for it.
        assertTrue(AppHost.await(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        Account.idle();
        Account.click(main, R.id.login_out_btn);
        Account.logIn(main, name, "secret2");
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
        assertTrue(AppHost.await(() -> Account.shown(main) instanceof MenuFragment, 3000));
        // After the new log-in the header shows the nickname set earlier, now fetched again.
        assertEquals(nick, Account.text(main, R.id.user_name));
    }

    @Test
    public void avatarFromTheGalleryCropsThePicturesFile() {
        // The test provider is registered under the authority media, so the content URI below is
        // answered by it.
        Robolectric.buildContentProvider(AppHost.Media.class).create("media");
        MainActivity main = Account.openMenu();
        Account.newUser(main, "secret1");
        Account.click(main, R.id.user_info);
        Account.click(main, R.id.user_head_pic);
        Account.click(main, R.id.choose_photo);
        // The provider reports this path for the picked image.
        AppHost.Media.picture = new File(main.getCacheDir(), "gallery.png").getPath();
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The cropper must be started with the file path the provider gave, not the content URI.
        assertEquals(AppHost.Media.picture, shadow.getNextStartedActivityForResult().intent.getStringExtra("image-path"));
        // the media store's cursors are given back
        assertFalse(AppHost.Media.given.isEmpty());
        for (Cursor cursor : AppHost.Media.given) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void emptyNicknameAndWrongOldPasswordRefused() {
        MainActivity main = Account.openMenu();
        String name = Account.newUser(main, "secret1");
        Account.click(main, R.id.user_info);
        assertTrue(AppHost.await(() -> Account.view(main, R.id.reset_nick_name_panel).getVisibility() == View.VISIBLE, 5000));
        // A nickname of spaces only counts as empty: a toast refuses it and the nickname stays the
        // phone number.
        Account.type(main, R.id.user_name_edit, "  ");
        Account.click(main, R.id.set_nick_name_btn);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(name, MyApp.get().getUserNickName());

        // After the refusal the user info page is still shown, so its reset password button is
        // reached directly.
        Account.click(main, R.id.reset_password);
        Account.type(main, R.id.old_pass, "wrong");
        Account.type(main, R.id.new_pass, "secret2");
        Account.click(main, R.id.submit);
        assertTrue(AppHost.await(() -> "原密码错误，修改失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A wrong old password leaves the reset page open, and the request still went over TLS.
        assertTrue(Account.shown(main) instanceof ResetPassFragment);
        assertTrue(AppHost.calledOverTls("m=user&a=modify_base"));
        // Popping back returns to the user info page, which holds the log out button.
        main.PopBack();
        Account.idle();
        Account.click(main, R.id.login_out_btn);
        // The old password must still work, proving the refused change left it in place.
        Account.logIn(main, name, "secret1");
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
    }
}
