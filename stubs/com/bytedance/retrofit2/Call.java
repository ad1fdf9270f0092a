// Stand-in for the network library's retrofit2 Call: one HTTP call of an API interface.
package com.bytedance.retrofit2;

public interface Call<T> {
    SsResponse<T> execute() throws Exception;

    /** Runs on a background thread and delivers to the callback on the main looper. */
    void enqueue(Callback<T> callback);

    void cancel();
}
