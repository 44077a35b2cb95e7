/*
 * Menu screen with three buttons; each opens one screen, EzoeshikiFeatures, ParticleRoleActivity
 * or JubakoCardActivity. The button listeners are set once in onCreate, and their intents carry no
 * extras. The header back button runs the superclass handling and then finishes this activity.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.ezoeshiki.EzoeshikiFeatures;

import jp.co.nttls.vlj.g.b2.R;

public class HowToEzoeShikiActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_howto_ezoeshiki);
		
        setupHeader(R.string.titleHowToEzoeShiki, false, true, false, 0);
        
        Button japaneseFeatureBtn = (Button)findViewById(R.id.japaneseFeatureBtn);
        japaneseFeatureBtn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				// The intent names the target class only, so the next screen gets no data from
				// here.
				Intent intent = new Intent(HowToEzoeShikiActivity.this, EzoeshikiFeatures.class);
				startActivity(intent);
			}
        });

        Button particleRoleBtn = (Button)findViewById(R.id.particleRoleBtn);
        particleRoleBtn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HowToEzoeShikiActivity.this, ParticleRoleActivity.class);
				startActivity(intent);
			}
        });

        Button jubakoCardBtn = (Button)findViewById(R.id.jubakoCardBtn);
        jubakoCardBtn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HowToEzoeShikiActivity.this, JubakoCardActivity.class);
				startActivity(intent);
			}
        });
	}
	/**
	 * 前の画面に戻る
	 */
	@Override
	public void onClickBackBtn(View v) {
		// The superclass handling runs before finish, keeping any shared back behaviour ahead of
		// closing.
		super.onClickBackBtn(v);
		finish();
	}
}
