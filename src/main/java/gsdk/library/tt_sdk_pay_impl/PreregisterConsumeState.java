/*
 * Consume step for pre-registration awards: it is built without pay options, checks the user, and
 * consumes the order's purchase token through the billing wrapper. PreregisterConsumeListener
 * handles the outcome. On success it removes the stored purchase, marks the order consumed, and
 * ends the order with success only when the order is completed and not closed. On failure it logs
 * an error and ends the order with state code 207.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * Consumes the purchase granted as a pre-registration award.
 */
public class PreregisterConsumeState extends BaseState {

    private BillingClientWrapper consumeService;

    public PreregisterConsumeState(PipoPayManager stateRouter, BillingClientWrapper consumeService,
                                   BillingFactory dataStore, ObserverWrapper observerWrapper) {
        // Pay options are passed as null, so payConfig is null in this state; nothing in this
        // class reads it.
        super(stateRouter, dataStore, observerWrapper, null);
        this.consumeService = consumeService;
    }


    @Override
    public PayStateType getStateType() {
        return PayStateType.PreregisterConsume;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        // A canceled or closed order is bound, but no consume starts.
        if (r.isCanceled() || r.isClosed()) {
            return;
        }

        PayResult checkRes = checkUserState();
        if (!checkRes.isSuccess()) {
            finishPay(checkRes);
            return;
        }

        PurchaseInfo purchase = order.getPurchase();
        // The consume is requested only when both the wrapper and a purchase are present.
        if (consumeService != null && purchase != null) {
            PayLogger.info("{PipoPay}", "PreregisterConsumeState : preregister consume purchase product. productId:" + r.getProductId());
            ConsumeRecord consumeRecord = new ConsumeRecord(r.getProductId(),
                    r.getOrderId(), r.getPayMode(), r.getPayRequest().getMerchantId());
            consumeRecord.begin();
            consumeService.consume(r.getPayRequest().getMerchantId(), purchase.getPurchaseToken(), new PreregisterConsumeListener(consumeRecord));
        }
    }

    @Override
    protected int getStateCode() {
        return 207;
    }

    class PreregisterConsumeListener implements ConsumeCallback {
        private ConsumeRecord consumeRecord;

        public PreregisterConsumeListener(ConsumeRecord consumeRecord) {
            this.consumeRecord = consumeRecord;
        }

        @Override
        public void onConsumeFinished(BillingResultWrapper result, PurchaseInfo purchaseInfo) {
            int responseCode = result.getResponseCode();
            // Only response code 0 is a success.
            if (responseCode == 0) {
                PayLogger.info("{PipoPay}", "PreregisterConsumeState: preregisterawards google consume product success, puchase:" + purchaseInfo);
                consumeRecord.end(true, null);
                LocalOrderStore.removePurchase(consumeService.getContext(), order.getOrderId());
                order.markConsumed();
                // Success is sent only for a completed, open order; the query callback checks the
                // same condition.
                if (order.isCompleted() && !order.isClosed()) {
                    finishPay(new PayResult(0, 0,
                            "pay success in GooglePayConsumeFinishedListener"));
                }
            } else {
                PayLogger.error("{PipoPay}", "PreregisterConsumeState: preregisterawards google consume product fail, " + result);
                // Failure ends the order with state 207 and the billing response code as the
                // detail code.
                PayResult payResult = new PayResult(207,
                        responseCode, "preregisterawards google consume product fail, " + result.getDebugMessage());
                consumeRecord.end(false, payResult);
                finishPay(payResult);
            }
        }
    }

}
