/*
 * Shows one page of a grammar lesson inside a pager. onCreateView picks a scene layout and scene
 * images from the static lesson index and this page's index, then sets up the arrows, the page
 * indicator, a wave overlay and sound buttons. A background thread reads the static waveActive and
 * stopRequested flags, which every instance shares, and posts overlay changes through the handler.
 * The player field is shared by playSound, onPause and onDestroy, and the animator built in
 * onCreateView is driven by setActivePage until onDestroy clears it. The page index must be set
 * before onCreateView runs, because every resource name is built from it.
 */
package com.garrebex.vlj_g_b1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrebex.vlj_common.animation.WaveAnimator;
import com.garrebex.vlj_common.view.ImageButtonPlus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 学習画面Fragment
 * 
 */
@SuppressLint("ValidFragment")
public class GrammarDetailFragment extends Fragment {

	/** ウェーブ監視スレッド停止 */
	public static volatile boolean stopRequested = false;

	/** ウェーブ表示 */
	public static volatile boolean waveActive = false;

	/** 現在表示ページ */
	private int pageIndex = 0;

	/** ハンドラ */
	private Handler handler = null;

	/** メディアプレイヤー */
	private MediaPlayer player;

	/** シーンレイアウトID */
	private int sceneLayoutId;
	/**
	 * Comes from the three-argument constructor, or from getActivity() in onCreateView when the
	 * system built the fragment; the wave animations are loaded with it.
	 */
	private Context context;

	/**
	 * Created in onCreateView from the scene images found there, started or stopped by
	 * setActivePage, and stopped and cleared in onDestroy.
	 */
	private WaveAnimator waveAnimator;

