package gsdk.library.tt_sdk_pay_impl;

import com.android.billingclient.api.BillingFlowParams;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data the pays share: the store's price infos by product id, and the purchase flow parameters
 * built from them.
 */
public class BillingFactory {
    private final Map<String, PriceInfo> prices = new ConcurrentHashMap<>();

    public static BillingFactory create() {
        return new BillingFactory();
    }

    public PriceInfo get(String productId) {
        return productId == null ? null : prices.get(productId);
    }

    public void put(List<PriceInfo> infos) {
        for (PriceInfo info : infos) {
            prices.put(info.getProductId(), info);
        }
    }

    public void clear() {
        prices.clear();
    }

    /** The flow carries the order's payload, which the purchase then returns. */
    public BillingFlowParams newFlowParams(PriceInfo price, PayOrder order) {
        return BillingFlowParams.newBuilder()
                .setSkuDetails(price.getSkuDetails())
                .setObfuscatedProfileId(PayloadParser.build(order))
                .build();
    }
}
