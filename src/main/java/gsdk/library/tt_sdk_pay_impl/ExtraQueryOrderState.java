/*
 * Query step for extra orders: after the user check it saves the order as a pending query in local
 * storage and starts an OrderStateQuery with a retry limit chosen by the caller. It then
 * immediately hands the order to the router's next state. The query result arrives later in the
 * inherited QueryOrderCallback, which completes or ends the order, so the query and the next step
 * run side by side.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;

public class ExtraQueryOrderState extends QueryOrderBaseState {

    public ExtraQueryOrderState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper,
                      PayOptions payConfig, int maxRetry) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
        // Replaces the base default of 3; the value is passed to OrderStateQuery below.
        this.maxRetry = maxRetry;
    }


    @Override
    public PayStateType getStateType() {
        return PayStateType.ExtraQueryOrder;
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
        Context context = stateRouter.getContext();
        // Without a context the local save is skipped, but the query still runs.
        if (context != null) {
            LocalOrderStore.saveQueryOrder(context, productId, orderId, roleId,
                    r.getUserId(),
                    request.getMerchantId(),
                    request.getBizContent());
        }

        PayLogger.info("{PipoPay}", "ExtraQueryOrderState : extra query order state. productId: "
                + r.getProductId()
                + ", maxRetry: " + maxRetry);

        // Unlike QueryOrderState, this query also receives the retry limit and the order's pay
        // mode.
        queryTask = new OrderStateQuery(productId, orderId, roleId, maxRetry,
                r.getUserId(),
                request.getMerchantId(),
                order.getPayMode(),
                r.getRequestParams());

        QueryOrderRecord queryRecord = new QueryOrderRecord(productId, orderId, r.getPayRequest().getMerchantId(), r.getPayMode());
        queryRecord.begin();
        // queryTask is kept on the instance so that the callback can release it.
        queryTask.execute(new QueryOrderCallback(queryRecord));

        // Dispatch does not wait for the query; the next state is bound within this same call.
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
