/*
 * Checks that just starting MainActivity sends the QML layer an N/A price for each of the four
 * products before any store answer, and that an interstitial is ready once the queued startup work
 * has run.
 */
package rs.ignite.lighton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void clearQml() {
        ShadowMainActivity.calls.clear();
    }

    @Test
    public void startSendsPricesAndLoadsInterstitial() {
        // No idle before the check, so PlayStore has not answered yet.
        Robolectric.buildActivity(MainActivity.class).create().start().resume();

        assertEquals(Arrays.asList("onRemoveAdsPrice N/A", "onExtraCreditsPrice N/A",
                "onRechargeEnergyPrice N/A", "onUnlockLevelPackPrice N/A"), ShadowMainActivity.calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.displayInterstitial());
    }
}
