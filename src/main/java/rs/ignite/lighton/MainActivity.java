/*
 * Connects a Qt game's native side to Android services: in-app purchases, interstitial ads,
 * analytics events, sharing a screenshot or text, opening links and mail, and Google sign-in with
 * leaderboards and achievements. Native code calls the static methods, which reach the live
 * activity through m_instance and move the work onto the UI thread, several of them blocking on a
 * FutureTask to return a boolean. Results go back to the native side through the native static
 * methods declared here, such as the price callbacks and onGameServicesConnected. Scores and
 * unlocked achievements first go into an outbox kept in SharedPreferences, and pushAccomplishments
 * sends them only once the player is signed in and the game clients exist, so progress made while
 * offline survives restarts and is sent later.
 */
package rs.ignite.lighton;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.qtproject.qt5.android.bindings.QtActivity;

import rs.ignite.lighton.billing.BillingDataSource;

/**
 * Qt activity that also holds the Android-side service state the native game reaches through the
 * static methods below.
 */
public class MainActivity extends QtActivity
{
    private static final String TAG = "MainActivity";
    private static final boolean D = false;

    /**
     * Static handle set by the constructor; each static entry point does nothing or returns false
     * while it is null, and a newer activity instance replaces it.
     */
    private static MainActivity m_instance;

    // Request code used to invoke sign in user interactions.
    private static final int RC_SIGN_IN = 9001;

    // Request code for interactions past sign in (result is ignored)
    private static final int RC_UNUSED = 5001;

    // Request code for SHARE SCREEN (external storage permission granted)
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10002;

    // Client used to push achievements and high score data to Games APIs.
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Games clients built in onConnected and set to null by onDisconnected, so every use of them
     * checks for null first.
     */
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;

    // Client variables
    private FirebaseAnalytics mFirebaseAnalytics;

    // Start times of timed analytics events
    private final Map<String, Long> m_timedEvents = new HashMap<>();

    /**
     * Obtained in onCreate and used by onKeyDown to route the volume keys to the music stream.
     */
    private AudioManager audio;

    // Leaderboard ID to show on connect
    private String showLeaderboardAfterConnect = "";

    // Flag if achievements ui should be shown after connect
    private boolean showAchievementsAfterConnect = false;

    // Screen share data
    private String m_screenShareMsg;
    /**
     * A pending share is parked here while the storage permission is being requested, then used
     * and cleared in onRequestPermissionsResult.
     */
    private byte[] m_screenShareBmpData;

    // Shared preferences for game services
    private static final String PREF_NAME = "GameServices";
    /**
     * Key in the PREF_NAME file for the set of achievement ids still waiting to be unlocked
     * online.
     */
    private static final String KEY_ACHIEVEMENTS = "gs_achievements";
    /**
     * Counts how often the user cancelled the interactive sign-in; incremented in
     * onActivityResult.
     */
    private static final String KEY_CANCEL_COUNT = "gs_cancel_count";
    /**
     * Separate preferences file in which every key is a leaderboard id and its int value the best
     * unsent score; it is kept apart because save clears the whole file before rewriting it.
     */
    private static final String PREF_NAME_HIGH_SCORES = "HighScores";

    // High scores and achievements outbox system
    private boolean mPushAccomplishments = false;
    /**
     * Created in onCreate, so the static submit methods check it for null before using it.
     */
    private AccomplishmentsOutbox mOutbox;

    // Billing data source
    private BillingDataSource billingDataSource = null;

    /**
     * Registers this activity as the one the static entry points use.
     */
    public MainActivity()
    {
        m_instance = this;
    }

    @Override // onCreate
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Placeholder prices are sent to the native side before the billing source is created, so
        // the game shows "N/A" until real prices are reported.
        onRemoveAdsPrice("N/A");
        onExtraCreditsPrice("N/A");
        onRechargeEnergyPrice("N/A");
        onUnlockLevelPackPrice("N/A");

        // Init billing client
        billingDataSource = BillingDataSource.getInstance(this /* context */);

        // Create the outbox accomplishments system
        mOutbox = new AccomplishmentsOutbox(this);

