package com.garrebex.vlj_common.bean;

/**
 * One row of the lang table: language code (lang_id, e.g. "ja", "en", "zh-HanS"), display name,
 * order in the language list (sort), hidden flag and version (0 = no content for the language yet).
 */
public class LangConfBean {

    public int version;

    private String language;
    private String displayName;
    private int order;
    private boolean hidden;

    public LangConfBean(String language, String displayName, int order, boolean hidden, int version) {
        this.language = language;
        this.displayName = displayName;
        this.order = order;
        this.hidden = hidden;
        this.version = version;
    }

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getOrder() {
        return order;
    }

    public boolean isHidden() {
        return hidden;
    }
}
