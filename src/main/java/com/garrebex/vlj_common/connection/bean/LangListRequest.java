package com.garrebex.vlj_common.connection.bean;

/**
 * Language version sent to the language server: one row (lang_id, version) of the lang table.
 */
public class LangListRequest {

    private String lang_id;
    private int version;

    public String getLang_id() {
        return lang_id;
    }

    public void setLang_id(String lang_id) {
        this.lang_id = lang_id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
