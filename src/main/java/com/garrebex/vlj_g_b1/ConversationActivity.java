/*
 * Shows the short two-line conversation for the lesson chosen in GrammarSelectionActivity, with a
 * picture and text line for each of two speakers, and plays the two matching audio clips one after
 * the other. loadConversation picks the images, text and audio resources by lesson index; playBoth
 * chains the clips through completion listeners and bolds the line being spoken. Tapping a speaker
 * opens ConversationDetailActivity at page 0 or 1, and back returns to LessonSelectionActivity.
 * onResume switches the buttons between Japanese image buttons and localized text labels, and
 * onPause stops playback and resets both lines to normal type.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.view.AdvertisementView;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 会話文画面
 *
 */
public class ConversationActivity extends BaseActivity {
	/** メディアプレイヤー */
	private MediaPlayer player;
	/** 会話文毎のID */
	private int audioResId;
	/** 次再生する会話文のID */
	private int nextAudioResId;
	/** ミケが発言する参照画像ビュー */
	private ImageView mikeImage;
	/** 山田が発言する参照画像ビュー */
	private ImageView yamadaImage;
	/** ミケが発言する参照テキストビュー */
	private TextView mikeText;
	/** 山田が発言する参照テキストビュー */
	private TextView yamadaText;

	/** 
	 * 機能: 二つの会話文の音声を順に再生します
	 */
	private void playBoth() {

		// The first line is bolded for the length of the first clip; the completion listener below
		// makes it normal again.
		mikeText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		// Releasing any earlier player first means a second tap restarts from the first clip
		// instead of playing two players at once.
		if (player!= null) {
			player.release();
		}
		
		// Plays the resource set by loadConversation; onCreate calls loadConversation before the
		// listen button can be tapped.
		player= MediaPlayer.create(getApplicationContext(), audioResId);

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// When the first clip ends, the bold moves to the second line and a new player is
				// made for the second clip.
				mikeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				// 次の会話文を再生します
				yamadaText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				// The finished player is released before the field is replaced, so only one player
				// is held at a time.
				player.release();
				player= MediaPlayer.create(getApplicationContext(), nextAudioResId);
				

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						yamadaText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						// The last player is only reset, not released; the next playBoth or
						// stopPlayback releases it.
						player.reset();
					}
				});					
				player.start();	
			}
			
		});
		
		player.start();
		
	}


	@Override
	public void onClickBack(View v){
		onClickBackBtn(v);
	}

	/**
	 * 機能： BACK キーをクリックして、レッスン選択画面を表示します
	 */
	@Override
	public void onClickBackBtn(View v){
		// With CLEAR_TOP, an existing LessonSelectionActivity in the task is brought forward and
		// the activities above it are closed; this one is then finished.
		Intent intent = new Intent(ConversationActivity.this, LessonSelectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		animateTransition(Direction.LEFT);
		finish();
	}
	/**
	 * 機能：ミケの吹き出しをクリックして、ミケに関する会話文詳細画面を表示します 
	 */ 
	public void onClickBaloonMike(View v){
		// ユーザーが Mikeを選択した場合、会話文詳細画面を表示します
		Intent intent = new Intent(ConversationActivity.this, ConversationDetailActivity.class);
		// The static page index tells ConversationDetailActivity which page to open: 0 for the
		// first speaker, 1 for the second.
		ConversationDetailActivity.lastPage = 0;
		startActivity(intent);
	}
	/**
	 * 機能：山田の吹き出しをクリックして、山田に関する会話文詳細画面を表示します 
	 */ 
	public void onClickBaloonYamada(View v){
		// ユーザーが Yamadaを選択した場合、会話文詳細画面を表示します
		Intent intent = new Intent(ConversationActivity.this, ConversationDetailActivity.class);
		ConversationDetailActivity.lastPage = 1;
		startActivity(intent);					
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		// Left tab button is the current screen
		FrameButtonPlus btn = (FrameButtonPlus)findViewById(R.id.flamelayoutchBtnLeft);
		// This screen's tab is shown as selected and does nothing when tapped.
		btn.setBackgroundResource(R.drawable.btn_kaiwabun_selected_e);
		btn.setOnClickListener(null);
		btn.setClickable(false);

		// Learning Button Method
		btn = (FrameButtonPlus)findViewById(R.id.convBtnMoveLearning);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(ConversationActivity.this, LearningActivity.class);
				startActivity(intent);
			}
		});
		// Mike/Yamada Playback Sound
		FrameButtonPlus listenBtn = (FrameButtonPlus)findViewById(R.id.convBtnListen);
		listenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Calling Playback Method
				playBoth();
			}
		});

		// Open the video when Video Button is pressed
		((ImageButtonPlus)findViewById(R.id.convBtnVideo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same static lesson index as loadConversation, so the video matches the
				// lesson shown.
				openVideo(true, GrammarSelectionActivity.selectedLessonIndex);
			}
		});

		/** Mikeと山田の画面要素を取得します */
		mikeImage = (ImageView) findViewById(R.id.convImgMike);
		yamadaImage= (ImageView) findViewById(R.id.convImgYamada);
		mikeText= (TextView) findViewById(R.id.convTxtMike);
		yamadaText= (TextView) findViewById(R.id.convTxtYamada);

		/** 
		 * 説明：選択されたレッスンの会話文と音声を設定します
		 */
		loadConversation();
		// Sets the transition direction used when moving to the learning and training screens,
		// both of which come after this one.
		setLearningDirection(Direction.RIGHT);
		setTrainingDirection(Direction.RIGHT);

		AdvertisementView ad=(AdvertisementView)findViewById(R.id.convAdView);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),LinkActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 機能：選択されたレッスンの会話文と音声ファイルを設定します。
	 */
	private void loadConversation() {
		//ミケの参照画像を設定します　

		switch (GrammarSelectionActivity.selectedLessonIndex) {
		// Index 0 and 1 have their own resources; any other value, including negative ones, falls
		// to the default case.
		case 0:
			mikeImage.setImageResource(R.drawable.img_kaiwabun_rinsan);
			yamadaImage.setImageResource(R.drawable.img_kaiwabun_marisan);
			mikeText.setText("\u3051\u3055\u3069\u3053\u3078\u3044\u304d\u307e\u3057\u305f\u304b\uff1f");
			yamadaText.setText("\u30b3\u30f3\u30d3\u30cb\u3078\u3044\u304d\u307e\u3057\u305f\u3002");

			audioResId = R.raw.talk_01_01;
			nextAudioResId = R.raw.talk_01_02;
			break;
		case 1:
			mikeImage.setImageResource(R.drawable.img_kaiwabun_yamadasan);
			yamadaImage.setImageResource(R.drawable.img_kaiwabun_nakamurasan);
			mikeText.setText("\u304d\u306e\u3046\u306a\u306b\u3092\u305f\u3079\u307e\u3057\u305f\u304b\uff1f");
			yamadaText.setText("\u3055\u304b\u306a\u3068\u306a\u3063\u3068\u3046\u3092\u305f\u3079\u307e\u3057\u305f\u3002");

			audioResId = R.raw.talk_02_01;
			nextAudioResId = R.raw.talk_02_02;
			break;
		// Every branch sets both audio ids, so playBoth always has two resources to play.
		default:
			mikeImage.setImageResource(R.drawable.img_kaiwabun_annasan);
			yamadaImage.setImageResource(R.drawable.img_kaiwabun_marisan);
			mikeText.setText("\u307e\u3044\u306b\u3061\u3069\u3053\u3067\u3079\u3093\u304d\u3087\u3046\u3057\u307e\u3059\u304b\uff1f");
			yamadaText.setText("\u3068\u3057\u3087\u304b\u3093\u3067\u3079\u3093\u304d\u3087\u3046\u3057\u307e\u3059\u3002");

			audioResId = R.raw.talk_03_01;
			nextAudioResId = R.raw.talk_03_02;
			break;
		}

	}

	/**
	 * 表示言語に応じて画面表示を更新します。
	 */
	@Override
	protected void onResume() {
		super.onResume();

		TextViewAutoResizeFont headerTxtTitle = ((TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle));      
		// Runs on every resume, so a language change made on another screen shows up when the user
		// returns.
		headerTxtTitle.setText(localize("51")); 

		TextView messageText = (TextView) findViewById(R.id.messageText);
		FrameButtonPlus flamelayoutBtnLeft = (FrameButtonPlus) findViewById(R.id.flamelayoutchBtnLeft);
		FrameButtonPlus flamelayoutBtnCentor = (FrameButtonPlus) findViewById(R.id.flamelayoutchBtnCentor);
		FrameButtonPlus flamelayoutBtnRight = (FrameButtonPlus) findViewById(R.id.falamelayoutChBtnRight);
		TextView flamelayoutBtnLeft_Text = (TextView) findViewById(R.id.chBtnLefttext);
		TextView flamelayoutBtnCentor_Text = (TextView) findViewById(R.id.chBtnCentorText);
		TextView flamelayoutBtnRight_Text = (TextView) findViewById(R.id.chBtnRightText);
		
		FrameButtonPlus convBtnSplit = (FrameButtonPlus) findViewById(R.id.convBtnSplit);
		TextView convBtnSplit_Text = (TextView) findViewById(R.id.convBtnSplitText);

		FrameButtonPlus convBtnListen = (FrameButtonPlus) findViewById(R.id.convBtnListen);
		TextView  convBtnListen_Text = (TextView) findViewById(R.id.convBtnListenText);

		FrameButtonPlus convBtnMoveLearning = (FrameButtonPlus) findViewById(R.id.convBtnMoveLearning);
		TextView convBtnMoveLearning_Text = (TextView) findViewById(R.id.convBtnMoveLearningTextView);
		
		// The Japanese layout uses images with the text drawn in and hides the text views; the
		// other layout uses the "_e" images and fills the labels through localize.
		if(isJapanese()){ //Japanese Version
			messageText.setText("");
			messageText.setBackgroundResource(R.drawable.img_talk_title);

			flamelayoutBtnLeft.setBackgroundResource(R.drawable.btn_kaiwabun_selected_j);
			flamelayoutBtnCentor.setBackgroundResource(R.drawable.btn_gakusyukoumoku_normal_j);
			flamelayoutBtnRight.setBackgroundResource(R.drawable.btn_traning_normal_j);

			flamelayoutBtnLeft_Text.setVisibility(View.GONE);
			flamelayoutBtnCentor_Text.setVisibility(View.GONE);
			flamelayoutBtnRight_Text.setVisibility(View.GONE);

			convBtnSplit.setBackgroundResource(R.drawable.btn_talk_analyze_j);
			convBtnSplit_Text.setVisibility(View.GONE);

			convBtnListen.setBackgroundResource(R.drawable.btn_talk_listen);
			convBtnListen_Text.setVisibility(View.GONE);

			convBtnMoveLearning.setBackgroundResource(R.drawable.btn_talk_learn_j);
			convBtnMoveLearning_Text.setVisibility(View.GONE);
		}else{ //Localized Version
			messageText.setText(localize("52"));
			// A resource id of 0 removes the background image, leaving only the localized text.
			messageText.setBackgroundResource(0);  

			flamelayoutBtnLeft.setBackgroundResource(R.drawable.btn_kaiwabun_selected_e);
			flamelayoutBtnCentor.setBackgroundResource(R.drawable.btn_gakusyukoumoku_normal_e);
			flamelayoutBtnRight.setBackgroundResource(R.drawable.btn_traning_normal_e);

			flamelayoutBtnLeft_Text.setVisibility(View.VISIBLE);
			flamelayoutBtnCentor_Text.setVisibility(View.VISIBLE);
			flamelayoutBtnRight_Text.setVisibility(View.VISIBLE);

			flamelayoutBtnLeft_Text.setText(localize("77"));
			flamelayoutBtnCentor_Text.setText(localize("78"));
			flamelayoutBtnRight_Text.setText(localize("79"));

			convBtnSplit.setBackgroundResource(R.drawable.btn_talk_analyze_e);
			convBtnSplit_Text.setVisibility(View.VISIBLE);
			convBtnSplit_Text.setText(localize("56"));

			convBtnListen.setBackgroundResource(R.drawable.btn_talk_listen_e);
			convBtnListen_Text.setVisibility(View.VISIBLE);
			convBtnListen_Text.setText(localize("55"));

			convBtnMoveLearning.setBackgroundResource(R.drawable.btn_talk_learn_e);
			convBtnMoveLearning_Text.setVisibility(View.VISIBLE);
			convBtnMoveLearning_Text.setText(localize("57"));
		}
	}



	/**
	 * 機能：Back キーをクリックすると、この画面から LessonSelectionActivityを返してきます
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same path as the back button; returning true stops the
		// default handling from finishing the activity a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickBackBtn(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here means the completion listeners do not run, so both lines are set back to
		// normal type just below.
		stopPlayback();
		mikeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		yamadaText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}


	private void stopPlayback() {
		// 音声再生の停止
		if (player != null) {
			try {
				// Checks isPlaying first so stop is only called on a player that is playing.
				if (player.isPlaying()) {
					player.stop();
				}
				player.reset();
				player.release();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				// The field is cleared even if the player threw, so the next playBoth always
				// creates a new player.
				player = null;
			}
		}
	}
}
