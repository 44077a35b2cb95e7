/*
 * Shows the user agreement; ok stores USER_AGREEMENT as true in Preferences and opens TopActivity,
 * while cancel only closes.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garrebex.vlj_common.util.Preferences;

import jp.co.nttls.vlj.g.b2.R;

public class UserAgreementActivity extends FragmentActivity {

	public void cancel(View v) {
		finish();
	}

	public void ok(View v) {
		Preferences.put("USER_AGREEMENT", true);
		startActivity(new Intent(this, TopActivity.class));
		// Finishing after the start keeps this screen off the back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
	}
}
