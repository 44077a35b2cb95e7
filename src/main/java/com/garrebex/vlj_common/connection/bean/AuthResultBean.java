/*
 * Holds one auth server answer as plain fields, each with a getter and setter named after the
 * snake_case field. Besides status and session data, it carries six lists from the answer (levels,
 * content zips, notices, word lists, my word lists, trainings) plus two values filled by the
 * client. Every list starts empty and st starts at -1, so a new bean returns no null list until a
 * setter replaces one.
 */
package com.garrebex.vlj_common.connection.bean;

import java.util.ArrayList;

/**
 * Response of the auth server, decoded from JSON.
 * st: 0 success, -1 invalid response (also when the answer has no st), other values error; cd: error code;
 * msg: error message.
 * valid_period / grace_period: end of the licence and of its grace period (epoch milliseconds).
 * statusCode (HTTP or connection status) and downloadList (the diffs still to download) are set by the client only.
 */
public class AuthResultBean {

    private int st = -1;
    private int cd;
    private String msg;
    private String session_id;
    /**
     * Both periods are longs because epoch milliseconds overflow an int.
     */
    private long valid_period;
    private long grace_period;
    /**
     * Each list is created empty here, and the setters below replace the reference without
     * copying, so the caller and the bean share the list.
     */
    private ArrayList<LevelResponse> level_list = new ArrayList<LevelResponse>();
    private ArrayList<DiffUrl> diffurl_list = new ArrayList<DiffUrl>();
    private ArrayList<Information> info_list = new ArrayList<Information>();
    private ArrayList<WordList> word_list = new ArrayList<WordList>();
    private ArrayList<MyWordList> my_word_list = new ArrayList<MyWordList>();
    private ArrayList<TrainingList> training_list = new ArrayList<TrainingList>();
    private String statusCode;
    /**
     * Has the same element type as diffurl_list, so entries can be moved between the two lists as
     * they are.
     */
    private ArrayList<DiffUrl> downloadList = new ArrayList<DiffUrl>();

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public int getCd() {
        return cd;
    }

    public void setCd(int cd) {
        this.cd = cd;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public long getValid_period() {
        return valid_period;
    }

    public void setValid_period(long valid_period) {
        this.valid_period = valid_period;
    }

    public long getGrace_period() {
        return grace_period;
    }

    public void setGrace_period(long grace_period) {
        this.grace_period = grace_period;
    }

    public ArrayList<LevelResponse> getLevel_list() {
        return level_list;
    }

    public void setLevel_list(ArrayList<LevelResponse> level_list) {
        // Stores the given list itself; passing null makes getLevel_list return null.
        this.level_list = level_list;
    }

    public ArrayList<DiffUrl> getDiffurl_list() {
        return diffurl_list;
    }

    public void setDiffurl_list(ArrayList<DiffUrl> diffurl_list) {
        this.diffurl_list = diffurl_list;
    }

    public ArrayList<Information> getInfo_list() {
        return info_list;
    }

    public void setInfo_list(ArrayList<Information> info_list) {
        this.info_list = info_list;
    }

    public ArrayList<WordList> getWord_list() {
        return word_list;
    }

    public void setWord_list(ArrayList<WordList> word_list) {
        this.word_list = word_list;
    }

    public ArrayList<MyWordList> getMy_word_list() {
        return my_word_list;
    }

    public void setMy_word_list(ArrayList<MyWordList> my_word_list) {
        this.my_word_list = my_word_list;
    }

    public ArrayList<TrainingList> getTraining_list() {
        return training_list;
    }

    public void setTraining_list(ArrayList<TrainingList> training_list) {
        this.training_list = training_list;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public ArrayList<DiffUrl> getDownloadList() {
        return downloadList;
    }

    public void setDownloadList(ArrayList<DiffUrl> downloadList) {
        this.downloadList = downloadList;
    }
}
