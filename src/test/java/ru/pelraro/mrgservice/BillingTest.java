/*
 * Checks the purchase data paths: MRGSGooglePurchaseItem built from Google SkuDetails or from raw
 * JSON, and the Facebook ProductCollector and OwnedPurchasesCollector turning what
 * InAppPurchaseLibrary.answer sets up into Product and Purchase lists or an MRGSError. The
 * collectors report through a ResultCallback. The collect and failure helpers read the result
 * right after collect returns, so they rely on the callback having run by then. The answer is
 * shared static state: each test sets its own, and the After method resets it to empty lists with
 * no error.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.billing.internal.facebook.OwnedPurchasesCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Product;
import ru.pelraro.mrgservice.billing.internal.facebook.ProductCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Purchase;
import ru.pelraro.mrgservice.utils.MRGSPair;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A subscription in Google's SkuDetails JSON shape; developerPayload is itself a JSON string
     * holding the payload and a userId, which the item unpacks into two fields. ReceiptCheckTest
     * reuses it as its Google item.
     */
    static final String SUBSCRIPTION = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\","
            + "\"description\":\"A month of VIP\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
            + "\"price_currency_code\":\"USD\",\"introductoryPrice\":\"$0.99\",\"introductoryPricePeriod\":\"P1W\","
            + "\"introductoryPriceCycles\":2,\"introductoryPriceAmountMicros\":990000,\"purchaseToken\":\"token-1\","
            + "\"developerPayload\":\"{\\\"developerPayload\\\":\\\"chest\\\",\\\"userId\\\":\\\"u-1\\\"}\"}";

    @After
    public void unpaid() {
        InAppPurchaseLibrary.answer(new JSONArray(), new JSONArray(), null);
    }

    @Test
    public void aGoogleItemFromItsDetailsOrItsJson() throws Exception {
        MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(new SkuDetails(SUBSCRIPTION));

        assertEquals("vip", item.getSku());
        assertEquals("subs", item.getType());
        assertEquals("$4.99", item.price);
        // Micros are kept as strings of the JSON numbers: 4990000 micros is the $4.99 price, and
        // 990000 is the $0.99 introductory price.
        assertEquals("4990000", item.originalPriceMicros);
        assertEquals("2", item.introductoryPriceCycles);
        assertEquals("990000", item.introductoryPriceMicros);
        assertTrue(item.hasIntroductoryPrice());
        assertEquals("token-1", item.purchaseToken);
        // Taken from inside the nested developerPayload JSON, not from the outer string.
        assertEquals("chest", item.developerPayload);
        assertEquals("u-1", item.userId);
        assertEquals("VIP", item.dictionary.get("title"));

        // fromJson keeps the exact input text as the SkuDetails' original JSON.
        MRGSGooglePurchaseItem fromJson = MRGSGooglePurchaseItem.fromJson(SUBSCRIPTION);
        assertEquals(SUBSCRIPTION, fromJson.getSkuDetails().getOriginalJson());
        assertEquals("A month of VIP", fromJson.description);
        // Text that cannot be parsed yields null rather than an exception.
        assertNull(MRGSGooglePurchaseItem.fromJson("not json"));
    }

    @Test
    public void theCatalogAndTheOwnedPurchasesCarryTheRequestedTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three catalog entries, the last with no productID, and two owned purchases, one for an
        // sku missing from the product map used below; the null third argument means no error.
        InAppPurchaseLibrary.answer(
                new JSONArray()
                        .put(new JSONObject().put("productID", "gems").put("title", "Gems").put("price", "1.99").put("priceCurrencyCode", "EUR"))
                        .put(new JSONObject().put("productID", "hat"))
                        .put(new JSONObject().put("title", "no id")),
                new JSONArray()
                        .put(new JSONObject().put("productID", "gems").put("paymentID", "p-1").put("purchaseTime", 1700000000L)
                                .put("purchasePrice", new JSONObject().put("amount", "1.99").put("currency", "EUR")))
                        .put(new JSONObject().put("productID", "unknown").put("paymentID", "p-2")),
                null);

        // Of the three catalog entries, two come back: gems first, with the requested type
        // consumable, and one with no type, because only gems was requested.
        List<Product> products = collect(new ProductCollector(context, new MRGSBillingEntities.MRGSBankProductsRequest(
                Collections.singletonList(new MRGSPair<>("gems", "consumable")))));
        assertEquals(2, products.size());
        assertEquals("gems", products.get(0).getSku());
        assertEquals("consumable", products.get(0).getType());
        assertEquals("Gems", products.get(0).getOriginalProduct().getString("title"));
        assertNull(products.get(1).getType());

        // The sku-to-Product map holds only gems, so the purchase of unknown is left out, and the
        // one purchase found takes its type from the gems product.
        List<Purchase> purchases = collect(new OwnedPurchasesCollector(context,
                Collections.singletonMap("gems", products.get(0))));
        assertEquals(1, purchases.size());
        assertEquals("p-1", purchases.get(0).getPaymentId());
        assertEquals("1.99", purchases.get(0).getPrice());
        assertEquals("EUR", purchases.get(0).getCurrency());
        assertEquals("consumable", purchases.get(0).getType());
        // A purchase just read from the owned list is not yet consumed.
        assertFalse(purchases.get(0).isConsumed());
    }

    @Test
    public void aFacebookErrorReachesBothCollectors() {
        Context context = RuntimeEnvironment.getApplication();
        // Error code 190 with its message; both collectors must pass these unchanged to onFailed.
        InAppPurchaseLibrary.answer(new JSONArray(), new JSONArray(), new FacebookRequestError(190, "session expired"));

        // Empty requests still reach the library, whose answer now carries the error instead of
        // any items.
        for (Collector<?> collector : Arrays.<Collector<?>>asList(
                new ProductCollector(context, new MRGSBillingEntities.MRGSBankProductsRequest(
                        Collections.<MRGSPair<String, String>>emptyList())),
                new OwnedPurchasesCollector(context, Collections.<String, Product>emptyMap()))) {
            MRGSError error = failure(collector);
            assertEquals(190, error.getErrorCode());
            assertEquals("session expired", error.getErrorMessage());
        }
    }

    /**
     * Returns the items given to onSuccess; an onFailed call fails the test with the error's text,
     * and a callback that never comes yields null.
     */
    private static <T> T collect(Collector<T> collector) {
        AtomicReference<T> result = new AtomicReference<>();
        collector.collect(new Collector.ResultCallback<T>() {
            @Override
            public void onSuccess(T items) {
                result.set(items);
            }

            @Override
            public void onFailed(MRGSError error) {
                throw new AssertionError(error.toString());
            }
        });
        return result.get();
    }

    /**
     * The mirror of collect: returns the error, fails the test on success, and returns null if no
     * callback came.
     */
    private static <T> MRGSError failure(Collector<T> collector) {
        AtomicReference<MRGSError> result = new AtomicReference<>();
        collector.collect(new Collector.ResultCallback<T>() {
            @Override
            public void onSuccess(T items) {
                throw new AssertionError("no failure");
            }

            @Override
            public void onFailed(MRGSError error) {
                result.set(error);
            }
        });
        return result.get();
    }
}
