package com.garrebex.vlj_g_b1;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

/**
 * Card description screen that JubakoCardActivity's three part-of-speech buttons start; its close
 * button finishes it and returns to the card menu.
 */
public class CardDescriptionActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_description);
		
		((Button)findViewById(R.id.closeBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
}
