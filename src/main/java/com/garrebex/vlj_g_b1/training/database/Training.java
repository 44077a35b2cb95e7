package com.garrebex.vlj_g_b1.training.database;

/**
 * One row of training as shown in a lesson's training list.
 */
public class Training {
	private int trainingId;
	private int lessonId;
	private int type;
	private String question;
	private String localizedQuestion;

	public Training(int trainingId, int lessonId, int type, String question, String localizedQuestion) {
		this.trainingId = trainingId;
		this.lessonId = lessonId;
		this.type = type;
		this.question = question;
		this.localizedQuestion = localizedQuestion;
	}

	public int getTrainingId() {
		return trainingId;
	}

	public int getLessonId() {
		return lessonId;
	}

	/** 1 normal, 2 tense, 3 jubako, 4 uti-yoso */
	public int getType() {
		return type;
	}

	/** training_name */
	public String getQuestion() {
		return question;
	}

	/** training_name_e */
	public String getLocalizedQuestion() {
		return localizedQuestion;
	}
}
