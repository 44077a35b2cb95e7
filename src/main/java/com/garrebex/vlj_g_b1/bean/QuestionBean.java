package com.garrebex.vlj_g_b1.bean;

/**
 * One row of question.
 */
public class QuestionBean {
	public long id;
	public long categoryId;
	public String name;
	public int sort;
}
