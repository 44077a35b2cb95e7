package com.garrebex.vlj_g_b1.training.database;

/**
 * One card of a jubako (type 3) training. row 1..4 (10 = blank card), column 1..3, 0 = not to be placed;
 * page groups the cards into questions; type 3 is a fixed example. The training's title, explanation image,
 * voice and lesson are repeated on every card.
 */
public class TrainingJubako {
	private int jubakoId;
	private int page;
	private int row;
	private int column;
	private int type;
	private String plainText;
	private String htmlText;
	private Card card;
	private int lessonId;
	private String title;
	private String explanation;
	private String voiceFileName;

	public TrainingJubako(int jubakoId, int page, int row, int column, int type, String plainText,
			String htmlText, Card card, int lessonId, String title, String explanation, String voiceFileName) {
		this.jubakoId = jubakoId;
		this.page = page;
		this.row = row;
		this.column = column;
		this.type = type;
		this.plainText = plainText;
		this.htmlText = htmlText;
		this.card = card;
		this.lessonId = lessonId;
		this.title = title;
		this.explanation = explanation;
		this.voiceFileName = voiceFileName;
	}

	public int getJubakoId() {
		return jubakoId;
	}

	public int getPage() {
		return page;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public int getType() {
		return type;
	}

	public String getPlainText() {
		return plainText;
	}

	public String getHtmlText() {
		return htmlText;
	}

	public Card getCard() {
		return card;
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

	public String getVoiceFileName() {
		return voiceFileName;
	}

	@Override
	public String toString() {
		return "TrainingJubako [jubakoId=" + jubakoId + ", page=" + page + ", row=" + row + ", column=" + column
				+ ", type=" + type + ", plainText=" + plainText + ", card=" + card + "]";
	}
}
