/*
 * Query step for normal orders: after the user check it stores the order as a pending query and
 * starts an OrderStateQuery without a retry argument. It then binds the order to the router's next
 * state right away. The inherited QueryOrderCallback handles the query outcome later.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;

public class QueryOrderState extends QueryOrderBaseState {

    public QueryOrderState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper, PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }


    @Override
    public PayStateType getStateType() {
        return PayStateType.QueryOrder;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        if (r.isCanceled() || r.isClosed()) {
            return;
        }

        PayResult checkRes = checkUserState();
        if (!checkRes.isSuccess()) {
            finishPay(checkRes);
            return;
        }

        String orderId = r.getOrderId();
        PayRequest request = r.getPayRequest();
        String productId = r.getProductId();
        String roleId = request.getRoleId();

        PayLogger.info("{PipoPay}", "QueryOrderState : query order state. productId:" + r.getProductId());
        Context context = stateRouter.getContext();
        if (context != null) {
            // The pending query is saved before the query starts, so it stays stored unless the
            // callback removes it.
            LocalOrderStore.saveQueryOrder(context, productId, orderId, roleId, r.getUserId(), r.getPayRequest().getMerchantId(), r.getPayRequest().getBizContent());
        }
        // This constructor receives neither the retry limit nor the pay mode, so the maxRetry
        // field is not passed on here.
        queryTask = new OrderStateQuery(productId, orderId, roleId, r.getUserId(),
                r.getPayRequest().getMerchantId(), r.getRequestParams());

        QueryOrderRecord orderRecord = new QueryOrderRecord(productId, orderId, r.getPayRequest().getMerchantId(), r.getPayMode());
        orderRecord.begin();
        queryTask.execute(new QueryOrderCallback(orderRecord));

        // Called without waiting for the query result, so both steps work on the same order at
        // once.
        dispatchNextState();
    }


    private void dispatchNextState() {
        PayStateHandler taskState = stateRouter.createTaskState(this);
        if (taskState != null) {
            taskState.bindRequest(order);
        }

    }

    @Override
    protected int getStateCode() {
        return 204;
    }

}
