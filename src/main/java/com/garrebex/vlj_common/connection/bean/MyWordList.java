package com.garrebex.vlj_common.connection.bean;

/**
 * Element of my_word_list in the auth request and response. Words are not used by this app: the
 * elements are received and passed to SyncTask.SyncCallback.saveMyWord without reading them.
 */
public class MyWordList {
}
