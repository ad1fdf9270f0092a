/*
 * Shared result handling for the order-query states. Subclasses set queryTask and start it with a
 * QueryOrderCallback. The callback closes the query record and removes the order's stored pending
 * query when the server status is final. It then completes or ends the order, and releases
 * queryTask in both branches. maxRetry defaults to 3, and a subclass may replace it.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;

public abstract class QueryOrderBaseState extends BaseState {

    /**
     * Default retry limit; ExtraQueryOrderState overwrites it from its constructor.
     */
    protected int maxRetry = 3;
    protected OrderStateQuery queryTask;

    public QueryOrderBaseState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper,
                               PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }

    protected class QueryOrderCallback implements ResultCallback<OrderQueryResult> {
        protected QueryOrderRecord queryRecord;

        public QueryOrderCallback(QueryOrderRecord queryRecord) {
            this.queryRecord = queryRecord;
        }

        @Override
        public void onSuccess(OrderQueryResult result) {
            // The record stores the server status as its ordinal.
            queryRecord.end(true, result.getOrderStatus().ordinal(), null);
            order.markQueried();
            removeLocalQueryOrder();
            // Success is sent only when the order is completed and open; otherwise a later step,
            // such as a consume callback, ends it.
            if (order.isCompleted() && !order.isClosed()) {
                finishPay(new PayResult(0, 0, "pay success in QueryOrderStateCallback."));
            }
            queryTask.release();
        }

        @Override
        public void onFailure(PayResult result) {
            int payCode = -1;
            int responseCode = -1;
            if (result != null) {
                payCode = result.getCode();
                responseCode = result.getDetailCode();
            }
            // The order ends before the codes are examined, so observers get the failure whatever
            // the detail code is.
            finishPay(result);

            // Code 204 with Failed, Closed or Expired as the detail ordinal means the status is
            // final, so the stored query is dropped. Any other detail code under 204 closes no
            // record and keeps the stored query.
            if (payCode == 204) {
                if (responseCode == OrderStatus.Failed.ordinal() || responseCode == OrderStatus.Closed.ordinal() || responseCode == OrderStatus.Expired.ordinal()) {
                    queryRecord.end(true, responseCode, result);
                    removeLocalQueryOrder();
                } else if (responseCode == OrderStatus.Abandoned.ordinal() || responseCode == OrderStatus.SusPended.ordinal() || responseCode == OrderStatus.Preorder.ordinal()) {
                    EventReporter.getInstance().reportQueryResult(order, result);
                    queryRecord.end(true, responseCode, result);
                    removeLocalQueryOrder();
                }
            } else {
                // A failure other than 204 closes the record as failed with status -1 and keeps
                // the stored query.
                queryRecord.end(false, -1, result);
            }

            queryTask.release();
        }
    }


    private void removeLocalQueryOrder() {
        // Without a context, removal is skipped and only an error is logged.
        Context context = stateRouter.getContext();
        if (context != null) {
            LocalOrderStore.removeQueryOrder(context, order.getOrderId());
        } else {
            PayLogger.error("{PipoPay}", "PreregisterQueryOrderState: removeLocalQueryOrder of context is null");
        }
    }

}
