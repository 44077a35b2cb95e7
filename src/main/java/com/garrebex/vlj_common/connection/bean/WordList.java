package com.garrebex.vlj_common.connection.bean;

/**
 * Element of word_list in the auth request and response. Words are not used by this app: the
 * elements are received and passed to SyncTask.SyncCallback.saveWord without reading them.
 */
public class WordList {
}
