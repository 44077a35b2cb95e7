/*
 * Base dialog fragment that, while building its dialog, stores the AuthHost from the hosting
 * CommonAuthActivity's getLoginCallback() in authHost for subclasses, then returns
 * DialogFragment's default dialog.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.auth.AuthHost;

public class AuthDialog extends DialogFragment {
	
	protected AuthHost authHost;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getActivity() must return a CommonAuthActivity, or this cast throws ClassCastException.
		authHost = ((CommonAuthActivity) getActivity()).getLoginCallback();

		return super.onCreateDialog(savedInstanceState);
    }
}
