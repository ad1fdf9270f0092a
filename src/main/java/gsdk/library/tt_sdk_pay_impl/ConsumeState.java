/*
 * Final consume step for a paid order: after the user check it asks the billing client wrapper to
 * consume the order's purchase token, and the inner listener handles the answer. On success the
 * locally stored purchase is removed and the order is marked consumed. The order then ends with a
 * success result only if it now counts as completed and is still open. On failure the order ends
 * at once with state code 207 and the billing response code as the detail code.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * Consumes the purchase of a paid order.
 */
public class ConsumeState extends BaseState {

    private BillingClientWrapper consumeService;

    public ConsumeState(PipoPayManager stateRouter, BillingClientWrapper consumeService, BillingFactory dataStore,
                       ObserverWrapper observerWrapper,
                       PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
        this.consumeService = consumeService;
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.Consume;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        // A canceled or closed order is bound, but no work starts and nothing is reported.
        if (r.isCanceled() || r.isClosed()) {
            return;
        }

        PayResult checkRes = checkUserState();
        if (!checkRes.isSuccess()) {
            finishPay(checkRes);
            return;
        }

        PurchaseInfo purchase = order.getPurchase();
        // Consume runs only when both the wrapper and a purchase exist; the record is begun before
        // the call so that the listener's end closes the span of the consume.
        if (consumeService != null && purchase != null) {
            PayLogger.info("{PipoPay}", "ConsumeProductState : consume purchase product. productId:" + r.getProductId());
            ConsumeRecord consumeRecord = new ConsumeRecord(r.getProductId(),
                    r.getOrderId(), r.getPayMode(), r.getPayRequest().getMerchantId());
            consumeRecord.begin();
            consumeService.consume(r.getPayRequest().getMerchantId(),
                    purchase.getPurchaseToken(), new ConsumeListener(consumeRecord));
        }
    }

    @Override
    protected int getStateCode() {
        return 207;
    }

    class ConsumeListener implements ConsumeCallback {
        private ConsumeRecord consumeRecord;

        public ConsumeListener(ConsumeRecord consumeRecord) {
            this.consumeRecord = consumeRecord;
        }

        @Override
        public void onConsumeFinished(BillingResultWrapper result, PurchaseInfo purchaseInfo) {
            int responseCode = result.getResponseCode();
            // Response code 0 counts as success; every other code takes the failure branch.
            if (responseCode == 0) {
                PayLogger.info("{PipoPay}", "ConsumeProductState: google consume product success, puchase:" + purchaseInfo);
                consumeRecord.end(true, null);
                LocalOrderStore.removePurchase(consumeService.getContext(), order.getOrderId());
                order.markConsumed();
                // The query callback in QueryOrderBaseState makes the same isCompleted check after
                // markQueried, so either callback may be the one that sends the success.
                if (order.isCompleted() && !order.isClosed()) {
                    finishPay(new PayResult(0, 0,
                            "pay success in GooglePayConsumeFinishedListener"));
                }
            } else {
                PayLogger.info("{PipoPay}", "ConsumeProductState: google consume product fail," + result);
                // A failure ends the order at once; e.g. billing response 5 gives PayResult(207,
                // 5, ...) with the debug message appended.
                PayResult payResult = new PayResult(207,
                        responseCode, "google consume product fail int GooglePayConsumeFinishedListener: "
                        + result.getDebugMessage());
                consumeRecord.end(false, payResult);
                finishPay(payResult);
            }
        }
    }
}
