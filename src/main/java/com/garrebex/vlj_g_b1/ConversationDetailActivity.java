/*
 * Shows a two-page pager of ConversationDetailFragment instances with a replay button and a close
 * button. The static lastPage records the page at each settling scroll, and every onCreate reopens
 * the pager on that page. Changing page or tapping replay disables the replay button and calls
 * notifyDataSetChanged. Because the adapter reports POSITION_NONE, every page fragment is then
 * recreated. The static replayButton lets setReplayEnabled work without an activity reference, and
 * the shared ConversationDetailFragment.isStopped flag is cleared on create and set to true on
 * close or Back.
 */
package com.garrebex.vlj_g_b1;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

public class ConversationDetailActivity extends BaseActivity {
	/**
	 * Static, so other classes can reach the pager; it holds the pager from the most recent
	 * onCreate.
	 */
	public static ViewPager viewPager;
	/**
	 * Stays null until onCreate assigns it, which is why setReplayEnabled checks for null before
	 * using it.
	 */
	private static FrameButtonPlus replayButton;
	public static int lastPage;
    /**
     * 再生ボタンの有効/無効を切り替えます。
     *
     * @param stopped true:有効
     */
    public static void setReplayEnabled(boolean stopped) {
    	// Copied to a local, so the null check and the call use the same reference.
    	FrameButtonPlus button = replayButton;
    	if(button != null){
    		button.setEnabled(stopped);
    	}
    }
    /**
     * False until the first onResume, which lets onResume tell the launch from a later return to
     * this screen.
     */
    private boolean hasResumed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation_detail);
        // Clears the flag that the close button and the Back key set to true when leaving.
        ConversationDetailFragment.isStopped = false;
		viewPager = (ViewPager)findViewById(R.id.cnDtViewPager);
		viewPager.setAdapter(new ConversationPagerAdapter(this, getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
                // Only the settling state records the page; the idle and dragging states are
                // ignored.
                if(arg0 == ViewPager.SCROLL_STATE_SETTLING) {
    				ConversationDetailActivity.lastPage = viewPager.getCurrentItem();
                }
	        }
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
			@Override
			public void onPageSelected(int arg0) {
                // Each page change disables replay, and notifyDataSetChanged then recreates every
                // page through POSITION_NONE.
                setReplayEnabled(false);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
		// Restores the last recorded page, which is 0 or 1 because getCount is 2.
		viewPager.setCurrentItem(lastPage);
        replayButton = (FrameButtonPlus)findViewById(R.id.fconvDetBtnReplay);
        // ヘッダーのセットアップ
        setupHeader(R.string.conversation, false, true, false, 0);
        replayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_kaiwadetail_replay_normal));
        TextViewAutoResizeFont textView = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
        textView.setText(localize("59"));
        ImageButtonPlus imgButton = (ImageButtonPlus)findViewById(R.id.headerImgBack);
        imgButton.setVisibility(View.INVISIBLE);
        // 再生中は再生ボタンをタップさせないようにする
        replayButton.setEnabled(false);
        replayButton.setOnClickListener(new View.OnClickListener() {
            /**
             * ボタン押下時に会話を再生します。
             *
             * {@inheritDoc}
             */
            @Override
            public void onClick(View v) {
                // Same two steps as a page change: the button is disabled and the fragments are
                // recreated.
                setReplayEnabled(false);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
        TextView tv = (TextView)findViewById(R.id.fconvDetBtnReplayText);
        tv.setText(localize("64"));

		ImageButton closeBtn = (ImageButton)findViewById(R.id.fconvDetBtnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            /**
             * この Activity を終了します。
             *
             * {@inheritDoc}
             */
            @Override
            public void onClick(View arg0) {
    			
                // Set before finish(), so the flag is already true while this screen closes.
                ConversationDetailFragment.isStopped = true;
                finish();
			}
		});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The Back key sets the same flag as the close button and then still goes to the
            // superclass handling.
            ConversationDetailFragment.isStopped = true;
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    
        // 初回起動時以外は有効化
        if (hasResumed){
        	replayButton.setEnabled(true);
        }
        hasResumed = true;
    }

	/**
	 * Builds a new ConversationDetailFragment for each position, passing the index. Because
	 * getItemPosition always returns POSITION_NONE, each notifyDataSetChanged discards both pages
	 * and recreates them.
	 */
	public class ConversationPagerAdapter extends FragmentStatePagerAdapter {
		private Context context;
		public ConversationPagerAdapter(Context context,
				FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int arg0) {
			return new ConversationDetailFragment(context, arg0);
		}

		@Override
		public int getCount() {
			// A fixed count of two pages.
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}
}
