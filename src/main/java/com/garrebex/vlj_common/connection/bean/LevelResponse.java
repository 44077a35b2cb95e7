/*
 * Holds one level as sent by the auth server in three snake_case fields with getters and setters;
 * Level extends it with a local row id.
 */
package com.garrebex.vlj_common.connection.bean;

/**
 * Level known to the auth server (JSON level_list of the response).
 */
public class LevelResponse {

    private String level_id;
    private String level_name;
    /**
     * An int, the same type as content_version in LevelRequest and DiffUrl.
     */
    private int content_version;

    public String getLevel_id() {
        return level_id;
    }

    public void setLevel_id(String level_id) {
        this.level_id = level_id;
    }

    public String getLevel_name() {
        return level_name;
    }

    public void setLevel_name(String level_name) {
        this.level_name = level_name;
    }

    public int getContent_version() {
        return content_version;
    }

    public void setContent_version(int content_version) {
        this.content_version = content_version;
    }
}
