// Stand-in for the QML game's side of the JNI bridge: MainActivity's native methods are the
// game's callbacks, which are not in this repo. Under Robolectric this shadow receives each
// callback, prints it and keeps the calls in order for tests to read.
package rs.ignite.lighton;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    /**
     * Static and shared by all tests, and nothing here clears it, so each test must.
     */
    public static final List<String> calls = new ArrayList<>();

    private static void receive(String call) {
        System.out.println(call);
        calls.add(call);
    }

    @Implementation
    protected static void onRemoveAdsPurchased() { receive("onRemoveAdsPurchased"); }

    @Implementation
    protected static void onRemoveAdsPrice(String price) { receive("onRemoveAdsPrice " + price); }

    @Implementation
    protected static void onExtraCreditsPurchased() { receive("onExtraCreditsPurchased"); }

    @Implementation
    protected static void onExtraCreditsPrice(String price) { receive("onExtraCreditsPrice " + price); }

    @Implementation
    protected static void onRechargeEnergyPurchased() { receive("onRechargeEnergyPurchased"); }

    @Implementation
    protected static void onRechargeEnergyPrice(String price) { receive("onRechargeEnergyPrice " + price); }

    @Implementation
    protected static void onUnlockLevelPackPurchased() { receive("onUnlockLevelPackPurchased"); }

    @Implementation
    protected static void onUnlockLevelPackPrice(String price) { receive("onUnlockLevelPackPrice " + price); }

    @Implementation
    protected static void onPurchaseFailed() { receive("onPurchaseFailed"); }

    @Implementation
    protected static void onGameServicesConnected(int connected) { receive("onGameServicesConnected " + connected); }
}
