/*
 * Shows three part-of-speech buttons, each of which starts CardDescriptionActivity. None of the
 * three intents carries an extra, so the started screen receives the same intent whichever button
 * is tapped. The header back button runs the superclass handling and then finishes.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

public class JubakoCardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_jubako_card);

		setupHeader(R.string.jubakoCard, false, true, false, 0);

		Button partsOfSpeech1Btn = (Button)findViewById(R.id.partsOfSpeech1Btn);
		partsOfSpeech1Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This intent is identical for all three buttons.
				Intent intent = new Intent(JubakoCardActivity.this, CardDescriptionActivity.class);
				startActivity(intent);
			}
		});

		Button partsOfSpeech2Btn = (Button)findViewById(R.id.partsOfSpeech2Btn);
		partsOfSpeech2Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JubakoCardActivity.this, CardDescriptionActivity.class);
				startActivity(intent);
			}
		});

		Button partsOfSpeech3Btn = (Button)findViewById(R.id.partsOfSpeech3Btn);
		partsOfSpeech3Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JubakoCardActivity.this, CardDescriptionActivity.class);
				startActivity(intent);
			}
		});
	}
	/**
	 * 前の画面に戻る
	 */
	@Override
	public void onClickBackBtn(View v) {
		// The superclass back handling runs first; finish then closes this screen.
		super.onClickBackBtn(v);
		finish();
	}
}
