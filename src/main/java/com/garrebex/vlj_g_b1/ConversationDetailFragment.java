/*
 * Drives one page of an animated Japanese sentence lesson: each word slides onto its picture in
 * turn while the sentence's audio plays, then the pictures stay on screen. bindViews and
 * setupDialogue fill the views for the dialogue chosen by the selected lesson and the page side.
 * On the visible page, onStart runs ImageLayoutTask, which waits for layout and then calls
 * startConversation and playAudio. startConversation starts one SpeechAnimationTask per word, and
 * the tasks take turns through the shared isReadyForSpeech and animatedCount fields. The static
 * isPaused flag and player are shared by every instance, so a pause or stop on one page halts
 * tasks and audio on both.
 */
package com.garrebex.vlj_g_b1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.nttls.vlj.g.b2.R;

/**
 * The fragment takes its context and side through its constructor; the side is kept in the
 * arguments too, for the no-argument constructor the system uses when it recreates the fragment.
 */
@SuppressLint("ValidFragment")
//会話画面フラグメント
public class ConversationDetailFragment extends Fragment {
	/**
	 * Read by every waiting speech task; when either flag is true the task returns null and no
	 * animation starts.
	 */
	public static boolean isStopped = false;
	public static boolean isPaused = false;
	/**
	 * Static, so both pages share one player and stopAudio can silence whichever page started it.
	 */
	private static MediaPlayer audioPlayer;

	private int side = 0;
	private Context context;

	//画面に要素
	private TextView[] japaneseViews;
	private TextView[] englishViews;

	/**
	 * Eight image slots; setupDialogue reorders this array so entry i holds the picture for word
	 * i.
	 */
	private ImageView[] characterImages;
	private ImageView tableDeImage;	//で
	private ImageView tableDe2Image;
	private ImageView tableToImage;	//と
	private ImageView tableTo2Image;
	private ImageView tableBackImage;
	private ImageView pictureImage;	//下の絵
	private TextView englishText;	//下の会話

	private int[] leftPositions;
	private int[] topPositions;
	private int[] dxOffsets;
	private int[] dyOffsets;
	/**
	 * Turn flag: cleared when a word's animation is built and set again only when its shrink step
	 * ends, so one word animates at a time.
	 */
	private boolean isReadyForSpeech = true;
	/**
	 * Count of words whose slide and shrink have both finished; the task for word i waits until
	 * this reaches i.
	 */
	private int animatedCount = 0;
	/**
	 * Set in bindViews to the lesson index times two plus side, so lesson 1 on the right page
	 * (side 1) gives 3, the fish and natto sentence.
	 */
	private int dialogueIndex;


	private int audioResId;//音声リソースID
	private ChapterProgress[] phrases;	//会話の項目

	/**
	 * Each word takes 600 ms to slide (animationDuration - stepDelay) and 100 ms to shrink, 700 ms
	 * in all, which is also when its picture starts fading in.
	 */
	private int animationDuration = 700;
	private int stepDelay = 100;

	/**
	 * One task per non-empty word, indexed like japaneseViews.
	 */
	private SpeechAnimationTask[] speechTasks;
	private ImageLayoutTask imageLayoutTask;
	private boolean wasPaused = false;

	// 発話アニメーションタスク
	private class SpeechAnimationTask extends AsyncTask<Void, Void, AnimationSet> {
		private int characterIndex = 0;

		private SpeechAnimationTask(int index) {
			characterIndex = index;
		}

		/**
		 * Returns null if it is not this word's turn or the view is already animating; otherwise
		 * it claims the turn and builds a set that doubles the text at once and slides it by the
		 * offsets stored for this index.
		 */
		private synchronized AnimationSet animateCharacter(final TextView textView, final int characterIndex, int textLength) {
			if (!isReadyForSpeech) {
				return null;
			}

			isReadyForSpeech = false;

			if (textView.getAnimation() != null) {
				return null;
			}

			final int left = leftPositions[characterIndex];
			final int top = topPositions[characterIndex];
			final int dx = dxOffsets[characterIndex];
			final int dy = dyOffsets[characterIndex];

			// Slide text onto its image
			final TranslateAnimation slideToImage = new TranslateAnimation(0.0f, dx, 0.0f, dy);
			slideToImage.setDuration(animationDuration - stepDelay);

			// Enlarge text immediately
			final ScaleAnimation enlarge = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			enlarge.setDuration(0);

			final AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(enlarge);
			animation.addAnimation(slideToImage);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					// Moves the view to where the slide left it, because the animation only moved
					// it visually.
					int finalLeft = left + dx;
					int finalTop = top + dy;
					textView.layout(finalLeft, finalTop, finalLeft + textView.getWidth(), finalTop + textView.getHeight());
					textView.setTextColor(Color.BLACK);
					textView.setVisibility(View.INVISIBLE);
					textView.setAnimation(null);

					ScaleAnimation shrink = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					shrink.setDuration(ConversationDetailFragment.this.stepDelay);
					shrink.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation2) {
							textView.setAnimation(null);
							// Handing back the turn and bumping the count here releases the task
							// for the next word.
							isReadyForSpeech = true;
							animatedCount++;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

					textView.startAnimation(shrink);
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationStart(Animation a) {
				}
			});

