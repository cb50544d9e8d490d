/*
 * Robolectric tests for the settings screen opened from the left menu, and for its sleep timer.
 * openSettings clicks the menu entry and waits for the sleep bar to appear, and checked and
 * sleepText read the screen. field reads private fields by reflection, which lets the tests reach
 * MyApp's timer and timer task and MusicService's static instance. The first test flips every
 * option and lets the sleep timer stop the service; the second reopens the screen to see the saved
 * values and then turns the timer off.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallalor.activities.MainActivity;
import com.dallalor.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** Job 12: the settings screen from the left menu, with the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SeekBar openSettings(MainActivity main) {
        main.findViewById(R.id.common_setting).performClick();
        // The sleep bar exists only once the settings screen is inflated, so its appearance shows
        // that the screen opened.
        assertTrue(AppHost.await(() -> main.findViewById(R.id.sleep_seekbar) != null, 5000));
        return (SeekBar) main.findViewById(R.id.sleep_seekbar);
    }

    private static boolean checked(MainActivity main, int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    private static String sleepText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.sleep_time)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> cls, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, and owner is null for a
        // static field. The cast to T is unchecked, so a wrong type fails at the caller's
        // assignment.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void settingsAndSleepTimer() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 20000));
        SeekBar sleep = openSettings(main);
        // One click on each of the four boxes flips its setting; the four getters below then read
        // the flipped values.
        for (int id : new int[] {R.id.image_accuracy, R.id.download_notice, R.id.offline_space_manage, R.id.net_turn_notice}) {
            main.findViewById(id).performClick();
        }
        assertFalse(MyApp.get().showLowCalidad2G());
        assertTrue(MyApp.get().offLineDownLoad());
        assertFalse(MyApp.get().clearFullSpace());
        assertFalse(MyApp.get().isNoticeChangeNet());

        sleep.setProgress(1);	// stop the music in a minute
        assertEquals("1分钟", sleepText(main));
        // The timer (java.util.Timer, real time) ticks at once and then once a minute: after its first tick the
        // test runs the next one itself instead of waiting the minute.
        assertTrue(AppHost.await(() -> MyApp.get().getSleepTime() == 0, 5000));
        TimerTask tick = field(MyApp.class, MyApp.get(), "mTimerTask");
        // Running the stored task on the test thread plays the next tick at once, and with no
        // minutes left it must stop the music service.
        tick.run();
        // instance is a static field, so the owner passed is null.
        MusicService service = field(MusicService.class, null, "instance");
        // isStoppedBySelf turns true only after the service calls stopSelf.
        assertTrue(AppHost.await(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    @Test
    public void settingsShownAsSavedAndSleepTimerOff() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        SeekBar sleep = openSettings(main);
        // With no timer running, the label shows the off text.
        assertEquals("关闭", sleepText(main));
        main.findViewById(R.id.net_turn_notice).performClick();
        sleep.setProgress(30);
        main.findViewById(R.id.setting_back).performClick();
        // The sleep bar leaving the view tree shows the settings screen closed.
        assertTrue(AppHost.await(() -> main.findViewById(R.id.sleep_seekbar) == null, 5000));

        sleep = openSettings(main);
        assertFalse(checked(main, R.id.net_turn_notice));
        assertTrue(checked(main, R.id.image_accuracy) && checked(main, R.id.offline_space_manage));
        assertFalse(checked(main, R.id.download_notice));
        // The timer keeps counting down while the screen is closed, so the bar and the label must
        // show the minutes left, between 1 and 30, not the 30 that were set.
        int left = MyApp.get().getSleepTime();	// the minutes still to go
        assertTrue(left > 0 && left <= 30);
        assertEquals(left, sleep.getProgress());
        assertEquals(left + "分钟", sleepText(main));

        sleep.setProgress(0);	// timer off: the running timer is cancelled
        assertEquals("关闭", sleepText(main));
        Timer timer = field(MyApp.class, MyApp.get(), "sleepTimer");
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
        // that moving the bar to 0 cancelled the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
