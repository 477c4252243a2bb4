/*
 * Robolectric tests of MainActivity's Google Play Games glue: sign-in through an activity result,
 * an outbox in shared preferences that keeps high scores and achievements while signed out, and
 * the screens opened after sign-in. answerSignIn plays the part of the sign-in screen. It checks
 * the request action and code 9001, then delivers a result. A googleSignInAccount extra counts as
 * signed in, a null result as cancelled, and a googleSignInStatus extra as a failure with that
 * code. Uploads show up as log lines under the Games tag.
 */
package rs.ignite.lighton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest
{
    private MainActivity activity;

    @Before
    public void start() {
        activity = startActivity();
    }

    private static MainActivity startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that calls made during startup do not count in the assertions.
        ShadowMainActivity.calls.clear();
        return activity;
    }

    // Acts as the sign-in screen: takes the sign-in request and answers it
    private void answerSignIn(Intent result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        assertEquals(9001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The result is handled on the main looper, so the test idles before checking its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        answerSignIn(new Intent().putExtra("googleSignInAccount", "player"));
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void connectPushesScoreKeptWhileSignedOut() {
        MainActivity.submitHighScore(120, "lb_main");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // While signed out, the score is kept in the HighScores preferences under its leaderboard
        // id.
        assertEquals(120, prefs("HighScores").getInt("lb_main", 0));

        assertTrue(MainActivity.connectGameServices());
        signIn();

        // Signing in sends the kept score and empties the outbox; the game's only call is
        // onGameServicesConnected with 1.
        assertEquals(Arrays.asList("onGameServicesConnected 1"), ShadowMainActivity.calls);
        assertTrue(prefs("HighScores").getAll().isEmpty());
    }

    @Test
    public void cancelledSignInIsCountedAndFailureToasted() {
        MainActivity.connectGameServices();
        // A null result counts as a cancel in gs_cancel_count and shows no toast.
        answerSignIn(null);
        assertEquals(1, prefs("GameServices").getInt("gs_cancel_count", 0));
        assertNull(ShadowToast.getLatestToast());

        MainActivity.connectGameServices();
        // A failure status shows the ApiException message as a toast, leaves the cancel count at 1
        // and makes no call to the game.
        answerSignIn(new Intent().putExtra("googleSignInStatus", CommonStatusCodes.NETWORK_ERROR));
        assertEquals(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)).getMessage(),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs("GameServices").getInt("gs_cancel_count", 0));
        assertEquals(Collections.emptyList(), ShadowMainActivity.calls);
    }

    @Test
    public void nextStartSignsInSilently() {
        MainActivity.connectGameServices();
        signIn();
        ShadowMainActivity.calls.clear();

        // A second activity start connects again without answerSignIn, using the earlier sign-in.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowMainActivity.calls.contains("onGameServicesConnected 1"));
    }

    @Test
    public void leaderboardOpensAfterSignIn() {
        // Returns true while still signed out; the leaderboard opens only after sign-in, with its
        // id in the leaderboardId extra.
        assertTrue(MainActivity.showLeaderboard("lb_main"));
        signIn();
        Intent leaderboard = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", leaderboard.getAction());
        assertEquals("lb_main", leaderboard.getStringExtra("leaderboardId"));
    }

    @Test
    public void achievementsOpenAfterSignIn() {
        assertTrue(MainActivity.showAchievements());
        signIn();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void highScoreOutboxKeepsBestAndEmptiesAfterSubmit() {
        MainActivity.connectGameServices();
        signIn();

        MainActivity.submitHighScore(300, "lb_main");
        // A lower score does not replace the 300 already in the outbox.
        MainActivity.submitHighScore(200, "lb_main");
        assertEquals(300, prefs("HighScores").getInt("lb_main", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms of looper time and then a final idle let the submit run; the result is a single
        // upload of 300 and an empty outbox.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs("HighScores").getAll().isEmpty());
        assertEquals("submit lb_main 300", ShadowLog.getLogsForTag("Games").get(0).msg);
    }

    @Test
    public void achievementOutboxSurvivesRestartUntilConnected() {
        MainActivity.unlockAchievement("ach_first_light");
        // The achievement id survives a new activity in the gs_achievements set and is unlocked
        // and removed once sign-in succeeds.
        activity = startActivity();
        assertEquals(Collections.singleton("ach_first_light"),
                prefs("GameServices").getStringSet("gs_achievements", null));

        MainActivity.connectGameServices();
        signIn();
        assertTrue(prefs("GameServices").getStringSet("gs_achievements", null).isEmpty());
        assertEquals("unlock ach_first_light", ShadowLog.getLogsForTag("Games").get(0).msg);
    }
}
