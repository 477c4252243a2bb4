// Stand-in for the Play Store app, which these machines lack: the store that BillingClient asks.
// It lists no product and takes no payment: only a test's own call lists a product or makes
// the store pay.
package com.android.billingclient.api;

import java.util.HashMap;
import java.util.Map;

public final class PlayStore
{
    static final Map<String, String> prices = new HashMap<>();
    static boolean paying;

    public static void list(String sku, String formattedPrice) {
        prices.put(sku, formattedPrice);
    }

    public static void setPaying(boolean pays) {
        paying = pays;
    }

    public static void reset() {
        prices.clear();
        paying = false;
    }
}
