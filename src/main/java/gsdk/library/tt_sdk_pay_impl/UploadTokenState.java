/*
 * Token-upload step for normal orders: after the user check it fills a TokenUploadRequest with the
 * order, product, user and merchant ids. It adds the purchase data and signature when present, and
 * the price and currency when known, then sends the request with TokenUploader. The upload
 * callback closes the record. On success it binds the order to the router's next state; on failure
 * it ends the order. It differs from ExtraUploadTokenState by skipping checkValid and the extra
 * token.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.bytedance.android.pipopay.impl.net.entity.ResponseEntity;

public class UploadTokenState extends BaseState {

    public UploadTokenState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper,
                            PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.UploadToken;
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

        PayRequest request = r.getPayRequest();
        TokenUploadRequest uploadRequest = new TokenUploadRequest();
        uploadRequest.setOrderId(r.getOrderId())
                .setProductId(r.getProductId())
                .setUserId(r.getUserId())
                .setMerchantId(request.getMerchantId());

        PurchaseInfo purchase = r.getPurchase();
        // An order without a purchase uploads without purchase data or signature.
        if (purchase != null) {
            uploadRequest.setPurchaseData(purchase.getPurchaseData());
            uploadRequest.setSignature(purchase.getSignature());
        }

        PriceInfo priceInfo = r.getPriceInfo();
        if (priceInfo != null) {
            // Micros become major units as a double string; e.g. 990000 / 1E06 gives "0.99".
            uploadRequest.setPrice(String.valueOf(priceInfo.getPriceAmountMicros() / 1E06));
            uploadRequest.setCurrency(priceInfo.getCurrencyCode());
        }

        PayLogger.info("{PipoPay}", "UploadTokenState : upload token , productId:" + r.getProductId());

        // Built after the request is filled, so the record captures the request's token.
        TokenUploadRecord tokenRecord = new TokenUploadRecord(r.getProductId(),
                r.getOrderId(), uploadRequest.getToken(), r.getPayMode());
        tokenRecord.begin();

        TokenUploader tokenUploader = new TokenUploader(request.getRoleId(),
                request.getExtraParams(), r.getRequestParams(), uploadRequest);
        tokenUploader.execute(new UploadTokenCallback(tokenRecord));
    }


    private void dispatchNextState() {
        PayStateHandler taskState = stateRouter.createTaskState(this);
        // A null next state leaves the order unfinished in this step.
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
            // The uploader's failure result is passed to observers unchanged.
            finishPay(result);
        }
    }
}
