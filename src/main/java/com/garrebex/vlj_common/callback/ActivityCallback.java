package com.garrebex.vlj_common.callback;

/**
 * お知らせ一覧ダイアログを表示するアクティビティが実装するコールバック。
 */
public interface ActivityCallback {

    /**
     * お知らせ一覧ダイアログが閉じられた時に呼ばれます。
     */
    void onInformationDismissed();
}
