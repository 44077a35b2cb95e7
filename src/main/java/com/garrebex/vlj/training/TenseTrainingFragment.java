/*
 * Runs one page of a drag-and-drop tense exercise. onActivityCreated loads a TenseTraining, tags
 * the seven answer slot layouts with answer numbers, wires the choice views and calls
 * setUpTraining, so it must run before any other step. Each slot also carries a choice id tag,
 * which showChoices, assignChoice, clearChoice and resetAnswers rewrite. Type-3 choices are
 * pre-filled into their slots, and the rest go into a nine-position choice area. checkAnswer turns
 * the slot tags into an answer-number-to-choice-id map, grades it with TenseAnswerChecker, shows
 * the result and records it.
 */
package com.garrebex.vlj.training;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.training.database.TenseTraining;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingTenseChoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 時制練習画面 Fragment
 */
public class TenseTrainingFragment extends TrainingFragment implements AnswerCallback {

    /** 選択肢なしを表す ID */
    private int noAnswerId = 60000;

    /**
     * Read from the fragment arguments in onCreateView and passed to recordAnswer after each
     * check.
     */
    private int lessonId;
    private int trainingId;

    /**
     * Set in onActivityCreated; the layout, image and checking methods all read it, so they depend
     * on that load having succeeded.
     */
    private TenseTraining training;
    private TenseAnswerChecker answerChecker;

    /** 選択肢 View ごとの元のレイアウトパラメータ */
    private Map<View, ViewGroup.LayoutParams> originalLayoutParams = new HashMap<>();

    /**
     * Order matters: slot visibility first, then the fixed-choice tags, then resetAnswers (which
     * clears all choice tags, calls showChoices again and then resumeQuestion), and last
     * placeChoices, which hides and re-shows the draggable choices.
     */
    private void setUpTraining() {
        setAnswerLayouts(training);
        showChoices();
        resetAnswers();
        placeChoices(training);
    }

