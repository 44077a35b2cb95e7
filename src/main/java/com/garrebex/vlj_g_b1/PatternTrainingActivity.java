/*
 * Runs a paged training session. The intent supplies training ids, a start page, a training type
 * and a lesson id, and a nested FragmentStatePagerAdapter builds one fragment per id, choosing the
 * fragment class by type. Footer buttons move one page at a time, and judge and undo are forwarded
 * to the fragment on the current page. Three local broadcast receivers lock the footer, disable it
 * during sound playback, or enable judging per page; they are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.garrebex.vlj_g_b1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.customview.OnOffViewPager;
import com.garrebex.vlj.training.JubakoPatternFragment;
import com.garrebex.vlj.training.PatternNormalFragment;
import com.garrebex.vlj.training.PatternUtiYosoFragment;
import com.garrebex.vlj.training.TenseTrainingFragment;

import java.util.ArrayList;

import jp.co.nttls.vlj.g.b2.R;

public class PatternTrainingActivity extends BaseActivity {

	/**
	 * Built in onCreate; onClickJudge and onClickUndo use it to fetch the current page's fragment.
	 */
	private PatternPagerAdapter pagerAdapter;
	private OnOffViewPager viewPager = null;
	/**
	 * Holds 1 to 4 from the "type" extra (default 1). It picks the fragment class in the adapter
	 * and the cast in judge and undo, so all three switches must use the same mapping or the casts
	 * throw ClassCastException.
	 */
	private int trainingType;
	private int lessonId;

	/**
	 * Training ids as decimal strings; the list's size is the page count, and each entry is parsed
	 * when its page is built.
	 */
	private ArrayList<String> trainingIds;
	/**
	 * Judge-button state per page index, filled by moveControlReceiver; pages with no entry read
	 * as enabled.
	 */
	private SparseBooleanArray enabledStates;
	/**
	 * Prev/next enabled states saved when sound playback starts and restored when it stops; first
	 * set in onCreate from the start page.
	 */
	protected boolean savedNextEnabled;
	protected boolean savedPrevEnabled;
	
	@Override
	public void onClickBack(View v) {
		// CLEAR_TOP returns to an existing TrainingList1Activity and removes the activities above
		// it; finish() closes this screen even if a new list instance is launched.
		Intent intent = new Intent(this, TrainingList1Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void onClickJudge(View v){
        // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already created for
        // a position, so checkAnswer reaches the visible page rather than a new fragment; a type
        // outside 1 to 4 does nothing.
        switch(trainingType){
        case 1:
            ((PatternNormalFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).checkAnswer();
            break;
        case 2:
            ((TenseTrainingFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).checkAnswer();
            break;
        case 3:
            ((JubakoPatternFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).checkAnswer();
            break;
        case 4:
            ((PatternUtiYosoFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).checkAnswer();
            break;
        }
	}
	
	@Override
    public void onClickMenu(View v)
    {
        // Unlike onClickBack, this does not call finish(); CLEAR_TOP removes this screen only if
        // GrammarSelectionActivity is already below it in the task.
        Intent i = new Intent(getApplicationContext(), GrammarSelectionActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
	
	public void onClickUndo(View v){
        // Uses the same lookup as onClickJudge; type 3 calls resetPage while the others call
        // resetAnswers.
        switch(trainingType){
        case 1:
            ((PatternNormalFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).resetAnswers();
            break;
        case 2:
            ((TenseTrainingFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).resetAnswers();
            break;
        case 3:
            ((JubakoPatternFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).resetPage();
            break;
        case 4:
            ((PatternUtiYosoFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).resetAnswers();
            break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pattern_training);

		// Lets the hardware volume keys change media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		// Takes the title from the static TrainingList1Activity.lessonName, which
		// QuestionSelectionListActivity sets from its header when a row is tapped.
		setupHeaderWithTitle(TrainingList1Activity.lessonName, true, true, false, 0);
		enabledStates = new SparseBooleanArray();
		((ImageButtonPlus)findViewById(R.id.headerImgNext)).setImageResource(R.drawable.btn_setting);
		
		Intent i = getIntent();
		// The "ids" extra must hold an ArrayList of strings; it is cast unchecked and sized below.
		// A missing "position", "type" or "lessonId" falls back to 0, 1 or -1.
		trainingIds = (ArrayList<String>) i.getSerializableExtra("ids");
		int startPage = i.getIntExtra("position", 0);
		trainingType = i.getIntExtra("type", 1);
		lessonId = i.getIntExtra("lessonId", -1);
		pagerAdapter = new PatternPagerAdapter(PatternTrainingActivity.this.getSupportFragmentManager(), lessonId, trainingIds, trainingType);
		viewPager = (OnOffViewPager) findViewById(R.id.trainingViewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setEnableSwipe(false);
		// The page-change listener is attached after this call, so the start page gets its button
		// states from the block below and not from onPageSelected.
		viewPager.setCurrentItem(startPage);
		
		final ImageView nextButton = (ImageView)findViewById(R.id.button_footer_next);
	    nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// ViewPager clamps the index to the page range, so pressing next on the last page
            	// or prev on the first leaves the page unchanged.
            	viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
	    final ImageView prevButton = (ImageView)findViewById(R.id.button_footer_prev);
	    prevButton.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
	    	}
	    });
	    
        // With several ids, prev is off on the first page and next is off on the last; for
        // example, 5 ids with start page 4 gives prev on and next off. A single id disables both.
        if(trainingIds.size() != 1){
            if(startPage == 0){
            	prevButton.setEnabled(false);
            	nextButton.setEnabled(true);
            }else if(trainingIds.size()-1 == startPage){
            	prevButton.setEnabled(true);
            	nextButton.setEnabled(false);
            }else{
            	prevButton.setEnabled(true);
            	nextButton.setEnabled(true);
            }
        }else{
        	prevButton.setEnabled(false);
        	nextButton.setEnabled(false);
        }
        
        // Seeds the snapshot so a sound-stop broadcast that arrives before any sound-start
        // restores these states.
        savedNextEnabled = nextButton.isEnabled();
        savedPrevEnabled = prevButton.isEnabled();

        final ImageButtonPlus judgeButton = (ImageButtonPlus) findViewById(R.id.button_footer_judge);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(trainingIds.size() != 1){
		            if(position == 0){
		            	prevButton.setEnabled(false);
		            	nextButton.setEnabled(true);
		            }else if(trainingIds.size()-1 == position){
		            	prevButton.setEnabled(true);
		            	nextButton.setEnabled(false);
		            }else{
		            	prevButton.setEnabled(true);
		            	nextButton.setEnabled(true);
		            }
		        }else{
		        	prevButton.setEnabled(false);
		        	nextButton.setEnabled(false);
		        }
				
		        // A page with no stored entry defaults to true. For example, if page 2 was locked,
		        // judge stays disabled when the user returns to page 2, while page 3 with no entry
		        // is enabled.
		        boolean isEnable = enabledStates.get(position, true);
		        judgeButton.setEnabled(isEnable);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
        
        LocalBroadcastManager.getInstance(this).registerReceiver(stopControlReceiver, new IntentFilter("control_pager"));
        LocalBroadcastManager.getInstance(this).registerReceiver(playSoundReceiver, new IntentFilter("play_sound"));
        LocalBroadcastManager.getInstance(this).registerReceiver(moveControlReceiver, new IntentFilter("move_control"));
	}
	
	/**
	 * Handles "control_pager" by toggling only the clickability of the four footer buttons, so
	 * their enabled look does not change; a broadcast without "isStop" locks them.
	 */
	private BroadcastReceiver stopControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean isStop = intent.getBooleanExtra("isStop", true);
        	ImageView nextButton = (ImageView)findViewById(R.id.button_footer_next);
            ImageView undoButton = (ImageView)findViewById(R.id.button_footer_undo);
            ImageView judgeButton = (ImageView)findViewById(R.id.button_footer_judge);
            ImageView prevButton = (ImageView)findViewById(R.id.button_footer_prev);
            prevButton.setClickable(!isStop);
            nextButton.setClickable(!isStop);
            undoButton.setClickable(!isStop);
            judgeButton.setClickable(!isStop);
        }
    };
    
    /**
     * Handles "play_sound": a start saves the prev/next states and disables both, and a stop
     * restores them. Starts and stops should alternate, because each start overwrites the
     * snapshot. Undo and judge follow !isPlaySound, so a stop enables judge regardless of
     * enabledStates.
     */
    private BroadcastReceiver playSoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean isPlaySound = intent.getBooleanExtra("isPlaySound", false);
        	ImageView nextButton = (ImageView)findViewById(R.id.button_footer_next);
            ImageView undoButton = (ImageView)findViewById(R.id.button_footer_undo);
            ImageView judgeButton = (ImageView)findViewById(R.id.button_footer_judge);
            ImageView prevButton = (ImageView)findViewById(R.id.button_footer_prev);
            if(isPlaySound){
            	savedNextEnabled = nextButton.isEnabled();
                savedPrevEnabled = prevButton.isEnabled();
                nextButton.setEnabled(false);
                prevButton.setEnabled(false);
            }else{
            	nextButton.setEnabled(savedNextEnabled);
            	prevButton.setEnabled(savedPrevEnabled);
            }
            undoButton.setEnabled(!isPlaySound);
            judgeButton.setEnabled(!isPlaySound);
        }
    };
    
    /**
     * Handles "move_control": sets the judge button at once and stores the value under the "page"
     * extra (default 0), so onPageSelected restores it when that page is shown again.
     */
    private BroadcastReceiver moveControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	ImageButtonPlus judgeButton = (ImageButtonPlus)findViewById(R.id.button_footer_judge);
        	boolean isMove = intent.getBooleanExtra("isMove", true);
        	int page = intent.getIntExtra("page", 0);
        	Logger.debug("isMove : " + isMove);
            judgeButton.setEnabled(isMove);
            enabledStates.put(page, isMove);
        }
    };

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Matches the three registrations in onCreate so no broadcast reaches this destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopControlReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playSoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moveControlReceiver);
	}

	/**
	 * Pages far from the current one are destroyed with their state saved; getItem runs only when
	 * a page's fragment must be created.
	 */
	private class PatternPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<String> trainingIds = null;
		private int trainingType = 1;
        private int lessonId;

		public PatternPagerAdapter(FragmentManager fm, int lessonId, ArrayList<String> trainingIds, int trainingType) {
			super(fm);
			this.trainingIds = trainingIds;
            this.lessonId = lessonId;
			this.trainingType = trainingType;
		}

		@Override
		public Fragment getItem(int position) {
			// Each case passes lessonId, the parsed training id, and the position as "page", the
			// same index onPageSelected uses for enabledStates; a type outside 1 to 4 returns
			// null.
			switch(trainingType) {
			    case 1: {
				    PatternNormalFragment patternNormalFragment = new PatternNormalFragment();

	                Bundle args = new Bundle();
	                args.putInt("lessonId", lessonId);
	                // Integer.valueOf throws NumberFormatException unless the id is a decimal
	                // integer; for example, "12" parses but "12a" does not.
	                args.putInt("trainingId", Integer.valueOf(trainingIds.get(position)));
	                args.putInt("page", position);
	                patternNormalFragment.setArguments(args);
			       
			       return patternNormalFragment;
			    }
			    case 2: {
			        TenseTrainingFragment tenseTrainingFragment = new TenseTrainingFragment();

	                Bundle args = new Bundle();
                    args.putInt("lessonId", lessonId);
	                args.putInt("trainingId", Integer.valueOf(trainingIds.get(position)));
	                args.putInt("page", position);
	                tenseTrainingFragment.setArguments(args);
			        
			        return tenseTrainingFragment;
			    }
			    case 3: {
			        JubakoPatternFragment jubakoPatternFragment = new JubakoPatternFragment();

	                Bundle args = new Bundle();
	                args.putInt("lessonId", lessonId);
	                args.putInt("trainingId", Integer.valueOf(trainingIds.get(position)));
	                args.putInt("page", position);
	                jubakoPatternFragment.setArguments(args);
			        
			        return jubakoPatternFragment;
			    }
			    case 4: {
			        PatternUtiYosoFragment patternUtiYosoFragment = new PatternUtiYosoFragment();

	                Bundle args = new Bundle();
                    args.putInt("lessonId", lessonId);
	                args.putInt("trainingId", Integer.valueOf(trainingIds.get(position)));
	                args.putInt("page", position);
	                patternUtiYosoFragment.setArguments(args);
			        
			        return patternUtiYosoFragment;
			    }
			    default: {
				    return null;
			    }
			}
			
		}

		@Override
		public int getCount() {
			return trainingIds.size();
		}
	}

}
