/*
 * Declares only the two answer callbacks and carries no dialog data.
 */
package com.garrebex.vlj_common.listener;

/**
 * 利用規約ダイアログの同意・不同意を受け取るリスナー。
 */
public interface AgreementListener {

    void onAgree();

    void onDisagree();
}
