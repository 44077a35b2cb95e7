/*
 * Plain value holder for one chapter: level, chapter, title, and answered and total counts, all
 * set by the constructor; only the title and the two counts have getters.
 */
package com.garrebex.vlj_g_b1;

public class ChapterProgress {
	
	int level;
	int chapter;
	String title;
	int answered;
	int total;
	
	public ChapterProgress (int level, int chapter, String title, int answered, int total) {
		this.level = level;
		this.chapter = chapter;
		this.title = title;
		this.answered = answered;
		this.total = total;
	}

	public String getTitle() {
		return title;
	}

	public int getAnswered() {
		return answered;
	}

	public int getTotal() {
		return total;
	}	
	
}
