/*
 * Link page reached from the advertisement banner. Three tappable images each open a web page
 * through an ACTION_VIEW intent handled by another app. isJapanese() picks the Japanese or English
 * address at tap time. onResume swaps the heading, content and leader images for localized text in
 * non-Japanese mode and changes the speech-bubble background.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

public class LinkActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_link);
        ImageButtonPlus image = (ImageButtonPlus)findViewById(R.id.linkBtnTap);

        image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Uri url;

				// The language is checked on each tap, so the address follows the current setting,
				// not the one in force at creation.
				if (isJapanese()) {
					url = Uri.parse("http://links.example/app/grammar/link_app");
				} else {
					url = Uri.parse("http://links.example/app/grammar/link_app_en");
				}
				// ACTION_VIEW with an http Uri hands the address to whichever installed app
				// handles web links.
				Intent intent = new Intent(Intent.ACTION_VIEW , url);
				startActivity(intent);

			}
        });

        ImageView nttLinkImg = (ImageView)findViewById(R.id.nttLinkImg);
        // Same pattern as the main button, with a separate pair of addresses.
        nttLinkImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri nttUrl;
				if (isJapanese()) {
					nttUrl = Uri.parse("http://links.example/app/grammar/link_company");
				} else {
					nttUrl = Uri.parse("http://links.example/app/grammar/link_company_en");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW , nttUrl);
				startActivity(intent);
			}
        });

        ImageView schoolLinkImg = (ImageView)findViewById(R.id.schoolLinkImg);
        // Same pattern again for the third image.
        schoolLinkImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri schoolUrl;
				if (isJapanese()) {
					schoolUrl = Uri.parse("http://links.example/app/grammar/link_school");
				} else {
					schoolUrl = Uri.parse("http://links.example/app/grammar/link_school_en");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW , schoolUrl);
				startActivity(intent);
			}
        });
    }



    @Override
    protected void onResume() {
        super.onResume();

        //Header
     	TextViewAutoResizeFont headerTitle = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
     	// The header and all the swaps below are redone on every resume so they follow the current
     	// language.
     	headerTitle.setText(localize("99"));

     	ImageView linkImgHeading = (ImageView)findViewById(R.id.linkImgHeading);
     	TextViewAutoResizeFont linkImgHeadingTV = (TextViewAutoResizeFont)findViewById(R.id.linkImgHeadingTextView);

     	ImageView linkImgGirlFukidashi = (ImageView)findViewById(R.id.linkImgGirlFukidashi);
     	TextView linkImgGirlFukidashiTV = (TextView)findViewById(R.id.linkImgGirlFukidashiTextView);

     	ImageView linkImgContent = (ImageView)findViewById(R.id.linkImgContent);
     	TextView linkImgContentTV = (TextView)findViewById(R.id.linkImgContentTextView);

     	ImageView linkImgLeader = (ImageView)findViewById(R.id.linkImgLeader);
     	TextView linkImgLeaderTV = (TextView)findViewById(R.id.linkImgLeaderTextView);

     	// In Japanese mode the images carry the content and the text views are hidden. Otherwise
     	// each image is hidden and its text view is shown with a localized string.
     	if (isJapanese()) {
     		linkImgHeading.setVisibility(View.VISIBLE);
     		linkImgHeadingTV.setVisibility(View.GONE);
     		// The speech-bubble image stays visible in both modes; only its background changes,
     		// with the English text shown over the _en version.
     		linkImgGirlFukidashi.setBackgroundResource(R.drawable.img_link_girl_fukidashi);
     		linkImgGirlFukidashiTV.setVisibility(View.GONE);
     		linkImgContent.setVisibility(View.VISIBLE);
     		linkImgContentTV.setVisibility(View.GONE);
     		linkImgLeader.setVisibility(View.VISIBLE);
     		linkImgLeaderTV.setVisibility(View.GONE);
     	} else {
     		linkImgHeading.setVisibility(View.GONE);
     		linkImgHeadingTV.setVisibility(View.VISIBLE);
     		linkImgHeadingTV.setText(localize("100"));
     		linkImgGirlFukidashi.setBackgroundResource(R.drawable.img_link_girl_fukidashi_en);
     		linkImgGirlFukidashiTV.setVisibility(View.VISIBLE);
     		linkImgGirlFukidashiTV.setText(localize("101"));
     		linkImgContent.setVisibility(View.GONE);
     		linkImgContentTV.setVisibility(View.VISIBLE);
     		linkImgContentTV.setText(localize("102"));
     		linkImgLeader.setVisibility(View.GONE);
     		linkImgLeaderTV.setVisibility(View.VISIBLE);
     		linkImgLeaderTV.setText(localize("103"));
     	}
    }

}
