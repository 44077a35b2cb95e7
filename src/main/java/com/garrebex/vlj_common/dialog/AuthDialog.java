package com.garrebex.vlj_common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.k;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.auth.AuthHost;

public class AuthDialog extends k {
	
	protected AuthHost authHost;

    @Override
    public Dialog c(Bundle savedInstanceState) {
		// k() must return a CommonAuthActivity, or this cast throws ClassCastException.
		authHost = ((CommonAuthActivity) k()).getLoginCallback();

		return super.c(savedInstanceState);
    }
}
