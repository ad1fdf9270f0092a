/*
 * Shared base for the pay-flow states: each subclass receives a PayOrder through bindRequest, runs
 * one step, and then either hands the order to the router's next state or ends it with finishPay.
 * finishPay marks the order finished, fills in the result's pay mode, reports the result to the
 * order's tracker and the event reporter, notifies the observer wrapper, and only then tells the
 * router the task is done. Subclasses run checkUserState before their step. If the order's user
 * does not match the current account, the order is aborted with the subclass's own state code.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.text.TextUtils;

import com.bytedance.android.pipopay.PipoPay;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseState implements PayStateHandler {
    /**
     * Router that supplies the next state and is told when an order ends; it also holds the cached
     * purchases that a successful PRE-mode result clears.
     */
    protected PipoPayManager stateRouter;
    protected BillingFactory dataStore;
    protected PayOptions payConfig;
    protected PayOrder order;
    protected ObserverWrapper observerWrapper;

    public BaseState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper,
                    PayOptions payConfig) {
        this.stateRouter = stateRouter;
        this.dataStore = dataStore;
        this.observerWrapper = observerWrapper;
        this.payConfig = payConfig;
    }

    @Override
    public void bindRequest(PayOrder r) {
        this.order = r;
    }

    /**
     * Requires bindRequest to have set order. The order is marked finished before observers see
     * the result, and the router hears of the end only after notification.
     */
    public final void finishPay(PayResult result) {
        order.markFinished();
        notifyPayCallback(result);
        stateRouter.onTaskFinished(order);
    }

    private void notifyPayCallback(PayResult result) {
        // A result built without a mode takes the order's mode here, so the tracker and reporter
        // see it; the observer branch below sets the mode again unconditionally.
        if (result.getPayMode() == PayMode.UNKNOWN) {
            result.setMode(order.getPayMode());
        }

        order.getTracker().onStateFinished(result, getStateType());
        EventReporter.getInstance().reportStateResult(order, result, getStateType());

        if (observerWrapper == null) {
            PayLogger.error("{PipoPay}", "BaseState: onFinishPayRequest, mPipoObserverWrapper is null, ignore to notify user.");
            return;
        } else {
            final OrderInfo orderInfo = order.getOrderInfo();
            PayLogger.info("{PipoPay}", "BaseState: notifyPayCallback. %s, %s", result, orderInfo);
            result.setRequest(order.getPayRequest());
            result.setMode(order.getPayMode());
            // Only a successful PRE-mode result (code 0) drops the product's cached purchase from
            // the router.
            if (order.getPayMode() == PayMode.PRE && result.getCode() == 0) {
                stateRouter.removeCachedPurchase(order.getProductId());
            }
            observerWrapper.onPayResult(result, orderInfo);
        }
    }

    protected abstract int getStateCode();

    public final PayResult checkUserState() {
        // The check runs only when the flag read here is set; otherwise the method returns success
        // at once.
        if (PipoPay.getPipoPayService().b().m) {
            String curUserId = PipoPay.getPipoPayService().b().k.a();
            JSONObject params = new JSONObject();
            try {
                params.put("doing", getStateType().toString());
                params.put("cur_user", curUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The state name and current user id are sent as an "account_service" event before the
            // ids are compared.
            PipoPay.getPipoPayService().b().h.a("account_service", params, null, null);
            // Fails with detail code 2001 when either id is empty or they differ; e.g. order user
            // "u1" with current user "u2" in QueryOrderState gives PayResult(204, 2001, ...).
            if (TextUtils.isEmpty(order.getUserId()) || TextUtils.isEmpty(curUserId) || !TextUtils.equals(order.getUserId(), curUserId)) {
                return new PayResult(getStateCode(), 2001,
                        "failed because user id is invalid , request.userId is "
                                + order.getUserId() + " cur userId is " + curUserId
                );
            }
        }

        return new PayResult(0, 0, "success");
    }

}
