/*
 * Receives the outcome of an operation through one of two callbacks, handleSuccess or
 * handleFailure.
 */
package com.garrebex.vlj_common.callback;

/**
 * 処理の成功・失敗を受け取るハンドラ。
 */
public interface ResultHandler {

    void handleSuccess();

    void handleFailure();
}