			return animation;
		}

		@Override
		protected AnimationSet doInBackground(Void... params) {
			// Polls every 10 ms until all earlier words have finished, so words run in index order
			// even though all tasks start together.
			while (animatedCount < characterIndex) {
				if (isStopped || isPaused)
					return null;
				SystemClock.sleep(10);
			}

			// A second wait covers the gap between the count rising and the turn flag being free.
			while (!isReadyForSpeech) {
				if (isStopped || isPaused)
					return null;
				SystemClock.sleep(10);
			}

			return animateCharacter(japaneseViews[characterIndex], characterIndex, japaneseViews[characterIndex].length());
		}

		@Override
		protected void onPostExecute(AnimationSet animation) {
			if (animation == null)
				return;

			// The word's text picks the picture target: "で" and "と" use the table images, "なっとう"
			// also fades in the table background.
			final boolean isNatto = japaneseViews[characterIndex].getText().equals("なっとう");
			final boolean isDe = japaneseViews[characterIndex].getText().equals("で");
			final boolean isTo = japaneseViews[characterIndex].getText().equals("と");

			// Puts the text back at its recorded position, one pixel lower, before the slide
			// starts from there.
			japaneseViews[characterIndex].layout(leftPositions[characterIndex], topPositions[characterIndex] + 1, leftPositions[characterIndex] + japaneseViews[characterIndex].getWidth(), topPositions[characterIndex] + 1 + japaneseViews[characterIndex].getHeight());
			japaneseViews[characterIndex].startAnimation(animation);

			// Fade in the matching image
			final ImageView characterImage = characterImages[characterIndex];
			// Fade begins 700 ms in, after the slide and shrink, and runs 200 ms; fill-after keeps
			// it opaque.
			AlphaAnimation tableFadein = new AlphaAnimation(0.0f, 1.0f);
			tableFadein.setStartOffset(animationDuration); // Start after the text has slid over
			tableFadein.setDuration(200);
			tableFadein.setFillEnabled(true);
			tableFadein.setFillAfter(true); // Make sure the destination is maintained as last
			tableFadein.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					// At fade end the picture is made visible outright, so it stays once the
					// animation is cleared.
					if (isTo) {
						tableToImage.setVisibility(View.INVISIBLE);
						tableTo2Image.setVisibility(View.VISIBLE);
					} else if (isDe) {
						(1 == characterIndex ? tableDeImage : tableDe2Image)
								.setVisibility(View.VISIBLE);
					} else if (isNatto) {
						characterImage.setVisibility(View.VISIBLE);

						AlphaAnimation natto2fadein = new AlphaAnimation(0.0f, 1.0f);
						natto2fadein.setDuration(200);
						natto2fadein.setFillEnabled(true);
						natto2fadein.setFillAfter(true); // Make sure the destination is maintained
						natto2fadein.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation anim) {
							}

							@Override
							public void onAnimationRepeat(Animation anim) {
							}

							@Override
							public void onAnimationEnd(Animation anim) {
								tableBackImage.setVisibility(View.VISIBLE);
							}
						});

						tableBackImage.startAnimation(natto2fadein);
					} else {
						characterImage.setVisibility(View.VISIBLE);
					}
					characterImage.setAnimation(null);
				}
			});

			// For "で" the slot depends on position: in "としょかん,で,..." it is word 1 and uses
			// tableDeImage; in "まいにち,どこ,で,..." it is word 2 and uses tableDe2Image.
			if (isDe) {
				(1 == characterIndex ? tableDeImage : tableDe2Image).startAnimation(tableFadein);
			} else if (isTo) {
				tableTo2Image.startAnimation(tableFadein);
			} else {
				characterImage.startAnimation(tableFadein);
			}
		}
	}

	// レイアウトが完了するまで待機して、会話アニメーションを開始
	private class ImageLayoutTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			// Wait for the character subviews' layouts to be ready
			for (int i = 0; i < characterImages.length; i++) {
				// Polls each image until its on-screen x is non-zero, taking zero as not yet laid
				// out; there is no sleep between polls.
				int[] location = new int[2];
				do {
					characterImages[i].getLocationOnScreen(location);
				} while (location[0] == 0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Start animation
			startConversation();
			// Audio and animation start together, only after layout, so captureLayout sees real
			// positions.
			playAudio();
		}
	}

	// システムが再生成するときのコンストラクタ。sideはonCreateViewで引数から戻す
	public ConversationDetailFragment() {
	}

	// コンストラクタ
	public ConversationDetailFragment(Context context, int side) {
		// The side is also stored in the arguments so onCreateView can read it back when the
		// system recreates the fragment with the no-argument constructor.
		this.side = side;
		this.context = context;
		Bundle args = new Bundle();
		args.putInt("side", side);
		setArguments(args);
	}

	// 実行中のタスクを取り消す
	private void cancelTasks() {
		// cancel(true) keeps each task's onPostExecute from running, so a cancelled task starts no
		// animation; the array slots are cleared afterwards.
		if (speechTasks != null) {
			for (int i = 0; i < speechTasks.length; i++) {
				if (speechTasks[i] != null) {
					speechTasks[i].cancel(true);
					speechTasks[i] = null;
				}
			}
		}

		if (imageLayoutTask != null) {
			imageLayoutTask.cancel(true);
			imageLayoutTask = null;
		}
	}

	// 画面を初期化
	private void resetViews() {
		// Reset images
		for (int i = 0; i < characterImages.length; i++) {
			characterImages[i].setVisibility(View.INVISIBLE);
		}
		tableBackImage.setVisibility(View.INVISIBLE);
		tableDeImage.setVisibility(View.INVISIBLE);
		tableDe2Image.setVisibility(View.INVISIBLE);

		// Reset table
		if (3 == dialogueIndex) {//「と」を使う会話
			tableToImage.setVisibility(View.INVISIBLE);
			tableTo2Image.setVisibility(View.INVISIBLE);
		}else{
			tableToImage.setVisibility(View.GONE);
			tableTo2Image.setVisibility(View.GONE);
		}
	}

	//一時停止前の表示を復元する
	private void restoreAnimations() {
		// Dialogues 0 to 2 only need their picture slots shown again: five slots for 0 and 2,
		// three for 1.
		if (2 >= dialogueIndex) {
			int count = 0;
			//每問の写真は何枚か
			switch (dialogueIndex) {
				case 0: // どこへ行きましたか？(けさ、どこへ行きましたか？)
				case 2: // 何を食べましたか？(きのう、なにを食べましたか？)
					count = 5;
					break;
				case 1: // (コンビニへ行きました。)
					count = 3;
					break;
			}

			for (int i = 0; i < count; i++) {
				characterImages[i].setVisibility(View.VISIBLE);
			}
			return;
		}

		//fadeinの効果を作る
		AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
		// A zero-length fade puts the table images straight into their final, fully shown state.
		fadein.setDuration(0); // Complete the animation immediately

		ImageView table;
		// 3. (さかなとなっとうをたべました)
		// 4. どこで勉強しますか？(まいにち、どこで勉強しますか？)
		// 5. (としょかんで勉強します)
		switch (dialogueIndex) {
			// Slot 1 is skipped because "と" is shown by the table image; slot 2 ("なっとう") also
			// needs the table background.
			case 3:
				characterImages[0].setVisibility(View.VISIBLE);
				characterImages[2].setVisibility(View.VISIBLE);
				characterImages[3].setVisibility(View.VISIBLE);
				characterImages[4].setVisibility(View.VISIBLE);
				tableBackImage.clearAnimation();
				tableTo2Image.clearAnimation();
				tableBackImage.setAnimation(null);
				tableTo2Image.setAnimation(null);
				tableBackImage.startAnimation(fadein);
				tableTo2Image.startAnimation(fadein);
				tableBackImage.setVisibility(View.VISIBLE);
				table = tableTo2Image;
				break;
			// Slot 2 holds "で", shown by tableDe2Image instead.
			case 4:
				characterImages[0].setVisibility(View.VISIBLE);
				characterImages[1].setVisibility(View.VISIBLE);
				characterImages[3].setVisibility(View.VISIBLE);
				characterImages[4].setVisibility(View.VISIBLE);
				tableDe2Image.clearAnimation();
				tableDe2Image.setAnimation(null);
				tableDe2Image.startAnimation(fadein);
				table = tableDe2Image;
				break;
			// Dialogue 5 has three words; slot 1 is "で", shown by tableDeImage.
			case 5:
				characterImages[0].setVisibility(View.VISIBLE);
				characterImages[2].setVisibility(View.VISIBLE);
				tableDeImage.clearAnimation();
				tableDeImage.setAnimation(null);
				tableDeImage.startAnimation(fadein);
				table = tableDeImage;
				break;
			default:
				return;
		}

		table.setVisibility(View.VISIBLE);
	}

	// 指定された音声ファイルを再生する。
	private void playAudio() {
		// Any earlier player is released before a new one is created from audioResId with the
		// application context.
		if (audioPlayer != null) audioPlayer.release();
		else audioPlayer = new MediaPlayer();
		audioPlayer = MediaPlayer.create(context.getApplicationContext(), audioResId);
		// On completion the player is reset and the replay control enabled again.
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				audioPlayer.reset();
				ConversationDetailActivity.setReplayEnabled(true);
			}
		});
		audioPlayer.start();
		// Replay stays disabled while the audio plays.
		ConversationDetailActivity.setReplayEnabled(false);
	}

	//画面のViewオブジェクトを変数に代入し、次ボタンを押すと、画面をフリッピングする
	private void bindViews(View rootView) {
		// Find UI elements
		int[] textIds = new int[]{
				R.id.item1,
				R.id.item2,
				R.id.item3,
				R.id.item4,
				R.id.item5
		};

		int[] textCopyIds = new int[]{
				R.id.item1_copy,
				R.id.item2_copy,
				R.id.item3_copy,
				R.id.item4_copy,
				R.id.item5_copy
		};
		// Slot order matters: setupDialogue swaps entries by the index from each phrase's
		// getAnswered(), so that index picks the layout slot.
		int[] imageIds = new int[]{
				R.id.table11,
				R.id.table21,
				R.id.table41,
				R.id.table51,
				R.id.table12,
				R.id.table22,
				R.id.table42,
				R.id.table52,
		};

		japaneseViews = new TextView[textIds.length];
		englishViews = new TextView[textCopyIds.length];
		characterImages = new ImageView[imageIds.length];
		for (int i = 0; i < textIds.length; i++) {
			japaneseViews[i] = (TextView) rootView.findViewById(textIds[i]);
			englishViews[i] = (TextView) rootView.findViewById(textCopyIds[i]);
		}
		for (int i = 0; i < imageIds.length; i++) {
			characterImages[i] = (ImageView) rootView.findViewById(imageIds[i]);
		}

		tableDeImage = (ImageView) rootView.findViewById(R.id.tableDE);
		tableDe2Image = (ImageView) rootView.findViewById(R.id.tableDE2);
		tableToImage = (ImageView) rootView.findViewById(R.id.tableTO);
		tableTo2Image = (ImageView) rootView.findViewById(R.id.tableTO2);
		tableBackImage = (ImageView) rootView.findViewById(R.id.tableBack);
		pictureImage = (ImageView) rootView.findViewById(R.id.fconvDetImgPicture);
		englishText = (TextView) rootView.findViewById(R.id.fconvDetTxtEnglish);
		// 次ボタンを押すと、画面をフリッピングする。
		ImageButton btn = (ImageButton) rootView.findViewById(side == 0 ? R.id.fconvDetImageBtnNext : R.id.fconvDetImageBtnPrev);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Audio is stopped before the page changes so it does not run on under the other
				// page.
				stopAudio();
				ConversationDetailActivity.viewPager.arrowScroll(side == 0 ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
			}
		});

		// Get lesson index
		dialogueIndex = (GrammarSelectionActivity.selectedLessonIndex * 2 + side);
		// Initialize views
		setupDialogue(dialogueIndex);
	}

	// 人物のイメージがビジブルかどうかを設置する
	private void setCharacterVisibility(int visibility) {
		for (int i = 0; i < characterImages.length; i++) {
			characterImages[i].setVisibility(visibility);
		}
	}

	// 音声内容などを停止する
	public static void stopAudio() {
		// reset() stops playback but keeps the player, which playAudio releases on the next call.
		if (audioPlayer != null) {
			audioPlayer.reset();
		}
	}


	// 従たる会話図などのViewオブジェクトの位置をセットする
	private void captureLayout(int count) {
		// Positions are captured once and kept, unless a pause has been flagged, since later
		// layout passes can move the text views.
		if (leftPositions == null
				|| topPositions == null
				|| dxOffsets == null
				|| dyOffsets == null
				|| true == isPaused
				) {
			leftPositions = new int[count];
			topPositions = new int[count];
			// Offset arrays are sized for nine entries, more than the five words filled in the
			// loop.
			dxOffsets = new int[9];
			dyOffsets = new int[9];

			for (int i = 0; i < japaneseViews.length; i++) {
				leftPositions[i] = japaneseViews[i].getLeft();
				topPositions[i] = japaneseViews[i].getTop();

				// Calculate offsets from final position
				if (i < characterImages.length && null != characterImages) {
					int[] location1 = new int[2];
					int[] location2 = new int[2];

					japaneseViews[i].getLocationInWindow(location1);
					//「と」は別の位置
					(japaneseViews[i].getText().equals("と") ? tableToImage : characterImages[i]).getLocationInWindow(location2);

					// Offset view slide from center
					int subViewWidthOffset = (characterImages[i].getWidth() - japaneseViews[i].getWidth()) / 2;
					int subViewHeightOffset = (characterImages[i].getHeight() - japaneseViews[i].getHeight()) / 2;
					dxOffsets[i] = location2[0] - location1[0] + subViewWidthOffset;
					dyOffsets[i] = location2[1] - location1[1] + subViewHeightOffset;
				} else {
					dxOffsets[i] = 0;
					dyOffsets[i] = 0;
				}
			}
		}
	}

	// 会話を設置する
	private void setupDialogue(int index) {
		// All five words are cleared first so a shorter dialogue leaves no text from a longer one.
		for (int i = 0; i < japaneseViews.length; i++) {
			japaneseViews[i].setText("");
			englishViews[i].setText("");
		}
		switch (index) {
			case 0:
				// どこへ行きましたか？(けさ、どこへ行きましたか？)
				String[] items = "けさ,どこ,へ,いきました,か".split(",", -1);
				// Each entry's getAnswered() is used as the picture slot and getTotal() as the
				// drawable to show there.
				phrases = new ChapterProgress[]{
						new ChapterProgress(index, 0, items[0], 0, R.drawable.img_conversation_detail_kesa),
						new ChapterProgress(index, 1, items[1],4, R.drawable.img_conversation_detail_doko),
						new ChapterProgress(index, 2, items[2], 5, R.drawable.img_conversation_detail_he),
						new ChapterProgress(index, 3, items[3],  6, R.drawable.img_conversation_detail_ikimashita),
						new ChapterProgress(index, 4, items[4], 7, R.drawable.img_conversation_detail_ka),
				};

				pictureImage.setImageResource(R.drawable.img_kaiwabun_rinsan);
				englishText.setText("Where did you go this morning?");
				audioResId = R.raw.talk_01_01;
				break;
			case 1:
				// (コンビニへ行きました。)
				String[] item2 = "コンビニ,へ,いきました".split(",", -1);
				phrases = new ChapterProgress[]{
						new ChapterProgress(index, 0, item2[0],  0, R.drawable.img_conversation_detail_konbini),
						new ChapterProgress(index, 1, item2[1], 1, R.drawable.img_conversation_detail_he),
						new ChapterProgress(index, 2, item2[2], 2, R.drawable.img_conversation_detail_ikimashita),
				};
				pictureImage.setImageResource(R.drawable.img_kaiwabun_marisan);
				englishText.setText("I went to the convenience store.");
				audioResId = R.raw.talk_01_02;
				break;
			case 2:
				// 何を食べましたか？(きのう、なにを食べましたか？)
				String[] item3 = "きのう,なに,を,たべました,か".split(",", -1);
				phrases = new ChapterProgress[]{
						new ChapterProgress(index, 0, item3[0],  0, R.drawable.img_conversation_detail_kinou),
						new ChapterProgress(index, 1, item3[1], 4, R.drawable.img_conversation_detail_nani),
						new ChapterProgress(index, 2, item3[2], 5, R.drawable.img_conversation_detail_wo),
						new ChapterProgress(index, 3, item3[3],  6, R.drawable.img_conversation_detail_tabemashita),
						new ChapterProgress(index, 4, item3[4], 7, R.drawable.img_conversation_detail_ka),
				};
				pictureImage.setImageResource(R.drawable.img_kaiwabun_yamadasan);
				englishText.setText("What did you eat yesterday?");
				audioResId = R.raw.talk_02_01;
				break;
			case 3:
				// (さかなとなっとうをたべました)
				String[] item4 = "さかな,と,なっとう,を,たべました".split(",", -1);
				phrases = new ChapterProgress[]{
						new ChapterProgress(0, 0, item4[0],  0, R.drawable.jyubako_detail_2a_2),
						new ChapterProgress(0, 1, item4[1], 1, R.drawable.jyubako_detail_2a_3),
						new ChapterProgress(0, 2, item4[2], 4, R.drawable.jyubako_detail_2a_4),
						new ChapterProgress(0, 3, item4[3],  5, R.drawable.img_conversation_detail_wo),
						new ChapterProgress(0, 4, item4[4], 6, R.drawable.img_conversation_detail_tabemashita),
				};
				// Dialogue 3 needs the "と" table views in the layout before positions are
				// captured.
				tableToImage.setVisibility(View.INVISIBLE);
				tableTo2Image.setVisibility(View.INVISIBLE);
				pictureImage.setImageResource(R.drawable.img_kaiwabun_nakamurasan);
				englishText.setText("I ate fish and natto.");
				audioResId = R.raw.talk_02_02;
				break;
			case 4:
				// どこで勉強しますか？(まいにち、どこで勉強しますか？)
				String[] item5 = "まいにち,どこ,で,べんきょうします,か".split(",", -1);
				phrases = new ChapterProgress[]{
						new ChapterProgress(0, 0, item5[0],  0, R.drawable.img_conversation_detail_mainichi),
						new ChapterProgress(0, 1, item5[1], 4, R.drawable.img_conversation_detail_doko),
						new ChapterProgress(0, 2, item5[2], 5, R.drawable.img_conversation_detail_de),
						new ChapterProgress(0, 3, item5[3], 6, R.drawable.img_conversation_detail_benkyoushimasu),
						new ChapterProgress(0, 4, item5[4],  7, R.drawable.img_conversation_detail_ka),
				};

				pictureImage.setImageResource(R.drawable.img_kaiwabun_annasan);
				englishText.setText("Where do you study everyday?");
				audioResId = R.raw.talk_03_01;

				break;
			case 5:
				// (としょかんで勉強します)
				String[] item6 = "としょかん,で,べんきょうします".split(",", -1);
				phrases = new ChapterProgress[]{
						new ChapterProgress(0, 0, item6[0],  0, R.drawable.img_conversation_detail_toshokan),
						new ChapterProgress(0, 1, item6[1], 1, R.drawable.img_conversation_detail_de),
						new ChapterProgress(0, 2, item6[2], 2, R.drawable.img_conversation_detail_benkyoushimasu),
				};

				pictureImage.setImageResource(R.drawable.img_kaiwabun_marisan);
				englishText.setText("I study in the library.");
				audioResId = R.raw.talk_03_02;
				break;
		}
		// Stops at the first phrase with no title; later text views stay empty, which
		// startConversation also treats as the end.
		for (int i = 0; i < phrases.length; i++) {
			if (phrases[i].getTitle() == null || phrases[i].getTitle().equals("")) break;
			japaneseViews[i].setText(phrases[i].getTitle());
			englishViews[i].setText(phrases[i].getTitle());
			// 項目の画像を指定位置と入れ替える
			ImageView tmp_image = characterImages[i];
			// Swaps are done in order on the already changed array; in dialogue 0, word 1 takes
			// slot 4 (table12) and word 2 takes slot 5 (table22).
			characterImages[i] = characterImages[phrases[i].getAnswered()];
			characterImages[phrases[i].getAnswered()] = tmp_image;
			// After the swap, entry i is the view that was at the answered slot, and it gets this
			// phrase's drawable.
			characterImages[i].setImageResource(phrases[i].getTotal());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null context means the no-argument constructor was used, so the context comes from the
		// activity and the side from the arguments.
		if (context == null) {
			context = getActivity();
			side = getArguments().getInt("side");
		}
		// Setup view hierarchy
		View rootView = inflater.inflate(side == 0 ? R.layout.fragment_conversation_detail_left : R.layout.fragment_conversation_detail_right, null);
		// Binding runs here on every view creation, which also sets the dialogue for the side.
		bindViews(rootView);

		return rootView;
	}

	//会話アニメーションを開始する
	public void startConversation() {
		// Reset animation state
		cancelTasks();
		// Any running tasks and audio are stopped first so a restart does not overlap the previous
		// run.
		stopAudio();
		resetViews();
		// Must run after resetViews and before the tasks start, since each task reads the captured
		// positions and offsets.
		captureLayout(japaneseViews.length);

		// Both turn fields are reset so the task for word 0 can start at once.
		isReadyForSpeech = true;
		animatedCount = 0;

		speechTasks = new SpeechAnimationTask[japaneseViews.length];
		for (int i = 0; i < japaneseViews.length; i++) {
			// An empty text marks the end of the dialogue's words.
			if (japaneseViews[i].getText().equals("")) break;
			speechTasks[i] = new SpeechAnimationTask(i);
			speechTasks[i].execute();
		}
	}

	/**
	 * Puts every word back at its captured start position, visible and in the lesson blue; views
	 * are reset only when not resuming from a pause.
	 */
	public void relayout() {
		if (!wasPaused) {
			resetViews();
		}

		// Relayout text views
		try {
			for (int i = 0; i < japaneseViews.length; i++) {
				// Before captureLayout has run, leftPositions is null and this throws; the catch
				// leaves the views as they are.
				japaneseViews[i].layout(leftPositions[i], topPositions[i], leftPositions[i] + japaneseViews[i].getWidth(), topPositions[i] + japaneseViews[i].getHeight());
				japaneseViews[i].setVisibility(View.VISIBLE);
				japaneseViews[i].setTextColor(Color.rgb(71, 179, 215));
			}
		} catch (NullPointerException e) {
			// 位置がまだ記録されていない場合
		}
	}

	//表示中のページならアニメーションを開始し、そうでなければ画像を非表示にする
	@Override
	public void onStart() {
		super.onStart();

		// isPaused stays true while tasks are cancelled, so any task still waiting gives up
		// instead of starting an animation.
		isPaused = true;

		cancelTasks();
		stopAudio();

		// Only the page last shown (lastPage equals side) animates, and only on a fresh start;
		// after a pause onResume restores the pictures instead.
		if (ConversationDetailActivity.lastPage == side && !wasPaused) {
			//会話アニメーションを開始する
			imageLayoutTask = new ImageLayoutTask();
			imageLayoutTask.execute();
		} else setCharacterVisibility(View.INVISIBLE);

		// Cleared after the ImageLayoutTask is started, so the speech tasks created later can wait
		// normally.
		isPaused = false;
	}

	//テキストの位置を戻し、停止していた場合は表示を復元する
	@Override
	public void onResume() {
		super.onResume();

		// Text must be back in place before restoreAnimations shows the pictures.
		relayout();

		if (wasPaused) {
			restoreAnimations();
		}

		// Cleared so a later onStart with no pause between starts the animation again.
		wasPaused = false;
	}

	//すべてのアニメーションを停止して（クリア）
	@Override
	public void onPause() {
		super.onPause();

		// Setting isPaused makes every waiting speech task give up. Setting wasPaused makes the
		// next onResume() call restore the images instead of resetting them.
		isPaused = true;

		// Tasks are cancelled before animations are cleared so none start another animation
		// afterwards.
		cancelTasks();
		// Clearing and then setting null removes both the running animation and its stored
		// reference from each table image.
		tableDeImage.clearAnimation();
		tableDe2Image.clearAnimation();
		tableToImage.clearAnimation();
		tableTo2Image.clearAnimation();
		tableBackImage.clearAnimation();

		tableDeImage.setAnimation(null);
		tableDe2Image.setAnimation(null);
		tableToImage.setAnimation(null);
		tableTo2Image.setAnimation(null);
		tableBackImage.setAnimation(null);

		stopAudio();
		// Reset views to their origin
		relayout();

		// Set last so relayout above still resets the views for this pause.
		wasPaused = true;
	}
}
