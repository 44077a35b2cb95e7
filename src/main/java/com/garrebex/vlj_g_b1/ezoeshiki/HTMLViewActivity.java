/*
 * Shows a static HTML page inside a ShowHtmlFragment, with the header title taken from the TITLE
 * extra, and opens its linked detail pages in EzoeModalActivity. onCreate hands the URL extra to a
 * new fragment. onResume, once that fragment's view exists, installs a WebViewClient on its
 * WebView that takes over every link navigation. Each link's query carries an id and an escaped
 * title. The id selects a detail HTML file under the app's files directory through a string
 * resource, and the decoded title becomes the modal's header.
 */
package com.garrebex.vlj_g_b1.ezoeshiki;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrebex.vlj_common.ezoeshiki.ShowHtmlFragment;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 静的HTMLファイルを閲覧するActivity
 */
public class HTMLViewActivity extends BaseActivity {

	private final static String TAG = HTMLViewActivity.class.getSimpleName();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ezoeshiki_base);

		// ヘッダの設定
		setupHeader(R.drawable.banner, false,
				true, false, 0);
		
		// ヘッダの「次へ」非表示
		ImageButtonPlus imgNext = (ImageButtonPlus) findViewById(R.id.headerImgNext);
		imgNext.setVisibility(View.INVISIBLE);
		
		// 渡されたURLとタイトルを受け取る
		Intent intent = getIntent();
		String strUrl = intent.getStringExtra("URL");
		String strTitle = intent.getStringExtra("TITLE");

		// HTML表示開始
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ShowHtmlFragment fragment = new ShowHtmlFragment();
		Bundle bundle = new Bundle();
		bundle.putString(
				"URL", strUrl);
		fragment.setArguments(bundle);
		// The replace also runs on recreation, so the fragment is rebuilt from the current intent
		// each time onCreate runs.
		ft.replace(
				R.id.contentsFragment, fragment, "contentsFragment");
		ft.commit();

		TextViewAutoResizeFont txtTitle = (TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle);
		txtTitle.setText(strTitle);
	}

	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		super.onResume();

		// HTML表示
		ShowHtmlFragment fragment = 
				(ShowHtmlFragment) getSupportFragmentManager().findFragmentById(
						R.id.contentsFragment);
		// Relies on the fragment committed in onCreate already being attached, with its view
		// created, by the time onResume runs.
		View view = fragment.getView();
		WebView webView = (WebView) view
				.findViewById(R.id.kindWebView);

		final String filesPath = getFilesDir().getPath();

		// A new client is set on every resume and replaces the previous one.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String str) {
				// The link must have the form ...?id&title. For example, "page.html?7&abc" gives
				// strId "7" and strTitle "abc": the id ends at the first & after the question
				// mark, and the rest of the link is the title.
				int questionMark = str.indexOf("?");
				int and = str.indexOf("&", questionMark);
				String strId = str.substring(questionMark + 1, and);
				String strTitle = str.substring(and + 1, str.length());
				// Each %uXXXX escape is one UTF-16 character and becomes that character before URL
				// decoding. For example, "%u3042" becomes "あ".
				Matcher escapes = Pattern.compile("%u([0-9A-Fa-f]{4})").matcher(strTitle);
				StringBuffer unescaped = new StringBuffer();
				while (escapes.find()) {
					escapes.appendReplacement(unescaped, Matcher.quoteReplacement(
							String.valueOf((char) Integer.parseInt(escapes.group(1), 16))));
				}
				strTitle = escapes.appendTail(unescaped).toString();

				String strUrl = filesPath + getString(R.string.ezoe_hinshi_joshi_detail, strId);
				Log.d(TAG,strUrl);

				try {
					// Runs after the %u pass because URLDecoder rejects %u as a malformed escape.
					// It also turns + into a space.
					strTitle = URLDecoder.decode(strTitle, "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(getApplicationContext(),
						EzoeModalActivity.class);
				intent.putExtra("URL", strUrl);
				intent.putExtra("TITLE", strTitle);
				startActivity(intent);
				
				// Returning true stops the WebView from navigating by itself, so this page stays
				// loaded beneath the modal.
				return true;
			}

		});
	}
}
