// Stand-in for the passport SDK's network hook: the app runs the SDK's HTTP requests through it.
package gsdk.library.wrapper_account;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface NetworkExecutor {
    NetworkResponse executeGet(int maxLength, String url, List<NetworkHeader> headers) throws Exception;

    NetworkResponse executePost(int maxLength, String url, Map<String, String> params, List<NetworkHeader> headers) throws Exception;

    NetworkResponse postFile(int maxLength, String url, Map<String, String> params, String fileKey, String file,
            List<NetworkHeader> headers) throws Exception;

    int checkResponseException(Context context, Throwable throwable);
}
