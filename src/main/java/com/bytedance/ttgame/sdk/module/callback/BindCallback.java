package com.bytedance.ttgame.sdk.module.callback;

/** Receives the result of authorizing a third-party account for binding. */
public interface BindCallback {
}
