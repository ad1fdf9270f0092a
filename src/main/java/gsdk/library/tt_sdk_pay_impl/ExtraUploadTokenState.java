/*
 * Token-upload step for extra orders: it builds a TokenUploadRequest from the order, sends it with
 * TokenUploader and moves on when the callback reports success. The request carries the extra
 * token, plus the purchase data and signature and the price when they exist. On success the upload
 * record is closed and the order is bound to the router's next state. On failure the record is
 * closed with the result and the order ends. Unlike UploadTokenState, this step also calls
 * checkValid and sets the extra token.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.bytedance.android.pipopay.impl.net.entity.ResponseEntity;

/**
 * Uploads the purchase token of an extra (compensated) order.
 */
public class ExtraUploadTokenState extends BaseState {
    public ExtraUploadTokenState(PipoPayManager stateRouter, BillingFactory dataStore,
                                 ObserverWrapper observerWrapper, PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.ExtraUploadToken;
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
        // checkValid is reached only after the user check passes.
        r.checkValid();
        PayRequest request = r.getPayRequest();
        TokenUploadRequest uploadRequest = new TokenUploadRequest();
        uploadRequest.setOrderId(r.getOrderId())
                .setProductId(r.getProductId())
                .setUserId(r.getUserId())
                .setMerchantId(request.getMerchantId())
                .setExtraToken(r.getExtraToken());

        PurchaseInfo purchase = r.getPurchase();
        // Purchase data and signature are optional; an order without a purchase uploads without
        // them.
        if (purchase != null) {
            uploadRequest.setPurchaseData(purchase.getPurchaseData());
            uploadRequest.setSignature(purchase.getSignature());
        }

        PriceInfo priceInfo = r.getPriceInfo();
        if (priceInfo != null) {
            // The price is sent in major units as a double string; e.g. 4990000 micros / 1E06
            // gives 4.99, sent as "4.99", and 1000000 micros gives "1.0".
            uploadRequest.setPrice(String.valueOf(priceInfo.getPriceAmountMicros() / 1E06));
            uploadRequest.setCurrency(priceInfo.getCurrencyCode());
        }

        PayLogger.info("{PipoPay}", "ExtraUploadTokenState : extra upload token. productId:" + r.getProductId());

        // The record is created after the request is filled, so it captures the request's token.
        TokenUploadRecord tokenRecord = new TokenUploadRecord(r.getProductId(),
                r.getOrderId(), uploadRequest.getToken(), r.getPayMode());
        tokenRecord.begin();

        new TokenUploader(request.getRoleId(), request.getExtraParams(),
                r.getRequestParams(), uploadRequest).execute(new UploadTokenCallback(tokenRecord));
    }


    private void dispatchNextState() {
        // A null next state ends nothing; the order stays unfinished in this state.
        PayStateHandler taskState = stateRouter.createTaskState(this);
        if (taskState != null) {
            taskState.bindRequest(order);
        }
    }

    @Override
    protected int getStateCode() {
        return 205;
    }

    class UploadTokenCallback implements ResultCallback<ResponseEntity> {
        TokenUploadRecord uploadRecord;

        public UploadTokenCallback(TokenUploadRecord uploadRecord) {
            this.uploadRecord = uploadRecord;
        }

        @Override
        public void onSuccess(ResponseEntity responseEntity) {
            uploadRecord.end(true, null);
            dispatchNextState();
        }

        @Override
        public void onFailure(PayResult result) {
            uploadRecord.end(false, result);
            // The failure result from the uploader goes to observers unchanged.
            finishPay(result);
        }
    }
}
