/*
 * LangSyncTask calls these in order: queryLangList, beginDbTransaction, execRawSql, insertLangRow
 * or updateLangRows per language, markTransactionSuccessful, endDbTransaction, closeDatabase, then
 * closeDbAndInit or closeDbAndRetry.
 */
package com.garrebex.vlj_common.lang;

import android.content.ContentValues;

import com.garrebex.vlj_common.connection.bean.LangListRequest;

import java.io.IOException;
import java.util.List;

/**
 * LangSyncTaskが言語テーブル(lang)を読み書きするためのコールバック。
 */
public interface LangDatabaseCallback {

    /** 端末の言語一覧(lang_id, version)を返します。 */
    List<LangListRequest> queryLangList() throws IOException;

    void beginDbTransaction() throws IOException;

    void execRawSql(String sql) throws IOException;

    void insertLangRow(ContentValues cv) throws IOException;

    void updateLangRows(ContentValues cv, String selection, String[] selectionArgs) throws IOException;

    void markTransactionSuccessful();

    /**
     * Called from a finally, so also after a failed step that skipped markTransactionSuccessful.
     */
    void endDbTransaction();

    void closeDatabase();

    /** 同期に成功した時に呼ばれます。 */
    void closeDbAndInit();

    /** 同期に失敗した時に呼ばれます。 */
    void closeDbAndRetry();
}
