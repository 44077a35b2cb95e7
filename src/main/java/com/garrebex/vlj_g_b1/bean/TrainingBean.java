package com.garrebex.vlj_g_b1.bean;

/**
 * One training of the question selection list, with its learned state (0 not yet, 1 correct, 2 incorrect).
 */
public class TrainingBean {
	public long id;
	public long lessonId;
	public String trainingName;
	public int type;
	public int isLearned;
}
