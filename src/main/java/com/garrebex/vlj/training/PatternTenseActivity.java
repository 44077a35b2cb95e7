/*
 * Runs a drag-and-drop tense exercise. One training is loaded from the database. Its fixed choices
 * appear as read-only examples in their answer slots, and the other choices are drawn in draggable
 * views that the learner drops onto up to seven slots. Each slot keeps the dropped choice's id in
 * a view tag, and judging gathers those tags into an answer-number-to-choice map for
 * TenseAnswerChecker. Slot sizes come from saved preferences in onCreate; on the first window
 * focus they are measured, and the question is rebuilt at the real sizes. Choice text is turned
 * into HTML whose font size depends on visible length, and an optional voice file can be played
 * and replayed.
 */
package com.garrebex.vlj.training;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_g_b1.QuestionSelectionListActivity;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.training.database.TenseTraining;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingTenseChoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * Slot index i (0–6) means position i in getAnswerViews(), which orders the layouts 2, 4, 1, 3, 5,
 * 6, 7. getExampleWebViews() uses the same order, and the tag_training_tense_answer_no tag is i +
 * 1. choiceImages and overImages instead follow the layout numbers 1–7.
 */
public class PatternTenseActivity extends BasePatternActivity{


    /**
     * Choice id written into a slot's tag to mark it as blank. judgeAnswers skips any slot that
     * holds it, so it never reaches the answer map.
     */
    private int blankChoiceId = 60000;
    /**
     * The three font sizes are static, so the pixel values read from dimension resources in
     * onCreate replace these defaults for every instance.
     */
    private static int rubyFontSize = 16;
    private static int fontSize = 20;
    private static int overFontSize = 16;
    /**
     * Counted characters above which a smaller font is chosen; ruby readings are not counted (see
     * buildChoiceHtml).
     */
    private static int textLengthLimit = 6;

    /**
     * Loaded in onCreate and set to null in onDestroy; when no training is found, the activity
     * finishes.
     */
    private TenseTraining training;

    /**
     * Built from the loaded training and given the map that judgeAnswers collects.
     */
    private TenseAnswerChecker answerChecker;
    /**
     * Layout params each choice view had at setup, keyed by view; cleared and nulled in onDestroy.
     */
    private Map<View, ViewGroup.LayoutParams> originalLayoutParams = new HashMap<View, ViewGroup.LayoutParams>();

    /**
     * When true, buildChoiceHtml adds a background colour to the choice cell.
     */
    private boolean highlightAnswers = false;

    /**
     * Display density, used to turn pixel sizes into CSS px for the choice HTML.
     */
    private float density;
    /**
     * Current player; playVoice releases it and makes a new one on each play.
     */
    private MediaPlayer voicePlayer;

    /**
     * Bitmap of each slot image view, keyed by view id, for both normal and hover views; the drop
     * listener copies these into the normal view while dragging.
     */
    private Map<Integer, Bitmap> defaultBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Preference keys for saved slot widths, paired by position with getAnswerViews(). Key i
     * stores the width of the i-th view in that order, so the key ending in 1 holds the width of
     * layout 2.
     */
    private static final String[] answerLayoutKeys = {
            "LAYOUT_TRAINING_TENSE_ANSWER_1", "LAYOUT_TRAINING_TENSE_ANSWER_2",
            "LAYOUT_TRAINING_TENSE_ANSWER_3", "LAYOUT_TRAINING_TENSE_ANSWER_4", "LAYOUT_TRAINING_TENSE_ANSWER_5", "LAYOUT_TRAINING_TENSE_ANSWER_6", "LAYOUT_TRAINING_TENSE_ANSWER_7"
    };

    /**
     * Only its length is read, as the loop bound when slots are measured.
     */
    private static final int[] answerLayoutIds = { R.id.layout_training_tense_answer_1, R.id.layout_training_tense_answer_2,R.id.layout_training_tense_answer_3,
            R.id.layout_training_tense_answer_4, R.id.layout_training_tense_answer_5,R.id.layout_training_tense_answer_6,R.id.layout_training_tense_answer_7
    };

    /**
     * True until the first onWindowFocusChanged with focus, which measures the slots once.
     */
    private boolean firstFocus;

    /**
     * Slot sizes in physical pixels, keyed by slot index. After measuring, only slots that were
     * visible have an entry.
     */
    private SparseArray<ChoiceSize> choiceSizes;

    /**
     * Width and height of one slot in physical pixels.
     */
    private class ChoiceSize {
        public int width;
        public int height;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_pattern_tense3;
    }