    /**
     * Array order defines the answer numbers: index k is the slot tagged with answer number k + 1
     * in onActivityCreated, and choice answer numbers index this array. So layout_2 is answer 1, layout_4 is
     * answer 2, layout_1 is answer 3 and layout_3 is answer 4, while layouts 5 to 7 keep their own
     * number. getAnswerExampleViews must list its views in the same order.
     */
    private View[] getAnswerLayouts() {
        return new View[] {
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_2),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_4),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_1),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_3),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_5),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_6),
            findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_7) };
    }

    /**
     * Index k holds the example text of the slot at index k in getAnswerLayouts, so showChoices
     * can use answerNo - 1 on both arrays.
     */
    private TextView[] getAnswerExampleViews() {
        return new TextView[] {
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_2),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_4),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_1),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_3),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_5),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_6),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_training_tense_answer_example_7)
        };
    }

    /**
     * Filled on the first getChoiceViews call and reused after that.
     */
    private ChoiceTextView[] choiceViews;

    /**
     * The nine positions form rows of three in placeChoices. A dragged choice leaves this page's
     * view for the activity's content, so the views are kept from the first lookup.
     */
    private ChoiceTextView[] getChoiceViews() {
        if (choiceViews != null) {
            return choiceViews;
        }
        return choiceViews = new ChoiceTextView[] {
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_1),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_2),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_3),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_4),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_5),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_6),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_7),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_8),
            (ChoiceTextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_9)
        };
    }

    /**
     * Placeholder k sits at the same position as choice view k; placeChoices writes each choice's
     * text into the placeholder at the index it uses for the choice view.
     */
    private TextView[] getChoicePlaceholderViews() {
        return new TextView[] {
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_1),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_2),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_3),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_4),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_5),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_6),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_7),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_8),
            (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_choice_placeholder_9)
        };
    }

    /**
     * 選択肢をセットする。<br>
     * 現在表示されているページの選択肢を再セットする場合に利用される。
     */
    private void showChoices() {
        // 例文部分を隠す(表示されている選択肢があれば元に戻す)。
        TextView[] exampleViews = getAnswerExampleViews();
        // Every example view is hidden first, so only the slots filled in the loop below end up
        // visible.
        for (TextView exampleView : exampleViews) {
            exampleView.setVisibility(View.INVISIBLE);
        }

        // 選択肢を表示する。
        View[] answerLayouts = getAnswerLayouts();
        // Only type-3 choices that have a slot are pre-filled. Their slot tag gets their own
        // choice id, so checkAnswer finds them already correct without any drag. For example, a
        // choice with answer number 3 fills exampleViews[2] and answerLayouts[2], which is
        // layout_1.
        TrainingTenseChoice[] choices = getTenseChoices(training);
        for (TrainingTenseChoice choice : choices) {
            // 例文部分に選択肢を表示する。
            TextView exampleView = exampleViews[choice.getAnswerNo() - 1];
            exampleView.setVisibility(View.VISIBLE);
            exampleView.setText(choice.getText());

            // 回答レイアウト側に選択肢の情報をセットする。
            View answerLayout = answerLayouts[choice.getAnswerNo() - 1];
            answerLayout.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id, choice.getChoiceId());
        }
        // 選択肢なし対応
        if (2 == training.getWordType() || 2 == training.getAnswer5Flag()) {
            View answerLayout = answerLayouts[4];
            answerLayout.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id, noAnswerId);
        }
    }

    /**
     * 選択肢を全て非表示にする。
     */
    private void hideChoices() {
        // 選択肢のみ非表示。
        ChoiceTextView[] choiceViews = getChoiceViews();
        // Only the draggable views are hidden; placeholder texts stay until placeChoices
        // overwrites them.
        for (ChoiceTextView choiceView : choiceViews) {
            choiceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 引数 flag に従い View の表示状態を変更する。<br>
     * View.VISIBLE を設定するのは flag の値が 1 の時、それ以外の場合は「View.GONE」を設定する。<br>
     * @param view 表示状態を変更する View
     * @param flag フラグ
     */
    private void setVisibilityByFlag(View view, int flag) {
        // GONE takes the slot out of the layout, unlike the INVISIBLE that setAnswerVisibility
        // uses for slot 5.
        final int visibility = (flag == 1) ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
    }

    /**
     * 引数 flag に従い View の表示状態を変更する。<br>
     * View.VISIBLE を設定するのは flag の値が 1 の時、それ以外の場合は「View.INVISIBLE」を設定する。<br>
     * @param view 表示状態を変更する View
     * @param flag フラグ
     * @param kind 種別（2 の場合は表示状態を変更しない）
     */
    private void setAnswerVisibility(View view, int flag, int kind) {
    	// Word type 2 leaves slot 5 at whatever visibility it already has; showChoices handles
    	// that word type through noAnswerId instead.
    	if( 2 == kind) {
    		return;
    	}
        final int visibility = (flag == 1) ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);
    }

    /**
     * 指定された選択肢 View を回答欄から削除する。
     * @param choice 選択肢
     */
    private void clearChoice(ChoiceTextView choice) {
        // Tags are compared with equals, so a stored id matches by value. Removing it from every
        // slot keeps a choice in at most one slot before it is assigned again.
        View[] answerLayouts = getAnswerLayouts();
        for (View answerLayout : answerLayouts) {
            final Object choiceIdObj = answerLayout.getTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id);
            if ((choiceIdObj != null) && (choiceIdObj.equals(choice.getChoiceId()))) {
                answerLayout.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id, null);
            }
        }
    }

    /**
     * 選択肢を引数 answerView に割り当てます。
     * @param choice 選択肢
     * @param answerView 解答部位を表す View
     */
    private void assignChoice(ChoiceTextView choice, View answerView) {
        // Overwrites any id already in the slot and does not clear this choice from other slots.
        answerView.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id, choice.getChoiceId());
    }

    /**
     * 回答レイアウトの表示状態を設定する。
     * @param training
     */
    private void setAnswerLayouts(TenseTraining training) {
        // Unlike getAnswerLayouts, these calls go by layout number, so answer1Flag controls
        // layout_1 even though that slot is answer number 3.
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_1), training.getAnswer1Flag());
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_2), training.getAnswer2Flag());
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_3), training.getAnswer3Flag());
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_4), training.getAnswer4Flag());
        // Only slot 5 uses setAnswerVisibility: it is hidden as INVISIBLE rather than GONE, and
        // its visibility is left unchanged for word type 2.
        setAnswerVisibility(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_5), training.getAnswer5Flag(), training.getWordType());
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_6), training.getAnswer6Flag());
        setVisibilityByFlag(findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_7), training.getAnswer7Flag());
    }

    /**
     * 選択肢を配置する。
     * @param training
     */
    private void placeChoices(TenseTraining training) {
        // 選択肢領域に置く選択肢を抽出する。
        List<Integer> choiceIndexes = new ArrayList<Integer>();
        // Type-3 choices are already shown in their slots by showChoices, so only the others go to
        // the choice area, in array order.
        for (int choiceIndex = 0; choiceIndex < training.getChoices().length; choiceIndex++) {
            if (training.getChoices()[choiceIndex].getType() == 3) {
                continue;
            }
            choiceIndexes.add(choiceIndex);
        }

        // 選択肢領域に選択肢を配置する。
        hideChoices();   // 選択肢領域の選択肢をクリアする。
        // （選択肢の配置場所は事前に決まっているため、全選択肢に対してループ処理で選択肢の配置を行う）
        final ChoiceTextView[] choiceViews = getChoiceViews();
        final TextView[] choicePlaceholders = getChoicePlaceholderViews();
        // currentLineWidth sums the text lengths in the current row of three, and count is the
        // number of positions skipped so far, so choice i goes to position i + count.
        int currentLineWidth = 0;
        int count = 0;
        for (int i = 0; i < choiceIndexes.size(); i++) {
            // 選択肢領域の選択肢を配置する。
            final int choiceIndex = choiceIndexes.get(i);
            final TrainingTenseChoice choice = training.getChoices()[choiceIndex];
            // A new row starts each time position i + count reaches a multiple of 3, and that
            // resets the width.
            if ((i != 0) && ((i + count) % 3 == 0)) {
                currentLineWidth = 0;
            }
            // Once a row holds more than 12 characters, the next choice skips one position.
            // Example: lengths 5, 9, 4 put the first at position 0 and the second at position 1
            // (width 14); the third skips position 2 and starts the next row at position 3.
            if (12 < currentLineWidth) {
                count++;
                currentLineWidth = 0;
            }
            currentLineWidth += choice.getText().length();
            final ChoiceTextView choiceView = choiceViews[i + count];
            final TextView choicePlaceholder = choicePlaceholders[i + count];
            // The choice view keeps only the id; the visible text goes to the placeholder at the
            // same position.
            choiceView.setChoiceId(choice.getChoiceId());
            choiceView.setVisibility(View.VISIBLE);
            choicePlaceholder.setText(choice.getText());
        }
    }

    /**
     * Same filter as the pre-filled slots: type 3 with a nonzero answer number, in array order. An
     * empty result leaves every example view hidden.
     */
    private TrainingTenseChoice[] getTenseChoices(TenseTraining training) {
        List<TrainingTenseChoice> tenseChoices = new ArrayList<TrainingTenseChoice>();
        for (TrainingTenseChoice choice : training.getChoices()) {
            if ((choice.getType() == 3) && (choice.getAnswerNo() != 0)) {
                tenseChoices.add(choice);
            }
        }
        return tenseChoices.toArray(new TrainingTenseChoice[tenseChoices.size()]);
    }

    /**
     * Each setUpTenseImages call replaces them with this page's views, and this page's
     * TenseChoiceDropListener reads them.
     */
    private ImageView[] answerImages;
    /**
     * Highlighted counterparts of answerImages, index for index; the drop listener shows one of
     * each pair and hides the other.
     */
    private ImageView[] answerOverImages;
    /**
     * Word type of the loaded training; it selects which image set is loaded.
     */
    private int tenseType;
    /**
     * t_training_tenseの種類に応じた画像をセットします。
     * @param training t_training_tenseの行データ
     */
    private void setUpTenseImages(TenseTraining training) {
        // 対象のImageViewを取得し、それぞれ適したImageを表示させる。
        ImageView answerImage1 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_answer_1); // 添付 1 （標準）
        ImageView answerImage2 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_2);   // 添付 2 （右上がり）
        ImageView answerImage3 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_answer_3); // 添付 3 （標準） 
        ImageView answerImage4 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_4);   // 添付 4 （右下がり）
        ImageView answerImage5 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_5);   // 添付 5 （なし）
        ImageView answerImage6 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_6);   // 添付 6 （標準 2）
        ImageView answerImage7 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_7);   // 添付 7 （標準 2）
        ImageView answerOverImage1 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_answer_1o); // 添付 1 （標準）
        ImageView answerOverImage2 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_2o);   // 添付 2 （右上がり）
        ImageView answerOverImage3 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_answer_3o); // 添付 3 （標準） 
        ImageView answerOverImage4 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_4o);   // 添付 4 （右下がり）
        ImageView answerOverImage5 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_5o);   // 添付 5 （なし）
        ImageView answerOverImage6 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_6o);   // 添付 6 （標準 2）
        ImageView answerOverImage7 = (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_training_tense_7o);   // 添付 7 （標準 2）
        // Both arrays are indexed by layout number minus one (layout_1 at index 0), not by answer
        // number; getAnswerImages in the listener uses the same indexing.
        answerImages = new ImageView[] {answerImage1, answerImage2, answerImage3, answerImage4, answerImage5, answerImage6, answerImage7};
        answerOverImages = new ImageView[] {answerOverImage1, answerOverImage2, answerOverImage3, answerOverImage4, answerOverImage5, answerOverImage6, answerOverImage7};
        tenseType = training.getWordType();
        // Only word types 1 and 2 set images; any other value leaves the drawables the layout
        // already has.
        switch(tenseType) {
            case 1: // 動詞
                answerImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard);
                answerImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_right_up);
                answerImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard);
                answerImages[3].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_right_down);
                // For word type 1, slot 5 shows a standard image only when answer5Flag is 1 and
                // the none image otherwise.
                if(1 == training.getAnswer5Flag()) {
                    answerImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard3);
                } else {
                    answerImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_none);
                }
                answerImages[5].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard2);
                answerImages[6].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard2);
                answerOverImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard_over);
                answerOverImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_right_up_over);
                answerOverImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard_over);
                answerOverImages[3].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_right_down_over);
                if(1 == training.getAnswer5Flag()) {
                    answerOverImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard3_over);
                } else {
                    // The same none drawable is used for both states, so hovering over slot 5
                    // changes nothing visible.
                    answerOverImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_none);
                }
                answerOverImages[5].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard2_over);
                answerOverImages[6].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_doushi_standard2_over);
                break;
            case 2: // 形容詞
                answerImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard);
                answerImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_right_up);
                answerImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard);
                answerImages[3].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_right_down);
                // Word type 2 gets the none image for slot 5, which fits showChoices tagging that
                // slot with noAnswerId for this word type.
                answerImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_none);
                answerImages[5].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard2);
                answerImages[6].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard2);
                answerOverImages[0].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard_over);
                answerOverImages[1].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_right_up_over);
                answerOverImages[2].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard_over);
                answerOverImages[3].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_right_down_over);
                answerOverImages[4].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_none);
                answerOverImages[5].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard2_over);
                answerOverImages[6].setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_tensu_keiyo_standard2_over);
                break;
        }
    }

    /**
     * Clearing every slot's choice tag also removes the pre-filled ids, so showChoices has to
     * follow and restore them before resumeQuestion.
     */
    public void resetAnswers() {
        // 回答レイアウトにのみある選択肢を回答レイアウトから削除する。
        ChoiceTextView[] choiceViews = getChoiceViews();
        for (ChoiceTextView choiceView : choiceViews) {
            // Every choice view is reset, including the ones placeChoices leaves hidden.
            choiceView.reset();
        }

        // 選択肢レイアウト → 回答レイアウトへの参照を削除する。
        View[] answerLayouts = getAnswerLayouts();
        for (View answerLayout : answerLayouts) {
            answerLayout.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id, null);
        }

        showChoices();
        resumeQuestion();

    }

    public void checkAnswer() {
        // 回答をチェックする。
        Map<Integer, Integer> answers = new HashMap<Integer, Integer>();
        View[] answerLayouts = getAnswerLayouts();
        // Stays false unless every slot is filled and checkAnswers agrees.
        boolean isCorrectAnswer = false;
        // Empty slots are skipped, so an unfilled slot only shows up as a smaller map.
        for (View answerLayout : answerLayouts) {
            if (answerLayout.getTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id) == null) {
                continue;
            }
            int id = Integer.parseInt(answerLayout.getTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id)
                    .toString());
            // The noAnswerId marker on slot 5 is dropped here, so it is not counted as a filled
            // slot.
            if (noAnswerId == id) {
                continue;
            }
            // The key is the answer number from the tag set in onActivityCreated; for example, layout_1 gives key
            // 3.
            final int answerNo = (Integer) answerLayout.getTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_tense_answer_no);
            final int choiceId = (Integer) answerLayout.getTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_common_answer_choice_id);
            answers.put(answerNo, choiceId);
        }
        // A size mismatch counts as incorrect without calling checkAnswers; for example, with 4
        // slots and only 3 filled, isCorrectAnswer stays false.
        if (answerChecker.countAnswerSlots() == answers.size()) {
            isCorrectAnswer = answerChecker.checkAnswers(answers);
        }
        if (isCorrectAnswer) {
            showAnswerDialog();
        } else {
            showIncorrectResult();
        }

        // 回答履歴を記録する。
        recordAnswer(this.lessonId, this.trainingId, isCorrectAnswer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view.
        View content = inflater.inflate(jp.co.nttls.vlj.g.b2.R.layout.fragment_pattern_tense, null);

        Bundle args = getArguments();

        // Bundle.getInt returns 0 for a missing key, so a missing lessonId or trainingId is not
        // detected here.
        lessonId = args.getInt("lessonId");
        trainingId = args.getInt("trainingId");
        // currentPage is a TrainingFragment field; it drives the page counter and each choice
        // view's position.
        currentPage = args.getInt("page");

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a 1-based counter against the total row count; page 0 of 5 rows reads 1/5.
        String pagination = String.format("%d/%d", currentPage + 1, TrainingList1Activity.rows.size());
        ((TextView) findView(jp.co.nttls.vlj.g.b2.R.id.text_paging)).setText(pagination);
        View paginationLayout = getView().findViewById(jp.co.nttls.vlj.g.b2.R.id.testFrameLayout);
        // The frame layout's id is replaced by the page index, so afterwards it can no longer be
        // found by its resource id.
        paginationLayout.setId(currentPage);

        // Returning false passes the touch on to other handlers; the only effect here is closing
        // the incorrect result while its frame is visible.
        getView().findViewById(jp.co.nttls.vlj.g.b2.R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getView().findViewById(jp.co.nttls.vlj.g.b2.R.id.resultNGFrameLayout).getVisibility() == View.VISIBLE) {
                    onAnswerDialogDismissed();
                }
                return false;
            }
        });

        // トレーニングを取得する。
            TrainingDatabase db = null;
        // The finally block closes the database on every exit, including the early return when no
        // training is found.
        try {
            db = new TrainingDatabase(getActivity());
            training = db.findTenseTraining(trainingId);
            if (null == training) {
                Logger.warn("training not found.");
                getActivity().finish();
                return;
            }
            Logger.info("trainings = " + training.toString());
            // Built from the same training object that the layout methods read.
            answerChecker = new TenseAnswerChecker(training);

            // 以下の処理は問題提示画面のレイアウト設定時、必ず行う。
            View[] answerLayouts = getAnswerLayouts();

            // Images are set before any drag can start, because the drop listener reads
            // answerImages and answerOverImages.
            setUpTenseImages(training);

            // 回答レイアウトのタグ情報として、回答番号をセットする。
            for (int answerNo = 0; answerNo < answerLayouts.length; answerNo++) {
                final View answerLayout = answerLayouts[answerNo];
                answerLayout.setTag(jp.co.nttls.vlj.g.b2.R.id.tag_training_tense_answer_no, answerNo + 1);
            }

            // 選択肢に「回答レイアウト -> 選択肢」の関連情報をセットする。
            ChoiceTextView[] choiceViews = getChoiceViews();
            for (ChoiceTextView choiceView : choiceViews) {
                // All nine choice views get the same answer layout array and their own listener,
                // so any choice can be dropped on any slot.
                choiceView.setPosition(currentPage);
                // 回答レイアウトを登録する
                choiceView.setAllAnswerView(answerLayouts);
                choiceView.setOnChoiceDropListener(new TenseChoiceDropListener());
                // Recorded once per choice view, before setUpTraining places anything.
                originalLayoutParams.put(choiceView, choiceView.getLayoutParams());
            }
            // Runs after the answer-number tagging and listener wiring above.
            setUpTraining();

            // wordText and voiceFileName are TrainingFragment fields filled from this training.
            wordText = training.getExplanation();
            voiceFileName = training.getVoiceFileName();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    public void onHiddenChanged(boolean isVisible) {
		// 回答内容をリセットする。
		resetAnswers();


    }

    @Override
    public void onResume() {
        super.onResume();

        // The language comes from shared preferences and falls back to the device locale's
        // language; only ja counts as native.
        final String langKey = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString(
                "select_lang", LocaleProvider.getLocale().getLanguage());
        final boolean isNativeLanguage = "ja".equals(langKey);
        LocalizationManager lm = LocalizationManager.getInstance(getActivity());

        ImageView image = null;
        image= (ImageView) findView(jp.co.nttls.vlj.g.b2.R.id.image_pencil);
        TextViewAutoResizeFont text = (TextViewAutoResizeFont) findView(jp.co.nttls.vlj.g.b2.R.id.pencil_text);

        // Japanese shows the title image; any other language hides it and shows the localized text
        // for key 83 with the drag icon at its left.
        if(isNativeLanguage) {
            image.setImageResource(jp.co.nttls.vlj.g.b2.R.drawable.img_training_utiyoso_title);
            image.setVisibility(View.VISIBLE);

            text.setText("");
            text.setVisibility(View.GONE);
        }
        else {
            image.setVisibility(View.GONE);

            text.setText(lm.localize("83",  langKey));
            text.setCompoundDrawablesWithIntrinsicBounds(jp.co.nttls.vlj.g.b2.R.drawable.img_training_sutitle_drag_icon, 0, 0, 0);
            text.setVisibility(View.VISIBLE);
        }


        RelativeLayout rl = (RelativeLayout) findView(jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer);
        TextView word = (TextView) findView(jp.co.nttls.vlj.g.b2.R.id.word_text);

        // The answer area background and the extra word text follow the same language test; other
        // languages get the answer_e background and the text for key 84.
        if(isNativeLanguage) {
            rl.setBackgroundResource(jp.co.nttls.vlj.g.b2.R.drawable.answer);

            word.setText("");
            word.setVisibility(View.GONE);
        }
        else {
            rl.setBackgroundResource(jp.co.nttls.vlj.g.b2.R.drawable.answer_e);

            word.setText(lm.localize("84",  langKey));
            word.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 選択肢のドラッグアンドドロップを処理するリスナー。
     */
    private class TenseChoiceDropListener implements ChoiceTextView.OnChoiceDropListener {
    	/**
    	 * The slot layout currently highlighted, or null; only one slot is highlighted at a time.
    	 */
    	private View selectedView = null;

        @Override
        public void onChoiceReturned(ChoiceTextView choice) {
            // Removing the id makes the slot count as empty in checkAnswer, and onDragOutside then
            // removes any highlight.
            clearChoice(choice);
            onDragOutside();
        }

        @Override
        public void onChoiceAnswered(ChoiceTextView choice, View answerLayout) {
            // clearChoice runs first so the choice leaves any slot it held before assignChoice
            // tags the new one.
            clearChoice(choice);
            assignChoice(choice, answerLayout);
            onDragOutside();
        }

        private ImageView[] getAnswerImages(View answerLayout) {
            ImageView answerImage = null;
            ImageView answerOverImage = null;
            // Chooses by the layout's view id; a view with any other id yields null, and callers
            // then skip it.
            switch (answerLayout.getId()) {
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_1:
                    answerImage = answerImages[0];
                    answerOverImage = answerOverImages[0];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_2:
                    answerImage = answerImages[1];
                    answerOverImage = answerOverImages[1];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_3:
                    answerImage = answerImages[2];
                    answerOverImage = answerOverImages[2];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_4:
                    answerImage = answerImages[3];
                    answerOverImage = answerOverImages[3];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_5:
                    answerImage = answerImages[4];
                    answerOverImage = answerOverImages[4];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_6:
                    answerImage = answerImages[5];
                    answerOverImage = answerOverImages[5];
                break;
                case jp.co.nttls.vlj.g.b2.R.id.layout_training_tense_answer_7:
                    answerImage = answerImages[6];
                    answerOverImage = answerOverImages[6];
                break;
            };
            if(answerImage != null) {
                // Index 0 is the base image and index 1 the highlighted one; both callers rely on
                // that order.
                ImageView[] ret = {answerImage, answerOverImage};
                return ret;
            }
            else {
                return null;
            }
        }
        @Override
        public void onDragOutside() {
            // Shows the base image again and hides the over image; selectedView is cleared only
            // when the images were found.
            if(selectedView != null) {
                ImageView[] answerImages = getAnswerImages(selectedView);
                if(answerImages != null) {
                    answerImages[0].setVisibility(View.VISIBLE);
                    answerImages[1].setVisibility(View.INVISIBLE);
                    selectedView = null;
                }
            }
        }

        @Override
        public void onChoiceOver(ChoiceTextView choice, View answerLayout) {
            // When the drag moves from one slot to another, the slot left behind is restored
            // first.
            if(selectedView != null) {
                if(selectedView.getId() != answerLayout.getId()) {
                    ImageView[] selectedImages = getAnswerImages(selectedView);
                    if(selectedImages != null) {
                        selectedImages[0].setVisibility(View.VISIBLE);
                        selectedImages[1].setVisibility(View.INVISIBLE);
                        selectedView = null;
                    }
                }
            }

            // Highlights the slot under the drag and remembers it; for example, hovering over
            // layout_2 shows answerOverImages[1] and hides answerImages[1].
            ImageView[] answerImages = getAnswerImages(answerLayout);
            if(answerImages != null) {
                answerImages[0].setVisibility(View.INVISIBLE);
                answerImages[1].setVisibility(View.VISIBLE);
                selectedView = answerLayout;
            }
        }
    }
}
