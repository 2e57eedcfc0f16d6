/*
 * Robolectric tests that drive MainActivity and its BoostFragment through whole boosts and check
 * what the screen, preferences, log and media player show. setUp pauses the choreographer, fakes
 * the media player's data sources and records every player created. Each test builds the activity
 * with start(), seeds the host's process list and free memory with setProcesses(), and moves the
 * clock with idle() in 5 ms steps so frames and handler ticks fire in order. recreate() briefly
 * unpauses frames to rebuild the activity; afterwards the helpers read views through
 * controller.get(), which then returns the new activity. Private fragment state is read by
 * reflection and the needle angles are taken from each view's rotation animation.
 */
package co.selralor.nika.vclean;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostFragmentTest {
    /**
     * Filled by the create listener in creation order, so index 1 is the second player made during
     * a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Reassigned by every start(); the view helpers always read the activity that this controller
     * currently holds.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Frames come only as idle moves the clock, so running animations do not carry it past a tick.
        ShadowChoreographer.setPaused(true);
        // The host's player reads the media only where the descriptor's offset points at an MP3 frame.
        DataSource.setFileDescriptorTransform((fd, offset) -> mp3FrameAt(fd, offset) ? "mp3" : "other");
        // Every descriptor that the transform maps to "other" makes setDataSource throw this
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("other"), new IOException("no MP3 frame"));
        // Every source reports a 15000 ms length and no preparation delay; the sound test's 13000
        // ms position is measured against this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void startShowsTheBoostScreen() throws Exception {
        MainActivity activity = start();

        assertEquals("never!", text(R.id.text_last_boot));
        assertEquals(Color.RED, gaugeColor());
        float degree = angle(activity.findViewById(R.id.line));
        assertTrue(degree >= -100 && degree <= -90);
        assertEquals(-90, angle(activity.findViewById(R.id.small_line)), 0.01);
        assertEquals(activity.getString(R.string.device_optimize), bottomLine());
        View button = activity.findViewById(R.id.button);
        assertTrue(button.isEnabled());
        assertTrue(((ImageView) button).getDrawable() instanceof TransitionDrawable);
        assertTrue(pulsing());
        // Checked because "volume" is unset and the menu defaults it to true.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.sound).isChecked());
    }

    @Test
    public void statusFollowsTheStoredLastBoost() {
        Calendar now = Calendar.getInstance();
        // Stores a boost three hours before the current hour today; the new activity reads it when
        // it is created.
        storeLastBoost(now.get(Calendar.DAY_OF_YEAR), now.get(Calendar.HOUR_OF_DAY) - 3);
        start();
        assertEquals("3 hours!", text(R.id.text_last_boot));
        assertEquals(color(R.color.Green2), gaugeColor());
        float degree = angle(controller.get().findViewById(R.id.line));
        assertTrue(degree >= 60 && degree <= 70);

        // A second start() builds a fresh activity that reads the changed preferences: 23:00
        // yesterday is expected to show as "1 day!".
        storeLastBoost(now.get(Calendar.DAY_OF_YEAR) - 1, 23);
        start();
        assertEquals("1 day!", text(R.id.text_last_boot));
        assertEquals(color(R.color.red1), gaugeColor());
        assertEquals(-30, angle(controller.get().findViewById(R.id.line)), 0.01);
    }

    @Test
    public void resumeSizesTheGaugeFromTheSpeedView() {
        MainActivity activity = start();
        View speed = activity.findViewById(R.id.speed);
        View line = activity.findViewById(R.id.line);
        // The block is the parent of the last-boot text, and its parent is the container that is
        // expected to match the speed view's size.
        View block = (View) activity.findViewById(R.id.text_last_boot).getParent();
        View container = (View) block.getParent();

        assertEquals(speed.getWidth(), container.getWidth());
        assertEquals(speed.getHeight(), container.getHeight());
        // The int cast truncates: a speed view 481 px high gives a 240 px needle.
        assertEquals((int) (speed.getHeight() * 0.5), line.getHeight());
        assertEquals((int) (speed.getWidth() * 0.292), block.getWidth());
    }

    @Test
    public void boostKillsEachProcessAndReports() throws Exception {
        // Importance 100 is foreground, 200 visible, 300 service and 400 cached; with the launcher
        // and this app's own process left out, the boost is expected to go through mail, music and
        // news in that order.
        setProcesses(500, process("com.example.mail", 300), process("com.android.launcher3", 400),
                process("com.example.music", 400), process("co.selralor.nika.vclean", 100),
                process("com.example.news", 300));
        MainActivity activity = start();
        ImageView button = activity.findViewById(R.id.button);

        button.performClick();
        assertFalse(button.isEnabled());
        assertFalse(pulsing());
        assertEquals(R.drawable.clear_boost_btn, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The first process appears 100 ms after the click; each later one follows 300 ms after
        // the one before.
        idle(100);
        assertEquals("com.example.mail", text(R.id.text));
        // The shadow records the last package passed to killBackgroundProcesses, which shows that
        // mail was actually killed.
        assertEquals("com.example.mail", host().getBackgroundPackage());
        assertEquals("Optimizing", bottomLine());
        idle(300);
        assertEquals("com.example.music", text(R.id.text));
        idle(300);
        assertEquals("com.example.news", text(R.id.text));
        // Allows 5 degrees either side of 115.
        assertEquals(115, angle(activity.findViewById(R.id.line)), 5);
        assertEquals(90, angle(activity.findViewById(R.id.small_line)), 0.01);

        // Under the host no process dies: the list that remains is given before the last tick.
        setProcesses(620, process("com.example.news", 300));
        // The expected 120MB equals 620 minus 500 megabytes available, and 2 equals the three
        // killable processes before the boost less the one still listed.
        idle(300);
        assertEquals("Freed: 120MB Killed: 2 tasks", text(R.id.text));
        // The leading space is part of the expected text.
        assertEquals(" just now!", text(R.id.text_last_boot));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_YEAR), prefs().getInt("day_in_year", -1));
        assertEquals(now.get(Calendar.HOUR_OF_DAY), prefs().getInt("last_hour", -1));
        assertEquals(R.drawable.boost_btn, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The button stays disabled until a second after the final tick; the bottom line returns
        // to its default four seconds after that.
        assertFalse(button.isEnabled());
        idle(1000);
        assertTrue(button.isEnabled());
        assertEquals("Optimizing", bottomLine());
        idle(4000);
        assertEquals(activity.getString(R.string.device_optimize), bottomLine());
    }

    @Test
    public void firstBoostShowsTheOverlayThenAdsAlternate() {
        setProcesses(500, process("com.example.mail", 300));
        MainActivity activity = start();
        ViewGroup root = activity.findViewById(R.id.root);
        boost(activity);

        View overlay = root.getChildAt(0);
        assertNotNull(overlay.findViewById(R.id.ok_btn));
        assertNotNull(overlay.getBackground());
        assertTrue(adEvents().isEmpty());
        assertFalse(prefs().getBoolean("first_run", true));
        overlay.findViewById(R.id.ok_btn).performClick();
        // An index of -1 means the overlay is no longer a child of root.
        assertEquals(-1, root.indexOfChild(overlay));
        assertEquals(Arrays.asList("event Ad: also"), adEvents());

        boost(activity);
        assertNull(root.getChildAt(0).findViewById(R.id.ok_btn));
        assertEquals(Arrays.asList("event Ad: also", "event Ad: startApp"), adEvents());
    }

    @Test
    public void recreateWhileIdleRestoresTheScreen() {
        setProcesses(500, process("com.example.mail", 300));
        boost(start());
        float degree = angle(controller.get().findViewById(R.id.line));

        recreate();
        assertEquals(degree, angle(controller.get().findViewById(R.id.line)), 0.01);
        // The process list did not change and free memory stayed at 500 MB, so the expected result
        // is zero.
        assertEquals("Freed: 0MB Killed: 0 tasks", text(R.id.text));
        assertEquals("Optimizing", bottomLine());
        ImageView button = controller.get().findViewById(R.id.button);
        assertEquals(R.drawable.boost_btn, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(button.isEnabled());
        idle(4000);
        assertEquals(controller.get().getString(R.string.device_optimize), bottomLine());
    }

    @Test
    public void recreateWhileIdleLeavesOnePulseThatABoostStops() throws Exception {
        setProcesses(500, process("com.example.mail", 300));
        start();
        recreate();
        assertTrue(pulsing());
        boost(controller.get());
        assertFalse(pulsing());
    }

    @Test
    public void boostGoesOnThroughARecreate() {
        setProcesses(500, process("com.example.mail", 300), process("com.example.music", 300),
                process("com.example.news", 300));
        start().findViewById(R.id.button).performClick();
        idle(400);
        assertEquals("com.example.music", text(R.id.text));

        recreate();
        // The rebuilt screen keeps the button disabled while the boost is still running.
        assertFalse(controller.get().findViewById(R.id.button).isEnabled());
        idle(600);
        assertEquals(" just now!", text(R.id.text_last_boot));
        assertEquals("Freed: 0MB Killed: 0 tasks", text(R.id.text));
        idle(1000);
        assertTrue(controller.get().findViewById(R.id.button).isEnabled());
    }

    @Test
    public void soundLoopsDuringABoostAndFollowsTheMenu() {
        setProcesses(500, process("com.example.mail", 300), process("com.example.music", 300));
        MainActivity activity = start();
        activity.findViewById(R.id.button).performClick();
        idle(100);
        MediaPlayer player = players.get(0);
        Menu sound = shadowOf(activity).getOptionsMenu();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // performIdentifierAction goes through onOptionsItemSelected, which flips the stored
        // "volume" value.
        sound.performIdentifierAction(R.id.sound, 0);
        assertFalse(prefs().getBoolean("volume", true));
        assertFalse(sound.findItem(R.id.sound).isChecked());
        idle(300);
        // END means the player was released, and the size check shows no new player was made while
        // sound was off.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(1, players.size());

        sound.performIdentifierAction(R.id.sound, 0);
        assertTrue(prefs().getBoolean("volume", false));
        idle(300);
        player = players.get(1);
        assertFalse(player.isLooping());
        // 13000 is 2000 ms before the end of the track, give or take 300 ms.
        assertEquals(13000, player.getCurrentPosition(), 300);
        assertTrue(player.isPlaying());
    }

    private MainActivity start() {
        // setup() runs the activity through create, start, resume and visible; the following idle
        // lets the first frames, layout and initial animations run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return controller.get();
    }

    /**
     * The host attaches the new window on a frame, which a paused choreographer holds back: the
     * recreate runs unpaused, once a frame that is due has fired. Running animations then move the
     * clock on until they end.
     */
    private void recreate() {
        ShadowChoreographer.setPaused(false);
        ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        controller.recreate();
        // Pausing again puts frames back under the control of idle().
        ShadowChoreographer.setPaused(true);
    }

    /** Taps the button and runs the boost tick by tick to its end, and one second on. */
    private void boost(MainActivity activity) {
        activity.findViewById(R.id.button).performClick();
        // Six 300 ms steps make 1800 ms, enough for the single-process boosts that call this
        // helper.
        for (int tick = 0; tick <= 5; tick++)
            idle(300);
        idle(1000);
    }

    private BoostFragment fragment() {
        // Assumes the BoostFragment is the first fragment the manager lists; any other type there
        // would throw ClassCastException.
        return (BoostFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    private boolean pulsing() throws ReflectiveOperationException {
        Field pulse = BoostFragment.class.getDeclaredField("pulseRunnable");
        pulse.setAccessible(true);
        // The private runnable is read by reflection and looked up in the fragment's
        // package-visible handler queue; true means a pulse is still scheduled.
        return fragment().handler.hasCallbacks((Runnable) pulse.get(fragment()));
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private String bottomLine() {
        TextSwitcher switcher = controller.get().findViewById(R.id.small_text_container);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    private int gaugeColor() {
        ImageView speed = controller.get().findViewById(R.id.speed);
        LayerDrawable layers = (LayerDrawable) ((TransitionDrawable) speed.getDrawable()).getDrawable(0);
        // Relies on the speed drawable being a TransitionDrawable whose first layer is a
        // LayerDrawable with a GradientDrawable first; any other structure throws
        // ClassCastException.
        return ((GradientDrawable) layers.getDrawable(0)).getColor().getDefaultColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void storeLastBoost(int day, int hour) {
        // commit() writes synchronously, so the next start() reads these values.
        prefs().edit().putInt("day_in_year", day).putInt("last_hour", hour).commit();
    }

    private static List<String> adEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyApplication"))
            events.add(item.msg);
        return events;
    }

    private static ShadowActivityManager host() {
        // The shadow of the application's activity manager, where setProcesses() puts the process
        // list and memory the boosts see.
        return shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE));
    }

    private static void setProcesses(long availMegabytes, RunningAppProcessInfo... processes) {
        host().setProcesses(Arrays.asList(processes));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Megabytes are turned into bytes: 500 becomes 524,288,000.
        memoryInfo.availMem = availMegabytes * 1024 * 1024;
        host().setMemoryInfo(memoryInfo);
    }

    /**
     * Package-visible and static so BoostUtilsTest can build processes the same way; pid is 1 and
     * no package list is given.
     */
    static RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    /** Moves the clock in 5 ms steps, so frames and ticks run in their order. */
    private static void idle(long millis) {
        // A length that is not a multiple of 5 rounds up: 7 runs two steps, 10 ms in all.
        for (long step = 0; step < millis; step += 5)
            shadowOf(getMainLooper()).idleFor(5, MILLISECONDS);
    }

    private static boolean mp3FrameAt(FileDescriptor fd, long offset) {
        ByteBuffer bytes = ByteBuffer.allocate(2);
        try {
            // Left open: closing the stream would close the descriptor that the player was given.
            new FileInputStream(fd).getChannel().read(bytes, offset);
        } catch (IOException e) {
            return false;
        }
        return (bytes.get(0) & 0xff) == 0xff && (bytes.get(1) & 0xe0) == 0xe0;
    }

    /** The angle at which a needle's last rotation leaves it. */
    private static float angle(View view) {
        Transformation transformation = new Transformation();
        // Samples the transformation 1000 ms past the current animation time, so a running
        // rotation is read at its final angle; a view with no animation throws
        // NullPointerException.
        view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // For a pure rotation the matrix holds sine at MSKEW_Y and cosine at MSCALE_X, so atan2
        // gives the angle in (-180, 180]: sine 1 and cosine 0 give 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }
}
