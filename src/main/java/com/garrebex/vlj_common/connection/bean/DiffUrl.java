/*
 * Carries the download data of one content zip as plain snake_case fields with getters and
 * setters. It only holds the values and checks none of them.
 */
package com.garrebex.vlj_common.connection.bean;

/**
 * One content zip of a level in the auth response (JSON diffurl_list): where to download it, its size, hash and zip password.
 */
public class DiffUrl {

    private String level_id;
    private int content_version;
    private String filename;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long filesize;
    private String url;
    /**
     * hash and pass are held as plain strings, exactly as set.
     */
    private String hash;
    private String pass;

    public String getLevel_id() {
        return level_id;
    }

    public void setLevel_id(String level_id) {
        this.level_id = level_id;
    }

    public int getContent_version() {
        return content_version;
    }

    public void setContent_version(int content_version) {
        this.content_version = content_version;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
