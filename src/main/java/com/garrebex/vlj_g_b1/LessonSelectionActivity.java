/*
 * Offers three entry points, conversation, learning items and training, and reapplies the
 * language-dependent header, backgrounds and labels on every resume. Each navigation method starts
 * its target with CLEAR_TOP and does not finish this screen, so it stays in the stack as the
 * return point. LearningActivity's back navigation comes back here with the same flag.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 会話文・学習項目選択画面
 */
public class LessonSelectionActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_selection);
    }

	@Override
    protected void onResume() {
        super.onResume();


        //Header
     	TextViewAutoResizeFont headerTitle = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
     	// Set on every resume so a language change made on another screen takes effect on return.
     	headerTitle.setText(localize("47"));

     	//会話文
     	TextView convBtnText = (TextView)findViewById(R.id.lessonSelectionBtnConversationText);
     	//学習項目
     	TextView learnBtnText = (TextView)findViewById(R.id.lessonSelectionBtnLearningItemtText);
     	//練習に進む
     	TextView practiceBtnText = (TextView)findViewById(R.id.lessonSelectionBtnTrainingText);

     	FrameButtonPlus convBtn = (FrameButtonPlus)findViewById(R.id.frameLayoutKaiwabun);
     	FrameButtonPlus learnBtn = (FrameButtonPlus)findViewById(R.id.frameLayoutbunpou);
     	FrameButtonPlus practiceBtn = (FrameButtonPlus)findViewById(R.id.frameLayoutTraning);

        // In Japanese mode the buttons use the _j drawables and the labels are hidden; otherwise
        // the _e drawables and localized labels are shown.
        if( isJapanese() ){
        	convBtn.setBackgroundResource(R.drawable.btn_p_kawaibun_j);
        	learnBtn.setBackgroundResource(R.drawable.btn_p_learning_item_j);
        	practiceBtn.setBackgroundResource(R.drawable.btn_p_training_j);
        	convBtnText.setVisibility(View.GONE);
        	learnBtnText.setVisibility(View.GONE);
        	practiceBtnText.setVisibility(View.GONE);
        } else {
        	convBtn.setBackgroundResource(R.drawable.btn_p_kaiwabun_e);
        	learnBtn.setBackgroundResource(R.drawable.btn_p_learning_item_e);
        	practiceBtn.setBackgroundResource(R.drawable.btn_p_training_e);
        	convBtnText.setVisibility(View.VISIBLE);
        	learnBtnText.setVisibility(View.VISIBLE);
        	practiceBtnText.setVisibility(View.VISIBLE);
        	convBtnText.setText(localize("48"));
        	learnBtnText.setText(localize("49"));
        	practiceBtnText.setText(localize("50"));
        }
    }

	/**
	 * 会話文
	 */
	public void conversation(View view) {
		// CLEAR_TOP reuses an existing ConversationActivity in the task instead of stacking a
		// duplicate.
		Intent openSubActivity = new Intent(this, ConversationActivity.class);
		openSubActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSubActivity);

	}
	/**
	 * 文法
	 */
	public void grammer(View view) {
		// Opens LearningActivity the same way; its back handling returns here.
		Intent openSubActivity = new Intent(this, LearningActivity.class);
		openSubActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSubActivity);

	}
	/**
	 * 練習
	 */
	public void training(View view) {
		// Opens the training list directly, the same target as the training button inside
		// LearningActivity.
		Intent openSubActivity = new Intent(this, TrainingList1Activity.class);
		openSubActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSubActivity);

	}


}
