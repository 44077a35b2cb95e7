/*
 * Shows a screen with three buttons that each open the same explanation screen; the header is set
 * up through the base class, and the back button finishes this activity after the base handling
 * runs.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

public class ParticleRoleActivity extends BaseActivity {
	
	/**
	 * Starts the explanation on top of this screen without finishing it, so closing the
	 * explanation returns here.
	 */
	public void showParticleExplanation() {
        Intent i = new Intent(this, ParticleExplanationActivity.class);
        startActivity(i);
    }
	
	@Override
	public void onClickBackBtn(View v) {
		super.onClickBackBtn(v);
		// finish() runs after the base handler so this screen closes whatever that handler does.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_particle_role);
		
		setupHeader(R.string.titleHowToEzoeShiki, false, true, false, 0);
		
		((Button)findViewById(R.id.oneBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showParticleExplanation();
			}
		});
		((Button)findViewById(R.id.twoBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showParticleExplanation();
			}
		});
		((Button)findViewById(R.id.threeBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showParticleExplanation();
			}
		});
	}
}
