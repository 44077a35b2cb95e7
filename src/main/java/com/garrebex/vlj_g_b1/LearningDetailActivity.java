/*
 * Shows three swipeable grammar-detail pages for the selected lesson and, in promo builds, plays
 * narration audio for the current page. The pager adapter holds the three GrammarDetailFragment
 * instances. A page change is pushed to all of them through refreshPages and recorded in the
 * static pageIndex, while selectedPage, updated when a swipe settles, drives the choice of audio.
 * Static flags on GrammarDetailFragment, waveActive and stopRequested, carry playback and shutdown
 * state to the fragments. The MediaPlayer is released when a swipe settles, on pause, on destroy
 * and on close.
 */
package com.garrebex.vlj_g_b1;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class LearningDetailActivity extends BaseActivity {

	/**
	 * The adapter builds exactly three fragments up front, one per page. getItem(position) indexes this
	 * list directly, so a position outside 0–2 throws IndexOutOfBoundsException.
	 */
	public class DetailPagerAdapter extends FragmentStatePagerAdapter {

		private List<GrammarDetailFragment> fragments = new ArrayList<GrammarDetailFragment>();

		public DetailPagerAdapter(Context context ,FragmentManager fm) {
			super(fm);

			for (int i=0; i<3; i++){
				// Each fragment receives its own page number 0 to 2 and a Handler created on the
				// calling thread, which is the UI thread because the adapter is built in onCreate.
				fragments.add(new GrammarDetailFragment(context, i, new Handler()));
			}
		}

		@Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

		@Override
        public int getCount() {
            return fragments.size();
        }

		/**
		 * Sends the same active index to every fragment, offscreen pages included; with pageInx 2,
		 * all three receive 2.
		 */
		public void refreshPages( int pageInx ){
			for ( int i = 0; i < getCount(); i ++ ) {
				((GrammarDetailFragment) getItem( i )).setActivePage( pageInx );
			}
		}
	}

	/**
	 * Static, so the pager and the current page can be reached without an instance; closeDetail
	 * resets pageIndex to 0.
	 */
	public static ViewPager pager;
	public static int pageIndex;

	/**
	 * Set only when a swipe settles, and read by resolveAudioRes to choose the clip.
	 */
	private int selectedPage = 0;
	private int audioResId;
	private MediaPlayer mediaPlayer;

	private DetailPagerAdapter pagerAdapter;

	/**
	 * Maps lesson and page to a raw clip: lessons 0 and 1 are explicit and any other lesson uses
	 * the third set. For example, lesson 1 on page 2 gives grammar_02_03. A selectedPage outside 0
	 * to 2 leaves audioResId unchanged.
	 */
	private void resolveAudioRes(){

		switch ( GrammarSelectionActivity.selectedLessonIndex ) {
		case 0:
			switch ( selectedPage ) {
			case 0:
				audioResId = R.raw.grammar_01_01;
				break;
			case 1:
				audioResId = R.raw.grammar_01_02;
				break;
			case 2:
				audioResId = R.raw.grammar_01_03;
				break;
			}
			break;
		case 1:
			switch ( selectedPage ) {
			case 0:
				audioResId = R.raw.grammar_02_01;
				break;
			case 1:
				audioResId = R.raw.grammar_02_02;
				break;
			case 2:
				audioResId = R.raw.grammar_02_03;
				break;
			}
			break;
		default:
			switch ( selectedPage ) {
			case 0:
				audioResId = R.raw.grammar_03_01;
				break;
			case 1:
				audioResId = R.raw.grammar_03_02;
				break;
			case 2:
				audioResId = R.raw.grammar_03_03;
				break;
			}
			break;
		}
	}

	private void playAudio(){
		// The previous player is released before a new one is created, so repeated taps do not
		// pile up players.
		if ( this.mediaPlayer != null ){
			this.mediaPlayer.release();
		}
		this.mediaPlayer = MediaPlayer.create(this.getApplicationContext(), this.audioResId);
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion the player is reset to idle and the shared waveActive flag is
				// cleared, ending the playing state for the fragments.
				LearningDetailActivity.this.mediaPlayer.reset();
				GrammarDetailFragment.waveActive = false;
			}
		});
		this.mediaPlayer.start();
		// waveActive is raised only after start, so it is true while a clip plays.
		GrammarDetailFragment.waveActive = true;
	}

	public void closeDetail(){
		if ( this.mediaPlayer != null ){
			this.mediaPlayer.release();
		}
		// Resetting the static index means the next opening does not begin with the old page in
		// pageIndex.
		pageIndex = 0;
		GrammarDetailFragment.waveActive = false;
		// stopRequested is raised before finish; onCreate lowers it again for the next opening.
		GrammarDetailFragment.stopRequested = true;
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_learning_detail);
        // The flag is cleared before the fragments are created, so a stop requested by an earlier
        // close does not carry over.
        GrammarDetailFragment.stopRequested = false;
        pager = (ViewPager)findViewById(R.id.grDtViewPager);

        pagerAdapter = new DetailPagerAdapter(this, getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		// A limit of 3 covers the other two pages, so all three fragments stay alive and
		// refreshPages always reaches live views.
		pager.setOffscreenPageLimit(3);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				// pageIndex is updated as soon as a page is selected; selectedPage waits for the
				// settle below.
				pageIndex = arg0;
				pagerAdapter.refreshPages( arg0 );
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// When the swipe settles, getCurrentItem already returns the target page, so the
				// page indicator and selectedPage can be updated before the animation ends.
				if( arg0 == ViewPager.SCROLL_STATE_SETTLING ){
					ImageView pagerImgStatus = (ImageView)LearningDetailActivity.this.findViewById(R.id.pagerImgStatus);
					pageIndex = selectedPage = pager.getCurrentItem();
					switch( selectedPage ){
					case 0:
						pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page1);
						break;
					case 1:
						pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page2);
						break;
					case 2:
						pagerImgStatus.setImageResource(R.drawable.img_grammer_detail_page3);
						break;
					}
					// Releases the player so audio for the previous page stops after a swipe.
					if( mediaPlayer != null ){
						mediaPlayer.release();
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});

		ImageButton backBtn = (ImageButton) findViewById(R.id.grDtBtnClose);
		backBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDetail();
			}
		});

		// Only promo builds attach a listener to the listen button.
		if( TopActivity.isPromo ){
			FrameButtonPlus listenBtn = (FrameButtonPlus) findViewById(R.id.learnDetailListenButton);
			listenBtn.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// resolveAudioRes must run first because playAudio reads audioResId.
					LearningDetailActivity.this.resolveAudioRes();
					LearningDetailActivity.this.playAudio();

				}
			});
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if( mediaPlayer != null ){
			// Stop, reset and release run inside a catch for IllegalStateException, and the
			// finally block clears the reference either way.
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				mediaPlayer = null;
			}
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle Phone's back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key goes through closeDetail so the static index and flags are
			// reset just as with the close button.
			closeDetail();
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onPause(){
		super.onPause();
		if( mediaPlayer != null ){
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				mediaPlayer = null;
			}
		}
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Header
     	setupHeader(0, false, false, false, 0);
     	TextViewAutoResizeFont headerTitle = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
     	headerTitle.setText(localize("70"));

     	FrameButtonPlus btnListen = (FrameButtonPlus)findViewById(R.id.learnDetailListenButton);
     	TextView textListen = (TextView)findViewById(R.id.learnDetailListenTextView);
     	// The same language rule as the other screens: a Japanese drawable alone, or an English
     	// drawable plus a localized label.
     	if( isJapanese() ){
     		btnListen.setBackgroundResource(R.drawable.btn_talk_listen);
     		textListen.setText("");
     		textListen.setVisibility(View.GONE);
     	} else {
     		btnListen.setBackgroundResource(R.drawable.btn_talk_listen_e);
     		textListen.setText(localize("74"));
     		textListen.setVisibility(View.VISIBLE);
     	}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Regaining focus pushes the stored pageIndex back to every fragment so they agree
			// with the pager.
			pagerAdapter.refreshPages(pageIndex);
		}
	}
}
