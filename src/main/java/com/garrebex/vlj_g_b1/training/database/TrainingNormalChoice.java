package com.garrebex.vlj_g_b1.training.database;

/**
 * One choice of a normal (or uti-yoso) training. answerNo 0 is a wrong choice, 1 or 2 the answer slot.
 */
public class TrainingNormalChoice {
	private int id;
	private String text;
	private int answerNo;

	public TrainingNormalChoice(int id, String text, int answerNo) {
		this.id = id;
		this.text = text;
		this.answerNo = answerNo;
	}

	public int getId() {
		return id;
	}

	/** HTML */
	public String getText() {
		return text;
	}

	public int getAnswerNo() {
		return answerNo;
	}

	@Override
	public String toString() {
		return "TrainingNormalChoice [id=" + id + ", text=" + text + ", answerNo=" + answerNo + "]";
	}
}
