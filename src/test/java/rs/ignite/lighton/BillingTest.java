/*
 * Robolectric tests that drive BillingDataSource through MainActivity's buy methods against
 * PlayStore, then compare the calls recorded in ShadowMainActivity.calls. A test lists products
 * and may make the store pay before the activity starts. Every store answer is posted to the main
 * looper, so each step is followed by idle(). PlayStore is reset after each test because its state
 * is static.
 */
package rs.ignite.lighton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private static final String REMOVE_ADS = "rs.ignite.lighton.iap.removeads";
    private static final String CREDITS = "rs.ignite.lighton.iap.credits";

    @Before
    public void clearQml() {
        ShadowMainActivity.calls.clear();
    }

    @After
    public void resetStore() {
        PlayStore.reset();
    }

    private void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Clears the calls made at startup, price calls included, so each test sees only the calls
        // its purchase causes.
        ShadowMainActivity.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listedPricesReachQml() {
        PlayStore.list(REMOVE_ADS, "$1.99");
        PlayStore.list(CREDITS, "$0.99");
        PlayStore.list("rs.ignite.lighton.iap.energy", "$0.49");
        PlayStore.list("rs.ignite.lighton.iap.unlocklevelpack", "$2.99");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // The first four calls are made before the store answers; StartTest shows these are N/A
        // prices. The listed prices follow as calls 4 to 7, in the order of the query's id list.
        assertEquals(Arrays.asList("onRemoveAdsPrice $1.99", "onExtraCreditsPrice $0.99",
                "onRechargeEnergyPrice $0.49", "onUnlockLevelPackPrice $2.99"),
                ShadowMainActivity.calls.subList(4, 8));
    }

    @Test
    public void paidConsumableAndKeptProductAreGranted() {
        PlayStore.list(REMOVE_ADS, "$1.99");
        PlayStore.list(CREDITS, "$0.99");
        PlayStore.setPaying(true);
        start();

        // Credits go through a consume and remove-ads through a direct grant. The idle after each
        // buy runs the posted callbacks, giving exactly one grant per buy, in that order.
        assertTrue(MainActivity.buyExtraCredits());
        idle();
        assertTrue(MainActivity.buyRemoveAds());
        idle();
        assertEquals(Arrays.asList("onExtraCreditsPurchased", "onRemoveAdsPurchased"), ShadowMainActivity.calls);
    }

    @Test
    public void unpaidPurchaseFails() {
        PlayStore.list(CREDITS, "$0.99");
        start();

        // Without payment the flow ends as cancelled, which the data source reports as a single
        // failure.
        MainActivity.buyExtraCredits();
        idle();
        assertEquals(Arrays.asList("onPurchaseFailed"), ShadowMainActivity.calls);
    }

    @Test
    public void unlistedProductFails() {
        PlayStore.setPaying(true);
        start();

        // The level pack was never listed, so no details are cached and the failure comes straight
        // from launchBillingFlow.
        MainActivity.buyUnlockLevelPack();
        idle();
        assertEquals(Arrays.asList("onPurchaseFailed"), ShadowMainActivity.calls);
    }
}