        // Create the client used to sign in to Google services.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        // Marks the listed device as a test device for every later ad request.
        List<String> testDeviceIds = Arrays.asList("5E03F8EAEED805ECA6F284E20ED61EFD");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Start initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The completion result is ignored; loadInterstitial below is started without waiting
            // for initialization to finish.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Starts loading the first interstitial so one may be ready by the time the game asks to
        // show it.
        loadInterstitial();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back from the sign-in screen or another app refreshes
        // the games clients or clears them.
        signInSilently();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream with the system volume panel and are consumed here;
        // every other key, or any key while audio is null, goes to the Qt activity.
        boolean handled = false;
        if (audio!=null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
            }
        }
        if (handled) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called from the native side; the callable runs on the UI thread and the caller blocks in
     * task.get until it returns. Returns true only when the chooser was started, and false while
     * permission is being requested or when writing the image fails.
     */
    public static boolean shareScreen(final String msg, final byte[] bmpData)
    {
        if (m_instance!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    Intent share = new Intent(Intent.ACTION_SEND);

                    // A non-empty array is shared as an image, an empty one as plain text only; a
                    // null array throws inside call, which task.get turns into an exception and a
                    // false result.
                    if (bmpData.length > 0) {
                        // Below API 29 writing into the shared image collection needs
                        // WRITE_EXTERNAL_STORAGE, so the share is parked and the permission
                        // requested; on API 29 and later the check is skipped.
                        if (Build.VERSION.SDK_INT < 29 &&
                                ContextCompat.checkSelfPermission(m_instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            m_instance.m_screenShareMsg = msg;
                            // The bytes are copied so the parked share does not depend on the
                            // caller's array after this call returns.
                            m_instance.m_screenShareBmpData = Arrays.copyOf(bmpData, bmpData.length);
                            ActivityCompat.requestPermissions(m_instance,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            // Nothing was shared yet; onRequestPermissionsResult calls shareScreen
                            // again once the permission is granted.
                            return false;
                        } else {
                            share.setType("image/png");

                            // Insert MediaStore data
                            ContentValues values = new ContentValues();
                            // Creates a MediaStore row with a title and PNG MIME type; insert
                            // returns the content URI the bytes are then written to.
                            values.put(MediaStore.Images.Media.TITLE, "lightON");
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                            // Insert the image
                            Uri uri;
                            try {
                                // Any exception from the insert ends the share with false.
                                uri = m_instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            } catch (Exception e) {
                                System.err.println(e.toString());
                                return false;
                            }

                            // Write image data to stream
                            OutputStream outstream;
                            try {
                                // The bytes are written unchanged into the new image entry, so
                                // they must already be PNG-encoded to match the declared type.
                                outstream = m_instance.getContentResolver().openOutputStream(uri);
                                outstream.write(bmpData);
                                outstream.close();
                            } catch (Exception e) {
                                System.err.println(e.toString());
                                return false;
                            }

                            share.putExtra(Intent.EXTRA_TITLE, "lightON");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                            // EXTRA_STREAM hands the receiving app the content URI of the stored
                            // image.
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    } else {
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TITLE, "lightON");
                        share.putExtra(Intent.EXTRA_TEXT, msg);
                    }

                    // The chooser lets the user pick the target app for whichever intent was built
                    // above.
                    m_instance.startActivity(Intent.createChooser(share, "Share lightON Score"));

                    return true;
                }
            });

            try {
                // If the caller is already on the UI thread, runOnUiThread runs the task at once,
                // so the following get does not wait forever.
                m_instance.runOnUiThread(task);
                // get blocks until the callable finishes; an exception thrown inside it comes out
                // of get, is caught below, and gives false.
                if (task.get()==true) {
                    return true;
                }
            }
            catch(Exception e) {
            }
        }
        return false;
    }

    // Called with the result of the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request made by shareScreen is handled here; other request codes are
        // ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue sharing the screen.
                    String msg = this.m_screenShareMsg;
                    byte[] bmpData = this.m_screenShareBmpData;
                    // This runs on the UI thread, so shareScreen executes its task immediately
                    // and, with the permission now granted, goes on to the image branch.
                    if (msg != null && bmpData!= null)
                        shareScreen(msg, bmpData);
                }
                // The parked share is dropped in every outcome, so a denied or cancelled request
                // discards it.
                this.m_screenShareMsg = null;
                this.m_screenShareBmpData = null;
                break;
        }
    }

    // RemoveAds implementation
    public native static void onRemoveAdsPurchased();
    /**
     * Native price callback for this product; onCreate sends "N/A" before any real price is known.
     */
    public native static void onRemoveAdsPrice(String price);
    /**
     * Returns true as soon as the billing flow has been queued on the UI thread; the outcome of
     * the purchase is not part of this return value.
     */
    public static boolean buyRemoveAds() {
        if (m_instance!=null && m_instance.billingDataSource!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    // Product id of the purchase handed to the billing source.
                    m_instance.billingDataSource.launchBillingFlow(m_instance, "rs.ignite.lighton.iap.removeads");
                }
            });

            return true;
        }

        return false;
    }

    // ExtraCredits implementation
    public native static void onExtraCreditsPurchased();
    public native static void onExtraCreditsPrice(String price);
    /**
     * Same pattern as buyRemoveAds: true once the flow is queued, false when there is no activity
     * or billing source.
     */
    public static boolean buyExtraCredits() {
        if (m_instance!=null && m_instance.billingDataSource!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    m_instance.billingDataSource.launchBillingFlow(m_instance, "rs.ignite.lighton.iap.credits");
                }
            });

            return true;
        }

        return false;
    }

    // RechargeEnergy implementation
    public native static void onRechargeEnergyPurchased();
    public native static void onRechargeEnergyPrice(String price);
    /**
     * Same pattern as buyRemoveAds for the energy recharge product.
     */
    public static boolean buyRechargeEnergy() {
        if (m_instance!=null && m_instance.billingDataSource!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    m_instance.billingDataSource.launchBillingFlow(m_instance, "rs.ignite.lighton.iap.energy");
                }
            });

            return true;
        }

        return false;
    }

    // UnlockLevelPack implementation
    public native static void onUnlockLevelPackPurchased();
    public native static void onUnlockLevelPackPrice(String price);
    /**
     * Same pattern as buyRemoveAds for the level pack product.
     */
    public static boolean buyUnlockLevelPack() {
        if (m_instance!=null && m_instance.billingDataSource!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    m_instance.billingDataSource.launchBillingFlow(m_instance, "rs.ignite.lighton.iap.unlocklevelpack");
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Native callback for a failed purchase, declared with the other billing callbacks.
     */
    public native static void onPurchaseFailed();

    @Override // onActivityResult
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Only the sign-in result is acted on; results for RC_UNUSED from the leaderboard and
        // achievements screens fall through.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // getResult throws ApiException when sign-in did not succeed, so reaching the next
                // line means an account is available.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                // Any failure clears the games clients, so the show methods fall back to starting
                // sign-in.
                onDisconnected();

                // A user cancel shows no message and only increases the stored counter, starting
                // from 0 so the first cancel stores 1; commit writes synchronously.
                if (apiException.getStatusCode() == CommonStatusCodes.CANCELED) {
                    SharedPreferences gsPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    int cancelCount = gsPrefs.getInt(KEY_CANCEL_COUNT, 0);
                    SharedPreferences.Editor gsEditor = gsPrefs.edit();
                    gsEditor.putInt(KEY_CANCEL_COUNT, cancelCount+1);
                    gsEditor.commit();
                }
                else {
                    String message = apiException.getMessage();
                    // Falls back to a fixed text when the exception carries no message.
                    if (message == null || message.isEmpty()) {
                        message = "Error signing in! Please try again later.";
                    }

                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows a plain dialog with a single OK button that only dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    // Interstitial implementation
    private static InterstitialAd m_interstitial = null;

    /**
     * Requests one interstitial with the unit id from resources; once loaded it is stored in
     * m_interstitial with a callback that clears the slot and loads the next one after the ad is
     * shown or fails to show, so at most one loaded ad is held. A failed load only clears the slot
     * and does not retry; the next displayInterstitial call starts a new load.
     */
    public void loadInterstitial() {
        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! loadInterstitial");

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                m_interstitial = interstitialAd;

                Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onAdLoaded");

                m_interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onAdFailedToShowFullScreenContent " + adError.getMessage());
                        m_interstitial = null;
                        loadInterstitial();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Logs an analytics event with number 0, so no number parameter is
                        // attached, and not timed.
                        logEvent("MY_interstitial_served_admob", 0, false);

                        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onAdShowedFullScreenContent");
                        // Clears the slot and loads the next ad as soon as this one is shown,
                        // before it is dismissed.
                        m_interstitial = null;
                        loadInterstitial();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onAdFailedToLoad " + loadAdError.getMessage());
                // No retry is scheduled here; displayInterstitial triggers the next load when it
                // finds the slot empty.
                m_interstitial = null;
            }
        });
    }
    /**
     * Returns true only when a loaded ad was shown; with no ad ready it starts a load and returns
     * false, so the game can go on without an ad.
     */
    public static boolean displayInterstitial() {
        if (m_instance!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    if (m_interstitial!=null) {
                        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Show interstitial");
                        m_interstitial.show(m_instance);
                        return true;
                    }

                    m_instance.loadInterstitial();
                    return false;
                }
            });

            m_instance.runOnUiThread(task);
            try {
                if (task.get()) return true;
            }
            catch (Exception e) {}
        }
        return false;
    }

    // FirebaseAnalytics implementation
    public static void logEvent(final String eventName, final int number, final boolean timedEvent)
    {
        if (m_instance!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    Bundle bundle = new Bundle();

                    if (number!=0) {
                        bundle.putInt("number", number);
                    }

                    m_instance.mFirebaseAnalytics.logEvent(eventName, bundle);

                    if (timedEvent) {
                        // elapsedRealtime keeps counting through device sleep and does not change
                        // when the wall clock is set, so durations stay correct.
                        m_instance.m_timedEvents.put(eventName, SystemClock.elapsedRealtime());
                    }
                }
            });
        }
    }
    /**
     * Removes the stored start time and logs the same event name with the elapsed milliseconds,
     * for example started at 10000 and ended at 12500 gives duration 2500; with no matching start
     * nothing is logged.
     */
    public static void endTimedEvent(final String eventName)
    {
        if (m_instance!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    Long start = m_instance.m_timedEvents.remove(eventName);
                    if (start!=null) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("duration", SystemClock.elapsedRealtime() - start);
                        m_instance.mFirebaseAnalytics.logEvent(eventName, bundle);
                    }
                }
            });
        }
    }

    // Navigate
    public static void navigate(final String addr) {
        // Opens the given address with any app that handles ACTION_VIEW; when no app can handle it
        // a short error toast is shown.
        if (m_instance!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(addr));
                    try {
                        m_instance.startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(m_instance, "Error opening URL!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // Send e-mail
    public static void sendMail(final String subject, final String content) {
        // The message/rfc822 type shows mail apps in the chooser; no recipient is set, so the user
        // fills one in.
        if (m_instance!=null) {
            m_instance.runOnUiThread(new Runnable() {
                public void run() {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, content);
                    try {
                        m_instance.startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(m_instance, "Error sending e-mail!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // Callback function to be provided in QML app
    public native static void onBannerHeightChanged(int h);
    /**
     * Connection callback for the native side; onConnected passes 1.
     */
    public native static void onGameServicesConnected(int connected);

    // Game Services: Google Play support
    public static boolean connectGameServices()
    {
        if (m_instance!=null) {
            // The callable always returns true, so this only reports that the interactive sign-in
            // was started; the sign-in result arrives later in onActivityResult.
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    m_instance.startSignInIntent();
                    return true;
                }
            });

            try {
                m_instance.runOnUiThread(task);
                if (task.get()==true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * When signed in with a leaderboards client, the leaderboard screen is requested; otherwise
     * the id is remembered and interactive sign-in starts, and onConnected opens the leaderboard
     * afterwards. Returns true once either path has been started, not when the screen appears.
     */
    public static boolean showLeaderboard(final String lbid)
    {
        if (m_instance!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    if (m_instance.isSignedIn() && m_instance.mLeaderboardsClient!=null) {
                        m_instance.mLeaderboardsClient.getLeaderboardIntent(lbid)
                                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(Intent intent) {
                                        // RC_UNUSED makes onActivityResult ignore whatever this
                                        // screen returns.
                                        m_instance.startActivityForResult(intent, RC_UNUSED);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(m_instance, "Error opening leaderboard!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        // Stored for onConnected to replay once sign-in succeeds.
                        m_instance.showLeaderboardAfterConnect = lbid;
                        m_instance.startSignInIntent();
                    }
                    return true;
                }
            });

            try {
                m_instance.runOnUiThread(task);
                if (task.get()==true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Same flow as showLeaderboard: show the achievements screen when connected, otherwise
     * remember the request and start sign-in.
     */
    public static boolean showAchievements()
    {
        if (m_instance!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    if (m_instance.isSignedIn() && m_instance.mAchievementsClient!=null) {
                        m_instance.mAchievementsClient.getAchievementsIntent()
                                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(Intent intent) {
                                        m_instance.startActivityForResult(intent, RC_UNUSED);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(m_instance, "Error opening achievements!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        // Read and cleared by onConnected, which then opens the screen again.
                        m_instance.showAchievementsAfterConnect = true;
                        m_instance.startSignInIntent();
                    }
                    return true;
                }
            });

            try {
                m_instance.runOnUiThread(task);
                if (task.get()==true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns whether the user is currently signed in.
     *
     * @return true if the user is signed in.
     */
    private boolean isSignedIn() {
        // Checks only the cached last account, which can exist while the games clients are still
        // null, so callers also check the clients.
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Initiate a sign in. If the user has already signed in previously, it will not show
     * dialog.
     */
    private void signInSilently() {
        // Tries sign-in without UI; success builds the clients through onConnected, failure clears
        // them. Binding the listener to the activity stops it from being called after the activity
        // is stopped.
        if (mGoogleSignInClient!=null) {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                onConnected(task.getResult());
                            } else {
                                onDisconnected();
                            }
                        }
                    });
        }
    }

    /**
     * Start a sign in activity. The result is handled in onActivityResult.
     */
    private void startSignInIntent() {
        // The result is delivered to onActivityResult with RC_SIGN_IN.
        if (mGoogleSignInClient!=null) {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    /**
     * Set up the game clients once the user signs in, push pending
     * accomplishments and show any UI requested before connecting.
     *
     * @param googleSignInAccount the newly signed in account.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {

        // Clients are built for the signed-in account before the push, because pushAccomplishments
        // returns early while either client is null.
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);

        // Setting the flag first lets the push below send anything saved in the outbox while
        // offline.
        mPushAccomplishments = true;
        pushAccomplishments();

        onGameServicesConnected(1);

        if (showLeaderboardAfterConnect != "") {
            // The pending id is cleared before the call so the replay is not repeated; a pending
            // leaderboard takes priority, and a pending achievements request waits for a later
            // connection in that case.
            String lbid = showLeaderboardAfterConnect;
            showLeaderboardAfterConnect = "";
            showLeaderboard(lbid);
        }
        else if (showAchievementsAfterConnect) {
            showAchievementsAfterConnect = false;
            showAchievements();
        }
    }

    /**
     * Clear the game clients when the user is signed out or
     * unable to automatically sign in.
     */
    private void onDisconnected() {
        // With the clients null, pushAccomplishments does nothing and the show methods start
        // sign-in instead.
        mAchievementsClient = null;
        mLeaderboardsClient = null;
    }

    // Save high score
    public static boolean submitHighScore(final int score, final String lbid)
    {
        // Records the score in the persisted outbox and schedules a push 100 ms later on the UI
        // thread's Handler. Returns true once the score is recorded; whether the server accepted
        // it is not reported.
        if (m_instance!=null && m_instance.mOutbox!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // The outbox keeps only the best score per leaderboard, so a lower score may
                    // not change anything before the push.
                    m_instance.mOutbox.submitHighScore(score, lbid);
                    m_instance.mPushAccomplishments = true;
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_instance.pushAccomplishments();
                        }
                    }, 100);
                    return true;
                }
            });

            try {
                m_instance.runOnUiThread(task);
                if (task.get()==true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    // Unlock achievement
    public static boolean unlockAchievement(final String aid)
    {
        // Records the achievement id in the persisted outbox and schedules a push 100 ms later, in
        // the same way as submitHighScore.
        if (m_instance!=null && m_instance.mOutbox!=null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // A duplicate id leaves the outbox unchanged and does not save again.
                    m_instance.mOutbox.unlockAchievement(aid);
                    m_instance.mPushAccomplishments = true;
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_instance.pushAccomplishments();
                        }
                    }, 100);
                    return true;
                }
            });

            try {
                m_instance.runOnUiThread(task);
                if (task.get()==true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Push all pending score updates and achievement unlocks to the server. Call this at initialization
     * time, as well as every time the user unlocks an achievement or submits a score.
     */
    private void pushAccomplishments() {
        // Returns while no push is requested or nobody is signed in; the pending items stay in the
        // outbox for a later call.
        if (!mPushAccomplishments || !isSignedIn()) {
            // nothing to do.
            return;
        }

        // Check if outbox/clients exist
        if (mOutbox==null || mAchievementsClient==null || mLeaderboardsClient==null)
            return;

        // Allow only one push at a time to be executed
        mPushAccomplishments = false;

        // Submit high scores
        for (Map.Entry<String, Integer> i : mOutbox.mHighScores.entrySet()) {
            // Each leaderboard's best pending score is sent; on success its entry is removed and
            // the outbox saved, on failure it stays for the next push.
            final String lbid = i.getKey();
            final int score = i.getValue();

            // The listener is bound to the activity, so completions arriving after the activity
            // stops are not delivered and those items stay in the outbox.
            mLeaderboardsClient.submitScoreImmediate(lbid, score)
                    .addOnCompleteListener(this, new OnCompleteListener<ScoreSubmissionData>() {
                @Override
                public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                if (task.isSuccessful()) {
                    // Remove high score from outbox
                    mOutbox.mHighScores.remove(lbid);
                    mOutbox.save();
                } else {
                    // Error
                    Exception e = task.getException();
                    if (e!=null)
                        e.getMessage();
                }
                }
            });
        }

        // Submit achievements
        for (final String s : mOutbox.mAchievements) {
            // Each pending achievement is unlocked online; only a successful unlock removes it
            // from the outbox.
            mAchievementsClient.unlockImmediate(s).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Remove achievement from outbox
                        mOutbox.mAchievements.remove(s);
                        mOutbox.save();
                    } else {
                        // Error
                        Exception e = task.getException();
                        if (e!=null)
                            e.getMessage();
                    }
                }
            });
        }
    }

    /**
     * Local convenience class for storing accomplishment data. Externally
     * the AccomplishmentsOutbox is used for saving locally. Activity is responsible
     * for handling push of the accomplishments.
     */
    private class AccomplishmentsOutbox {
        /**
         * Activity whose preferences hold the outbox; its name hides the static field of the outer
         * class inside this class.
         */
        private MainActivity m_instance;
        /**
         * Achievement ids unlocked locally but not yet accepted online.
         */
        public Set<String>  mAchievements;
        /**
         * Leaderboard id mapped to the best score not yet accepted online.
         */
        public Map<String, Integer> mHighScores;

        /**
         * Loads both stores from preferences so anything left unsent in an earlier run is pushed
         * on the next connection.
         */
        public AccomplishmentsOutbox(MainActivity instance) {
            m_instance = instance;

            mAchievements = new HashSet<>();
            mHighScores = new HashMap<>();

            SharedPreferences sp = m_instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Copy, since the set returned by SharedPreferences must not be modified
            mAchievements = new HashSet<>(sp.getStringSet(KEY_ACHIEVEMENTS, new HashSet<String>()));

            SharedPreferences spHS = m_instance.getSharedPreferences(PREF_NAME_HIGH_SCORES, Context.MODE_PRIVATE);
            // Every key of the high-score file is a leaderboard id; its value is read back as an
            // int with 0 as the default.
            Map<String, ?> items = spHS.getAll();
            if (items!=null) {
                for (Map.Entry<String, ?> item : items.entrySet()) {
                    String key = item.getKey();
                    mHighScores.put(key, spHS.getInt(key, 0));
                }
            }
        }

        /**
         * Writes both stores with synchronous commits; the high-score file is cleared first, so
         * entries removed after a successful push disappear from storage as well.
         */
        public void save()
        {
            SharedPreferences sp = m_instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putStringSet(KEY_ACHIEVEMENTS, new HashSet<>(mAchievements));
            spe.commit();

            SharedPreferences spHS = m_instance.getSharedPreferences(PREF_NAME_HIGH_SCORES, Context.MODE_PRIVATE);
            SharedPreferences.Editor speHS = spHS.edit();
            speHS.clear();

            for (Map.Entry<String, Integer> i : mHighScores.entrySet()) {
                speHS.putInt(i.getKey(), i.getValue());
            }
            speHS.commit();
        }

        // Submit local high score to outbox if it beats the stored one.
        public void submitHighScore(final int score, final String lbid)
        {
            // Keeps the higher score per leaderboard and saves only on change: with 120 stored, 90
            // changes nothing and 150 replaces it. After a push removes the entry, the next score
            // is accepted whatever its value.
            if (mHighScores.containsKey(lbid)) {
                if (score > mHighScores.get(lbid)) {
                    mHighScores.replace(lbid, score);
                    save();
                }
            }
            else {
                mHighScores.put(lbid, score);
                save();
            }
        }

        // Unlock an achievement to outbox
        public void unlockAchievement(final String aid)
        {
            // add returns false for an id already pending, so repeated unlocks do not rewrite the
            // preferences.
            if (mAchievements.add(aid)) {
                save();
            }
        }
    }
}
