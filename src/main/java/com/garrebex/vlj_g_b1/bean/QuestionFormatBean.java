package com.garrebex.vlj_g_b1.bean;

/**
 * One row of question_format.
 */
public class QuestionFormatBean {
	public long id;
	public long questionId;
	public String name;
	public int sort;
}
