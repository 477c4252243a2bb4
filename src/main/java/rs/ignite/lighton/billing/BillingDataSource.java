/*
 * Connects to Play Billing as soon as an instance is built and, once setup succeeds, queries the
 * four in-app products, caching each product's details by id and passing its price to
 * MainActivity's static callbacks. A purchase flow can start only for a product whose details have
 * already arrived; otherwise MainActivity.onPurchaseFailed is called at once. Finished purchases
 * come back through onPurchasesUpdated. Credits and energy are consumed first and granted only
 * when the consume succeeds. Remove-ads and the level pack are granted at once and acknowledged if
 * they were not already.
 */
package rs.ignite.lighton.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.ignite.lighton.MainActivity;

/**
 * In-app products of lightON on the Play Billing Library: reports their prices and
 * purchases to the QML game through MainActivity's callbacks.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener
{
    /**
     * These ids are both the list sent to the store and the case labels in onPrice and
     * onPurchased, so adding a product means changing all three places.
     */
    private static final String SKU_REMOVE_ADS = "rs.ignite.lighton.iap.removeads";
    private static final String SKU_EXTRA_CREDITS = "rs.ignite.lighton.iap.credits";
    private static final String SKU_RECHARGE_ENERGY = "rs.ignite.lighton.iap.energy";
    private static final String SKU_UNLOCK_LEVEL_PACK = "rs.ignite.lighton.iap.unlocklevelpack";

    private static final List<String> SKUS = Arrays.asList(
            SKU_REMOVE_ADS, SKU_EXTRA_CREDITS, SKU_RECHARGE_ENERGY, SKU_UNLOCK_LEVEL_PACK);

    // Bought again and again: consumed before they are granted
    private static final List<String> CONSUMABLE_SKUS = Arrays.asList(SKU_EXTRA_CREDITS, SKU_RECHARGE_ENERGY);

    /**
     * One client per instance, with this object as both its purchase listener and its connection
     * listener.
     */
    private final BillingClient billingClient;
    /**
     * Filled only from the details callback. It stays empty until the store answers, and a product
     * the store leaves out is never added, so launchBillingFlow fails for it.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private BillingDataSource(Context context)
    {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting starts right away; the answer arrives through onBillingSetupFinished, which
        // is the only place that starts the product query.
        billingClient.startConnection(this);
    }

    // A data source for this activity, connected to the store
    public static BillingDataSource getInstance(Context context)
    {
        // Every call builds a new instance with its own client and connection, so calling it twice
        // connects twice and sends the prices twice.
        return new BillingDataSource(context);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Only a successful setup leads to the query; on any other code no price is sent to the
        // game.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
    }

    private void querySkuDetails()
    {
        // All four ids are asked for in one query as one-time (INAPP) products.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(SKUS)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed answer or a null list leaves the cache and the game's prices unchanged;
                // a product the store omits gets no price call.
                if (billingResult.getResponseCode() != BillingResponseCode.OK || skuDetailsList == null)
                    return;
                for (SkuDetails skuDetails : skuDetailsList) {
                    // The details are cached before the price is sent, so by the time the game
                    // shows a price, that product can already be launched.
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    onPrice(skuDetails.getSku(), skuDetails.getPrice());
                }
            }
        });
    }

    public void launchBillingFlow(Activity activity, String sku)
    {
        // A null here covers both an unknown id and a product whose details have not arrived yet,
        // for example a buy requested before the query returned.
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            MainActivity.onPurchaseFailed();
            return;
        }

        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Only the immediate launch result is checked here; how the purchase ends is reported
        // later through onPurchasesUpdated.
        if (billingClient.launchBillingFlow(activity, params).getResponseCode() != BillingResponseCode.OK) {
            MainActivity.onPurchaseFailed();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Any non-OK code, user cancellation included, becomes one failure call; a null list is
        // treated the same way even with OK.
        if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            MainActivity.onPurchaseFailed();
            return;
        }
        for (Purchase purchase : purchases) {
            // A purchase in any other state, such as pending, is skipped with no call to the game.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(final Purchase purchase)
    {
        // Each id in the purchase is handled on its own, but every consumable id uses the
        // purchase's single token.
        for (final String sku : purchase.getSkus()) {
            if (CONSUMABLE_SKUS.contains(sku)) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            // Granted only after the store confirms the consume, so a failed
                            // consume grants nothing and the game gets no call at all, not even
                            // onPurchaseFailed.
                            onPurchased(sku);
                        }
                    }
                });
            } else {
                // The grant comes before acknowledgement and does not depend on its result; an
                // already acknowledged purchase is granted again without a new acknowledgement.
                onPurchased(sku);
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
                    });
                }
            }
        }
    }

    private static void onPrice(String sku, String price)
    {
        // An id outside the four constants matches no case and is dropped silently.
        switch (sku) {
            case SKU_REMOVE_ADS: MainActivity.onRemoveAdsPrice(price); break;
            case SKU_EXTRA_CREDITS: MainActivity.onExtraCreditsPrice(price); break;
            case SKU_RECHARGE_ENERGY: MainActivity.onRechargeEnergyPrice(price); break;
            case SKU_UNLOCK_LEVEL_PACK: MainActivity.onUnlockLevelPackPrice(price); break;
        }
    }

    private static void onPurchased(String sku)
    {
        switch (sku) {
            case SKU_REMOVE_ADS: MainActivity.onRemoveAdsPurchased(); break;
            case SKU_EXTRA_CREDITS: MainActivity.onExtraCreditsPurchased(); break;
            case SKU_RECHARGE_ENERGY: MainActivity.onRechargeEnergyPurchased(); break;
            case SKU_UNLOCK_LEVEL_PACK: MainActivity.onUnlockLevelPackPurchased(); break;
        }
    }
}
