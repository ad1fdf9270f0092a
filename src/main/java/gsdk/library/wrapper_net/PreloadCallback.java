package gsdk.library.wrapper_net;

/**
 * Receives the outcome of a preload request as a PreloadResult.
 */
public interface PreloadCallback {
    /**
     * 预请求结果的回调接口
     *
     * @param result 结果
     */
    public void onResult(PreloadResult result);
}
