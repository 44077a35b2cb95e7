/*
 * Holds one normal or uti-yoso training as TrainingDatabase.findRecord builds it: lesson, title,
 * explanation image name, image, sound and movie file names, the voices of the two answer slots,
 * and the choices in sort order. All state is set in the constructor, and the class exposes only
 * getters.
 */
package com.garrebex.vlj_g_b1.training.database;

import java.util.Arrays;

/**
 * A normal (type 1) or uti-yoso (type 4) training with its choices.
 */
public class TrainingRecord {
	private int lessonId;
	private String title;
	private String explanation;
	private String imageFile;
	private String soundFile;
	private String movieFile;
	private String answer1Voice;
	private String answer2Voice;
	/**
	 * Stored as passed; getChoices returns this same array, not a copy.
	 */
	private TrainingNormalChoice[] choices;

	public TrainingRecord(int lessonId, String title, String explanation, String imageFile, String soundFile,
			String movieFile, String answer1Voice, String answer2Voice, TrainingNormalChoice[] choices) {
		this.lessonId = lessonId;
		this.title = title;
		this.explanation = explanation;
		this.imageFile = imageFile;
		this.soundFile = soundFile;
		this.movieFile = movieFile;
		this.answer1Voice = answer1Voice;
		this.answer2Voice = answer2Voice;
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

	public String getImageFile() {
		return imageFile;
	}

	public String getSoundFile() {
		return soundFile;
	}

	public String getMovieFile() {
		return movieFile;
	}

	/**
	 * 解答音声ファイル名. The voice of slot 2 for answerNo 2, otherwise the voice of slot 1 (also used by
	 * two-slot questions, which pass 0).
	 */
	public String getAnswer(int answerNo) {
		// Example: getAnswer(2) returns answer2Voice, while 1, 0 or any other number returns
		// answer1Voice.
		return answerNo == 2 ? answer2Voice : answer1Voice;
	}

	public TrainingNormalChoice[] getChoices() {
		return choices;
	}

	@Override
	public String toString() {
		// Arrays.toString prints each choice through TrainingNormalChoice.toString, and prints
		// "null" if choices is null.
		return "TrainingRecord [lessonId=" + lessonId + ", title=" + title + ", explanation=" + explanation
				+ ", imageFile=" + imageFile + ", soundFile=" + soundFile + ", movieFile=" + movieFile
				+ ", answer1Voice=" + answer1Voice + ", answer2Voice=" + answer2Voice + ", choices="
				+ Arrays.toString(choices) + "]";
	}
}
