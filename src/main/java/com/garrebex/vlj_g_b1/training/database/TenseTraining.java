/*
 * Holds one tense training as read into memory: its lesson, title, explanation image name, word
 * type, voice file, seven answer-slot flags and its choices. Fields are set once in the
 * constructor and have no setters; the seven getAnswerNFlag methods read flag indexes 0..6, so the
 * array must hold at least seven entries.
 */
package com.garrebex.vlj_g_b1.training.database;

import java.util.Arrays;

/**
 * A tense (type 2) training with its choices. Answer flag 1 shows a slot; for slot 5, 2 means no answer.
 */
public class TenseTraining {
	private int lessonId;
	private String title;
	private String explanation;
	private int wordType;
	private String voiceFileName;
	private int[] answerFlags;
	private TrainingTenseChoice[] choices;

	public TenseTraining(int lessonId, String title, String explanation, int wordType, String voiceFileName,
			int[] answerFlags, TrainingTenseChoice[] choices) {
		this.lessonId = lessonId;
		this.title = title;
		this.explanation = explanation;
		this.wordType = wordType;
		this.voiceFileName = voiceFileName;
		// The array reference is kept as passed, so later changes by the caller show through the
		// getters.
		this.answerFlags = answerFlags;
		this.choices = choices;
	}

	public int getLessonId() {
		return lessonId;
	}

	public String getTitle() {
		return title;
	}

	/** 解説画像ファイル名 */
	public String getExplanation() {
		return explanation;
	}

	/** 1 動詞, 2 形容詞 */
	public int getWordType() {
		return wordType;
	}

	public String getVoiceFileName() {
		return voiceFileName;
	}

	public int getAnswer1Flag() {
		return answerFlags[0];
	}

	public int getAnswer2Flag() {
		return answerFlags[1];
	}

	public int getAnswer3Flag() {
		return answerFlags[2];
	}

	public int getAnswer4Flag() {
		return answerFlags[3];
	}

	public int getAnswer5Flag() {
		return answerFlags[4];
	}

	public int getAnswer6Flag() {
		return answerFlags[5];
	}

	public int getAnswer7Flag() {
		return answerFlags[6];
	}

	public TrainingTenseChoice[] getChoices() {
		return choices;
	}

	@Override
	public String toString() {
		// Arrays.toString prints each choice by its own toString, and prints a null array as null.
		return "TenseTraining [lessonId=" + lessonId + ", title=" + title + ", explanation=" + explanation
				+ ", wordType=" + wordType + ", voiceFileName=" + voiceFileName + ", answerFlags="
				+ Arrays.toString(answerFlags) + ", choices=" + Arrays.toString(choices) + "]";
	}
}
