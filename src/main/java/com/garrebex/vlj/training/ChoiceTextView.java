/*
 * Implements a draggable choice label that the user picks up, drags over registered answer areas
 * and drops either onto a free answer area or back to its starting spot. On touch down the view
 * leaves its own parent and joins the activity's top content group, so it can move across the
 * whole screen. Touch moves shift its layout by the finger's delta, and touch up either snaps it
 * to an overlapping answer view or animates it back. The shared flags isAnimating, isReturning and
 * isAnimationRunning, set by touch handling and cleared by the animation listeners, keep a new
 * drag from starting while a move is still running. A local broadcast can switch dragging off, and
 * unregister() must balance the receiver registered in the constructor.
 */
package com.garrebex.vlj.training;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garrebex.vlj_common.util.Logger;
import jp.co.nttls.vlj.g.b2.R;

public class ChoiceTextView extends WebView {
	/**
	 * Registered in the constructor for local "move_control" broadcasts and removed only by
	 * unregister().
	 */
	private BroadcastReceiver moveReceiver;

   /**
    * Chains a follow-up animation after the pick-up animation started on touch down, and raises
    * isDragAnimating on the enclosing view while that pick-up animation runs.
    */
   public final class DraggingAnimationListener implements AnimationListener {
        private WeakReference<ChoiceTextView> viewRef;

