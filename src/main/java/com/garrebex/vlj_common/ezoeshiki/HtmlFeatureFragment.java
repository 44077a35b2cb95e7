package com.garrebex.vlj_common.ezoeshiki;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrebex.vlj_common.util.Logger;

import jp.co.nttls.vlj.g.b2.R;

/**
 * The page path comes through this constructor, which also keeps it in the arguments, so the
 * system can rebuild this fragment from saved state with the no-argument one; the lint check for
 * the constructor with an argument is suppressed.
 */
@SuppressLint("ValidFragment")
public class HtmlFeatureFragment extends Fragment {

	private String htmlPath = "";

	public HtmlFeatureFragment() {
	}

	public HtmlFeatureFragment(String htmlPath) {
		this.htmlPath = htmlPath;
		Bundle args = new Bundle();
		args.putString("htmlPath", htmlPath);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ezoe_feature, null);
		htmlPath = getArguments().getString("htmlPath");

		Logger.log("htmlfilePath : "+htmlPath);
		WebView featureWebView = (WebView) rootView.findViewById(R.id.feature_webview);
		featureWebView.setTag(htmlPath);
		// Pages load from file: URLs and run their own scripts, so both file access and JavaScript
		// are on.
		featureWebView.getSettings().setAllowFileAccess(true);
		featureWebView.getSettings().setJavaScriptEnabled(true);
		featureWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		featureWebView.getSettings().setLoadWithOverviewMode(true);
		featureWebView.getSettings().setUseWideViewPort(true);

		featureWebView.getSettings().setSupportZoom(false);
		featureWebView.getSettings().setBuiltInZoomControls(false);

		featureWebView.loadUrl("file:///"+ htmlPath);

		return rootView;
	}
}
