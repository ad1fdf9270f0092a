/*
 * First server step of a pay flow: after the user check and checkValid, it runs a create-order
 * task for the order's request and then waits for its callback. A successful response closes the
 * timing record and binds the same order to the router's next state. A failure closes the record
 * with the result and ends the order through finishPay. A canceled or closed order starts nothing
 * and only logs the skip.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.bytedance.android.pipopay.impl.net.entity.CreateOrderResponseEntity;

public class CreateOrderState extends BaseState {

    public CreateOrderState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper, PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.CreateOrder;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        if (!r.isCanceled() && !r.isClosed()) {
            PayResult checkRes = checkUserState();
            if (!checkRes.isSuccess()) {
                finishPay(checkRes);
                return;
            }
            // checkValid comes after the user check, so a user mismatch is reported before
            // validity is looked at.
            r.checkValid();
            PayRequest request = r.getPayRequest();
            CreateOrderRecord createOrderRecord = new CreateOrderRecord(r.getProductId(),
                    r.getOrderId(), request.getMerchantId(), r.getPayMode(), r.getOrderSource());
            createOrderRecord.begin();
            // Nothing more happens in this state after execute; the flow resumes only in
            // CreateOrderCallback.
            new CreateOrderTask(request, r.getOrderId(), r.getProductId(),
                    new CreateOrderCallback(createOrderRecord))
                    .execute();
        } else {
            // This branch only logs; no result reaches observers for a skipped order.
            StringBuilder sb = new StringBuilder("CreateOrderState: execute failed because cur payRequest is ");
            if (r.isCanceled()) {
                sb.append(" canceled ");
            }

            if (r.isFinished()) {
                sb.append(" finished ");
            }

            PayLogger.error("{PipoPay}", sb.append("payRequest is:")
                    .append(r.getProductId()).toString());
        }
    }


    private void dispatchNextState() {
        // The router chooses the follow-up from this state; a null means there is no next step and
        // the order is left as it is.
        PayStateHandler taskState = stateRouter.createTaskState(this);
        if (taskState != null) {
            taskState.bindRequest(order);
        }
    }

    @Override
    protected int getStateCode() {
        return 202;
    }

    class CreateOrderCallback implements ResultCallback<CreateOrderResponseEntity> {

        private CreateOrderRecord createOrderRecord;

        public CreateOrderCallback(CreateOrderRecord createOrderRecord) {
            this.createOrderRecord = createOrderRecord;
        }

        @Override
        public void onSuccess(CreateOrderResponseEntity responseEntity) {
            createOrderRecord.end(true, null);
            dispatchNextState();
        }

        @Override
        public void onFailure(PayResult result) {
            createOrderRecord.end(false, result);
            // The task's failure result goes to observers unchanged, with its own codes.
            finishPay(result);
        }
    }

}
