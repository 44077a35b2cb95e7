/*
 * Runs a six-step sliding-image lesson on a grid of two rows of three images. Each shuffle tap
 * redraws the images, example text and count image for the current step, animates the images to
 * new positions and moves stepIndex on, wrapping from 5 back to 0. The play button plays the
 * tutorial sound for stepIndex and keeps both buttons dimmed and disabled until playback ends.
 * Both buttons stay disabled until the try button hides the covering overlay and balloon. Movement
 * distances come from computeOffsets, which reads getTop() values and so needs laid-out views;
 * until it runs every shift is 0 and nothing moves.
 */
package com.garrebex.vlj_common.ezoeshiki;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.FrameButtonPlus;

public class HierarchicalStructureFragment extends BaseFragment {
	/**
	 * Each onCreateView fills all three entries of both arrays with its own views.
	 */
	private ImageView[] topImages = new ImageView[3];
	private ImageView[] bottomImages = new ImageView[3];
	private ImageView countImage;
	private TextView exampleText;
	/**
	 * Named handles to the same six views held in the arrays; computeOffsets reads the three top
	 * ones.
	 */
	private ImageView topLeftImage;
	private ImageView bottomLeftImage;
	private ImageView topMiddleImage;
	private ImageView bottomMiddleImage;
	private ImageView topRightImage;
	private ImageView bottomRightImage;
	private ImageView shuffleButton;
	private ImageView playButton;

	private MediaPlayer soundPlayer;

	/**
	 * Indexed by stepIndex (0 to 5), in step with countImageIds and tutorialSoundIds, so all three
	 * arrays must keep six entries.
	 */
	private int[] exampleTextIds = {
			jp.co.nttls.vlj.g.b2.R.string.example1, jp.co.nttls.vlj.g.b2.R.string.example2,
			jp.co.nttls.vlj.g.b2.R.string.example3, jp.co.nttls.vlj.g.b2.R.string.example4,
			jp.co.nttls.vlj.g.b2.R.string.example5, jp.co.nttls.vlj.g.b2.R.string.example0 };

	private int[] countImageIds = {
			jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_2, jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_3,
			jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_4, jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_5,
			jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_6, jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_count_1 };

	private int[] tutorialSoundIds = {
			jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial1, jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial2,
			jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial3, jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial4,
			jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial5, jp.co.nttls.vlj.g.b2.R.raw.jyubako_tutorial6 };

	/**
	 * Vertical pixel distances between the top row's three slots, passed as offsetY to
	 * animateView; they stay 0 until computeOffsets fills them.
	 */
	private int shiftLeftToRight = 0;
	private int shiftMiddleToRight = 0;
	private int shiftRightToLeft = 0;
	private int shiftMiddleToLeft = 0;
	/**
	 * Step whose images showImagesForStep draws; advanceAnimation moves it forward and resets it
	 * to 0 after step 5, so it stays within 0..5.
	 */
	private int stepIndex = 0;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the shuffle worker posts
	 * advanceAnimation through it so the view changes run on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Held so that onPause can cancel it through cancelAnimationTask.
	 */
	private DelayedAdvanceTask animationTask;
	/**
	 * Set after the first full cycle; until then step 0 keeps the drawables from the layout
	 * instead of setting its own.
	 */
	private boolean cycleWrapped = false;
	/**
	 * Makes computeOffsets run its body only on its first call.
	 */
	private boolean offsetsComputed = false;
	private boolean trialStarted = false;

	// ボタン制御:無効
	private void dimControls() {
		// setAlpha(int) takes 0 to 255, so 60 shows the disabled buttons at roughly a quarter
		// opacity.
		shuffleButton.setAlpha(60);
		shuffleButton.setEnabled(false);
		playButton.setAlpha(60);
		playButton.setEnabled(false);
	}

