/*
 * Immutable value for one card row; only the image file name has a getter, while the id shows only
 * in toString.
 */
package com.garrebex.vlj_g_b1.training.database;

/**
 * One row of card: a part-of-speech card picture.
 */
public class Card {
	private int id;
	private String imageFileName;

	public Card(int id, String imageFileName) {
		this.id = id;
		this.imageFileName = imageFileName;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	@Override
	public String toString() {
		return "Card [id=" + id + ", imageFileName=" + imageFileName + "]";
	}
}
