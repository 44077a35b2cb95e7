/*
 * Implements a WebView choice that the user drags onto one of a set of answer views. On touch down
 * it moves itself from its parent into the content root at the same window position and plays a
 * pick-up animation. After three skipped move events it follows the finger and reports hover or
 * miss to a DropListener. On release it animates onto the first overlapping free answer view, tags
 * that view with its choice id and reports the drop, or animates back to its first recorded
 * location. The static flags dragging, answerLocked and animationRunning are shared by every
 * instance and are cleared by the animation end listeners.
 */
package com.garrebex.vlj.training;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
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

import com.garrebex.vlj_common.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class DragChoiceView extends WebView {

	/**
	 * onHover and onDropMiss fire on each move event while dragging; onDrop and onReturned fire on
	 * release.
	 */
	public interface DropListener {
		void onHover(DragChoiceView choice, View answer);

		void onReturned(DragChoiceView choice);

		void onDropMiss();

		void onDrop(DragChoiceView choice, View answer);
	}

	public enum TransitionState {
		VISIBLE, INVISIBLE
	}

	/**
	 * Holds the view weakly, so a pending animation does not keep a discarded choice alive.
	 */
	private static final class MoveEndListener implements AnimationListener {
		private WeakReference<DragChoiceView> choiceRef;

		private int targetX;
		private int targetY;

		public MoveEndListener(DragChoiceView choice, int targetX, int targetY) {
			choiceRef = new WeakReference<DragChoiceView>(choice);

			this.targetX = targetX;
			this.targetY = targetY;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Logger.debug("onAnimationEnd");

			DragChoiceView choice = choiceRef.get();
			if (choice == null) {
				return;
			}

			int left = targetX;
			int top = targetY;
			// When the is_nexus7 boolean resource is true, the final top is placed 10 pixels below
			// the animated target.
			if (appContext.getResources().getBoolean(R.bool.is_nexus7)) {
				top = targetY + 10;
			}
			int right = left + choice.getWidth();
			int bottom = top
					+ choice.getHeight();
			// Commits the animated position as the real layout, then drops the fill-after
			// animation so its translation is not added on top of the new position.
			choice.layout(left, top, right, bottom);
			choice.setAnimation(null);

			// マージンを新しい位置に更新する
			ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) choice
					.getLayoutParams();
			// Updating the margins keeps the view at its new place when the RelativeLayout lays
			// out again.
			if (layoutParams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layoutParams;
				p.leftMargin = choice.getLeft();
				p.topMargin = choice.getTop();
				choice.setLayoutParams(p);
			}

			choice.fadeOut();

			// Clearing the shared flags lets any choice accept the next drag.
			dragging = false;
			answerLocked = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Tells the delayed fallback in animateChoiceMove that the move has started.
			animationRunning = true;
		}
	}

	private static final class InitialPositionListener implements
			AnimationListener {
		private WeakReference<DragChoiceView> choiceRef;

		private int targetX;
		private int targetY;

		public InitialPositionListener(DragChoiceView choice, int targetX,
				int targetY) {
			choiceRef = new WeakReference<DragChoiceView>(choice);

			this.targetX = targetX;
			this.targetY = targetY;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Logger.info("onAnimationEnd(toInitial)");

			final DragChoiceView choice = choiceRef.get();
			if (choice == null) {
				return;
			}

			// reset moves the view back to its original parent; posting it runs it after this
			// callback, so the layout below still applies to the view in the content root.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					choice.reset();
				}
			});

			int left = targetX;
			int top = targetY;
			int right = left + choice.getWidth();
			int bottom = top + choice.getHeight();
			choice.layout(left, top, right, bottom);
			choice.setAnimation(null);

			choice.fadeIn();

			dragging = false;
			answerLocked = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			animationRunning = true;
		}
	}

	/**
	 * When the pick-up animation ends, starts the dragging animation, picking the x6 resource for
	 * views narrower than 120 pixels and x3 otherwise.
	 */
	public static final class DraggingAnimationListener implements
			AnimationListener {
		private WeakReference<DragChoiceView> choiceRef;

		public DraggingAnimationListener(DragChoiceView choice) {
			choiceRef = new WeakReference<DragChoiceView>(choice);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Animation a;
			DragChoiceView choice = choiceRef.get();
			if (choice == null) {
				return;
			} else if (choice.getWidth() < 120) {
				a = AnimationUtils.loadAnimation(choice.getContext(),
						R.anim.dragging_choice_text_x6);
			} else {
				a = AnimationUtils.loadAnimation(choice.getContext(),
						R.anim.dragging_choice_text_x3);
			}
			a.setFillAfter(true);
			choice.startAnimation(a);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Static flags are shared by all choices, so only one drag or return is handled at a time.
	 */
	public static boolean animationRunning = false;

	public static boolean dragging = false;
	public static boolean answerLocked = false;

	private static Context appContext;

	private DropListener dropListener;
	private List<View> answerViews;
	private boolean hasBackgroundTransition;
	private TransitionState transitionState;
	private View answeredView;

	private int choiceId;

	private int position;

	/**
	 * Window coordinates recorded on the first touch down and reused for every return.
	 */
	private int[] initialLocation;
	private ViewGroup originalParent;
	private ViewGroup.LayoutParams originalLayoutParams;

	private int lastX;
	private int lastY;
	/**
	 * Number of move events still ignored before a drag starts.
	 */
	private int moveSkipCount;

	protected boolean enabled;

	private ViewGroup getContentRoot(View anView) {
		View rootView = anView.getRootView();
		ViewGroup contentView = (ViewGroup) rootView
				.findViewById(android.R.id.content);
		// Choices are re-parented into the first child of the android.R.id.content view while they
		// are dragged or placed.
		return (ViewGroup) contentView.getChildAt(0);
	}

	private void moveChoiceTo(final DragChoiceView choice, final int targetX,
			final int targetY) {
		AnimationListener endListener = new MoveEndListener(choice, targetX,
				targetY);
		animateChoiceMove(choice, targetX, targetY, endListener);
	}

	private void animateChoiceMove(final View choice, final int targetX,
			final int targetY, AnimationListener endListener) {
		Logger.debug("moveChoice: choice = " + choice);

		int from[] = { choice.getLeft(), choice.getTop() };
		Logger.info(String.format(
						"moveChoice: fromX = %d, toX = %d, fromY = %d, toY = %d",
						from[0], targetX, from[1], targetY));
		// Deltas are relative to the current position, for example moving from left 100 to target
		// 300 translates by 200.
		final TranslateAnimation animation = new TranslateAnimation(0.0f, targetX
				- from[0], 0.0f, targetY - from[1]);

		// Reset here and set again by the listener's onAnimationStart.
		animationRunning = false;
		animation.setAnimationListener(endListener);
		animation.setDuration(250L);
		animation.setFillAfter(true);

		// アニメーションの開始前に View の位置を確定させる
		int left = choice.getLeft();
		int top = choice.getTop();
		int right = left + choice.getWidth();
		int bottom = top + choice.getHeight();
		choice.layout(left, top, right, bottom);

		// If a drop animation is attached, it runs together with the translation; if
		// onAnimationStart has not fired after 500 ms, the translation is started by itself.
		if (choice.getAnimation() != null) {
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(choice.getAnimation());
			animationSet.addAnimation(animation);
			choice.startAnimation(animationSet);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (animationRunning == false) {
						choice.startAnimation(animation);
					}
				}
			}, 500);
		} else {
			choice.startAnimation(animation);
		}
	}

	private void tagAnswerChoice(View answer, Integer id) {
		if (answer != null) {
			answer.setTag(
					R.id.tag_training_common_answer_choice_id, id);
		}
	}

	/**
	 * A view counts as taken if it carries either a choice id tag or a jubako id tag.
	 */
	private boolean isAnswered(View answerView) {
		Object answerChoiceId = answerView
				.getTag(R.id.tag_training_common_answer_choice_id);
		Object answerJubakoId = answerView
				.getTag(R.id.tag_training_jubako_answer_jubako_id);
		return answerChoiceId != null || answerJubakoId != null;
	}

	/**
	 * Used to convert global screen coordinates into content-root coordinates for the margins and
	 * layout.
	 */
	private int getTopOnScreen(View anView) {
		ViewGroup contentRoot = getContentRoot(anView);
		Rect r = new Rect();
		contentRoot.getGlobalVisibleRect(r);
		return r.top;
	}

	private void clearAnswer() {
		tagAnswerChoice(answeredView, null);
		setAnsweredView(null);
	}

	/**
	 * 答えに向かって選択肢を動かす
	 *
	 * @param answer
	 *          答え
	 */
	private void moveToAnswer(View answer) {
		Logger.debug("moveToAnswer");

		Rect answerAreaRect = new Rect();
		answer.getGlobalVisibleRect(answerAreaRect);

		int answerAreaLeftTop[] = new int[2];
		answer.getLocationInWindow(answerAreaLeftTop);

		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int displayWidth = windowManager.getDefaultDisplay().getWidth();

		float offsetRatio;
		float density = getResources().getDisplayMetrics().density;

		// Answer views in the right half of the display get a smaller horizontal centering offset.
		// For example, with density 2, a display width of 800 and an answer left of 500, 800 <=
		// 1000 gives 0.5, so an answer 200 wide and a choice 100 wide give xOffset (100-50)*0.5 =
		// 25.
		if (2.0f <= density) {
			if (displayWidth <= answerAreaLeftTop[0] * 2) {
				offsetRatio = 0.5f;
			} else {
				offsetRatio = 0.6f;
			}
		} else {
			if (displayWidth <= answerAreaLeftTop[0] * 2) {
				offsetRatio = 0.2f;
			} else {
				offsetRatio = 1.0f;
			}
		}

		int xOffset = (int) ((answer.getWidth() / 2 - getWidth() / 2) * offsetRatio);
		int yOffset = (answer.getHeight() / 2 - getHeight() / 2);

		int topOnScreen = getTopOnScreen(this);
		moveChoiceTo(this, answerAreaRect.left + xOffset, answerAreaRect.top
				+ yOffset - topOnScreen);
	}

	/**
	 * Returns the first free, visible answer view intersecting this view, so the order of
	 * answerViews decides between overlaps.
	 */
	private View findOverlappingAnswer() {
		Rect choiceRect = new Rect();
		getGlobalVisibleRect(choiceRect);

		for (View answerView : answerViews) {
			if (isAnswered(answerView))
				continue;

			if (answerView.getVisibility() != VISIBLE)
				continue;

			Rect answerRect = new Rect();
			answerView.getGlobalVisibleRect(answerRect);

			Logger.debug("choiceRect = " + choiceRect + ", answerRect = "
					+ answerRect);
			if (answerRect.intersect(choiceRect)) {
				return answerView;
			}
		}

		return null;
	}

	private void moveToInitialLocation() {
		// initialLocation is null until a touch down records it; in that case the catch only
		// releases answerLocked.
		try {
			int xOffset = initialLocation[0];
			int yOffset = initialLocation[1] - getTopOnScreen(this);
			AnimationListener endListener = new InitialPositionListener(this,
					xOffset, yOffset);
			animateChoiceMove(this, xOffset, yOffset, endListener);
		} catch (NullPointerException e) {
			Logger.error("moveToInitialLocation: fail ");
			e.printStackTrace();
			answerLocked = false;
		}
	}

	/**
	 * Cross-fades the background to transparent once the choice sits on an answer.
	 */
	private void fadeOut() {
		if (hasBackgroundTransition) {
			TransitionDrawable drawable = (TransitionDrawable) getBackground();
			drawable.startTransition(250);
			transitionState = TransitionState.INVISIBLE;
		}
	}

	private void fadeIn() {
		if (hasBackgroundTransition) {
			TransitionDrawable drawable = (TransitionDrawable) getBackground();
			// Reverses only from INVISIBLE, so repeated calls do not flip the transition back and
			// forth.
			if (transitionState == TransitionState.INVISIBLE) {
				drawable.reverseTransition(250);
				transitionState = TransitionState.VISIBLE;
			}
		}
	}

	private void setAnsweredView(View answeredView) {
		this.answeredView = answeredView;
	}

	public boolean hasAnswer() {
		return answeredView != null;
	}

	/**
	 * Untags the previous answer view and returns the view to its original parent with the saved
	 * layout params.
	 */
	public void reset() {
		clearAnswer();

		if (originalParent != null) {
			ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
			originalParent.addView(this, originalLayoutParams);
		}

		if (hasBackgroundTransition
				&& transitionState == TransitionState.INVISIBLE) {
			TransitionDrawable drawable = (TransitionDrawable) getBackground();
			drawable.resetTransition();
			transitionState = TransitionState.VISIBLE;
		}
	}

	public int getChoiceId() {
		return choiceId;
	}

	public TransitionState getTransitionState() {
		return transitionState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While disabled, the event is not consumed.
		if (!enabled) {
			return false;
		}

		final int x = (int) ev.getRawX();
		final int y = (int) ev.getRawY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch down is ignored while any choice is dragging.
			if (dragging) {
				return true;
			}
			Logger.debug("onTouch ACTION_DOWN: " + ev);

			// An unplaced choice moves into the content root at the same window spot: its margins
			// are the initial location minus the root's location, for example (40, 300) minus (0,
			// 75) gives margins (40, 225).
			if (!hasAnswer()) {
				int[] location = new int[2];
				getLocationInWindow(location);

				ViewGroup parent = (ViewGroup) getParent();
				// Only the first touch down sets it, so later returns go to the original slot.
				if (initialLocation == null) {
					initialLocation = location;
				}
				originalLayoutParams = getLayoutParams();
				originalParent = parent;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						getWidth(), getHeight());
				int contentRootLocation[] = new int[2];
				ViewGroup contentRoot = getContentRoot(this);
				contentRoot.getLocationInWindow(contentRootLocation);

				params.leftMargin = initialLocation[0] - contentRootLocation[0];
				params.topMargin = initialLocation[1] - contentRootLocation[1];
				parent.removeView(this);
				contentRoot.addView(this, params);
			} else {
				fadeIn();
			}

			// 最初の数回の移動イベントではドラッグを開始しない
			moveSkipCount = 3;

			Animation a;
			if (getWidth() < 120) {
				a = AnimationUtils.loadAnimation(getContext(),
						R.anim.drag_choice_text_x6);
			} else {
				a = AnimationUtils.loadAnimation(getContext(),
						R.anim.drag_choice_text_x3);
			}
			a.setFillAfter(true);
			a.setAnimationListener(new DraggingAnimationListener(this));
			startAnimation(a);

			lastX = x;
			lastY = y;
		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			Logger.debug("onTouch ACTION_MOVE: " + ev);

			// Moves one to three bring the count to 2, 1 and 0; the fourth reaches -1 and starts
			// the drag.
			moveSkipCount--;
			if (moveSkipCount < 0) {
				dragging = true;
			}

			if (!dragging) {
				return true;
			}

			// Shifts the view by the raw finger movement since the last event.
			int left = getLeft() + (x - lastX);
			int top = getTop() + (y - lastY);
			int right = left + getWidth();
			int bottom = top + getHeight();
			layout(left, top, right, bottom);

			View overlappingAnswer = findOverlappingAnswer();
			if (overlappingAnswer != null) {
				dropListener.onHover(this, overlappingAnswer);
			} else {
				dropListener.onDropMiss();
			}

			lastX = x;
			lastY = y;
		}

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			Logger.debug("onTouch ACTION_UP");

			// Frees the previously used answer view so findOverlappingAnswer can pick it again.
			clearAnswer();

			Animation a;
			if (getWidth() < 120) {
				a = AnimationUtils.loadAnimation(getContext(),
						R.anim.drop_choice_text_x6);
			} else {
				a = AnimationUtils.loadAnimation(getContext(),
						R.anim.drop_choice_text_x3);
			}
			a.setFillAfter(true);
			// Only attached, not started; animateChoiceMove finds it through getAnimation and runs
			// it with the move.
			setAnimation(a);

			if (dragging) {
				View overlappingAnswer = findOverlappingAnswer();
				if (overlappingAnswer != null) {
					Logger.info("move answer location.");
					moveToAnswer(overlappingAnswer);
					tagAnswerChoice(overlappingAnswer,	choiceId);
					setAnsweredView(overlappingAnswer);

					if (dropListener != null) {
						dropListener.onDrop(this, overlappingAnswer);
					}
				} else {
					Logger.info("return initial location.");
					moveToInitialLocation();
					if (dropListener != null) {
						dropListener.onReturned(this);
					}
				}
			} else {
				// ドラッグ中でない場合は、初期位置に戻るアニメーションが終わるまで次の操作を受け付けない
				if (answerLocked == true) {
					return true;
				} else {
					Logger.info("already answered. return initial location.");
					answerLocked = true;
					moveToInitialLocation();

					if (dropListener != null) {
						dropListener.onReturned(this);
					}
				}
			}

			// Prepares the threshold for the next gesture.
			moveSkipCount = 3;
			lastX = x;
			lastY = y;
		}

		return true;
	}

	/**
	 * The candidate drop targets checked by findOverlappingAnswer.
	 */
	public void setAllAnswerView(View views[]) {
		this.answerViews = Arrays.asList(views);
	}

	/**
	 * Builds a two-layer transition from the given drawable to transparent, which fadeOut and
	 * fadeIn drive.
	 */
	public void setBackgroundDrawableWithTransparentTransition(Drawable layer1) {
		ColorDrawable layer2 = new ColorDrawable(Color.TRANSPARENT);
		TransitionDrawable background = new TransitionDrawable(new Drawable[] {
				layer1, layer2 });

		background.setCrossFadeEnabled(true);
		setBackgroundDrawable(background);
		hasBackgroundTransition = true;
	}

	public void setChoiceId(int id) {
		choiceId = id;
	}

	public void setOnChoiceDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	protected DragChoiceView(Context context) {
		this(context, null);
	}

	public DragChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stored statically so the static MoveEndListener can read resources; each new instance
		// overwrites it.
		appContext = context.getApplicationContext();
		enabled = true;
	}

}
