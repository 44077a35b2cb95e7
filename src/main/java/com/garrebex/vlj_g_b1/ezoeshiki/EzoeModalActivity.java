/*
 * Shows a local HTML file as a modal screen, taking the header title and the file path from the
 * TITLE and URL intent extras. onCreate inflates the layout, and initViews then sets the header,
 * loads the page into the WebView and wires the close image. The close image and the back key both
 * finish the activity with the same downward transition.
 */
package com.garrebex.vlj_g_b1.ezoeshiki;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 静的HTMLファイルをモーダル表示するActivity
 */
public class EzoeModalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ezoe_modal);

		// 画面の初期化
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// ハードキーのバックキーが押されたときの処理
		case KeyEvent.KEYCODE_BACK:
			// Back reports RESULT_CANCELED to the caller before finishing, and other keys are
			// reported as not handled.
			setResult(RESULT_CANCELED, null);
			finish();
			// Applied right after finish, so this closing animation takes the place of the default
			// one.
			overridePendingTransition(
					R.anim.activity_down_enter, R.anim.activity_down_exit);
			return true;
		default:
			return false;
		}
	}

	private void initViews() {
		// インテントからタイトルとURLを取得
		Intent intent = getIntent();
		String strTitle = intent.getStringExtra("TITLE");
		String strUrl = intent.getStringExtra("URL");

		// ヘッダの設定
		setHeaderTitle(strTitle);

		// HTMLの表示
		loadHtml(strUrl);

		// add listener
		setCloseListener();
	}

	private void setHeaderTitle(String strTitle) {
		setupHeaderWithTitle(strTitle, false, false, false,
				0);
	}

	/**
	 * WebViewでローカルのHTMLファイルを表示する
	 */
	@SuppressLint({ "SetJavaScriptEnabled" })
	private void loadHtml(String path) {
		// HTML表示部分の設定
		WebView webView;
		webView = (WebView)findViewById(R.id.ezoeModalWebView);

		Logger.log("htmlfilePath : " + path);
		webView.getSettings().setAllowFileAccess(true); // ローカルファイル取得を許可
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl("file:///" + path);
	}

	private void setCloseListener() {
		ImageView imgClose = (ImageView) findViewById(R.id.ezoeModalImgClose);
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

				overridePendingTransition(R.anim.activity_down_enter,
						R.anim.activity_down_exit);
			}
		});


	}
}
