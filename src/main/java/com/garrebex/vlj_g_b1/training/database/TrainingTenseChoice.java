package com.garrebex.vlj_g_b1.training.database;

/**
 * One choice of a tense training. answerNo 1..7 is the slot (0 none); type 3 is a fixed example.
 */
public class TrainingTenseChoice {
	private int choiceId;
	private String text;
	private int answerNo;
	private int type;

	public TrainingTenseChoice(int choiceId, String text, int answerNo, int type) {
		this.choiceId = choiceId;
		this.text = text;
		this.answerNo = answerNo;
		this.type = type;
	}

	public int getChoiceId() {
		return choiceId;
	}

	public String getText() {
		return text;
	}

	public int getAnswerNo() {
		return answerNo;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "TrainingTenseChoice [choiceId=" + choiceId + ", text=" + text + ", answerNo=" + answerNo
				+ ", type=" + type + "]";
	}
}
