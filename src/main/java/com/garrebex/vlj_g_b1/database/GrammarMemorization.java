package com.garrebex.vlj_g_b1.database;

/**
 * One row of grammar_memorization: the learned state of a training (0 not yet, 1 correct, 2 incorrect).
 */
public class GrammarMemorization {
	private int lessonId;
	private int trainingId;
	private int status;

	public GrammarMemorization(int lessonId, int trainingId, int status) {
		this.lessonId = lessonId;
		this.trainingId = trainingId;
		this.status = status;
	}

	public int getLessonId() {
		return lessonId;
	}

	public int getTrainingId() {
		return trainingId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
