package com.garrebex.vlj_g_b1;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

/**
 * Card description screen opened from JubakoCardActivity; its close button finishes it.
 */
public class CardDescriptionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_particle_explanation);

		((Button)findViewById(R.id.closeBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