        public DraggingAnimationListener(ChoiceTextView view) {
            this.viewRef = new WeakReference<ChoiceTextView>(view);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            final ChoiceTextView view = viewRef.get();
            if (view == null) {
                return;
            }
            Animation anim;
            // Views narrower than 120 pixels get one animation resource and all others get the
            // other, the same split used for the pick-up and drop animations.
            if (view.getWidth() < 120) {
                anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.dragging_choice_text_x6);
            } else {
                anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.dragging_choice_text_x3);
            }
            anim.setFillAfter(true);
            view.startAnimation(anim);
            isDragAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isDragAnimating = true;
        }
    }

    /**
     * Finishes a return-to-start move by placing the view at the target and restoring its original
     * parent and background.
     */
    private final class InitialLocationAnimationListener implements AnimationListener {
        private int targetX;
        private int targetY;
        private WeakReference<ChoiceTextView> viewRef;

        public InitialLocationAnimationListener(ChoiceTextView view, int targetX, int targetY) {
            this.viewRef = new WeakReference<ChoiceTextView>(view);
            this.targetX = targetX;
            this.targetY = targetY;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.info("onAnimationEnd(toInitial)");
            final ChoiceTextView view = viewRef.get();
            if (view == null) {
                return;
            }

            // reset() re-parents the view, so it is posted to run after this callback returns
            // instead of changing the hierarchy during animation dispatch.
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                   view.reset();
                }

            });

            // Applies the final position at once, so the view stays at the target after the
            // fill-after translation is cleared on the next line.
            view.layout(targetX, targetY, targetX + view.getWidth(), targetY + view.getHeight());
            view.setAnimation(null);
            view.restoreTransition();
            // Clearing these flags is what lets the next touch down start a drag again.
            ChoiceTextView.this.isAnimating = false;
            ChoiceTextView.this.isReturning = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Once any move has started, the 500 ms fallback task is no longer needed, and
         * isAnimationRunning stops it from starting the move a second time.
         */
        @Override
        public void onAnimationStart(Animation animation) {
            Logger.debug("DD","removeCallbacks2");
            handler.removeCallbacks(delayedAnimationTask);
            ChoiceTextView.this.isAnimationRunning = true;

        }
    }

    /**
     * Finishes a snap onto an answer view: fixes the final layout, records it in the margins and
     * fades the background out.
     */
    private final class MoveAnimationListener implements AnimationListener {

        private int targetX;
        private int targetY;
        private WeakReference<ChoiceTextView> viewRef;

        public MoveAnimationListener(ChoiceTextView view, int targetX, int targetY) {
            this.viewRef = new WeakReference<ChoiceTextView>(view);
            this.targetX = targetX;
            this.targetY = targetY;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Logger.verbose("onAnimationEnd");
            final ChoiceTextView view = viewRef.get();
            if (view == null) {
                return;
            }

            final int newTargetY;
            // Outside adjustment mode, a device-specific boolean resource shifts the final top
            // down by 10 pixels, for example a target y of 300 lays out at 310.
            if (!isAdjustment && getContext().getResources().getBoolean(R.bool.is_nexus7)) {
                newTargetY = targetY + 10;
            } else {
                newTargetY = targetY;
            }
            view.layout(targetX, newTargetY, targetX + view.getWidth(), newTargetY
                    + view.getHeight());

            view.setAnimation(null);

            // レイアウト後の位置をマージンに反映する
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // Without copying the position into the margins, the next layout pass of the parent
            // would put the view back at its old margins.
            if (params instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) params;
                relativeLayoutParams.leftMargin = view.getLeft();
                relativeLayoutParams.topMargin = view.getTop();
                view.setLayoutParams(relativeLayoutParams);
            }

            // Fades the background to transparent if a transition background was set; touch down
            // on an answered choice reverses it.
            view.startTransitionOut();
            ChoiceTextView.this.isAnimating = false;
            ChoiceTextView.this.isReturning = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            Logger.debug("DD","removeCallbacks1");
            handler.removeCallbacks(delayedAnimationTask);
            ChoiceTextView.this.isAnimationRunning = true;
        }
    }

    public static enum TransitionState {
        VISIBLE, INVISIBLE
    };

    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    private int choiceId;
    private List<View> answerViews;

    private View answeredView;

    /**
     * MOVE events still to ignore before a drag counts as started; reset to 3 on every touch down
     * and touch up.
     */
    private int dragCounter;
    private int position;
    private OnChoiceDropListener dropListener;
    /**
     * Last raw screen coordinates of the pointer, used to compute each MOVE delta.
     */
    private int touchX;

    private int touchY;

    private TransitionState transitionState;

    private boolean transitionEnabled;

    /**
     * Window coordinates of the view, taken on its first unanswered touch down and then kept for
     * every later return.
     */
    private int[] initialLocation;
    /**
     * True from the start of a real drag until a move or return animation ends; touch down is
     * ignored while it is set.
     */
    private boolean isAnimating;
    /**
     * Guards against starting a second return animation from repeated taps.
     */
    private boolean isReturning;
	/**
	 * Set when a move animation actually starts; the delayed task starts the move only if this is
	 * still false.
	 */
	private boolean isAnimationRunning;
	/**
	 * Most recent translation built by animateMove, kept so the delayed task can restart it alone.
	 */
	private TranslateAnimation moveAnimation;
	protected boolean isMoveEnabled;
	public boolean isDragAnimating;
    private Handler handler;
	/**
	 * Adjustment mode snaps to the answer's top-left corner with no centering and skips the extra
	 * vertical shift.
	 */
	private boolean isAdjustment;

    /**
     * Fallback for a move merged with another animation: if no move has started within 500 ms, the
     * move animation is started by itself.
     */
    private Runnable delayedAnimationTask = new Runnable() {
        @Override
        public void run() {
        	Logger.debug("DD","callbackTimer");
        	if (!isAnimationRunning) {
	        	Logger.debug("DD","callbackTimer startAnimation : " + isAnimationRunning);
	            startAnimation(moveAnimation);
        	}
        }
    };

    public ChoiceTextView(Context context) {
        this(context, null);
    }

    public ChoiceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChoiceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialize fields.
        transitionState = TransitionState.VISIBLE;
        originalLayoutParams = null;
        initialLocation = null;
        answeredView = null;
        answerViews = new ArrayList<View>();
        isMoveEnabled = true;
        isAdjustment = false;
        isDragAnimating = false;
		isAnimating = false;
        isReturning = false;
        isAnimationRunning = false;

        handler = new Handler();
        
		// When the extra is absent the flag defaults to true, so a broadcast without it turns
		// dragging back on.
		moveReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				isMoveEnabled = intent.getBooleanExtra("isMove", true);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(moveReceiver, new IntentFilter("move_control"));

    }

    /**
     * Assumes the content frame has at least one child that is a ViewGroup; that child hosts the
     * view while it is dragged.
     */
    private ViewGroup findContentGroup(View view) {
        // android.R.id.content の最初の子ビュー
        return (ViewGroup) ((ViewGroup) view.getRootView().findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /**
     * Builds a 250 ms translation from the view's current top-left to the content-relative point
     * (x, y); for example left 50 and x 200 give a shift of 150. Negative start coordinates are
     * clamped to 0 first, so a left of -20 gives a shift of x itself.
     */
    private void animateMove(View view, int x, int y, AnimationListener listener) {
        Logger.verbose("moveChoice: choice = " + view);

        int fromX = view.getLeft();
        int fromY = view.getTop();
        Logger.info(String.format("moveChoice: fromX = %d, toX = %d, fromY = %d, toY = %d", fromX, x,
                fromY, y));
        if (fromY < 0)
            fromY = 0;
        if (fromX < 0)
            fromX = 0;

        moveAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, x
                - fromX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, y - fromY);
        moveAnimation.setAnimationListener(listener);
        moveAnimation.setDuration(250);

        moveAnimation.setFillAfter(true);

        view.layout(
                view.getLeft(),
                view.getTop(),
                view.getLeft() + view.getWidth(),
                view.getTop() + view.getHeight());


        // On touch up the drop animation is attached with setAnimation but not started, so this
        // branch merges it with the move in one set.
        if (view.getAnimation() != null) {
            // 実行中のアニメーションと合成し、遅延タイマーで移動アニメーションを保証する
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(view.getAnimation());
            animationSet.addAnimation(moveAnimation);

            view.startAnimation(animationSet);
		    // Removing first keeps a single pending fallback when moves are requested quickly one
		    // after another.
		    handler.removeCallbacks(delayedAnimationTask);
		    handler.postDelayed(delayedAnimationTask, 500);

        } else {
            view.startAnimation(moveAnimation);
        }
    }

    private void tagChoiceId(View answerView, Integer choiceId) {
        if (answerView != null) {
            answerView.setTag(R.id.tag_training_common_answer_choice_id, choiceId);
        }
    }

    private void moveChoiceTo(ChoiceTextView view, int x, int y) {
        animateMove(view, x, y, new MoveAnimationListener(view, x, y));
    }

    /**
     * An answer view counts as occupied when either of the two tag keys holds a value.
     */
    private boolean hasAnswerTag(View answerView) {
        return (answerView.getTag(R.id.tag_training_common_answer_choice_id) != null)
                || (answerView.getTag(R.id.tag_training_jubako_answer_jubako_id) != null);
    }

    /**
     * 選択肢と解答エリアが重なっているかを判定する。
     * 選択肢が解答エリア内に全て収まっている場合も、解答エリアが選択肢に上書きされている場合も、
     * 両者が少しでも重なっている場合の両者をを判定して返すメソッドなので、 戻り値は結構な頻度で有効な値が返ってくる。注意。
     */
    private View findOverlappingAnswer() {
        Rect choiceRect = new Rect();
        this.getGlobalVisibleRect(choiceRect);

        // Returns the first visible, untagged answer view in list order whose global visible rect
        // intersects this view's, even by one pixel.
        for (View answerView : answerViews) {
            if (hasAnswerTag(answerView))
                continue;
            if (answerView.getVisibility() != View.VISIBLE)
                continue;

            Rect answerRect = new Rect();
            answerView.getGlobalVisibleRect(answerRect);
            Rect overlappedRect = new Rect(answerRect);
            // The copy keeps answerRect unchanged, because intersect() overwrites the rect it is
            // called on.
            boolean isOverlapped = overlappedRect.intersect(choiceRect);
            if (isOverlapped)
                return answerView;
        }

        return null;
    }

    /**
     * Global top of the content group, subtracted from global coordinates to get margins and
     * positions inside that group.
     */
    private int getContentTopOffset(View view) {
        final ViewGroup contentGroup = findContentGroup(view);
        Rect contentRect = new Rect();
        contentGroup.getGlobalVisibleRect(contentRect);
        return contentRect.top;
    }

    private void clearAnswer() {
        tagChoiceId(answeredView, null);
        setAnsweredView(null);
    }

    /**
     * Computes where to place this view inside the answer view and starts the move there,
     * converting global coordinates into content-group coordinates.
     */
    private void snapToAnswerView(View answerView) {
        Rect answerViewRect = new Rect();
        answerView.getGlobalVisibleRect(answerViewRect);
        int[] location = {0,0};
        answerView.getLocationInWindow(location);
        
        int windowWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();

        float dpi = this.getResources().getDisplayMetrics().density;
        
        // 解答欄の位置と画面密度に応じた横方向の補正係数
        float dpFactor = 1.0F;
        // The factor scales the horizontal centering offset; for example an answer 200 wide and a
        // choice 100 wide give an offset of 50, which becomes 25 on a density of 2 or more when
        // the answer starts in the right half of the window.
        if(!isAdjustment) {
	        if (2.0F <= dpi) { 
	        	// The answer's left edge in the window at or past half the window width selects
	        	// the smaller factor.
	        	if (windowWidth <= (location[0] * 2)) {
	        		dpFactor = 0.5F;
	        	} else {
	        		dpFactor = 0.6F;
	        	}
	        } else {
	        	if (windowWidth <= (location[0] * 2)) {
	        		dpFactor = 0.2F;
	        	} else {
	        		dpFactor = 1.0F;
	        	}
	        }
        }

        final int left = answerViewRect.left + (int) (((answerView.getWidth() / 2) - (getWidth() / 2))
                * dpFactor);

        // Vertical centering is never scaled; an answer 80 high and a choice 40 high give top +
        // 20.
        int top = answerViewRect.top + ((answerView.getHeight() / 2) - (getHeight() / 2));


        final int currentContentTopOffset = getContentTopOffset(this);
        if(isAdjustment) {
        	moveChoiceTo(this, answerViewRect.left, answerViewRect.top - currentContentTopOffset);
        } else {
        	moveChoiceTo(this, left, top - currentContentTopOffset);
        }
    }

    /**
     * The start location is in window coordinates, so only the content top is subtracted for y. If
     * no start location was ever recorded, the NullPointerException is caught, logged, and
     * isReturning is cleared so a later tap can try again.
     */
    private void returnToInitialLocation() {
        int targetX;
        int targetY;
        try {
            targetX = initialLocation[0];
            targetY = initialLocation[1] - getContentTopOffset(this);
            animateMove(this, targetX, targetY, new InitialLocationAnimationListener(this,
                    targetX, targetY));
        } catch (NullPointerException e) {
            Logger.error("moveToInitialLocation: fail ");
            e.printStackTrace();
            isReturning = false;
        }

    }

    /**
     * The cast holds only after setBackgroundDrawableWithTransparentTransition, which is the sole
     * place that sets transitionEnabled.
     */
    private void startTransitionOut() {
        if (transitionEnabled) {
            TransitionDrawable background = (TransitionDrawable) getBackground();
            background.startTransition(250);
            transitionState = TransitionState.INVISIBLE;
        }
    }

    /**
     * Reverses the fade only when the background was faded out, so repeated calls do not toggle it
     * back and forth.
     */
    private void restoreTransition() {
        if (transitionEnabled) {
            TransitionDrawable background = (TransitionDrawable) getBackground();
            if (transitionState == TransitionState.INVISIBLE) {
                background.reverseTransition(250);
                transitionState = TransitionState.VISIBLE;
            }
        }
    }

    private void setAnsweredView(View answerView) {
        answeredView = answerView;
    }

    public boolean isAnswered() {
        return answeredView != null;
    }

    /**
     * Untags the answer view, moves this view back under the parent and layout params saved on
     * touch down, and sets the background straight back to visible with no fade.
     */
    public void reset() {
        clearAnswer();
        if (originalParent != null) {
            ViewGroup myParent = (ViewGroup) this.getParent();
            myParent.removeView(this);
            originalParent.addView(this, originalLayoutParams);
        }
        if (transitionEnabled) {
            if (transitionState == TransitionState.INVISIBLE) {
                TransitionDrawable background = (TransitionDrawable) this.getBackground();
                background.resetTransition();
                transitionState = TransitionState.VISIBLE;
            }
        }
    }

	/**
	 * Must be called to drop the broadcast registration made in the constructor; it also drops the
	 * listener and answer list, after which touch handling that reaches them cannot use them.
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(moveReceiver);
		dropListener = null;
		if(answerViews != null) {
			answerViews = null;
		}
		if(dropListener != null) {
			dropListener = null;
		}
	}

    public int getChoiceId() {
        return choiceId;
    }

    public TransitionState getTransitionState() {
        return transitionState;
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while moves are disabled passes the touch on instead of consuming it.
        if(!isMoveEnabled) 
        	return false;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
		Logger.debug("touch","event.getAction() : " + event.getAction());

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A move or return animation still running swallows the new touch down.
            if(isAnimating) {
            	return true;
            }
        	this.isAnimationRunning = false;
            Logger.verbose("onTouch ACTION_DOWN: " + event);
            // An unanswered choice is moved into the content group with margins equal to its
            // window position minus the group's window position, so it stays in the same place on
            // screen while gaining a parent that spans the screen.
            if (!isAnswered()) {
                final int rects[] = new int[2];
                this.getLocationInWindow(rects);

                final ViewGroup myParent = (ViewGroup) this.getParent();
                if (this.initialLocation == null) {
                    // 初期位置を記憶
                    this.initialLocation = rects;
                }
                this.originalLayoutParams = this.getLayoutParams();
                this.originalParent = myParent;

    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getWidth(), getHeight());

    	        final int[] contentLocation = {0,0};
    	        final ViewGroup parentContent = findContentGroup(this);
    	        parentContent.getLocationInWindow(contentLocation);
    				
    			params.leftMargin = initialLocation[0] - contentLocation[0];
    			params.topMargin = initialLocation[1] - contentLocation[1];

                myParent.removeView(this);
                parentContent.addView(this, params);

            } else {
                // An answered choice stays where it is; its faded background fades back in.
                restoreTransition();
            }

            // この回数のMOVEを経てからドラッグを開始する
            dragCounter = 3;
            Animation anim;
            // Pick-up animation chosen by width; its listener then starts the dragging animation.
            if (this.getWidth() < 120) {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.drag_choice_text_x6);
            } else {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.drag_choice_text_x3);
            }
            anim.setFillAfter(true);
            anim.setAnimationListener(new DraggingAnimationListener(this));
            this.startAnimation(anim);

            touchX = x;
            touchY = y;

        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.verbose("onTouch ACTION_MOVE: " + event);

            // With the counter at 3, the fourth MOVE brings it to -1 and starts the drag; the
            // first three MOVE events only consume the touch.
            dragCounter--;
            if (dragCounter < 0) {
                isAnimating = true;
            }

            if (!isAnimating)
                return true;
            // Adds the pointer's raw delta to the current layout; for example left 40, last x 100
            // and new x 110 give a new left of 50.
            int canvasLeft = this.getLeft() + (x - touchX);
            int canvasTop = this.getTop() + (y - touchY);
            this.layout(canvasLeft, canvasTop, canvasLeft + this.getWidth(), canvasTop
                    + this.getHeight());

            // The listener is told on each MOVE whether the view is over a free answer area.
            View answerView = findOverlappingAnswer();
            if (answerView != null) {
                // 解答欄が存在する場合の処理；
                this.dropListener.onChoiceOver(this, answerView);
            } else {
                // 解答欄が存在しない場合の処理
                this.dropListener.onDragOutside();
            }

            touchX = x;
            touchY = y;

        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            Logger.verbose("onTouch ACTION_UP: " + event);
            Animation anim;
            if (this.getWidth() < 120) {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.drop_choice_text_x6);
            } else {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.drop_choice_text_x3);
            }
            anim.setFillAfter(true);
            // Attached but not started here; animateMove merges it with the move animation.
            this.setAnimation(anim);

            // 一度切り離す
            this.clearAnswer();
            // A tap with fewer than four MOVE events leaves isAnimating false and is treated as a
            // request to return to the start.
            dragCounter--;
            if (dragCounter < 0) {
                isAnimating = true;
            }
            // The first tap starts one return animation; later taps return early until that
            // animation ends.
            if (!isAnimating) {
                if (isReturning) {
                    return true;
                }
                Logger.info("already answered. return initial location.");
                isReturning = true;
                returnToInitialLocation();
                if (this.dropListener != null) {
                    this.dropListener.onChoiceReturned(this);
                }
            } else {
                // clearAnswer() above already untagged the previous answer view, so the answer the
                // choice was dropped from can be picked again.
                View answerView = findOverlappingAnswer();

                if (answerView != null) {
                    // 解答欄の位置に移動
                    Logger.info("move answer location.");

                    snapToAnswerView(answerView);
                    tagChoiceId(answerView, choiceId);

                    // 解答をセット
                    setAnsweredView(answerView);
                    if (this.dropListener != null) {
                        this.dropListener.onChoiceAnswered(this, answerView);
                    }
                } else {
                    Logger.info("return initial location.");
                    returnToInitialLocation();
                    if (this.dropListener != null) {
                        this.dropListener.onChoiceReturned(this);
                    }
                }
            }
            // Restores the counter so the next gesture again needs four MOVE events before it
            // drags.
            dragCounter = 3;
            touchX = x;
            touchY = y;

        }

        return true;
    }

    public void setAdjustment(boolean isAdjustment) {
    	this.isAdjustment = isAdjustment;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the given array, so later writes to the
     * array are visible here.
     */
    public void setAllAnswerView(View[] answerViews) {
        this.answerViews = Arrays.asList(answerViews);
    }

    /**
     * Wraps the background with a transparent layer and cross-fades between the two, which makes
     * the fade methods usable.
     */
    public void setBackgroundDrawableWithTransparentTransition(Drawable background) {
        Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable tdrawable = new TransitionDrawable(new Drawable[] {
                background, transparentDrawable
        });
        tdrawable.setCrossFadeEnabled(true);
        this.setBackgroundDrawable(tdrawable);
        transitionEnabled = true;
    }

    public void setChoiceId(int choiceId) {
        this.choiceId = choiceId;
    }

    public void setOnChoiceDropListener(OnChoiceDropListener listener) {
        this.dropListener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Callbacks for drag and drop: hovering over an answer area, hovering over empty space,
     * snapping to an answer, and returning to the start.
     */
    public interface OnChoiceDropListener {

        public void onChoiceAnswered(ChoiceTextView choice, View answerView);

        public void onChoiceReturned(ChoiceTextView choice);

        public void onChoiceOver(ChoiceTextView choice, View answerView);

        public void onDragOutside();
    }
}
