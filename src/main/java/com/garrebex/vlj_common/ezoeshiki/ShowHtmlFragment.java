package com.garrebex.vlj_common.ezoeshiki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ShowHtmlFragment extends Fragment {
	private static final String TAG = "f";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(jp.co.nttls.vlj.g.b2.R.layout.fragment_show_html, null);
		final String filePath = getArguments().getString("URL");
		Log.d(TAG, "open File Path : " + filePath);
		WebView webView = (WebView) rootView.findViewById(jp.co.nttls.vlj.g.b2.R.id.kindWebView);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Together these lay the page out on a wide viewport and zoom out so its full width fits
		// the view.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl("file:///" + filePath);
		return rootView;
	}
}
