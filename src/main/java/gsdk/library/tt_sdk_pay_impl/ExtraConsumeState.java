/*
 * Consume step for an extra order: it checks the user, asks the billing client wrapper to consume
 * the order's purchase token, and reacts in ExtraConsumeListener. On success it removes the stored
 * purchase and marks the order consumed. Only when the order is then completed and still open does
 * it end the order with a success result. On failure it ends the order at once with state code
 * 207. The flow mirrors ConsumeState; the differences are the log and message texts and the point
 * at which the consume record is closed.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * Consumes the purchase of an extra (compensated) order.
 */
public class ExtraConsumeState extends BaseState {
    private BillingClientWrapper consumeService;

    public ExtraConsumeState(PipoPayManager stateRouter, BillingClientWrapper consumeService, BillingFactory dataStore,
                        ObserverWrapper observerWrapper,
                        PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
        this.consumeService = consumeService;
    }


    @Override
    public PayStateType getStateType() {
        return PayStateType.ExtraConsume;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        // A canceled or closed order is bound, but nothing starts and nothing is reported.
        if (r.isCanceled() || r.isClosed()) {
            return;
        }

        // Stop when the user id has changed.
        PayResult checkRes = checkUserState();
        if (!checkRes.isSuccess()) {
            finishPay(checkRes);
            return;
        }

        PurchaseInfo purchase = order.getPurchase();
        // Without a wrapper or a purchase no consume request is made, so the listener never runs.
        if (consumeService != null && purchase != null) {
            PayLogger.info("{PipoPay}", "ExtraConsumeState : extra consume purchase product. productId:" + r.getProductId());
            ConsumeRecord consumeRecord = new ConsumeRecord(r.getProductId(),
                    r.getOrderId(), r.getPayMode(), r.getPayRequest().getMerchantId());
            consumeRecord.begin();
            consumeService.consume(r.getPayRequest().getMerchantId(),
                    purchase.getPurchaseToken(), new ExtraConsumeListener(consumeRecord));
        }
    }

    @Override
    protected int getStateCode() {
        return 207;
    }

    class ExtraConsumeListener implements ConsumeCallback {
        private ConsumeRecord consumeRecord;

        public ExtraConsumeListener(ConsumeRecord consumeRecord) {
            this.consumeRecord = consumeRecord;
        }

        @Override
        public void onConsumeFinished(BillingResultWrapper result, PurchaseInfo purchaseInfo) {
            int responseCode = result.getResponseCode();
            if (responseCode == 0) {
                PayLogger.info("{PipoPay}", "ExtraConsumeState: extra google consume product success, puchase:" + purchaseInfo);
                // Here the order is marked consumed before the record is closed, the reverse of
                // ConsumeState's order of steps.
                LocalOrderStore.removePurchase(consumeService.getContext(), order.getOrderId());
                order.markConsumed();
                consumeRecord.end(true, null);
                // The query callback makes the same check, so whichever callback sees a completed,
                // open order sends the success.
                if (order.isCompleted() && !order.isClosed()) {
                    finishPay(new PayResult(0, 0,
                            "extra pay success in ExtraConsumeFinishedListener."));
                }
            } else {
                // The same text goes to the log and into the result, with the billing response
                // code as the detail code; e.g. response 6 gives PayResult(207, 6, errorMsg).
                String errorMsg = "ExtraConsumeState: extra google consume product fail, " + result.getDebugMessage();
                PayLogger.info("{PipoPay}", errorMsg);
                PayResult payResult = new PayResult(207, responseCode, errorMsg);
                consumeRecord.end(false, payResult);
                finishPay(payResult);
            }
        }
    }

}