    /**
     * Makes all eight choice views invisible; loadChoiceWebView makes the ones in use visible
     * again.
     */
    private void hideChoiceViews() {
        ChoiceTextView[] choiceViews = getChoiceViews();
        for (ChoiceTextView choiceText : choiceViews) {
            choiceText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClickBack(View v){
        setResult(RESULT_CANCELED);
        // categoryId is -1 when no "category_id" extra was given. In that case the cancel is
        // stored in TrainingList1Activity.resultCode; any other value stores it in
        // QuestionSelectionListActivity.lastResultCode.
        if(categoryId == -1){
            setResult(RESULT_CANCELED);
            TrainingList1Activity.resultCode = RESULT_CANCELED;
        }else{
            setResult(RESULT_CANCELED);
            QuestionSelectionListActivity.lastResultCode = RESULT_CANCELED;
        }

        finish();
    }

    @Override
    public void onClickUndo(View v){

        Logger.trace("onClickUndo");
        resetAnswers();
        // The result dialog (id 10000) is dismissed only after a judgement.
        if(isJudged()){
        	dismissDialog(10000);
        }
    }

    /**
     * Returns the board to its start state. Every choice view is reset and every slot tag cleared;
     * then the fixed and blank slots are tagged again and the result views reset.
     */
    private void resetAnswers() {
        ChoiceTextView[] choiceTexts = getChoiceViews();
        for (ChoiceTextView choiceText : choiceTexts) {
            choiceText.reset();
        }

        View[] answerViews = getAnswerViews();
        for (View answerView : answerViews) {
            answerView.setTag(R.id.tag_training_common_answer_choice_id, null);
        }

        // Has to come after the clearing loop. placeChoices restores the tags of fixed choices and
        // the blank marker that the loop just removed, so judging still counts them.
        placeChoices();
        resetResultViews();

    }

    //判定
    @Override
    public void onClickJudge(View v){

        Logger.trace("onClickJudge");
        // Judging runs once; a second tap after a judgement does nothing.
        if(!isJudged()){
        	judgeAnswers();
        }

    }

    /**
     * Builds answer number → choice id from the slot tags, fixed examples included. The checker is
     * asked only when the map has exactly as many entries as the training has answer slots; a
     * partly filled board counts as incorrect without being checked.
     */
    private void judgeAnswers() {
        Map<Integer, Integer> answerMap = new HashMap<Integer, Integer>();
        for (View answerView : getAnswerViews()) {
            // Slots with no tag, or with the blank marker 60000, are left out. Tags are Integers,
            // so toString followed by parseInt gives back the same value.
            if(answerView.getTag(R.id.tag_training_common_answer_choice_id) != null && this.blankChoiceId !=(Integer.parseInt(answerView.getTag(R.id.tag_training_common_answer_choice_id).toString()))){
                int answerNo = (Integer) answerView.getTag(R.id.tag_training_tense_answer_no);
                int choiceId = (Integer) answerView.getTag(R.id.tag_training_common_answer_choice_id);
                answerMap.put(answerNo, choiceId);
            }
        }

        boolean correct = false;

        // Example: with 5 answer slots and only 4 filled, the sizes differ and correct stays
        // false.
        if(answerChecker.countAnswerSlots() == answerMap.size()){
            correct = answerChecker.checkAnswers(answerMap);
        }

        //移動制御の停止を通知する
        Intent intent = new Intent("move_control");
        intent.putExtra("isMove", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        //正誤表示用ダイアログをだす
        if(correct){
            showCorrectResult();
        }else{
            showIncorrectResult();
        }
        // The history is saved for either outcome, after the result is shown.
        saveAnswerHistory(correct);
    }

    /**
     * Receives drag events from every choice view and keeps slot tags and hover images in step
     * with them. Tag updates go through the weak reference; image swaps read the outer fields
     * directly.
     */
    private final class ChoiceDropListener implements ChoiceTextView.OnChoiceDropListener {

        private WeakReference<PatternTenseActivity> activityRef;

        /**
         * Slot whose normal view is showing the hover bitmap, or null.
         */
        private View pendingView = null;

        public ChoiceDropListener(PatternTenseActivity activity) {
            activityRef = new WeakReference<PatternTenseActivity>(activity);
        }

        @Override
        public void onChoiceAnswered(ChoiceTextView choiceText, View view) {
            PatternTenseActivity activity = activityRef.get();
            if (activity == null) return;
            // Removing the choice from every slot first keeps each choice id in at most one slot.
            // Any id already on the target slot is then overwritten.
            activity.clearChoiceFromAnswers(choiceText);

            activity.assignChoiceToAnswer(choiceText, view);

            // A drop ends the hover, so the highlighted slot gets its normal bitmap back.
            onDragOutside();
        }

        @Override
        public void onChoiceReturned(ChoiceTextView choiceText) {
            PatternTenseActivity activity = activityRef.get();
            if (activity == null) return;
            // A choice dragged back out is removed from every slot, and those slots count as empty
            // for judging.
            activity.clearChoiceFromAnswers(choiceText);

            onDragOutside();
        }

        @Override
        public void onChoiceOver(ChoiceTextView choiceText, View view){
            // When the drag moves to another slot, the previous slot's normal bitmap is restored
            // first, so at most one slot is highlighted.
            if(pendingView != null && pendingView.getId() != view.getId()){
                ImageView[] images = findChoiceImages(pendingView);
                if(images != null){
                    images[0].setImageBitmap(defaultBitmaps.get(images[0].getId()));
                    pendingView = null;
                }
            }

            ImageView[] images = findChoiceImages(view);
            if(images != null){
                // Shows the hover bitmap (stored under the over view's id, images[1]) inside the
                // normal view images[0]; the over view itself is not changed.
                images[0].setImageBitmap(defaultBitmaps.get(images[1].getId()));
                pendingView = view;
            }
        }

		@Override
		public void onDragOutside() {
			// Restores the normal bitmap of the highlighted slot, if there is one, and forgets
			// that slot.
			View view = pendingView;
			if(view != null){
				ImageView[] images = findChoiceImages(view);
            	if(images != null){
                	images[0].setImageBitmap(defaultBitmaps.get(images[0].getId()));
                	pendingView = null;
            	}
			}
		}

		/**
		 * Maps a slot layout to its normal and hover image views by layout number (layout 1 →
		 * index 0). Any other view gives null, and the callers then change nothing.
		 */
		private ImageView[] findChoiceImages(View view) {
		    ImageView imageView = null;
		    ImageView imageViewOver = null;

			switch(view.getId()){
            case R.id.layout_training_tense_answer_1:
                imageView = choiceImages[0];
                imageViewOver = overImages[0];
                break;
            case R.id.layout_training_tense_answer_2:
                imageView = choiceImages[1];
                imageViewOver = overImages[1];
                break;
            case R.id.layout_training_tense_answer_3:
                imageView = choiceImages[2];
                imageViewOver = overImages[2];
                                               break;
            case R.id.layout_training_tense_answer_4:
            	imageView = choiceImages[3];
            	imageViewOver = overImages[3];
                                               break;
            case R.id.layout_training_tense_answer_5:
            	imageView = choiceImages[4];
            	imageViewOver = overImages[4];
                                               break;
            case R.id.layout_training_tense_answer_6:
            	imageView = choiceImages[5];
            	imageViewOver = overImages[5];
                                               break;
            case R.id.layout_training_tense_answer_7:
            	imageView = choiceImages[6];
            	imageViewOver = overImages[6];
                                               break;
            }

			if(imageView != null){
				return new ImageView[]{imageView, imageViewOver};
			}else{
				return null;
			}
		}

    }

    /**
     * Stores the choice's id as the slot's tag, which judgeAnswers later reads.
     */
    private void assignChoiceToAnswer(ChoiceTextView choiceText, View view) {
        view.setTag(R.id.tag_training_common_answer_choice_id, choiceText.getChoiceId());
    }

    /**
     * Wraps choice text in a one-cell HTML page sized to the slot. Ruby markup stays in the output
     * but is stripped when counting length for the font choice. Sizes become CSS px by dividing by
     * density: a 300×72 px slot at density 2.0 gives width:150px and height:36px.
     */
    private String buildChoiceHtml(ChoiceSize choiceSize, float density, String text) {
        StringBuffer bf = new StringBuffer();

        String strF = text;
        if(text.indexOf("<ruby>") != -1) {
        	String ruby = strF;

        	while(ruby.indexOf("<ruby>") != -1){
        		// Takes the first ruby element through its closing tag (7 is the length of
        		// "</ruby>") and keeps only the base text before "<rt>".
        		String orgRuby = ruby.substring(ruby.indexOf("<ruby>"), ruby.indexOf("</ruby>") + 7);
        		String rubyF = orgRuby.substring(orgRuby.indexOf("<ruby>") + 6 ,orgRuby.indexOf("<rt>"));

        		// ﾙﾋﾞを消去したもの
        		String rubyDeleted = ruby.replace(orgRuby, "");

        		// 最終的にﾙﾋﾞの削除された文字列
        		strF = rubyF + rubyDeleted;

        		// The base text is put at the front rather than in place, so strF is used only for
        		// its length. "a<ruby>BC<rt>x</rt></ruby>d" becomes "BCad", which is 4 characters.
        		ruby = strF;
        	}
        }

        // Over 6 counted characters, text with ruby uses rubyFontSize and plain text uses
        // overFontSize; 6 or fewer keeps fontSize. "BCad" (4) keeps fontSize.
        int f = fontSize;
        if(text.indexOf("<ruby>") != -1) {
        	if( strF.length() > textLengthLimit) {
        		f = rubyFontSize;
        	}
        }else if( strF.length() > textLengthLimit) {
        	f = overFontSize;
        }

        // Ruby and plain text get the same opening markup; only highlightAnswers changes it.
        if(text.indexOf("<ruby>") != -1) {
        	if(!highlightAnswers){
            	bf.append("<html><body style=\"margin:0;padding:0;\"><div style=\"display:table-cell;height:");
            }else{
            	bf.append("<html><body style=\"margin:0;padding:0;\"><div style=\"background-color:#AAEEDD;display:table-cell;height:");
            }
        }else {
        	if(!highlightAnswers){
            	bf.append("<html><body style=\"margin:0;padding:0;\"><div style=\"display:table-cell;height:");
            }else{
            	bf.append("<html><body style=\"margin:0;padding:0;\"><div style=\"background-color:#AAEEDD;display:table-cell;height:");
            }
        }


        // The table cell with middle vertical alignment centres the text inside the box given
        // here.
        bf.append((int)(choiceSize.height  / density)).append("px;");
        bf.append("width:").append((int)(choiceSize.width / density)).append("px;");
        bf.append("vertical-align:middle;text-align:center;");
        // f is written in device pixels without dividing by density, unlike width and height.
        bf.append("font-size:").append(f).append("px;");

        bf.append("color:#000000;");
        // Text goes in unescaped, so ruby tags render as markup.
        bf.append("\">").append(text).append("</div></body></html>");

        Logger.debug("output", "bf.toString() : " + bf.toString());

        return bf.toString();
    }

    /**
     * Gives the same kind of page as buildChoiceHtml, but built from an asset template. Lines
     * equal to a placeholder token are replaced by its value, and other lines are copied. Line
     * breaks are lost because readLine strips them and none are added back. On a read error it
     * logs and returns "".
     */
    private String loadChoiceTemplate(String text, float density, ChoiceSize choiceSize) {
        BufferedReader reader = null;
        try {

            InputStream is = getAssets().open("choice_template_tense.html");
            reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

            String line;
            StringBuilder sb = new StringBuilder();

            String strF = text;
            // Same ruby stripping and font choice as buildChoiceHtml.
            if(text.indexOf("<ruby>") != -1) {
            	String ruby = strF;

            	while(ruby.indexOf("<ruby>") != -1){
            		String orgRuby = ruby.substring(ruby.indexOf("<ruby>"), ruby.indexOf("</ruby>") + 7);
            		String rubyF = orgRuby.substring(orgRuby.indexOf("<ruby>") + 6 ,orgRuby.indexOf("<rt>"));

            		// ﾙﾋﾞを消去したもの
            		String rubyDeleted = ruby.replace(orgRuby, "");

            		// 最終的にﾙﾋﾞの削除された文字列
            		strF = rubyF + rubyDeleted;

            		ruby = strF;
            	}
            }


            int f = fontSize;
            if(text.indexOf("<ruby>") != -1) {
            	if( strF.length() > textLengthLimit) {
            		f = rubyFontSize;
            	}
            }else if( strF.length() > textLengthLimit) {
            	f = overFontSize;
            }

            // A token must fill a whole line; a token inside a longer line is copied unchanged.
            while ((line = reader.readLine()) != null) {
                if(line.equals("__CHOICE_TEXT__")){
                    sb.append(text);
                }else if(line.equals("__CHOICE_TEXT_HEIGHT__")){
                    sb.append((int)(choiceSize.height / density));
                } else if (line.equals("__CHOICE_TEXT_WIDTH__")) {
                    sb.append((int)(choiceSize.width / density));
                } else if (line.equals("__CHOICE_TEXT_FONT_SIZE__")){
                    sb.append(f);
                }else{
                    sb.append(line);
                }
            }

            Logger.debug("html", sb.toString());
            return sb.toString();
        } catch (IOException e) {
            Logger.error("failed read template file.", e);
        }finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error("failed close template file.", e);
                }
            }
        }

        // Reached only after an IOException.
        return "";
    }



