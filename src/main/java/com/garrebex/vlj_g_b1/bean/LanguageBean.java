package com.garrebex.vlj_g_b1.bean;

/**
 * One language of the language selection list.
 */
public class LanguageBean {
	/** 表示名 */
	public String displayName;
	/** 言語コード (lang.lang_id) */
	public String languageName;
	public boolean isSelected;
}
