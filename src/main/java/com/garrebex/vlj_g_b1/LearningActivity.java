/*
 * Shows the learning-item screen for the lesson held in
 * GrammarSelectionActivity.selectedLessonIndex and sends taps on to the example, training, video,
 * link and explanation screens. onCreate attaches the fixed navigation listeners once. onResume,
 * on every return to the foreground, reapplies each language-dependent background, label and
 * visibility through isJapanese() and localize(). It also picks the lesson's images and
 * explanation asset, so a changed lesson or language shows up without recreating the activity.
 * Back, from the header or the hardware key, starts LessonSelectionActivity and finishes this
 * screen rather than just popping the stack.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.ezoeshiki.EzoeModalActivity;
import com.garrebex.vlj_g_b1.view.AdvertisementView;

import jp.co.nttls.vlj.g.b2.R;

/***
 * 学習項目画面
 */

public class LearningActivity extends BaseActivity {

	@Override
	public void onClickBack(View view) {
		// Forwards to onClickBackBtn so that both back paths end in the same navigation code.
		onClickBackBtn(view);
	}

	@Override
	public void onClickBackBtn(View view) {
		Intent openSubActivity = new Intent(this, LessonSelectionActivity.class);
		// CLEAR_TOP makes Android reuse an existing LessonSelectionActivity in the task and drop
		// everything above it, instead of stacking a second copy.
		openSubActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSubActivity);
		// The transition is set after startActivity and before finish, so the slide applies to
		// this switch.
		animateTransition(Direction.LEFT);
		// Finishing removes this screen even when the target was not below it in the stack, so
		// back never returns here.
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_learning);

        //学習項目(中央ボタンは動作しない)
        FrameButtonPlus chBtnLearningItem = (FrameButtonPlus)findViewById(R.id.flamelayoutchBtnCentor);
		// The centre tab stands for this screen, so it gets no listener and is made non-clickable;
		// a tap cannot relaunch the activity.
		chBtnLearningItem.setOnClickListener(null);
		chBtnLearningItem.setClickable(false);

		//例文
		FrameButtonPlus itemExample = (FrameButtonPlus)findViewById(R.id.learnBtnExample);
		itemExample.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started without flags, so the system back from the example screen comes back
				// here.
				LearningActivity.this.startActivity(new Intent(LearningActivity.this,  LearningDetailActivity.class));
			}
		});

		//練習に進む
		FrameButtonPlus itemPractice = (FrameButtonPlus)findViewById(R.id.learnBtnMoveTraining);
		itemPractice.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LearningActivity.this.startActivity(new Intent(LearningActivity.this, TrainingList1Activity.class));
			}
		});

		//動画再生
		ImageButtonPlus btnMovie = (ImageButtonPlus)findViewById(R.id.learningBtnVideo);

		btnMovie.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The lesson index is read at tap time rather than captured in onCreate, so it
				// follows the current selection.
				openVideo(false, GrammarSelectionActivity.selectedLessonIndex);
			}
		});

		// Set tap directions
		setTalkDirection(Direction.LEFT);
		// Matches the tab layout set in onResume: conversation on the left, training on the right.
		setTrainingDirection(Direction.RIGHT);

		// Advertisement view
		AdvertisementView adView = (AdvertisementView)findViewById(R.id.learnAdView);

		//Add listener for advertisement redirect
		adView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the link page for the advertisement banner.
				Intent openLink = new Intent(getApplicationContext(), LinkActivity.class);
				startActivity(openLink);
			}
		});
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle Phone's back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// onClickBackBtn never reads its view argument, so passing null is fine here.
			onClickBackBtn(null);
			// Returning true consumes the key, so the default back handling does not finish the
			// activity a second time.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Header
     	setupHeader(0, true, true, false, 0);
     	// The header is rebuilt on every resume so its title follows the current language.
     	TextViewAutoResizeFont headerTitle = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
     	headerTitle.setText(localize("65"));

     	//タブ
     	FrameButtonPlus centerButton = (FrameButtonPlus)findViewById(R.id.flamelayoutchBtnCentor);
     	FrameButtonPlus rightButton = (FrameButtonPlus)findViewById(R.id.falamelayoutChBtnRight);
     	FrameButtonPlus leftButton  = (FrameButtonPlus)findViewById(R.id.flamelayoutchBtnLeft);
     	TextView leftButtonText = (TextView)findViewById(R.id.chBtnLefttext);
     	TextView centerButtonText = (TextView)findViewById(R.id.chBtnCentorText);
     	TextView rightButtonText = (TextView)findViewById(R.id.chBtnRightText);

     	// Japanese mode uses the _j drawables and hides the three labels; any other language uses
     	// the _e drawables and shows localized labels over them.
     	if(isJapanese()){
     		leftButton.setBackgroundResource(R.drawable.btn_kaiwabun_normal_j);
        	centerButton.setBackgroundResource(R.drawable.btn_gakusyukoumoku_selected_j);
        	rightButton.setBackgroundResource(R.drawable.btn_traning_normal_j);
        	leftButtonText.setVisibility(View.GONE);
     		centerButtonText.setVisibility(View.GONE);
     		rightButtonText.setVisibility(View.GONE);
        } else {
        	leftButton.setBackgroundResource(R.drawable.btn_kaiwabun_normal_e);
        	centerButton.setBackgroundResource(R.drawable.btn_gakusyukoumoku_selected_e);
        	rightButton.setBackgroundResource(R.drawable.btn_traning_normal_e);
        	leftButtonText.setVisibility(View.VISIBLE);
     		centerButtonText.setVisibility(View.VISIBLE);
     		rightButtonText.setVisibility(View.VISIBLE);
     		leftButtonText.setText(localize("77"));
     		centerButtonText.setText(localize("78"));
     		rightButtonText.setText(localize("79"));

        }

     	//文法・・・
     	ImageView topImage = (ImageView)findViewById(R.id.learnTitleImageView);
     	TextView topText = (TextView)findViewById(R.id.learnTitleTextView);
     	if( isJapanese() ){
     		topImage.setVisibility(View.VISIBLE);
     		// The text is cleared as well as hidden, so no stale English label stays behind after
     		// a switch back to Japanese.
     		topText.setText("");
     		topText.setVisibility(View.GONE);
     	} else {
     		topImage.setVisibility(View.GONE);
     		topText.setText(localize("178"));
     		topText.setVisibility(View.VISIBLE);
     	}

     	//ステージ
     	ImageView stageLeftImage = (ImageView)findViewById(R.id.learnContentLeftImageView);
     	TextView stageLeftText = (TextView)findViewById(R.id.learnContentLeftTextView);
     	// Each stage half follows the same image-or-text rule on its own.
     	if ( isJapanese() ){
     		stageLeftImage.setVisibility(View.VISIBLE);
     		stageLeftText.setText("");
     		stageLeftText.setVisibility(View.GONE);
     	} else {
     		stageLeftImage.setVisibility(View.GONE);
     		stageLeftText.setText(localize("179"));
     		stageLeftText.setVisibility(View.VISIBLE);
     	}
     	ImageView stageRightImage = (ImageView)findViewById(R.id.learnContentRightImageView);
     	TextView stageRightText = (TextView)findViewById(R.id.learnContentRightTextView);
     	if ( isJapanese() ){
     		stageRightImage.setVisibility(View.VISIBLE);
     		stageRightText.setText("");
     		stageRightText.setVisibility(View.GONE);
     	} else {
     		stageRightImage.setVisibility(View.GONE);
     		stageRightText.setText(localize("180"));
     		stageRightText.setVisibility(View.VISIBLE);
     	}

     	//例文
     	FrameButtonPlus exampleBtn = (FrameButtonPlus)findViewById(R.id.learnBtnExample);
     	TextView exampleText = (TextView)findViewById(R.id.convBtnSplitText);
     	// Same pattern as the tabs: a Japanese drawable alone, or an English drawable plus a
     	// localized label.
     	if ( isJapanese() ){
     		exampleBtn.setBackgroundResource(R.drawable.btn_learn_reibun);
     		exampleText.setText("");
     		exampleText.setVisibility(View.GONE);
     	} else {
     		exampleBtn.setBackgroundResource(R.drawable.btn_learn_reibun_e);
     		exampleText.setText(localize("68"));
     		exampleText.setVisibility(View.VISIBLE);
     	}

     	//練習に進む
     	FrameButtonPlus trainingBtn = (FrameButtonPlus)findViewById(R.id.learnBtnMoveTraining);
     	TextView trainingText = (TextView)findViewById(R.id.learnBtnMoveLearningTextView);
     	if ( isJapanese() ){
     		trainingBtn.setBackgroundResource(R.drawable.btn_learn_training);
     		trainingText.setText("");
     		trainingText.setVisibility(View.GONE);
     	} else {
     		trainingBtn.setBackgroundResource(R.drawable.btn_learn_training_e);
     		trainingText.setText(localize("69"));
     		trainingText.setVisibility(View.VISIBLE);
     	}

     	final ImageView imgDisplay = (ImageView)findViewById(R.id.learnImgDisplay);
        final ImageButtonPlus imgJubako = (ImageButtonPlus)findViewById(R.id.learnImgJubako);
        // Every branch of the switch, including default, assigns both values, so these initial
        // empty strings are always replaced.
        String ezoeHtmlPathAssetName = new String();
        String ezoeTitle = new String();

        // Only 0 and 1 have their own assets; any other value, such as 2, 5 or -1, falls to
        // default and gets the third set. For example, index 5 in English mode yields the asset
        // name "3aj5_en".
        switch( GrammarSelectionActivity.selectedLessonIndex ) {
        case 0:
        	imgJubako.setImageResource(R.drawable.jyubako_detail_1a_3);
        	imgDisplay.setImageResource(R.drawable.ill_bv1_d2_learn_d_scean1c);
        	if( isJapanese() ){
        		ezoeHtmlPathAssetName = "3aj2_ja";
                ezoeTitle = "\u304b\u3093\u3051\u3044\u3058\u3087\u3057\u30fb\u3078";
        	} else {
        		ezoeHtmlPathAssetName = "3aj2_en";
        		ezoeTitle = "Relational Particle he(e)";
        	}
             break;
        case 1:
        	imgJubako.setImageResource(R.drawable.jyubako_detail_2a_5);
        	imgDisplay.setImageResource(R.drawable.ill_bv1_d2_learn_d_scean2c);
        	if (isJapanese() ) {
        		ezoeHtmlPathAssetName = "3aj6_ja";
                ezoeTitle = "\u304b\u3093\u3051\u3044\u3058\u3087\u3057\u30fb\u3092";
        	} else {
        		ezoeHtmlPathAssetName = "3aj6_en";
        		ezoeTitle = "Relational Particle wo";
        	}
             break;
        default:
        	imgJubako.setImageResource(R.drawable.jyubako_detail_3a_3);
        	imgDisplay.setImageResource(R.drawable.ill_bv1_d2_learn_d_scean3c);
        	if (isJapanese()) {
        		ezoeHtmlPathAssetName = "3aj5_ja";
                ezoeTitle = "\u304b\u3093\u3051\u3044\u3058\u3087\u3057\u30fb\u3067\uff12";
        	} else {
        		ezoeHtmlPathAssetName = "3aj5_en";
        		ezoeTitle = "Relational Particle de 2";
        	}
            break;
        }

        // get the file path to initialize Ezoe & Launch Ezoe
        final String ezoeHTMLFilePath = getString(R.string.ezoeHtmlFilePath, ezoeHtmlPathAssetName, getPackageName());
        // ezoeTitle is reassigned in the switch, so it is copied into a final local that the
        // anonymous listeners below can capture.
        final String ezoeModalTitle = ezoeTitle;

        // Both listeners are replaced on each resume, so they always carry the path and title of
        // the lesson just resolved.
        imgJubako.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LearningActivity.this, EzoeModalActivity.class);
				intent.putExtra("URL", ezoeHTMLFilePath);
				intent.putExtra("TITLE", ezoeModalTitle);
				startActivity(intent);
			}
		});

        // A second entry point that opens the same modal with the same extras as the picture
        // button.
        ImageButtonPlus kaisetuBtn = (ImageButtonPlus)findViewById(R.id.learnBtnKaisetu);
        kaisetuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LearningActivity.this, EzoeModalActivity.class);
				intent.putExtra("URL", ezoeHTMLFilePath);
				intent.putExtra("TITLE", ezoeModalTitle);
				startActivity(intent);
			}
		});
    }
}