    /**
     * Flag 1 shows the slot; any other value removes it from layout (GONE).
     */
    private void setViewVisibleFlag(View answerView, int visible) {
        answerView.setVisibility(visible == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * For word type 2 the view is left as it is. Otherwise flag 1 shows it, and any other value
     * hides it while keeping its space (INVISIBLE).
     */
    private void setAnswerVisibility(View answerView, int visible, int type) {
    	if(2 != type) {
    		answerView.setVisibility(visible == 1 ? View.VISIBLE : View.INVISIBLE);
    	}
    }


    /**
     * Renders choice text into a WebView at the given slot size. Examples (fixed choices) consume
     * touches and long clicks so they react to nothing, while draggable choices keep their own
     * touch handling.
     */
    private void loadChoiceWebView(WebView wv, ChoiceSize choiceSize,
            String text, boolean example) {

        wv.setVisibility(View.VISIBLE);
        // Below API 11 the asset template is used, with the asset folder as base URL. From API 11
        // up the HTML is built in code with no base URL, and the view uses a software layer.
        if (Build.VERSION.SDK_INT < 11) {
            wv.loadDataWithBaseURL("file:///android_asset/", loadChoiceTemplate(text, density, choiceSize), "text/html", "UTF-8", null);
        }else{
            wv.loadDataWithBaseURL(null, buildChoiceHtml(choiceSize, density, text), "text/html", "UTF-8", null);

            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }


        // Colour 0 is fully transparent, so whatever is behind the WebView shows around the text.
        wv.setBackgroundColor(0);
        wv.setVerticalScrollbarOverlay(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollbarOverlay(true);
        wv.setHorizontalScrollBarEnabled(false);

        if (example) {
            wv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            wv.setLongClickable(false);
            wv.setScrollContainer(false);

            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Sets the width in physical pixels from choiceSize; the height is not changed here.
        setViewWidth(wv, choiceSize.width);
    }



    /**
     * Clears every slot whose tag equals this choice's id. Tags are compared with equals, so boxed
     * Integers match by value.
     */
    private void clearChoiceFromAnswers(ChoiceTextView choiceText) {
        Object pickedChoiceId = choiceText.getChoiceId();
        for (View answerView : getAnswerViews()) {
            Object choiceIdOfAnswerView = answerView
                    .getTag(R.id.tag_training_common_answer_choice_id);
            if (choiceIdOfAnswerView != null && choiceIdOfAnswerView.equals(pickedChoiceId)) {
                answerView.setTag(R.id.tag_training_common_answer_choice_id, null);
            }
        }
    }


    /**
     * Slots 1–4, 6 and 7 follow their flags with VISIBLE or GONE. Slot 5 uses setAnswerVisibility,
     * so it keeps its space when hidden and is left untouched for word type 2.
     */
    private void applyAnswerVisibility(TenseTraining training2) {
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_1), training2.getAnswer1Flag());
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_2), training2.getAnswer2Flag());
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_3), training2.getAnswer3Flag());
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_4), training2.getAnswer4Flag());
        setAnswerVisibility(findViewById(R.id.layout_training_tense_answer_5), training2.getAnswer5Flag(), training2.getWordType());
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_6), training2.getAnswer6Flag());
        setViewVisibleFlag(findViewById(R.id.layout_training_tense_answer_7), training2.getAnswer7Flag());
    }

    /**
     * After playback ends, hides the play area, enables play, and shows and enables replay, which
     * its own tap had disabled.
     */
    private final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            ((LinearLayout) findViewById(R.id.playLinearLayout)).setVisibility(View.GONE);
            //再生ボタンを有効にする
            ((ImageButtonPlus)findViewById(R.id.playImageView)).setEnabled(true);

            //再再生ボタンを表示し、有効にする
            ImageButtonPlus rlb = (ImageButtonPlus)findViewById(R.id.replayImageView);

            rlb.setVisibility(View.VISIBLE);
            rlb.setEnabled(true);
        }
    }

    /**
     * Starts whichever player voicePlayer holds when a prepared event arrives.
     */
    protected class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            voicePlayer.start();

        }
    }

    /**
     * アプリ内の sounds フォルダにある音声ファイルを再生する
     *
     * @param voiceFileName 再生する音声ファイル名
     */
    private void playVoice(String voiceFileName){

        // A new player is made on every play or replay, once the previous one is released. When
        // the file name is null it is still made, but never prepared.
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        voicePlayer = new MediaPlayer();
        voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        voicePlayer.setOnPreparedListener(new PlaybackPreparedListener());
        voicePlayer.setOnCompletionListener(new PlaybackCompletionListener());

        if (voiceFileName == null) {
            //ログだけはいて終了
            Logger.debug("voice filename is null.");
            return;//ここで終了
        }

        FileInputStream fis = null;

        try {
            // Reads from the app's internal files directory, under sounds/.
            File file = new File(getFilesDir(), "sounds/" + voiceFileName);

            fis = new FileInputStream(file.getAbsolutePath());

            FileDescriptor fd = fis.getFD();

            // Only the descriptor is handed over, so the stream is closed in finally once
            // setDataSource has returned.
            voicePlayer.setDataSource(fd);
            // prepare is synchronous, so start follows directly. Any failure here is only logged.
            voicePlayer.prepare();
            voicePlayer.start();

            Logger.info("voice filename = " + voiceFileName);

        } catch (IllegalArgumentException e) {
        	Logger.error("failed load voice file. file = " + voiceFileName, e);
        } catch (IllegalStateException e) {
        	Logger.error("failed load voice file. file = " + voiceFileName, e);
        } catch (IOException e) {
        	Logger.error("failed load voice file. file = " + voiceFileName, e);
        }finally{
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                	Logger.error("failed load voice file. file = " + voiceFileName, e);
                }
            }
        }
    }

    /**
     * next starts another attempt with a full board reset; otherwise only the result views are
     * hidden, and the placed choices stay.
     */
    @Override
    public void onResultDialogClosed(boolean next) {

        if(next){
            resetAnswers();
        }else{
            hideResultViews();

        }
    }

    /**
     * Empty, so a running voice keeps playing when this is called.
     */
    @Override
    public void stopVoice() {
    }

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Lets onWindowFocusChanged measure the slots once.
        firstFocus = true;

        fontSize = (int)getResources().getDimensionPixelSize(R.dimen.tense_font_size);
        overFontSize = (int)getResources().getDimensionPixelSize(R.dimen.tense_font_over_size);
        rubyFontSize = (int)getResources().getDimensionPixelSize(R.dimen.tense_font_ruby_over_size);

        //ﾃﾞﾊﾞｯｸﾞ用のﾌｫﾝﾄｻｲｽﾞﾗﾍﾞﾙを表示
        ((TextView)findViewById(R.id.textView1)).setText("標準S:" + fontSize + "px");
        ((TextView)findViewById(R.id.textView2)).setText(textLengthLimit +"文字S:" + overFontSize + "px");
        ((TextView)findViewById(R.id.textView3)).setText("ルビ" + textLengthLimit +"文字S:" + rubyFontSize + "px");


        //例文のWebViewを隠す
        WebView[] choiceExamples = getExampleWebViews();
        for (WebView choiceText : choiceExamples) {
            choiceText.setVisibility(View.INVISIBLE);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);
        // density drives the px-to-CSS conversion; displaymetrics above is used only for the
        // fallback slot size.
        density = getResources().getDisplayMetrics().density;

        // -1 when the extra is missing; onClickBack branches on it.
        categoryId = getIntent().getLongExtra("category_id", -1);

        // Initial slot sizes, used until the first focus measures real ones. A saved width is used
        // as is, with a fixed height of 36 px. Without one, the size is 100 by 36 scaled by
        // density, for example 200×72 at density 2.0.
        choiceSizes = new SparseArray<ChoiceSize>();
        for(int i = 0; i < PatternTenseActivity.answerLayoutKeys.length; i++){
            int width = Preferences.getInt(PatternTenseActivity.answerLayoutKeys[i], -1);

            int height = 36;
            if(width == -1){
                // widthとheightをそれぞれ密度に合わせて変換
                width = (int)(displaymetrics.density * 100);
                height = (int)(displaymetrics.density * 36);
            }
            ChoiceSize choiceSize = new ChoiceSize();
            choiceSize.width = width;
            choiceSize.height = height;

            choiceSizes.put(i, choiceSize);
        }

        // Any exception during setup is printed and ends setup. The database is closed in finally
        // on every path, including the early return.
        TrainingDatabase db = null;
        try {
            db = new TrainingDatabase(this.getApplicationContext());
            training = db.findTenseTraining(getTrainingId());

            // With no training for this id, the screen closes and nothing else is set up.
            if (training == null) {
                Logger.debug("training not found.");
                finish();
                return;
            }

            Logger.info("trainings = " + training.toString());

            answerChecker = new TenseAnswerChecker(training);

            View[] answerViews = getAnswerViews();
            // Fills choiceImages, overImages and defaultBitmaps, which the drop listener reads
            // while dragging.
            loadAnswerImages(training);
            // Answer numbers 1–7 follow getAnswerViews order, so layout 2 gets 1, layout 4 gets 2,
            // layout 1 gets 3 and layout 3 gets 4. judgeAnswers and placeChoices both rely on this
            // mapping.
            for (int i = 0; i < answerViews.length; i++) {
                View answerView = answerViews[i];
                answerView.setTag(R.id.tag_training_tense_answer_no, i + 1);
            }

            // Each choice view may drop onto any slot and reports to its own listener.
            ChoiceTextView[] choiceTexts = getChoiceViews();
            for (ChoiceTextView choiceText : choiceTexts) {
                choiceText.setAllAnswerView(answerViews);
                choiceText.setOnChoiceDropListener(new ChoiceDropListener(PatternTenseActivity.this));
                originalLayoutParams.put(choiceText, choiceText.getLayoutParams());
            }

            // Touching the board hides a visible wrong-answer result. Returning false lets the
            // touch carry on to other handlers; the listener below does the same for the answer
            // background.
            findViewById(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    View resultLayout = PatternTenseActivity.this.findViewById(R.id.resultNGFrameLayout);
                    if(resultLayout.getVisibility() == View.VISIBLE){
                        hideResultViews();
                    }

                    return false;
                }
            });

            findViewById(R.id.image_training_answer_background).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    View resultLayout = PatternTenseActivity.this.findViewById(R.id.resultNGFrameLayout);
                    if(resultLayout.getVisibility() == View.VISIBLE){
                    	hideResultViews();
                    }

                    return false;
                }
            });

            // Builds the board with the initial sizes; onWindowFocusChanged rebuilds it with
            // measured sizes.
            setupQuestion();

            setupHeaderWithTitle(training.getTitle(), true, true, false, 0);

            super.setup(training.getExplanation(), training.getVoiceFileName(), training.getLessonId());

            LinearLayout playLayout = (LinearLayout)findViewById(R.id.playLinearLayout);
            LinearLayout replayLayout = (LinearLayout)findViewById(R.id.replayLinearLayout);
            // Voice buttons appear only outside promo mode and only when the training names a
            // voice file; in every other case both areas are hidden.
            if (!TopActivity.isPromo) {
                if (!TextUtils.isEmpty(training.getVoiceFileName())) {
                    playLayout.setVisibility(View.VISIBLE);
                    replayLayout.setVisibility(View.VISIBLE);

                    final ImageButtonPlus replayButton = (ImageButtonPlus)findViewById(R.id.replayImageView);
                    // Replay stays hidden until the first playback completes.
                    replayButton.setVisibility(View.INVISIBLE);
                    replayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Replay stays disabled until the completion listener enables it
                            // again.
                            replayButton.setEnabled(false);
                            playVoice(training.getVoiceFileName());
                        }
                    });

                    final ImageButtonPlus playButton = (ImageButtonPlus)findViewById(R.id.playImageView);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // The play area is hidden at once; on completion the replay button is
                            // shown in its place.
                            playLayout.setVisibility(View.GONE);
                            playVoice(training.getVoiceFileName());
                        }
                    });

                }else {
                    playLayout.setVisibility(View.GONE);
                    replayLayout.setVisibility(View.GONE);
                }
            }else {
                playLayout.setVisibility(View.GONE);
                replayLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Every WebView is destroyed: examples, choice views and placeholders. Choice views
            // are unregistered first.
            WebView[] choiceExamples = getExampleWebViews();
            for (WebView choiceText : choiceExamples) {
                choiceText.setBackgroundDrawable(null);
                choiceText.destroy();
            }
            ChoiceTextView[] choiceTexts = getChoiceViews();
            for (ChoiceTextView choiceText : choiceTexts) {
            	choiceText.unregister();
                choiceText.setBackgroundDrawable(null);
                choiceText.destroy();
            }

            WebView[] liveCells = getChoicePlaceholders();
            for (WebView liveCell : liveCells) {
                liveCell.setBackgroundDrawable(null);
                liveCell.destroy();
            }


            ImageView img_correct = (ImageView)findViewById(R.id.img_answer_dialog_correct);
            if(img_correct != null){
                img_correct.setImageDrawable(null);
            }

            ImageView img_happy_beast = (ImageView)findViewById(R.id.imageView1);
            if(img_happy_beast != null){
                img_happy_beast.setImageDrawable(null);
            }

            ImageView img_incorrect = (ImageView)findViewById(R.id.img_answer_dialog_incorrect_kotoba);
            if(img_incorrect != null){
                img_incorrect.setImageDrawable(null);
            }

            ImageView img_nigate = (ImageView)findViewById(R.id.img_answer_dialog_correct);
            if(img_nigate != null){
                img_nigate.setImageDrawable(null);
            }

            // Fields are nulled so the finished activity keeps no references to the training,
            // views or player.
            training = null;
            answerChecker = null;
            if(originalLayoutParams != null){
                originalLayoutParams.clear();
            }
            originalLayoutParams = null;

            // The player is stopped only while it is playing. In every case it is released and the
            // field is cleared.
            if(voicePlayer != null){
                if(voicePlayer.isPlaying()){
                    voicePlayer.stop();
                }
                voicePlayer.release();

                voicePlayer = null;
            }


            // Both image arrays are emptied of drawables and then dropped.
            if(choiceImages != null){
                for(ImageView iv : choiceImages) {
                    iv.setImageDrawable(null);
                }
            }
            choiceImages = null;

            if(overImages != null){
                for(ImageView iv : overImages) {
                    iv.setImageDrawable(null);
                }
            }
            overImages = null;

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // A garbage collection is requested last, after the references are gone.
        System.gc();
    }

    /**
     * Order matters: slot visibility first, then the fixed choices, then a full reset (which calls
     * placeChoices again after clearing the tags), and last the draggable choices.
     */
    private void setupQuestion() {

        applyAnswerVisibility(training);

        placeChoices();

        resetAnswers();

        showChoices(training);
    }




    /**
     * Same order as getAnswerViews (2, 4, 1, 3, 5, 6, 7), so index i is the example view of slot
     * i.
     */
    private WebView[] getExampleWebViews() {
        return new WebView[] {
                (WebView) findViewById(R.id.text_training_tense_answer_example_2),
                (WebView) findViewById(R.id.text_training_tense_answer_example_4),
                (WebView) findViewById(R.id.text_training_tense_answer_example_1),
                (WebView) findViewById(R.id.text_training_tense_answer_example_3),
                (WebView) findViewById(R.id.text_training_tense_answer_example_5),
                (WebView) findViewById(R.id.text_training_tense_answer_example_6),
                (WebView) findViewById(R.id.text_training_tense_answer_example_7)
        };
    }

    /**
     * Hides every example, then shows each fixed choice in its slot's example view and tags that
     * slot with the choice id so judging counts it.
     */
    private void placeChoices() {
        WebView[] choiceExamples = getExampleWebViews();
        for (WebView choiceText : choiceExamples) {
            choiceText.setVisibility(View.INVISIBLE);
        }

        View[] answerViews = getAnswerViews();

        TrainingTenseChoice[] choices = getFilledChoices(training);
        for (TrainingTenseChoice choice : choices) {
            // answerNo is 1-based: answerNo 3 gives index 2, which is layout 1.
            int index = choice.getAnswerNo() - 1;

            // Uses the size stored for that slot and renders the example in non-interactive mode.
            loadChoiceWebView(choiceExamples[index], choiceSizes.get(index), choice.getText(), true);

            answerViews[index].setTag(R.id.tag_training_common_answer_choice_id,
                    choice.getChoiceId());
        }

        // Word type 2, or answer-5 flag 2, marks the fifth slot (layout 5) with the blank id,
        // which judgeAnswers leaves out. This replaces any fixed choice tagged there just above.
        if (2 == training.getWordType() || 2 == training.getAnswer5Flag()) {
             answerViews[4].setTag(R.id.tag_training_common_answer_choice_id, this.blankChoiceId);
        }
    }

    /**
     * Fixed choices are type 3 with a non-zero answer number. A type-3 choice with answer number 0
     * is neither shown in a slot nor offered for dragging.
     */
    private TrainingTenseChoice[] getFilledChoices(TenseTraining training) {
        List<TrainingTenseChoice> choices = new ArrayList<TrainingTenseChoice>();
        for (TrainingTenseChoice choice : training.getChoices()) {
            if (choice.getType() == 3 && choice.getAnswerNo() != 0) {
                choices.add(choice);
            }
        }
        return choices.toArray(new TrainingTenseChoice[choices.size()]);
    }

    /**
     * Lays out the draggable choices. Every choice not of type 3, in getChoices() order, goes to
     * choice view i and placeholder i, all at one shared size.
     */
    private void showChoices(TenseTraining training) {
        List<Integer> choiceIds = new ArrayList<Integer>();
        // Holds positions in getChoices(), not choice ids; they are read back below.
        for (int i = 0; i < training.getChoices().length; i++) {
            if (training.getChoices()[i].getType() != 3) {
                choiceIds.add(i);
            }
        }

        // biggestSize ends up as the size with the smallest width: widths 200, 150 and 180 pick
        // the 150 entry. Ties keep the first one found.
        ChoiceSize biggestSize = null;
        int smallestWidth = Integer.MAX_VALUE;
        for(int i = 0; i<choiceSizes.size(); i++){
            ChoiceSize choiceSize = choiceSizes.valueAt(i);
            if(smallestWidth > choiceSize.width){
                smallestWidth  = choiceSize.width;
                biggestSize = choiceSize;
            }
        }

        // All eight are hidden, and only the views filled below become visible again through
        // loadChoiceWebView.
        hideChoiceViews();
        ChoiceTextView[] choiceViews = getChoiceViews();
        WebView[] liveCells = getChoicePlaceholders();
        for (int i = 0; i < choiceIds.size(); i++) {
            int choiceId = choiceIds.get(i);
            TrainingTenseChoice choice = training.getChoices()[choiceId];
            ChoiceTextView choiceView = choiceViews[i];

            // The id set here is what the drop listener writes into a slot's tag.
            choiceView.setChoiceId(choice.getChoiceId());

            loadChoiceWebView(choiceView, biggestSize, choice.getText(), false);

            // Placeholder i gets the same HTML as choice view i, with the asset folder as base
            // URL, and the smallest slot width.
            WebView dummyView = liveCells[i];
            dummyView.loadDataWithBaseURL("file:///android_asset/", buildChoiceHtml(biggestSize, density, choice.getText()), "text/html", "UTF-8", null);

            setViewWidth(dummyView, smallestWidth);

        }
    }

    /**
     * Changes the view's current LayoutParams in place, so the width applies on the next layout
     * pass.
     */
    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.refreshDrawableState();
    }

    /**
     * Looks up the eight choice views on every call and sets adjustment on each. Index i is the
     * view that showChoices fills with the i-th draggable choice.
     */
    private ChoiceTextView[] getChoiceViews() {
        ChoiceTextView choice1 = (ChoiceTextView) findViewById(R.id.text_choice_1);
        choice1.setAdjustment(true);
        ChoiceTextView choice2 = (ChoiceTextView) findViewById(R.id.text_choice_2);
        choice2.setAdjustment(true);
        ChoiceTextView choice3 = (ChoiceTextView) findViewById(R.id.text_choice_3);
        choice3.setAdjustment(true);
        ChoiceTextView choice4 = (ChoiceTextView) findViewById(R.id.text_choice_4);
        choice4.setAdjustment(true);
        ChoiceTextView choice5 = (ChoiceTextView) findViewById(R.id.text_choice_5);
        choice5.setAdjustment(true);
        ChoiceTextView choice6 = (ChoiceTextView) findViewById(R.id.text_choice_6);
        choice6.setAdjustment(true);
        ChoiceTextView choice7 = (ChoiceTextView) findViewById(R.id.text_choice_7);
        choice7.setAdjustment(true);
        ChoiceTextView choice8 = (ChoiceTextView) findViewById(R.id.text_choice_8);
        choice8.setAdjustment(true);

        return new ChoiceTextView[] {choice1, choice2, choice3, choice4, choice5, choice6, choice7, choice8};
    }

    /**
     * Eight placeholders, paired by index with getChoiceViews().
     */
    private WebView[] getChoicePlaceholders() {
        return new WebView[] {
            (WebView) findViewById(R.id.text_choice_placeholder_1),
            (WebView) findViewById(R.id.text_choice_placeholder_2),
            (WebView) findViewById(R.id.text_choice_placeholder_3),
            (WebView) findViewById(R.id.text_choice_placeholder_4),
            (WebView) findViewById(R.id.text_choice_placeholder_5),
            (WebView) findViewById(R.id.text_choice_placeholder_6),
            (WebView) findViewById(R.id.text_choice_placeholder_7),
            (WebView) findViewById(R.id.text_choice_placeholder_8)
        };
    }

    /**
     * Normal and hover images of the seven slots, indexed by layout number minus one to match
     * findChoiceImages. Set in loadAnswerImages and cleared in onDestroy.
     */
    private ImageView[] choiceImages;
    private ImageView[] overImages;

    /**
     * Chooses slot images for word type 1 or 2 and records their bitmaps; any other word type
     * keeps the images from the layout.
     */
    private void loadAnswerImages(TenseTraining training2){

    	ImageView answer1 = (ImageView) findViewById(R.id.image_training_tense_answer_1);
    	ImageView choice2 = (ImageView) findViewById(R.id.image_training_tense_2);
    	ImageView answer3 = (ImageView) findViewById(R.id.image_training_tense_answer_3);
    	ImageView choice4 = (ImageView) findViewById(R.id.image_training_tense_4);
    	ImageView answer5 = (ImageView) findViewById(R.id.image_training_tense_5);
    	ImageView choice6 = (ImageView) findViewById(R.id.image_training_tense_6);
    	ImageView choice7 = (ImageView) findViewById(R.id.image_training_tense_7);

    	ImageView answer1o = (ImageView) findViewById(R.id.image_training_tense_answer_1o);
    	ImageView choice2o = (ImageView) findViewById(R.id.image_training_tense_2o);
    	ImageView answer3o = (ImageView) findViewById(R.id.image_training_tense_answer_3o);
    	ImageView choice4o = (ImageView) findViewById(R.id.image_training_tense_4o);
    	ImageView answer5o = (ImageView) findViewById(R.id.image_training_tense_5o);
    	ImageView choice6o = (ImageView) findViewById(R.id.image_training_tense_6o);
    	ImageView choice7o = (ImageView) findViewById(R.id.image_training_tense_7o);

    	choiceImages  = new ImageView[]{answer1, choice2, answer3, choice4, answer5, choice6, choice7};
    	overImages  = new ImageView[]{answer1o, choice2o, answer3o, choice4o, answer5o, choice6o, choice7o};

    	// For word type 1 the fifth image depends on the answer-5 flag: 1 gives the standard3
    	// pair, and any other value gives the none image for both the normal and hover view.
    	if(1 == training2.getWordType()) {
        	choiceImages[0].setImageResource(R.drawable.img_tensu_doushi_standard);
        	choiceImages[1].setImageResource(R.drawable.img_tensu_doushi_right_up);
        	choiceImages[2].setImageResource(R.drawable.img_tensu_doushi_standard);
        	choiceImages[3].setImageResource(R.drawable.img_tensu_doushi_right_down);
        	if(1 == training2.getAnswer5Flag()) {
        		choiceImages[4].setImageResource(R.drawable.img_tensu_doushi_standard3);
        	}else {
        		choiceImages[4].setImageResource(R.drawable.img_tensu_doushi_none);
        	}
        	choiceImages[5].setImageResource(R.drawable.img_tensu_doushi_standard2);
        	choiceImages[6].setImageResource(R.drawable.img_tensu_doushi_standard2);

    		overImages[0].setImageResource(R.drawable.img_tensu_doushi_standard_over);
    		overImages[1].setImageResource(R.drawable.img_tensu_doushi_right_up_over);
    		overImages[2].setImageResource(R.drawable.img_tensu_doushi_standard_over);
    		overImages[3].setImageResource(R.drawable.img_tensu_doushi_right_down_over);
    		if(1 == training2.getAnswer5Flag()) {
    			overImages[4].setImageResource(R.drawable.img_tensu_doushi_standard3_over);
    		}else {
    			overImages[4].setImageResource(R.drawable.img_tensu_doushi_none);
    		}
    		overImages[5].setImageResource(R.drawable.img_tensu_doushi_standard2_over);
    		overImages[6].setImageResource(R.drawable.img_tensu_doushi_standard2_over);
    	}else if(2 == training2.getWordType()) {

        	// Word type 2 always uses the none image for the fifth slot; placeChoices also tags
        	// that slot as blank for this type.
        	choiceImages[0].setImageResource(R.drawable.img_tensu_keiyo_standard);
        	choiceImages[1].setImageResource(R.drawable.img_tensu_keiyo_right_up);
        	choiceImages[2].setImageResource(R.drawable.img_tensu_keiyo_standard);
        	choiceImages[3].setImageResource(R.drawable.img_tensu_keiyo_right_down);
        	choiceImages[4].setImageResource(R.drawable.img_tensu_keiyo_none);
        	choiceImages[5].setImageResource(R.drawable.img_tensu_keiyo_standard2);
        	choiceImages[6].setImageResource(R.drawable.img_tensu_keiyo_standard2);

    		overImages[0].setImageResource(R.drawable.img_tensu_keiyo_standard_over);
    		overImages[1].setImageResource(R.drawable.img_tensu_keiyo_right_up_over);
    		overImages[2].setImageResource(R.drawable.img_tensu_keiyo_standard_over);
    		overImages[3].setImageResource(R.drawable.img_tensu_keiyo_right_down_over);
    		overImages[4].setImageResource(R.drawable.img_tensu_keiyo_none);
    		overImages[5].setImageResource(R.drawable.img_tensu_keiyo_standard2_over);
    		overImages[6].setImageResource(R.drawable.img_tensu_keiyo_standard2_over);
    	}

    	//ドラッグ中の画像切替用に、各ImageViewのBitmapをIDに関連付けて保持する
        for(ImageView[] images : new ImageView[][] {choiceImages, overImages}){
        	// Only views holding a BitmapDrawable get an entry. A view with no drawable gets none,
        	// and a later swap for it sets a null bitmap.
        	for(int i = 0; i<images.length; i++){
        		BitmapDrawable bd = (BitmapDrawable)images[i].getDrawable();
        		if(bd != null){
        			defaultBitmaps.put(images[i].getId(),bd.getBitmap());
        		}
        	}
        }
    }

    /**
     * Slot order used for answer numbers, sizes and example views: layouts 2, 4, 1, 3, 5, 6, 7. A
     * new array is built on each call.
     */
    private View[] getAnswerViews() {
        return new View[] {
                findViewById(R.id.layout_training_tense_answer_2),
                findViewById(R.id.layout_training_tense_answer_4),
                findViewById(R.id.layout_training_tense_answer_1),
                findViewById(R.id.layout_training_tense_answer_3),
                findViewById(R.id.layout_training_tense_answer_5),
                findViewById(R.id.layout_training_tense_answer_6),
                findViewById(R.id.layout_training_tense_answer_7)
        };
    }

    @Override
    protected void onResume() {
    	super.onResume();

        ImageView imgPencil = (ImageView) findViewById(R.id.image_pencil);
        TextView pncilText = (TextView) findViewById(R.id.pencil_text);

        // A Japanese display shows the title image and the plain answer background. Other
        // languages hide the image and show localized texts, the drag icon and the alternative
        // background instead.
        if(isJapanese()){
        	imgPencil.setImageResource(R.drawable.img_training_utiyoso_title);
        	imgPencil.setVisibility(View.VISIBLE);
        	pncilText.setText("");
        	pncilText.setVisibility(View.GONE);
        }else{
        	imgPencil.setVisibility(View.GONE);
        	pncilText.setText(localize("83"));
        	pncilText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_training_sutitle_drag_icon, 0, 0, 0);
        	pncilText.setVisibility(View.VISIBLE);
        }

        LinearLayout placeAnswer = (LinearLayout) findViewById(R.id.layout_training_tense_answer);
        TextView answerText = (TextView) findViewById(R.id.word_text);

        if(isJapanese()){
        	placeAnswer.setBackgroundResource(R.drawable.answer);
        	answerText.setText("");
        	answerText.setVisibility(View.GONE);
        }else{
        	placeAnswer.setBackgroundResource(R.drawable.answer_e);
        	answerText.setText(localize("84"));
        	answerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first focus arrives after layout, so the slot views can report their real sizes here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("flag", "hasFocus : " + hasFocus + " isFirst : " + firstFocus);
        if(hasFocus && firstFocus){

            // A fresh map: only slots visible at this moment get a size, and GONE or INVISIBLE
            // slots get no entry.
            choiceSizes = new SparseArray<ChoiceSize>();

            WebView[] choiceExamples = getExampleWebViews();
            for(int i=0;i<answerLayoutIds.length;i++){
                View answerView =
                        getAnswerViews()[i];
                if(answerView.getVisibility() == View.VISIBLE){
                    ChoiceSize choiceSize = new ChoiceSize();
                    choiceSize.width = answerView.getWidth();
                    choiceSize.height = answerView.getHeight();

                    choiceSizes.put(i, choiceSize);

                    // Saved so the next onCreate starts from this width, under the key at the same
                    // index.
                    Preferences.putInt(answerLayoutKeys[i], answerView.getWidth());

                    // The example view of this slot is resized to the slot's exact pixel size.
                    choiceExamples[i].setLayoutParams(new FrameLayout.LayoutParams(choiceSize.width, choiceSize.height));
                }
            }

            // Rebuilds the question at the measured sizes; clearing the flag stops later focus
            // changes from repeating this.
            setupQuestion();
            firstFocus = false;
        }
    }
}
