package com.garrebex.vlj_common.listener;

import com.garrebex.vlj_common.callback.ResultHandler;

/**
 * 認証画面が受け取る処理結果のリスナー。
 * 初期化タスク(ResultHandler)の成功・失敗を受け取ります。
 */
public interface ResultListener extends ResultHandler {
}
