/*
 * Turns a list of PriceInfo objects into game-facing details, one per element and in the same
 * order. Each element is cast to PriceInfo, so any other element type throws ClassCastException
 * partway through the loop.
 */
package gsdk.library.tt_sdk_pay_impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the store's price infos to what a game sees; no list gives an empty one.
 */
public class ProductMapper {
    public static List<ProductDetail> toProductDetails(List<?> priceInfos) {
        List<ProductDetail> details = new ArrayList<>();
        if (priceInfos != null) {
            for (Object info : priceInfos) {
                details.add(new ProductDetail((PriceInfo) info));
            }
        }
        return details;
    }

    /**
     * Same walk as toProductDetails, but each detail also keeps the product's subscription period.
     */
    public static List<SubscriptionDetail> toSubscriptionDetails(List<?> priceInfos) {
        List<SubscriptionDetail> details = new ArrayList<>();
        if (priceInfos != null) {
            for (Object info : priceInfos) {
                details.add(new SubscriptionDetail((PriceInfo) info));
            }
        }
        return details;
    }
}