	// 指定画像を表示
	private void showImagesForStep() {
		// Cuts off any tutorial sound so it does not keep playing over a different step.
		stopSound();
		Logger.log("changeAnimationInit mCount : " + stepIndex);
		switch (stepIndex) {
		case 0:
			// Only after a wrap does step 0 set its images; on the very first pass the layout's
			// own drawables are kept.
			if (cycleWrapped) {
				topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);
				topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);
				topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);
				bottomImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
				bottomImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
				// In each step one bottom cell is hidden; animateView moves hidden views straight
				// to their end position without animating.
				bottomImages[0].setVisibility(View.INVISIBLE);
				bottomImages[1].setVisibility(View.VISIBLE);
				bottomImages[2].setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);
			topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);
			topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);
			bottomImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
			bottomImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
			bottomImages[0].setVisibility(View.INVISIBLE);
			bottomImages[1].setVisibility(View.VISIBLE);
			bottomImages[2].setVisibility(View.VISIBLE);
			break;
		case 2:
			topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);
			topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);
			topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);

			bottomImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
			bottomImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
			bottomImages[0].setVisibility(View.VISIBLE);
			bottomImages[1].setVisibility(View.INVISIBLE);
			bottomImages[2].setVisibility(View.VISIBLE);
			break;
		case 3:
			topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);
			topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);
			topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);

			bottomImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
			bottomImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
			bottomImages[0].setVisibility(View.VISIBLE);
			bottomImages[1].setVisibility(View.VISIBLE);
			bottomImages[2].setVisibility(View.INVISIBLE);
			break;
		case 4:
			topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);
			topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);
			topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);

			bottomImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
			bottomImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
			bottomImages[0].setVisibility(View.VISIBLE);
			bottomImages[1].setVisibility(View.INVISIBLE);
			bottomImages[2].setVisibility(View.VISIBLE);
			break;
		case 5:
			topImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_bus);
			topImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_gakkou);
			topImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_ashita);

			bottomImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_de);
			bottomImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_he);
			bottomImages[0].setVisibility(View.VISIBLE);
			bottomImages[1].setVisibility(View.VISIBLE);
			bottomImages[2].setVisibility(View.INVISIBLE);
			break;
		}
		// Runs for every step, including an unwrapped step 0, so the text and count image always
		// match stepIndex.
		exampleText.setText(getString(exampleTextIds[stepIndex]));
		countImage.setImageResource(countImageIds[stepIndex]);
	}

	// アニメーション開始
	private void advanceAnimation() {
		Logger.log("changeAnimation mCount : " + (stepIndex + 1));
		// Post-increment: the switch picks the movement for the step just shown while stepIndex
		// already names the next one; for example, a shuffle at step 2 runs case 2 and leaves
		// stepIndex at 3.
		switch (stepIndex++) {
		case 0:
			// Moves are vertical only: offsetX is always 0 and offsetY is one of the
			// computeOffsets distances.
			animateView(topImages[1], 0, shiftMiddleToRight);
			animateView(bottomImages[1], 0, shiftMiddleToRight);
			animateView(topImages[2], 0, shiftMiddleToLeft);
			animateView(bottomImages[2], 0, shiftMiddleToLeft);
			break;

		case 1:
			animateView(topImages[0], 0, shiftMiddleToRight);
			animateView(bottomImages[0], 0, shiftMiddleToRight);

			animateView(topImages[1], 0, shiftMiddleToLeft);
			animateView(bottomImages[1], 0, shiftMiddleToLeft);
			break;

		case 2:
			animateView(topImages[1], 0, shiftMiddleToRight);
			animateView(bottomImages[1], 0, shiftMiddleToRight);

			animateView(topImages[2], 0, shiftMiddleToLeft);
			animateView(bottomImages[2], 0, shiftMiddleToLeft);
			break;

		case 3:
			animateView(topImages[0], 0, shiftLeftToRight);
			animateView(bottomImages[0], 0, shiftLeftToRight);

			animateView(topImages[1], 0, shiftMiddleToLeft);
			animateView(bottomImages[1], 0, shiftMiddleToLeft);

			animateView(topImages[2], 0, shiftMiddleToLeft);
			animateView(bottomImages[2], 0, shiftMiddleToLeft);
			break;

		case 4:
			animateView(topImages[1], 0, shiftMiddleToRight);
			animateView(bottomImages[1], 0, shiftMiddleToRight);

			animateView(topImages[2], 0, shiftMiddleToLeft);
			animateView(bottomImages[2], 0, shiftMiddleToLeft);
			break;

		case 5:
			animateView(topImages[0], 0, shiftMiddleToRight);
			animateView(bottomImages[0], 0, shiftMiddleToRight);

			animateView(topImages[1], 0, shiftMiddleToRight);
			animateView(bottomImages[1], 0, shiftMiddleToRight);

			animateView(topImages[2], 0, shiftRightToLeft);
			animateView(bottomImages[2], 0, shiftRightToLeft);
			// Replaces the post-increment's 6 so the arrays stay in range; cycleWrapped then makes
			// step 0 set its images.
			stepIndex = 0;
			cycleWrapped = true;
			break;
		default:
			break;
		}
	}

	/**
	 * A view keeps its Animation until animateView's end callback clears it, so a non-null one on
	 * any of the six views means a move is still running.
	 */
	private boolean allAnimationsFinished() {
		for (int i = 0; i < 3; i++) {
			if (topImages[i].getAnimation() != null || bottomImages[i].getAnimation() != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * cancel(true) interrupts the task's sleep, and a cancelled AsyncTask never reaches
	 * onPostExecute, so the pending advance is dropped.
	 */
	private void cancelAnimationTask() {
		if (animationTask != null) {
			animationTask.cancel(true);
			animationTask = null;
		}
	}

	private void playTutorialSound() {
		stopSound();
		dimControls();

		// Uses stepIndex as it stands, which a shuffle has already moved past the step whose text
		// is shown; after a shuffle that showed step 2, this plays tutorialSoundIds[3].
		soundPlayer = MediaPlayer.create(getActivity(), tutorialSoundIds[stepIndex]);
		// The buttons come back only when playback completes, or in onPause() once the trial has
		// started.
		soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				enableControls();
			}
		});
		soundPlayer.start();
	}

	// ボタン制御:有効
	private void enableControls() {
		// Restores full opacity (255) along with the enabled state.
		shuffleButton.setAlpha(255);
		shuffleButton.setEnabled(true);
		playButton.setAlpha(255);
		playButton.setEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(jp.co.nttls.vlj.g.b2.R.layout.fragment_hierarchical_structure, null);

		// アニメーション対象のものをグローバル変数に格納
		topLeftImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg00);
		topMiddleImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg01);
		topRightImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg02);
		bottomLeftImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg10);
		bottomMiddleImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg11);
		bottomRightImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImg12);
		// Slots 0, 1 and 2 are the left, middle and right images; the cases in showImagesForStep
		// and advanceAnimation rely on this order.
		topImages[0] = topLeftImage;
		topImages[1] = topMiddleImage;
		topImages[2] = topRightImage;
		bottomImages[0] = bottomLeftImage;
		bottomImages[1] = bottomMiddleImage;
		bottomImages[2] = bottomRightImage;

		exampleText = (TextView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strTxtExample);

		playButton = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strBtnPlay);
		// Both buttons start disabled; the try button's listener enables them.
		playButton.setEnabled(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playTutorialSound();
			}
		});

		shuffleButton = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strBtnShuffle);
		shuffleButton.setEnabled(false);
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a running move are ignored, so a step cannot be skipped
				// mid-animation.
				if (allAnimationsFinished()) {
					showImagesForStep();
					// The 10 ms sleep runs off the UI thread, then advanceAnimation is posted back
					// through handler, so the new images are set in one UI-thread turn and the
					// move starts in a later one.
					new Thread(new Runnable() {
						@Override
						public void run() {
							SystemClock.sleep(10);
							handler.post(new Runnable() {
								@Override
								public void run() {
									advanceAnimation();
								}
							});
						}
					}).start();
				}
			}
		});

		// 下のビューへのタップを遮る
		ImageView dummyImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImgDummy);
		dummyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		FrameLayout baloon = (FrameLayout) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImgBaloon);
		// 下のビューへのタップを遮る
		baloon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final FrameButtonPlus tryButton = (FrameButtonPlus) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strBtnTry);
		tryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets onPause() re-enable the buttons later; before this tap they stay disabled.
				trialStarted = true;
				playButton.setEnabled(true);
				shuffleButton.setEnabled(true);
				dummyImage.setVisibility(View.GONE);
				tryButton.setVisibility(View.GONE);
				baloon.setVisibility(View.GONE);
			}
		});

		countImage = (ImageView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strImgCount);

		// 図のFrame背景の言語切り替え
		final LinearLayout imgLayout = (LinearLayout) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strLayoutImage);
		int imgId = jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_waku_en;
		// Any lang other than "ja", including a missing one, keeps the English frame;
		// getArguments() must be non-null here and below.
		if ("ja".equals(this.getArguments().getString("lang"))) {
			imgId = jp.co.nttls.vlj.g.b2.R.drawable.img_kouzou_waku_ja;
		}
		imgLayout.setBackgroundResource(imgId);

		// ラベルの表示
		final TextView labelTextView = (TextView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strTxtLabel);

		// 吹き出し内のテキスト表示
		final TextView baloonTextView = (TextView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.baloonTextView);
		baloonTextView.setText(this.getArguments().getString("baloonText"));

		// 吹き出し内のテキストを右寄せ
		SharedPreferences pref = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE);
		// Reads the chosen language from the "grammer" preferences, falling back to the device
		// locale's language; only "ar" right-aligns the balloon text.
		int baloonGravity = "ar".equals(pref.getString("select_lang", LocaleProvider.getLocale().getLanguage()))
				? Gravity.RIGHT : Gravity.LEFT;

		baloonTextView.setGravity(baloonGravity);
		labelTextView.setText(this.getArguments().getString("strTxt"));

		// 英文の訳を対応
		final TextView translationTextView = (TextView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.textView1);
		// A missing "translation" argument shows as "( null)", because string concatenation prints
		// null.
		translationTextView.setText("( " + this.getArguments().getString("translation") + ")");

		// 試行ボタンのテキスト
		final TextView tryTxtView = (TextView) view.findViewById(jp.co.nttls.vlj.g.b2.R.id.strBtnTryTextView);
		tryTxtView.setText(this.getArguments().getString("strBtnTry"));

		return view;
	}

	/**
	 * Does nothing when there is no player, so showImagesForStep, playTutorialSound and onPause
	 * can all call it at any time.
	 */
	public void stopSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer.reset();
			// 再生のたびに新しいプレイヤーを作るので、止めたものは解放する
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	/**
	 * Moves a view by (offsetX, offsetY) from its current layout position with a 300 ms
	 * translation, then lays it out at the end point so later getTop and getLeft calls see the new
	 * spot.
	 */
	protected void animateView(final View view, final int offsetX, final int offsetY) {

		// A view that is still moving is skipped, so its running move is not restarted.
		if (view.getAnimation() != null) {
			return;
		}

		// Example: a view with top 100 and offsetY -101 animates from y 100 to y -1 and is finally
		// laid out with top -1.
		final int fromYDelta = view.getTop();
		final int fromXDelta = view.getLeft();
		final int endX = fromXDelta + offsetX;
		final int endY = fromYDelta + offsetY;

		TranslateAnimation anim = new TranslateAnimation(fromXDelta, endX, fromYDelta, endY);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				view.layout(endX, endY, endX + view.getWidth(), endY + view.getHeight());
				view.setAnimation(null);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		anim.setDuration(300);

		// Placing the view at the origin makes the animation's absolute from and to values its
		// on-screen positions, starting where the view already was.
		view.layout(0, 0, view.getWidth(), view.getHeight());
		if (view.getVisibility() == View.VISIBLE) {
			Logger.log("animation : ON");
			view.startAnimation(anim);
		} else {
			Logger.log("animation : OFF");
			// Hidden views skip the animation but still move, so their positions change along with
			// the visible ones.
			view.layout(endX, endY, endX + view.getWidth(), endY + view.getHeight());
			view.setAnimation(null);
		}
	}

	/**
	 * Derives the four shifts from the top coordinates of the top row. Example: tops of 0, 100 and
	 * 200 for left, middle and right give shiftLeftToRight 201, shiftMiddleToRight 100,
	 * shiftRightToLeft -200 and shiftMiddleToLeft -101.
	 */
	public void computeOffsets(boolean force) {
		if (!offsetsComputed) {
			shiftLeftToRight = (topRightImage.getTop() - topLeftImage.getTop()) + 1;
			shiftMiddleToRight = topRightImage.getTop() - topMiddleImage.getTop();
			shiftRightToLeft = topLeftImage.getTop() - topRightImage.getTop();
			shiftMiddleToLeft = (topLeftImage.getTop() - topMiddleImage.getTop()) - 1;
			offsetsComputed = true;
		}
	}

	/**
	 * Waits 20 ms off the UI thread, then calls advanceAnimation on the UI thread in
	 * onPostExecute; fragment must be set before execute.
	 */
	private class DelayedAdvanceTask extends AsyncTask<Void, Void, Void> {
		HierarchicalStructureFragment fragment;

		@Override
		protected Void doInBackground(Void... params) {
			SystemClock.sleep(20);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			fragment.advanceAnimation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// stopSound below stops the player, so its completion listener will not re-enable the
		// buttons; without this they would stay dimmed after a pause during playback.
		if (trialStarted) {
			enableControls(); // Restore button states
		}
		stopSound();
		cancelAnimationTask();
	}
}
