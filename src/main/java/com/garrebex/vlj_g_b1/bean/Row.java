package com.garrebex.vlj_g_b1.bean;

/**
 * One row of a training list. type 1..4 selects the pattern screen; isLearned 0 not yet, 1 correct, 2 incorrect.
 */
public class Row {
	private String question;
	private int trainingId;
	private int type;
	private int isLearned;

	public Row(String question, int trainingId, int type, int isLearned) {
		this.question = question;
		this.trainingId = trainingId;
		this.type = type;
		this.isLearned = isLearned;
	}

	public String getQuestion() {
		return question;
	}

	public int getTrainingId() {
		return trainingId;
	}

	public int getType() {
		return type;
	}

	public int getIsLearned() {
		return isLearned;
	}
}
