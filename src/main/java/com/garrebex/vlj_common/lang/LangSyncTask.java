/*
 * Sends the device's lang rows as a JSON array to the language server. Inside one database
 * transaction, it then applies each returned language whose server version is newer than the
 * device's: that language's optional sql statements run first, then its other fields are inserted
 * as a new row or update the row with the same lang_id. doInBackground closes the database in a
 * finally and returns false on any exception from the network, the JSON or the database.
 * onPostExecute then picks closeDbAndInit or closeDbAndRetry.
 */
package com.garrebex.vlj_common.lang;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.garrebex.vlj_common.connection.bean.LangListRequest;
import com.garrebex.vlj_common.util.Logger;

import net.arnx.jsonic.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 端末の言語一覧(lang_id, version)を言語サーバへPOSTし、返された新しい言語を言語テーブルへ反映します。
 * 通信や反映に失敗しても起動は止めず、closeDbAndRetry()で呼び出し元へ返します。
 */
public class LangSyncTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private LangDatabaseCallback callback;

    public LangSyncTask(Context context, LangDatabaseCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean doInBackground(Void... params) {
        try {
            List<LangListRequest> langList = callback.queryLangList();
            // Maps lang_id to the device's version, so each server entry is checked with one
            // lookup.
            Map<String, Integer> versions = new HashMap<String, Integer>();
            for (LangListRequest lang : langList) {
                versions.put(lang.getLang_id(), lang.getVersion());
            }

            // A response without lang_list leaves newLangs null, so the loop throws and the sync
            // returns false.
            Map<String, Object> response = JSON.decode(postJson(context.getString(R.string.lang_server_path), JSON.encode(langList)));
            List<Map<String, Object>> newLangs = (List<Map<String, Object>>) response.get("lang_list");

            callback.beginDbTransaction();
            try {
                for (Map<String, Object> lang : newLangs) {
                    String langId = (String) lang.get("lang_id");
                    Integer version = versions.get(langId);
                    // Skips languages the device already has at that version or later: device 3
                    // with server 3 is skipped, server 4 is applied. A lang_id the device lacks
                    // (null) is always applied.
                    if (version != null && version >= ((Number) lang.get("version")).intValue()) {
                        continue;   // 端末の方が新しいか同じ
                    }
                    // Removed from the map so that it does not become a column in toContentValues.
                    // The statements run before the row is written.
                    List<String> sqls = (List<String>) lang.remove("sql");
                    if (sqls != null) {
                        for (String sql : sqls) {
                            callback.execRawSql(sql);
                        }
                    }
                    ContentValues cv = toContentValues(lang);
                    if (version == null) {
                        callback.insertLangRow(cv);
                    } else {
                        callback.updateLangRows(cv, "lang_id = ?", new String[]{langId});
                    }
                }
                // Reached only when every language was applied; any exception skips it.
                callback.markTransactionSuccessful();
            } finally {
                callback.endDbTransaction();
            }
            return true;
        } catch (Exception e) {
            Logger.error("LangSyncTask", e);
            return false;
        } finally {
            // Runs on the background thread before onPostExecute, on success and failure alike.
            callback.closeDatabase();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            callback.closeDbAndInit();
        } else {
            callback.closeDbAndRetry();
        }
    }

    /**
     * 言語サーバの1行(列名と値)をContentValuesにします。
     */
    private static ContentValues toContentValues(Map<String, Object> row) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> column : row.entrySet()) {
            Object value = column.getValue();
            if (value == null) {
                cv.putNull(column.getKey());
            } else if (value instanceof BigDecimal) {
                BigDecimal number = (BigDecimal) value;
                // A scale of zero or less is a whole number: "3" (scale 0) becomes 3L, "1E+2"
                // (scale -2) becomes 100L, and "1.5" (scale 1) becomes the double 1.5.
                if (number.scale() <= 0) {
                    cv.put(column.getKey(), number.longValue());
                } else {
                    cv.put(column.getKey(), number.doubleValue());
                }
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0.
                cv.put(column.getKey(), (Boolean) value ? 1 : 0);
            } else {
                // Strings and any other value, including nested lists or maps, are stored as their
                // toString text.
                cv.put(column.getKey(), value.toString());
            }
        }
        return cv;
    }

    /**
     * JSONをPOSTし、応答の本文を返します。200以外はIOExceptionです。
     */
    private static String postJson(String address, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);

            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();

            // The IOException carries the status code as its message and is caught by
            // doInBackground, which returns false.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.valueOf(conn.getResponseCode()));
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is rejoined without them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } finally {
            // Runs even when writing, the status check or reading throws.
            conn.disconnect();
        }
    }
}
