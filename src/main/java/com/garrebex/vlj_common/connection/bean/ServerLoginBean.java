/*
 * Holds the request sent to the auth server as plain snake_case fields with getters and setters.
 * Besides the login values, it carries four lists: installed level versions as LevelRequest, and
 * trainings, words and my words using the same element types as AuthResultBean. Every list starts
 * empty, so a new request carries empty lists unless they are filled or replaced.
 */
package com.garrebex.vlj_common.connection.bean;

import java.util.ArrayList;

/**
 * Request of the auth server, posted as JSON.
 */
public class ServerLoginBean {

    private String uid;
    private String pwd;
    private int type;
    private int version;
    private String instance_id;
    /**
     * Same name and type as session_id in AuthResultBean.
     */
    private String session_id;
    /**
     * The setters replace these lists by reference, without copying.
     */
    private ArrayList<LevelRequest> level_list = new ArrayList<LevelRequest>();
    private ArrayList<TrainingList> training_list = new ArrayList<TrainingList>();
    private ArrayList<WordList> word_list = new ArrayList<WordList>();
    private ArrayList<MyWordList> my_word_list = new ArrayList<MyWordList>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public ArrayList<LevelRequest> getLevel_list() {
        return level_list;
    }

    public void setLevel_list(ArrayList<LevelRequest> level_list) {
        this.level_list = level_list;
    }

    public ArrayList<TrainingList> getTraining_list() {
        return training_list;
    }

    public void setTraining_list(ArrayList<TrainingList> training_list) {
        this.training_list = training_list;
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
}