	/**
	 * システムが再生成するときのコンストラクタ. ページはonCreateViewで引数から戻す.
	 */
	public GrammarDetailFragment() {
		// A Handler built without a Looper binds to the looper of the thread that constructs the
		// fragment, and the wave thread posts all its view changes through it.
		this.handler = new Handler();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 * @param pageIndex
	 * @param handler
	 */
	public GrammarDetailFragment(Context context, int pageIndex, Handler handler) {
		// The values are passed in through the constructor; the page is also kept in the
		// arguments so that a fragment the system recreates shows the same page.
		this.pageIndex = pageIndex;
		this.context = context;
		this.handler = handler;
		Bundle args = new Bundle();
		args.putInt("pageIndex", pageIndex);
		setArguments(args);
	}

	/**
	 * ボタンをバインディング
	 * 
	 * @param rootView
	 *            PagerFragmentのRootView
	 */
	private void bindButtons(View rootView) {

		/** ボタンの取得 */
		ImageButtonPlus table11 = (ImageButtonPlus) rootView
				.findViewById(R.id.table11);
		// Every button is looked up, but only the ones named in the matching case get a listener;
		// in lesson 1, for example, table21, table13, table23 and table43 get none here.
		ImageButtonPlus table21 = (ImageButtonPlus) rootView
				.findViewById(R.id.table21);
		ImageButtonPlus table12 = (ImageButtonPlus) rootView
				.findViewById(R.id.table12);
		ImageButtonPlus table22 = (ImageButtonPlus) rootView
				.findViewById(R.id.table22);
		ImageButtonPlus table42 = (ImageButtonPlus) rootView
				.findViewById(R.id.table42);
		ImageButtonPlus table13 = (ImageButtonPlus) rootView
				.findViewById(R.id.table13);
		ImageButtonPlus table23 = (ImageButtonPlus) rootView
				.findViewById(R.id.table23);
		ImageButtonPlus table43 = (ImageButtonPlus) rootView
				.findViewById(R.id.table43);

		/** Lessonによってボタン設定を変更 */
		switch (GrammarSelectionActivity.selectedLessonIndex) {

		/** Lesson1 */
		case 0:
			/** Pageによってボタンレイアウトを変更 */
			switch (pageIndex) {
			// Clip names follow lesson, page, then clip number, each counted from 1: lesson index
			// 0 on page 0 gives grammar_01_01_01 to grammar_01_01_04.
			case 0:
				/** Page1 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_01_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_01_02);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_01_03);
					}
				});
				table42.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_01_04);
					}
				});
				break;
			case 1:
				/** Page2 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_02_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_02_02);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_02_03);
					}
				});
				table42.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_02_04);
					}
				});
				break;
			case 2:
				/** Page3 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_03_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_03_02);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_03_03);
					}
				});
				table42.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_01_03_04);
					}
				});
				break;
			default:
				// A page index outside 0 to 2 leaves every button of this lesson without a
				// listener.
				break;
			}
			break;

		/** Lesson2 */
		case 1:
			/** Pageによってボタンレイアウトを変更 */
			switch (pageIndex) {
			case 0:
				/** Page1 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_02);
					}
				});
				table21.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_03);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_04);
					}
				});
				table23.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_05);
					}
				});
				table43.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_01_06);
					}
				});
				break;
			case 1:
				/** Page2 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_02_01);
					}
				});
				table21.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_02_02);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_02_03);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_02_04);
					}
				});
				table42.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_02_05);
					}
				});
				break;
			case 2:
				/** Page3 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_02);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_03);
					}
				});
				table13.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_04);
					}
				});
				table23.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_05);
					}
				});
				table43.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_02_03_06);
					}
				});
				break;
			default:
				break;
			}
			break;

		/** Lesson3 */
		case 2:
			/** Pageによってボタンレイアウトを変更 */
			switch (pageIndex) {
			case 0:
				/** Page1 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_01_01);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_01_02);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_01_03);
					}
				});
				table42.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_01_04);
					}
				});
				break;
			case 1:
				/** Page2 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_01);
					}
				});
				table21.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_02);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_03);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_04);
					}
				});
				table23.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here table23 plays clip 06 and table13 plays clip 05, so the clip
						// numbers follow the buttons and not the order of these calls.
						playSound(R.raw.grammar_03_02_06);
					}
				});
				table13.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_05);
					}
				});
				table43.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_02_07);
					}
				});
				break;
			case 2:
				/** Page3 */
				table11.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_01);
					}
				});
				table21.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_02);
					}
				});
				table12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_03);
					}
				});
				table22.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_04);
					}
				});
				table13.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_05);
					}
				});
				table43.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.grammar_03_03_06);
					}
				});
				break;
			default:
				break;
			}
			// A lesson index other than 0, 1 or 2 matches no case, so no button gets a listener.
			break;
		}
	}

	/**
	 * シーン数のサフィックスを取得
	 *
	 * @param pageIndex
	 *            現在表示ページ
	 * @return シーン数Suffix
	 */
	private String getSceneSuffix(int pageIndex) {
		// Pages 0, 1 and 2 map to "a", "b" and "c", which the layout and image names in
		// onCreateView end with; any other page returns target as it was created here.
		String target = new String();

		/** Pageによってサフィックスを変更 */
		switch (pageIndex) {
		case 0:
			/** Page1 */
			target = "a";
			break;
		case 1:
			/** Page2 */
			target = "b";
			break;
		case 2:
			/** Page3 */
			target = "c";
			break;
		default:
			break;
		}

		return target;
	}

	/**
	 * サウンドを再生
	 * 
	 * @param resId
	 *            再生するResID.
	 */
	private void playSound(int resId) {

		/** MediaPlayer生成 */
		if (player != null) {
			// Reset and release free the previous clip before the field points to a new player, so
			// a second tap stops the first sound instead of playing over it.
			player.reset();
			player.release();
		} else {
			player = new MediaPlayer();
		}

		/** MediaPlayer設定 */
		player = MediaPlayer.create(getActivity().getApplicationContext(),
				resId);

		/** サウンド再生 */
		player.start();
	}

	/**
	 * Covers the int form of setAlpha used below. The steps run in order: restore the page, insert
	 * the scene, wire the arrows, collect the images, set the indicator, start the wave thread,
	 * then bind the buttons.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Context is null only after the no-argument constructor, and then the page comes back
		// from the arguments the other constructor stored. Without this, a recreated fragment
		// would show page 0.
		if (context == null) {
			context = getActivity();
			pageIndex = getArguments().getInt("pageIndex");
		}
		// Fragmentをインフレート
		View rootView = inflater.inflate(R.layout.fragment_grammer_detail,
				null);

		// Layoutにシーンを刺す
		FrameLayout frameLayoutScene = (FrameLayout) rootView
				.findViewById(R.id.frameLayoutScene);
		// The scene is inflated with no parent and added to frameLayoutScene afterwards.
		LayoutInflater inflaterScene = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// シーンレイアウトを指定し、設定する
		sceneLayoutId = getResources().getIdentifier(
				"include_scene"
						+ (GrammarSelectionActivity.selectedLessonIndex + 1)
						+ getSceneSuffix(pageIndex), "layout",
				getActivity().getPackageName());
		// The layout name joins the lesson number and the page letter: lesson index 0 on page 1
		// gives include_scene1b.
		RelativeLayout target = (RelativeLayout) inflaterScene.inflate(
				sceneLayoutId, null);

		// シーンの背景画像の設定
		target.setBackgroundResource(getResources().getIdentifier(
				"img_learndetail_bgwaku", "drawable",
				getActivity().getPackageName()));

		// シーンをFrameLayoutに刺す
		frameLayoutScene.addView(target);

		final ImageView pagerImgPicture = (ImageView) rootView
				.findViewById(R.id.pagerImgPicture);
		final ImageView pagerImgStatus = (ImageView) rootView
				.findViewById(R.id.pagerImgStatus);

		// プレビュー（前へ）
		final ImageView preview = (ImageView) rootView
				.findViewById(R.id.grammerDetailPreview);
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arrows move the activity's static pager by one page instead of changing
				// this fragment, so the pager decides which page comes next.
				LearningDetailActivity.pager.arrowScroll(View.FOCUS_LEFT);
			}
		});

		// ネクスト（次へ）
		final ImageView next = (ImageView) rootView
				.findViewById(R.id.grammerDetailNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LearningDetailActivity.pager.arrowScroll(View.FOCUS_RIGHT);
			}
		});

		// シーン画像リソースの取得
		Resources r = getResources();
		String packageName = getActivity().getPackageName();
		List<Integer> res = new ArrayList<Integer>();

		// 連番付きの画像を検索
		for (int i = 1; i < 5; i++) {
			// Looks for numbered images 01 to 04: lesson index 1, page 0 and i = 3 give
			// ill_bv1_d2_learn_d_scean2a03. getIdentifier returns 0 for a name that doesn't exist,
			// so only images that exist are added, in ascending order.
			int image = r.getIdentifier(String.format(Locale.getDefault(),
					"ill_bv1_d2_learn_d_scean%1$d%2$s%3$02d",
					(GrammarSelectionActivity.selectedLessonIndex + 1),
					getSceneSuffix(pageIndex), i), "drawable", packageName);
			if (image > 0) {
				res.add(image);
			}
		}

		// 連番付きの画像がなければ連番なしの画像を使用
		if (res.isEmpty()) {
			// The fallback drops the number, giving ill_bv1_d2_learn_d_scean2a in the same
			// example; if that is missing too, the animator gets an empty list.
			int image = r.getIdentifier(String.format(Locale.getDefault(),
					"ill_bv1_d2_learn_d_scean%1$d%2$s",
					(GrammarSelectionActivity.selectedLessonIndex + 1),
					getSceneSuffix(pageIndex)), "drawable", packageName);
			if (image > 0) {
				res.add(image);
			}
		}
		// Only built here; it runs only once setActivePage is called with this page.
		waveAnimator = new WaveAnimator(pagerImgPicture, res);

		// 最初、最後ページの下部ボタン制御
		switch (pageIndex) {
		// Page 0 hides the previous arrow and page 2 hides the next arrow, so there is no
		// scrolling past either end. Any other index leaves the arrows and the indicator as they
		// were inflated.
		case 0:
			preview.setVisibility(View.INVISIBLE);
			next.setVisibility(View.VISIBLE);
			pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page1);
			break;
		case 1:
			preview.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
			pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page2);
			break;
		case 2:
			preview.setVisibility(View.VISIBLE);
			next.setVisibility(View.INVISIBLE);
			pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page3);
			break;
		}

		final RelativeLayout waveLayout = (RelativeLayout) rootView
				.findViewById(R.id.grammerDetailWaveLayout);
		// Every page starts hidden and fully opaque, whatever the flags say; if waveActive is
		// already true, the thread switches the overlay on during its first pass.
		waveLayout.setVisibility(View.INVISIBLE);

		// This setAlpha takes 0 to 255, so 255 is fully opaque and the 128 used below is about
		// half.
		pagerImgPicture.setAlpha(255);
		pagerImgStatus.setAlpha(255);

		// The animations are loaded with the context given to the constructor, or with the
		// activity when the system recreated the fragment.
		Animation waveAnim = AnimationUtils.loadAnimation(context,
				R.anim.training_dialog_wave);
		Animation waveRightAnim = AnimationUtils.loadAnimation(context,
				R.anim.training_dialog_wave_right);

		final ImageView wave1 = (ImageView) rootView
				.findViewById(R.id.grammerDetailWaveImgWave1);
		final ImageView wave2 = (ImageView) rootView
				.findViewById(R.id.grammerDetailWaveImgWave2);
		{
			// ウェーブ用スレッド
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isWave = false;
					// Runs until the static stopRequested is true, and it ends at once if that is
					// already set. It acts only while this page equals
					// LearningDetailActivity.pageIndex, so only the page on screen follows
					// waveActive.
					while (!stopRequested) {
						if (pageIndex == LearningDetailActivity.pageIndex) {
							if (waveActive && !isWave) {
								// The thread may not touch views itself, so the overlay changes
								// are posted to the handler's thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// 各ビジュアル画像を半透明にし、ウェーブ用画像を表示
										waveLayout
												.setVisibility(View.VISIBLE);
										pagerImgPicture.setAlpha(128);
										pagerImgStatus.setAlpha(128);
										wave1.startAnimation(waveAnim);
										wave2.startAnimation(waveRightAnim);
									}
								});
								// Set right after posting, not when the post runs, so the loop
								// posts once for each change of waveActive instead of once on
								// every pass.
								isWave = true;

							} else if (!waveActive && isWave) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// 各ビジュアル画像を不透明に、ウェーブ用画像を非表示
										pagerImgPicture.setAlpha(255);
										pagerImgStatus.setAlpha(255);
										waveLayout
												.setVisibility(View.INVISIBLE);
										// Clearing the animations stops the wave images started by
										// the show branch, and hiding waveLayout keeps them out of
										// sight.
										wave1.clearAnimation();
										wave2.clearAnimation();
									}
								});
								isWave = false;
							}
						}
					}
				}
			}).start();
		}

		// Runs last because its switch reads pageIndex, which a recreated fragment only gets back
		// at the top of this method.
		bindButtons(rootView);

		return rootView;
	}

	/**
	 * Only the fragment whose page matches starts its animator, and all the others stop theirs.
	 * After onDestroy() the animator is null, so this does nothing.
	 */
	public void setActivePage(int page) {
		if (waveAnimator != null) {
			if (page == this.pageIndex) {
				waveAnimator.start();
			} else {
				waveAnimator.stop();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * waveActive is static, so clearing it reaches the thread of every instance, and the one on
	 * the current page restores opaque images on its next pass.
	 */
	@Override
	public void onPause() {

		// 音声ウェーブを停止
		waveActive = false;

		/** MediaPlayerをReset */
		if (player != null) {
			// Stops and resets the player but keeps the object. The next playSound releases it,
			// and onDestroy() releases it on teardown.
			if (player.isPlaying()) {
				// Stop is called only while a clip is playing; reset then puts the player back in
				// its idle state without freeing it.
				player.stop();
			}
			player.reset();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Runs super first, then frees the player and the animator that this fragment owns.
		super.onDestroy();

		/** MediaPlayerをRelease */
		if (player != null) {
			// Release frees the native player. Setting the field to null makes later onPause() calls and
			// playSound skip the release path.
			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
			player.release();
			player = null;
		}

		// The animator gets a stop call before the reference is dropped, so stop is the last call
		// this fragment makes on it.
		if (waveAnimator != null) {
			waveAnimator.stop();
			waveAnimator = null;
		}

	}
}
