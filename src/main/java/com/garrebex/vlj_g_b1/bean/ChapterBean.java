package com.garrebex.vlj_g_b1.bean;

/**
 * One row of lesson_group (a chapter).
 */
public class ChapterBean {
	public long id;
	public String lessonGroupName;
}
