/*
 * Passes each pay module event to the observers in list order on the calling thread, and clear()
 * empties both that list and the product data store it was given. The list is held by reference,
 * not copied, so observers that others add to it later also get events.
 */
package gsdk.library.tt_sdk_pay_impl;

import java.util.List;

/**
 * Hands each result to every registered observer.
 */
public class ObserverWrapper {
    private final List<PayObserver> observers;
    private final BillingFactory dataStore;

    public ObserverWrapper(List<PayObserver> observers, BillingFactory dataStore) {
        this.observers = observers;
        this.dataStore = dataStore;
    }

    public void onInitResult(PayResult result) {
        // An observer that throws stops delivery to the observers after it, and the same holds for
        // every method below.
        for (PayObserver o : observers) {
            o.onInitResult(result);
        }
    }

    public void onPayResult(PayResult result, OrderInfo orderInfo) {
        for (PayObserver o : observers) {
            o.onPayResult(result, orderInfo);
        }
    }

    public void onProductDetails(PayResult result, List<ProductDetail> details) {
        for (PayObserver o : observers) {
            o.onProductDetails(result, details);
        }
    }

    public void onSubscriptionDetails(PayResult result, List<SubscriptionDetail> details) {
        for (PayObserver o : observers) {
            o.onSubscriptionDetails(result, details);
        }
    }

    public void onPreregisterRewards(PayResult result, boolean applyRewards, List<ProductDetail> rewards) {
        for (PayObserver o : observers) {
            o.onPreregisterRewards(result, applyRewards, rewards);
        }
    }

    /** Drops the observers and the product data the pays shared. */
    public void clear() {
        // Empties the list passed to the constructor, so every other holder of that list also sees
        // it empty.
        observers.clear();
        dataStore.clear();
    }
}
