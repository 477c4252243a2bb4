/*
 * Robolectric tests of MainActivity's static jobs for the game: sharing text or a PNG, opening a
 * URL or a mail chooser, volume keys, interstitial ads and analytics events. Each test builds a
 * fresh activity and drains the main looper before it starts. The helpers read back started
 * intents from the activity's shadow and register an output stream for a MediaStore row so written
 * image bytes can be inspected. Analytics are read as the messages logged under the
 * FirebaseAnalytics tag.
 */
package rs.ignite.lighton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest
{
    /**
     * Eight bytes used as the image payload; the tests check that they reach the output stream
     * byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume; the idle after it makes sure anything posted
        // during startup has run before the test body.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks need idleFor to
        // advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The chooser that the activity started last, and the intent that it offers
    private Intent chosen(String title) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the started
        // activities in order; if nothing was started, the getAction call throws a
        // NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ByteArrayOutputStream nextImage() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Must be called before the share, so that the insert which gets row id 1 writes into this
        // buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);
        return image;
    }

    private static List<String> analytics() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void shareTextAndImage() {
        // An empty byte array means text only, so the shared intent has type text/plain.
        assertTrue(MainActivity.shareScreen("I scored 42!", new byte[0]));
        Intent text = chosen("Share lightON Score");
        assertEquals("text/plain", text.getType());
        assertEquals("I scored 42!", text.getStringExtra(Intent.EXTRA_TEXT));

        ByteArrayOutputStream image = nextImage();
        assertTrue(MainActivity.shareScreen("I scored 43!", PNG));
        Intent png = chosen("Share lightON Score");
        assertEquals("image/png", png.getType());
        assertEquals("I scored 43!", png.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra points at the inserted row, id 1, and the bytes written there equal the
        // input.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                png.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(PNG, image.toByteArray());
    }

    @Test
    public void shareImageBelowAndroid10WaitsForStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 28, below Android 10, where the image share first needs storage
        // permission; the finally block restores the real level for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Returns false and asks for the permission with request code 10002 instead of
            // sharing.
            assertFalse(MainActivity.shareScreen("I scored 44!", PNG));
            assertEquals(10002, shadowOf(activity).getLastRequestedPermission().requestCode);
            // the permission screen, and no chooser yet
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

            ByteArrayOutputStream image = nextImage();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Granting the permission and reporting it with the same request code resumes the
            // deferred share, with the text and image given before.
            activity.onRequestPermissionsResult(10002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals("I scored 44!", chosen("Share lightON Score").getStringExtra(Intent.EXTRA_TEXT));
            assertArrayEquals(PNG, image.toByteArray());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void navigateAndMail() {
        MainActivity.navigate("https://ignite.rs");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://ignite.rs"), view.getData());

        MainActivity.sendMail("lightON", "Hello");
        Intent mail = chosen("Send mail...");
        assertEquals("lightON", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void navigateAndMailToastWhenNothingOpensThem() {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device; the activity catches this and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity.navigate("https://ignite.rs");
        assertEquals("Error opening URL!", ShadowToast.getTextOfLatestToast());
        MainActivity.sendMail("lightON", "Hello");
        assertEquals("Error sending e-mail!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeKeysSetMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 makes the effect of each press visible: one press up gives 6, and two
        // presses down give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Volume keys return true as handled; other keys, such as A, return false.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void interstitialIsShownLoggedAndLoadedAgain() {
        // Showing an ad logs the served event and leaves no ad ready until the looper runs the
        // reload, so the next call returns false until idle.
        assertTrue(MainActivity.displayInterstitial());
        assertTrue(analytics().contains("MY_interstitial_served_admob"));
        // the next ad comes once the main looper runs
        assertFalse(MainActivity.displayInterstitial());
        idle();
        assertTrue(MainActivity.displayInterstitial());
    }

    @Test
    public void logEventAddsNumberOnlyWhenSet() {
        // A number of 0 means no parameter: level_done is logged with number=12, and menu_opened
        // is logged bare.
        MainActivity.logEvent("level_done", 12, false);
        MainActivity.logEvent("menu_opened", 0, false);
        assertEquals(List.of("level_done number=12", "menu_opened"), analytics());
    }

    @Test
    public void timedEventLogsItsDurationOnce() {
        // Ending a timer that never started logs nothing. The timed event logs once when it
        // starts. After 1500 ms of looper time the first end logs that duration, and the second
        // end logs nothing.
        MainActivity.endTimedEvent("level_played");
        MainActivity.logEvent("level_played", 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity.endTimedEvent("level_played");
        MainActivity.endTimedEvent("level_played");
        assertEquals(List.of("level_played", "level_played duration=1500"), analytics());
    }
}
