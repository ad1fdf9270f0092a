package gsdk.library.tt_sdk_pay_impl;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.android.pipopay.PipoPay;
import com.bytedance.android.pipopay.impl.net.entity.ResponseEntity;

import gsdk.library.wrapper_utility.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a purchase token to the pay server ("token/upload"). Failures carry 205.
 */
public class TokenUploader {
    private final Map<String, String> form = new HashMap<>();

    public TokenUploader(String roleId, Map<String, String> extraParams, Map<String, String> requestParams,
                         TokenUploadRequest request) {
        form.putAll(requestParams);
        form.putAll(extraParams);
        form.put("role_id", roleId);
        form.putAll(request.toForm());
    }

    public void execute(ResultCallback<ResponseEntity> callback) {
        ThreadUtils.execute(() -> deliver(call("token/upload", form, ResponseEntity.class, 205), callback));
    }

    /** Posts the form; the answer, or the failure as a PayResult with the given code. Blocks. */
    static Object call(String path, Map<String, String> form, Class<? extends ResponseEntity> type, int failCode) {
        try {
            ResponseEntity response = PipoPay.getPipoPayService().post(path, form, type);
            if (response.code != 0) {
                return new PayResult(failCode, response.code, response.message);
            }
            return response;
        } catch (Exception e) {
            return new PayResult(failCode, -1, path + " failed: " + e);
        }
    }

    /** Hands the answer of call to the callback on the main thread. */
    @SuppressWarnings("unchecked")
    static <T> void deliver(Object answer, ResultCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer instanceof PayResult) {
                callback.onFailure((PayResult) answer);
            } else {
                callback.onSuccess((T) answer);
            }
        });
    }
}
