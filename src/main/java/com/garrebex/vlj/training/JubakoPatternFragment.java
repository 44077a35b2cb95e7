/*
 * Runs one page of a drag-and-drop exercise laid out as a grid of four rows by three columns of
 * cards. onActivityCreated loads the entries for trainingId from TrainingDatabase, splits them
 * into page groups with groupByPage, tags each grid cell with its 1-based row and column, wires
 * the nine DragChoiceView choices to all twelve cells, and shows the first page. showPage draws
 * the card images, fills the example cells from entries of type 3, and turns every other entry
 * into a choice whose width is worked out from its text. ChoiceDropListener stores a dropped
 * choice's jubako id as a tag on its cell. checkAnswer gathers those tags, together with the
 * example tags, and asks AnswerChecker whether the page is right. The flat card and overlay arrays
 * that drag feedback reads are filled only when showCards runs, so a page must be shown before any
 * hover.
 */
package com.garrebex.vlj.training;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingJubako;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 重箱パターンのフラグメント。
 */
public class JubakoPatternFragment extends TrainingFragment {

    /**
     * 教材の一覧。
     */
    private TrainingJubako[][] lessonTrainings;

    /**
     * 現在表示している教材のインデックス。
     */
    private int currentIndex;

    /**
     * 解答を判定するクラス。
     */
    private AnswerChecker answerChecker;

    /**
     * トレーニングID.
     */
    private int trainingId;

    /**
     * レッスンID.
     */
    private int lessonId;

    /**
     * 解答欄.
     */
    private ImageView[] answerImages;

    /**
     * 解答欄オーバーレイ.
     */
    private ImageView[] answerOverlays;

    /**
     * 選択肢Viewのレイアウトを保持するMap.
     */
    private Map<View, ViewGroup.LayoutParams> layoutParamsMap = new HashMap<View, ViewGroup.LayoutParams>();

    /**
     * 選択肢の幅の倍率.
     */
    private float fontScale = 2.0f;
    
    /**
     * 空須チェック用フラグ
     */
    private boolean hasBlankCard = false;
    
    /**
     * 解答カードのImageViewを取得する。
     *
     * @return 解答カードのImageView
     */
    private ImageView[][] getAnswerImageViews() {
        // Besides returning the card images as four rows of three, this rebuilds this page's
        // answerImages and answerOverlays arrays. It has to run before getOverlayForView or the
        // drop listener read them.
        ImageView[] row1 = new ImageView[3];
        // Each cell has two stacked images: the card, and an overlay whose id ends in o. All
        // twenty-four are looked up again on every call.
        ImageView image_1_1 = (ImageView) findView(R.id.image_training_jubako_answer_1_1);
        ImageView image_1_2 = (ImageView) findView(R.id.image_training_jubako_answer_1_2);
        ImageView image_1_3 = (ImageView) findView(R.id.image_training_jubako_answer_1_3);
        ImageView image_1_1o = (ImageView) findView(R.id.image_training_jubako_answer_1_1o);
        ImageView image_1_2o = (ImageView) findView(R.id.image_training_jubako_answer_1_2o);
        ImageView image_1_3o = (ImageView) findView(R.id.image_training_jubako_answer_1_3o);

        row1[0] = image_1_1;
        row1[1] = image_1_2;
        row1[2] = image_1_3;

        ImageView[] row2 = new ImageView[3];
        ImageView image_2_1 = (ImageView) findView(R.id.image_training_jubako_answer_2_1);
        ImageView image_2_2 = (ImageView) findView(R.id.image_training_jubako_answer_2_2);
        ImageView image_2_3 = (ImageView) findView(R.id.image_training_jubako_answer_2_3);
        ImageView image_2_1o = (ImageView) findView(R.id.image_training_jubako_answer_2_1o);
        ImageView image_2_2o = (ImageView) findView(R.id.image_training_jubako_answer_2_2o);
        ImageView image_2_3o = (ImageView) findView(R.id.image_training_jubako_answer_2_3o);

        row2[0] = image_2_1;
        row2[1] = image_2_2;
        row2[2] = image_2_3;

        ImageView[] row3 = new ImageView[3];
        ImageView image_3_1 = (ImageView) findView(R.id.image_training_jubako_answer_3_1);
        ImageView image_3_2 = (ImageView) findView(R.id.image_training_jubako_answer_3_2);
        ImageView image_3_3 = (ImageView) findView(R.id.image_training_jubako_answer_3_3);
        ImageView image_3_1o = (ImageView) findView(R.id.image_training_jubako_answer_3_1o);
        ImageView image_3_2o = (ImageView) findView(R.id.image_training_jubako_answer_3_2o);
        ImageView image_3_3o = (ImageView) findView(R.id.image_training_jubako_answer_3_3o);

        row3[0] = image_3_1;
        row3[1] = image_3_2;
        row3[2] = image_3_3;

        ImageView[] row4 = new ImageView[3];
        ImageView image_4_1 = (ImageView) findView(R.id.image_training_jubako_answer_4_1);
        ImageView image_4_2 = (ImageView) findView(R.id.image_training_jubako_answer_4_2);
        ImageView image_4_3 = (ImageView) findView(R.id.image_training_jubako_answer_4_3);
        ImageView image_4_1o = (ImageView) findView(R.id.image_training_jubako_answer_4_1o);
        ImageView image_4_2o = (ImageView) findView(R.id.image_training_jubako_answer_4_2o);
        ImageView image_4_3o = (ImageView) findView(R.id.image_training_jubako_answer_4_3o);

        row4[0] = image_4_1;
        row4[1] = image_4_2;
        row4[2] = image_4_3;

        // Both flat arrays are row-major, so the cell at row r, column c sits at index (r - 1) * 3
        // + (c - 1). For example, row 2, column 3 is index 5. getOverlayForView and
        // getAnswerImagePair hard-code these same indexes.
        answerImages = new ImageView[]{image_1_1, image_1_2, image_1_3,
                image_2_1, image_2_2, image_2_3,
                image_3_1, image_3_2, image_3_3,
                image_4_1, image_4_2, image_4_3};
        
        answerOverlays = new ImageView[]{image_1_1o, image_1_2o, image_1_3o,
                image_2_1o, image_2_2o, image_2_3o,
                image_3_1o, image_3_2o, image_3_3o,
                image_4_1o, image_4_2o, image_4_3o};
        // showCards uses the 2D rows to place a card by an entry's row and column. The overlay
        // lookups read the flat fields instead.
        return new ImageView[][]{row1, row2, row3, row4};
    }

    /**
     * 解答のレイアウトを取得する。
     *
     * @return 解答のレイアウト
     */
    private View[][] getAnswerLayouts() {
        // Cells come back as four rows of three, the same shape as the card images and example
        // texts, so one [row - 1][column - 1] index addresses all three.
        View cell1 = findView(R.id.layout_training_jubako_answer_1_1);
        // These cell layouts are the drop targets. onActivityCreated stores their coordinates
        // under two tag keys, and the drop listener and showAnswerExamples store a jubako id under
        // a third.
        View cell2 = findView(R.id.layout_training_jubako_answer_1_2);
        View cell3 = findView(R.id.layout_training_jubako_answer_1_3);

        View cell4 = findView(R.id.layout_training_jubako_answer_2_1);
        View cell5 = findView(R.id.layout_training_jubako_answer_2_2);
        View cell6 = findView(R.id.layout_training_jubako_answer_2_3);

        View cell7 = findView(R.id.layout_training_jubako_answer_3_1);
        View cell8 = findView(R.id.layout_training_jubako_answer_3_2);
        View cell9 = findView(R.id.layout_training_jubako_answer_3_3);

        View cell10 = findView(R.id.layout_training_jubako_answer_4_1);
        View cell11 = findView(R.id.layout_training_jubako_answer_4_2);
        View cell12 = findView(R.id.layout_training_jubako_answer_4_3);

        return new View[][]{
                {cell1, cell2, cell3},
                {cell4, cell5, cell6},
                {cell7, cell8, cell9},
                {cell10, cell11, cell12}};
    }

    /**
     * 解答カードの説明文を表示するWebViewを取得する。
     *
     * @return 解答カードの説明文のWebView
     */
    private WebView[][] getAnswerTextViews() {
        // Each example text sits in the same [row - 1][column - 1] slot as its cell.
        // showAnswerExamples hides all twelve, then shows only those that an example entry
        // addresses.
        WebView[] textRow1 = new WebView[3];

        WebView text11 = (WebView) findView(R.id.text_training_jubako_answer_example_1_1);
        WebView text12 = (WebView) findView(R.id.text_training_jubako_answer_example_1_2);
        WebView text13 = (WebView) findView(R.id.text_training_jubako_answer_example_1_3);

        textRow1[0] = text11;
        textRow1[1] = text12;
        textRow1[2] = text13;

        WebView[] textRow2 = new WebView[3];

        WebView text21 = (WebView) findView(R.id.text_training_jubako_answer_example_2_1);
        WebView text22 = (WebView) findView(R.id.text_training_jubako_answer_example_2_2);
        WebView text23 = (WebView) findView(R.id.text_training_jubako_answer_example_2_3);

        textRow2[0] = text21;
        textRow2[1] = text22;
        textRow2[2] = text23;

        WebView[] textRow3 = new WebView[3];

        WebView text31 = (WebView) findView(R.id.text_training_jubako_answer_example_3_1);
        WebView text32 = (WebView) findView(R.id.text_training_jubako_answer_example_3_2);
        WebView text33 = (WebView) findView(R.id.text_training_jubako_answer_example_3_3);

        textRow3[0] = text31;
        textRow3[1] = text32;
        textRow3[2] = text33;

        WebView[] textRow4 = new WebView[3];

        WebView text41 = (WebView) findView(R.id.text_training_jubako_answer_example_4_1);
        WebView text42 = (WebView) findView(R.id.text_training_jubako_answer_example_4_2);
        WebView text43 = (WebView) findView(R.id.text_training_jubako_answer_example_4_3);

        textRow4[0] = text41;
        textRow4[1] = text42;
        textRow4[2] = text43;

        return new WebView[][]{textRow1, textRow2, textRow3, textRow4};
    }

    /**
     * 選択肢のプレースホルダーを取得する。
     *
     * @return 選択肢のプレースホルダー
     */
    private WebView[] getChoicePlaceholders() {
        // Nine placeholders, paired by index with the nine choices. setupChoices gives placeholder
        // i the same HTML and width as choice i.
        return new WebView[]{
                (WebView) findView(R.id.text_choice_placeholder_1),
                (WebView) findView(R.id.text_choice_placeholder_2),
                (WebView) findView(R.id.text_choice_placeholder_3),
                (WebView) findView(R.id.text_choice_placeholder_4),
                (WebView) findView(R.id.text_choice_placeholder_5),
                (WebView) findView(R.id.text_choice_placeholder_6),
                (WebView) findView(R.id.text_choice_placeholder_7),
                (WebView) findView(R.id.text_choice_placeholder_8),
                (WebView) findView(R.id.text_choice_placeholder_9)};
    }
    /**
     * 選択肢を非表示にする。
     */
    private void hideChoices() {
        // INVISIBLE rather than GONE keeps each choice's space in the layout, so unused slots do
        // not let the others shift. setupChoices calls this first and then shows only as many
        // choices as the page needs.
        DragChoiceView[] choices = getChoiceViews();
        for (DragChoiceView choice : choices) {
            choice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 選択肢用のビューのリストを取得する。
     *
     * @return 選択肢用のビューのリスト
     */
    private DragChoiceView[] choiceViews;

    /**
     * choiceViews is null until the first call and nothing here sets it back, so every later call
     * returns the same nine views.
     */
    private DragChoiceView[] getChoiceViews() {
        // The order matches getChoicePlaceholders: choice i and placeholder i always get the same
        // text and width. A dragged choice leaves this page's view for the activity's content, so
        // the views are kept from the first lookup.
        if (choiceViews != null) {
            return choiceViews;
        }
        return choiceViews = new DragChoiceView[]{
                (DragChoiceView) findView(R.id.text_choice_1),
                (DragChoiceView) findView(R.id.text_choice_2),
                (DragChoiceView) findView(R.id.text_choice_3),
                (DragChoiceView) findView(R.id.text_choice_4),
                (DragChoiceView) findView(R.id.text_choice_5),
                (DragChoiceView) findView(R.id.text_choice_6),
                (DragChoiceView) findView(R.id.text_choice_7),
                (DragChoiceView) findView(R.id.text_choice_8),
                (DragChoiceView) findView(R.id.text_choice_9)};
    }

    /**
     * 現在表示している重箱データを取得する。
     *
     * @return 現在表示している重箱データ
     */
    private TrainingJubako[] getCurrentJubakos() {
        // currentIndex is set to 0 in onActivityCreated and no other line here changes it, so this
        // returns the first page group. lessonTrainings must already be built.
        return lessonTrainings[currentIndex];
    }

    /**
     * オーバレイのビューを取得する。
     *
     * @param view View
     * @return ImageView オーバーレイのビュー
     */
    private ImageView getOverlayForView(View view) {

        ImageView ov = null;

        // Maps a card image's id to the overlay at the same row-major index. Any id that is not
        // one of the twelve card images gives null.
        switch (view.getId()) {
            case R.id.image_training_jubako_answer_1_1:
                ov = answerOverlays[0];
                break;
            case R.id.image_training_jubako_answer_1_2:
                ov = answerOverlays[1];
                break;
            case R.id.image_training_jubako_answer_1_3:
                ov = answerOverlays[2];
                break;
            case R.id.image_training_jubako_answer_2_1:
                ov = answerOverlays[3];
                break;
            case R.id.image_training_jubako_answer_2_2:
                ov = answerOverlays[4];
                break;
            case R.id.image_training_jubako_answer_2_3:
                ov = answerOverlays[5];
                break;
            case R.id.image_training_jubako_answer_3_1:
                ov = answerOverlays[6];
                break;
            case R.id.image_training_jubako_answer_3_2:
                ov = answerOverlays[7];
                break;
            case R.id.image_training_jubako_answer_3_3:
                ov = answerOverlays[8];
                break;
            case R.id.image_training_jubako_answer_4_1:
                ov = answerOverlays[9];
                break;
            case R.id.image_training_jubako_answer_4_2:
                ov = answerOverlays[10];
                break;
            case R.id.image_training_jubako_answer_4_3:
                ov = answerOverlays[11];
                break;
            default:
                ov = null;
                break;
        }

        if (ov != null) {
            return ov;
        }

        return null;
    }

    /**
     * 選択肢表示用のHTMLテンプレートの文字列を取得する。
     *
     * @param choiceText 選択肢の文字列
     * @return テンプレート
     */
    private String loadChoiceTemplate(String choiceText) {
        // Reads choice_template.html from the assets as UTF-8 and joins its lines with no line
        // breaks between them. Only a line whose entire content is exactly __CHOICE_TEXT__ is
        // replaced. A placeholder with indentation, or with other text on its line, is copied
        // unchanged. choiceText is inserted as is.
        BufferedReader br = null;

        try {
            // HTMLファイルの読み込み
            InputStream is = getActivity().getAssets().open("choice_template.html");
            br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

            // 読み込んだHTMLテンプレートの「__CHOICE_TEXT__」を選択肢の文字列に変換する
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (line.equals("__CHOICE_TEXT__")) {
                    sb.append(choiceText);
                } else {
                    sb.append(line);
                }
            }
            // Returning here still runs the finally block, so the reader is closed on success as
            // well as after a failure.
            return sb.toString();
        } catch (IOException e) {
            Logger.exception("failed read template file.", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.exception("failed close template file.", e);
                }
            }
        }
        // Reached only after an IOException has been logged. Callers then load an empty string as
        // the page.
        return "";
    }

    /**
     * WebViewの幅を設定する。
     *
     * @param view  設定を行うWebView
     * @param width 幅の値(px単位)
     */
    private void setWebViewWidth(WebView view, int width) {
        // Changes the width on the view's existing layout params object in place rather than
        // assigning new params.
        view.getLayoutParams().width = width;
        view.refreshDrawableState();
    }

    /**
     * 選択肢用のWebViewを初期化する。
     */
    private void setupWebView(WebView view, String choiceText) {
        // The asset base URL lets relative references in the template resolve against the app's
        // assets. The transparent background lets the cell behind show through. The two listeners
        // make the text inert: long presses are swallowed and a tap becomes a click on the parent.
        view.loadDataWithBaseURL("file:///android_asset/", loadChoiceTemplate(choiceText),
                "text/html", "UTF-8", null);
        view.setBackgroundColor(0x00000000);
        view.setVerticalScrollbarOverlay(true);
        view.setHorizontalScrollbarOverlay(true);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setOnLongClickListener(new LongClickConsumer());
        view.setOnTouchListener(new ViewClickTouchListener());
    }

    /**
     * タッチアップ時にクリックを代理でViewの親に送るクラス。
     */
    private static final class ViewClickTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns true for every event, so the WebView never handles touches itself. Only
            // ACTION_UP is turned into performClick on the parent, and nothing happens when the
            // parent is not a ViewGroup.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ViewParent parent = v.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).performClick();
                }
            }
            return true;
        }
    }

    /**
     * 長押し無効にするクラス。
     */
    private static final class LongClickConsumer implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Reporting the long click as handled stops the WebView's own long-press handling.
            return true;
        }
    }

    /**
     * 解答カードの画像を読み込む。
     *
     * @param view     画像を設定するImageView
     * @param fileName 読み込む画像のファイル名
     * @throws IOException ファイルの読込に失敗
     */
    private void loadCardImage(ImageView view, String fileName) throws IOException {
        // Card files live under images/card/ in the assets. The stream is opened before the try,
        // so a missing file throws straight to the caller with nothing left to close.
        InputStream is = getActivity().getAssets().open("images/card/" + fileName);

        try {
            // 画像を読込む
            if (2.0 > getResources().getDisplayMetrics().density) {
                // 低解像度の端末について
                BitmapFactory.Options options = new BitmapFactory.Options();
                // On screens with density below 2.0 the bitmap is decoded at half width and height
                // and then scaled by 1.5, so it ends at three quarters of the file's size. For
                // example, a 400x300 file decodes to 200x150 and is set as 300x225. At density 2.0
                // and above the file is decoded at full size.
                options.inSampleSize = 2;

                Bitmap source = BitmapFactory.decodeStream(is, null, options);

                int width = source.getWidth();
                int height = source.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(1.5f, 1.5f);
                Bitmap scaledBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                view.setImageBitmap(scaledBitmap);

                // The half-size source is freed once the scaled copy exists. The view holds only
                // the scaled bitmap.
                source.recycle();

            } else {
                Bitmap decodeStream = BitmapFactory.decodeStream(is);

                view.setImageBitmap(decodeStream);
            }
        } finally {
            is.close();
        }
    }

    /**
     * 指定された選択肢から解答エリアのtagを削除する。
     *
     * @param choiceView 選択肢
     */
    private void clearTagForChoice(DragChoiceView choiceView) {
        // Scans all twelve cells and removes the jubako id tag wherever it equals this choice's
        // id. A choice moved from one cell to another therefore stops counting at its old cell.
        for (View[] layouts : getAnswerLayouts()) {
            for (View view : layouts) {
                Object id = view.getTag(R.id.tag_training_jubako_answer_jubako_id);
                if (id != null && id.equals(choiceView.getChoiceId())) {
                    view.setTag(R.id.tag_training_jubako_answer_jubako_id, null);
                }
            }
        }
    }

    /**
     * 指定したViewに選択肢からタグを設定する。
     *
     * @param choiceView 選択肢
     * @param view       タグを設定するView
     */
    private void tagAnswerView(DragChoiceView choiceView, View view) {
        // Overwrites any id already on the cell, so dropping a second choice on the same cell
        // replaces the first choice's id there.
        view.setTag(R.id.tag_training_jubako_answer_jubako_id, choiceView.getChoiceId());
    }

    /**
     * 入力ページから出力ページにデータをグループ分けする。
     *
     * @param trainings 入力ページ
     * @return 出力ページ
     */
    private TrainingJubako[][] groupByPage(TrainingJubako[] trainings) {
        // Splits the entries into runs of consecutive equal page numbers, in input order and
        // without sorting. For example, pages 1, 1, 2, 1 become three groups: [1, 1], [2] and [1].
        // page starts at -1 to mark that no group is open, so the first entry always opens the
        // first group.
        int page = -1;
        List<List<TrainingJubako>> groups = new ArrayList<List<TrainingJubako>>();
        List<TrainingJubako> group = new ArrayList<TrainingJubako>();
        TrainingJubako[][] result;

        for (TrainingJubako training : trainings) {
            
            // 空須は解答欄に表示させない
            if(10 == training.getRow()) {
                // An entry at row 10 has its row changed to 2 on the entry object itself.
                // hasBlankCard is set so that showCards hides the cell at row 3, column 1. Nothing
                // in this class sets the flag back to false.
                training.setRow(2);

                hasBlankCard = true;
            }
            if (page >= 0) {
                if (page == training.getPage()) {
                    group.add(training);
                } else {
                    // A change of page closes the current group and starts a new one with this
                    // entry.
                    groups.add(group);
                    group = new ArrayList<TrainingJubako>();
                    group.add(training);
                    page = training.getPage();
                }
            } else {
                group.add(training);
                page = training.getPage();
            }
        }

        // グループを配列に入れなおす
        groups.add(group);
        // The last group is added after the loop because no later entry closes it. An empty input
        // gives one empty page, but onActivityCreated finishes the activity before calling this
        // with no entries.
        result = new TrainingJubako[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            result[i] = group.toArray(new TrainingJubako[group.size()]);
        }
        return result;
    }

    /**
     * 選択肢をドロップされたときのイベントリスナ。
     */
    private class ChoiceDropListener implements DragChoiceView.DropListener {

        /**
         * 画像を重ねる先のビュー.
         */
        private View target = null;

        /**
         * target remembers the cell currently showing its overlay. When the hover moves to a cell
         * with a different id, that cell gets its card back and its overlay hidden, and target is
         * cleared. Then, if the new view is one of the twelve cells, its card is hidden, its
         * overlay shown, and it becomes target. A view that is not a cell just leaves the old cell
         * restored.
         */
        @Override
        public void onHover(DragChoiceView dragChoiceView, View view) {
            // 違うビューに変更されたらリセット
            if (target != null && target.getId() != view.getId()) {
                ImageView[] images = getAnswerImagePair(target);
                if (images != null) {
                    images[0].setVisibility(View.VISIBLE);
                    images[1].setVisibility(View.INVISIBLE);
                    target = null;
                }
            }

            ImageView[] images = getAnswerImagePair(view);
            if (images != null) {
                images[0].setVisibility(View.INVISIBLE);
                images[1].setVisibility(View.VISIBLE);
                target = view;
            }
        }

        @Override
        public void onDrop(DragChoiceView dragChoiceView, View view) {
            // The choice's id is first removed from every cell so that one choice is held by at
            // most one cell. It is then stored on the drop cell, and the highlight is cleared as
            // on a miss.
            clearTagForChoice(dragChoiceView);
            tagAnswerView(dragChoiceView, view);
            onDropMiss();
        }

        @Override
        public void onReturned(DragChoiceView dragChoiceView) {
            // A choice sent back to its start no longer answers any cell, so its tag is removed
            // and the highlight cleared.
            clearTagForChoice(dragChoiceView);
            onDropMiss();
        }

        @Override
        public void onDropMiss() {
            // Restores the highlighted cell's card and hides its overlay. With no highlighted cell
            // it does nothing.
            if (target != null) {
                ImageView[] images = getAnswerImagePair(target);
                if (images != null) {
                    images[0].setVisibility(View.VISIBLE);
                    images[1].setVisibility(View.INVISIBLE);
                    target = null;
                }
            }
        }

        /**
         * 画像を重ねる先のビューに対応する画像をImageView配列にして返す。
         *
         * @param view 画像を重ねる先のビュー
         * @return 画像を重ねる先のビューに対応する画像のImageView配列
         */
        private ImageView[] getAnswerImagePair(View view) {
            ImageView iv = null;
            ImageView ov = null;

            // Keyed by cell layout ids rather than image ids. Returns {card, overlay} from the
            // same row-major index that getAnswerImageViews filled, so a page must have been shown
            // first. Any other id gives null, and every caller checks for that.
            switch (view.getId()) {
                case R.id.layout_training_jubako_answer_1_1:
                    iv = answerImages[0];
                    ov = answerOverlays[0];
                    break;
                case R.id.layout_training_jubako_answer_1_2:
                    iv = answerImages[1];
                    ov = answerOverlays[1];
                    break;
                case R.id.layout_training_jubako_answer_1_3:
                    iv = answerImages[2];
                    ov = answerOverlays[2];
                    break;
                case R.id.layout_training_jubako_answer_2_1:
                    iv = answerImages[3];
                    ov = answerOverlays[3];
                    break;
                case R.id.layout_training_jubako_answer_2_2:
                    iv = answerImages[4];
                    ov = answerOverlays[4];
                    break;
                case R.id.layout_training_jubako_answer_2_3:
                    iv = answerImages[5];
                    ov = answerOverlays[5];
                    break;
                case R.id.layout_training_jubako_answer_3_1:
                    iv = answerImages[6];
                    ov = answerOverlays[6];
                    break;
                case R.id.layout_training_jubako_answer_3_2:
                    iv = answerImages[7];
                    ov = answerOverlays[7];
                    break;
                case R.id.layout_training_jubako_answer_3_3:
                    iv = answerImages[8];
                    ov = answerOverlays[8];
                    break;
                case R.id.layout_training_jubako_answer_4_1:
                    iv = answerImages[9];
                    ov = answerOverlays[9];
                    break;
                case R.id.layout_training_jubako_answer_4_2:
                    iv = answerImages[10];
                    ov = answerOverlays[10];
                    break;
                case R.id.layout_training_jubako_answer_4_3:
                    iv = answerImages[11];
                    ov = answerOverlays[11];
                    break;
                default:
                    iv = null;
                    ov = null;
                    break;
            }

            if (ov != null) {
                return new ImageView[]{iv, ov};
            }

            return null;
        }
    }

    /**
     * カードにオーバーレイ画像をセットする.
     *
     * @param ov       オーバーレイ画像をセットするImageView
     * @param fileName 読み込む画像のファイル名
     * @throws java.io.IOException ファイルの読込に失敗
     */
    private void loadOverImage(ImageView ov, String fileName) throws IOException {

        // ov is the card image, not the overlay. getOverlayForView turns it into the overlay of
        // the same cell, and the _over image is loaded there.
        ImageView target = getOverlayForView(ov);

        // Every ".png" in the name is removed and "_over.png" appended, so a.png becomes
        // a_over.png.
        String fileNameOver = (fileName.replace(".png", ""));
        // ファイル名に"_over"をつける
        fileNameOver += "_over.png";
        Logger.debug("card image fileNameOver = " + fileNameOver);
        try {
            loadCardImage(target, fileNameOver);
        } catch (FileNotFoundException fnfe) {
            // A missing _over file is only printed, leaving the overlay without a new image. Any
            // other IOException goes on to showCards.
            fnfe.printStackTrace();
        }
    }


    /**
     * 指定した教材のカードの画像を表示する。
     *
     * @param trainings カードを表示する教材の一覧
     */
    private void showCards(TrainingJubako[] trainings) {

        // 解答カードを空にする
        ImageView[][] answerImages = getAnswerImageViews();

        // Every card and cell is cleared and hidden first, so nothing from the previous page stays
        // on screen. getAnswerImageViews also rebuilds the flat arrays that the overlay lookups
        // read.
        for (ImageView[] row : answerImages) {
            for (ImageView image : row) {
                image.setImageDrawable(null);
                image.setVisibility(View.INVISIBLE);
            }
        }
        View[][] answerLayouts = getAnswerLayouts();
        for (View[] layoutRow : answerLayouts) {
            for (View layout : layoutRow) {
                layout.setVisibility(View.INVISIBLE);
            }
        }

        // 解答カードを表示
        for (TrainingJubako training : trainings) {
            // row is 1-based (1 to 4) and column is 1-based (1 to 3). An entry at row 0 and column 0
            // is not placed (as in PatternJubakoActivity); other values outside those ranges throw.
            if (training.getRow() == 0 && training.getColumn() == 0) {
                continue;
            }
            // Row 2, column 3 maps to answerImages[1][2]. The card image goes into this view and
            // its _over image into the overlay paired with it.
            ImageView image = answerImages[training.getRow() - 1][training.getColumn() - 1];
            try {
                loadCardImage(image, training.getCard().getImageFileName());
                loadOverImage(image, training.getCard().getImageFileName());
                image.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                // When an image fails to load, the card stays invisible. The cell layout below is
                // still shown, so the cell can still take a drop.
                Logger.exception("failed load card image file.", e);
            }
            int pin_id = training.getRow();
            int pinX_id = training.getColumn();
            answerLayouts[pin_id - 1][pinX_id - 1].setVisibility(View.VISIBLE);
        }
        
        // 空須は解答欄に表示しない
        if(hasBlankCard) {
            // The cell at row 3, column 1 is removed with GONE, unlike the INVISIBLE used above,
            // so it takes no space at all. This runs for every page once hasBlankCard is set.
            answerImages[2][0].setVisibility(View.GONE);
            
            answerLayouts[2][0].setVisibility(View.GONE);
        }
    }

    /**
     * 指定された教材の出題ページを表示する。
     *
     * @param pageIndex 表示するページのインデックス
     */
    private void showPage(int pageIndex) throws IOException {
        // Order matters. showCards rebuilds the image arrays that the drop listener reads.
        // resetPage clears dropped answers and restores the example tags. setupChoices then fills
        // and sizes the choices for this page. pageIndex must lie within lessonTrainings.
        TrainingJubako[] trainings = lessonTrainings[pageIndex];

        // カードを表示
        showCards(trainings);

        // 解答例を表示
        showAnswerExamples(trainings);

        // ページを全てリセット
        resetPage();

        // 選択肢のリスト
        setupChoices(trainings);
    }

    /**
     * 解答の説明文を表示する。
     *
     * @param trainings 教材の一覧
     */
    private void showAnswerExamples(TrainingJubako[] trainings) {
        // 解答例の文章を非表示にする
        WebView[][] answerTextViews = getAnswerTextViews();
        // All twelve texts are hidden first. Each example entry then shows the text in its own
        // cell and loads its HTML into it.
        for (WebView[] textRow : answerTextViews) {
            for (WebView text : textRow) {
                text.setVisibility(View.INVISIBLE);
            }
        }

        // 解答のレイアウトを取得
        View[][] answerLayouts = getAnswerLayouts();

        // 解答例を表示する
        for (TrainingJubako trainingJubako : filterExampleJubakos(trainings)) {
            // 説明文を挿入
            WebView text = answerTextViews[trainingJubako.getRow() - 1][trainingJubako.getColumn() - 1];
            text.setVisibility(View.VISIBLE);
            setupWebView(text, trainingJubako.getHtmlText());

            // 解答レイアウトのtagに重箱IDを格納する
            int pin_id = trainingJubako.getRow();
            int pinX_id = trainingJubako.getColumn();
            // resetPage clears every tag and then calls this method, which is how example cells
            // get their ids back after a reset.
            answerLayouts[pin_id - 1][pinX_id - 1].setTag(R.id.tag_training_jubako_answer_jubako_id,
                    trainingJubako.getJubakoId());
        }
    }

    /**
     * 解答例用の教材を取り出す。
     *
     * @param trainings 全教材
     * @return 解答例用のみ
     */
    private TrainingJubako[] filterExampleJubakos(TrainingJubako[] trainings) {
        List<TrainingJubako> filtered = new ArrayList<TrainingJubako>();
        for (TrainingJubako trainingJubako : trainings) {
            // Keeps entries whose type is 3, in input order. setupChoices takes exactly the
            // entries this skips, so each entry is either an example or a choice.
            if (3 == trainingJubako.getType()) {
                filtered.add(trainingJubako);
            }
        }
        return filtered.toArray(new TrainingJubako[filtered.size()]);
    }

    /**
     * 選択肢候補の設定処理を行う。
     *
     * @param trainings 設定対象のトレーニング配列
     */
    private void setupChoices(TrainingJubako[] trainings) {
        // targetIndexes holds the positions of the non-example entries, and the i-th of them goes
        // to choice i and placeholder i. There are nine of each, so a page can supply at most nine
        // choices. Choices left unused stay hidden after hideChoices.
        List<Integer> targetIndexes = new ArrayList<Integer>();

        for (int i = 0; i < trainings.length; i++) {
            if (3 != trainings[i].getType()) {
                targetIndexes.add(i);
            }
        }

        hideChoices();
        DragChoiceView[] choices = getChoiceViews();
        WebView[] placeholders = getChoicePlaceholders();
        for (int i = 0; i < targetIndexes.size(); i++) {
            TrainingJubako training = trainings[targetIndexes.get(i)];

            DragChoiceView choice = choices[i];
            WebView placeholder = placeholders[i];

            // The choice carries the entry's jubako id, which is the tag written to a cell when
            // the choice is dropped there.
            choice.setChoiceId(training.getJubakoId());
            choice.setVisibility(View.VISIBLE);

            // 選択肢をHTML形式に変換
            int scaleValue = (int) (fontScale * 30);
            // The div width starts at fontScale * 30 = 60. For plain text longer than five
            // characters it becomes length * 16 (fontScale * 8). 6 is then added. A 3-character
            // choice gets 66px, and a 7-character one gets 112 + 6 = 118px.
            if (training.getPlainText().length() > 5) {
                scaleValue = (int) (training.getPlainText().length() * (fontScale * 8));
            }
            scaleValue += 6;

            StringBuffer choiceTextB = new StringBuffer();
            choiceTextB
                    .append("<div style=\"display:table-cell;height:25px;width:")
                    .append(scaleValue)
                    .append("px;text-align:center;vertical-align:middle;\">")
                    .append("<span style=\"font-size:12px;color:#000000;\">")
                    .append(training.getHtmlText())
                    .append("</span></div>");

            // Below API level 11 the choice loads the asset template with the raw HTML text and
            // the asset base URL. From API level 11 on it gets the same sized div as the
            // placeholder. Both branches then set a transparent background and turn off the scroll
            // bars.
            if (Build.VERSION.SDK_INT < 11) {
                // Android2系の処理
                choice.loadDataWithBaseURL("file:///android_asset/", loadChoiceTemplate(training.getHtmlText()),
                        "text/html", "UTF-8", null);
                choice.setBackgroundColor(0x00000000);
                choice.setVerticalScrollbarOverlay(true);
                choice.setVerticalScrollBarEnabled(false);
                choice.setHorizontalScrollbarOverlay(true);
                choice.setHorizontalScrollBarEnabled(false);
            } else {
                // Android3系以降の処理
               choice.loadDataWithBaseURL(null, choiceTextB.toString(), "text/html", "UTF-8", null);
                choice.setBackgroundColor(0x00000000);
                choice.setVerticalScrollbarOverlay(true);
                choice.setVerticalScrollBarEnabled(false);
                choice.setHorizontalScrollbarOverlay(true);
                choice.setHorizontalScrollBarEnabled(false);
            }

            // The placeholder always gets the div, whatever the API level.
            placeholder.loadDataWithBaseURL(null, choiceTextB.toString(), "text/html", "UTF-8", null);
            placeholder.setBackgroundColor(0x00000000);
            placeholder.setVerticalScrollbarOverlay(true);
            placeholder.setVerticalScrollBarEnabled(false);

            // 選択肢幅を設定する
            String parsedChoiceText = training.getHtmlText().replaceAll("[0-9]", "");
            // parsedChoiceText is the HTML text with ASCII digits and letters removed. When the
            // HTML and plain texts hold the same characters, plain length minus its length counts
            // the alphanumeric characters. A small count picks the wider per-character size below.
            parsedChoiceText = parsedChoiceText.replaceAll("[a-z]", "");
            parsedChoiceText = parsedChoiceText.replaceAll("[A-Z]", "");

            // With fontScale 2 the per-character widths are 32 and 24px. Text longer than four
            // characters gets 32 per character when it has fewer than two alphanumerics, so five
            // characters with none give 5 * 32 = 160px. Otherwise it gets 24 per character. The
            // text （×） gets a fixed 84px.
            if (training.getPlainText().length() > 4) {
                if (training.getPlainText().length() - parsedChoiceText.length() < 2) {
                    setWebViewWidth(choice, training.getPlainText().length()
                            * (int) (fontScale * 16));
                    setWebViewWidth(placeholder, training.getPlainText().length()
                            * (int) (fontScale * 16));
                } else {
                    setWebViewWidth(choice, training.getPlainText().length()
                            * (int) (fontScale * 12));
                    setWebViewWidth(placeholder, training.getPlainText().length()
                            * (int) (fontScale * 12));
                }
            } else if (training.getHtmlText().equals("（×）")) {
                // 「（×）」は固定幅にする
                setWebViewWidth(choice, (int)(fontScale * 42));
                setWebViewWidth(placeholder, (int)(fontScale * 42));
            } else {
                // Text of up to four characters with no alphanumerics gets length * 32 plus 80 /
                // length, so two characters give 64 + 40 = 104px. Empty text skips this, which
                // avoids dividing by zero and leaves the previous width. Any alphanumeric switches
                // to length * 24.
                if (training.getPlainText().length() - parsedChoiceText.length() < 1) {
                    if (training.getPlainText().length() != 0) {
                        // 短い選択肢は幅を広めに取る
                        setWebViewWidth(choice, training.getPlainText().length()
                                * (int) (fontScale * 16) + (80 / training.getPlainText().length()));
                        setWebViewWidth(placeholder, training.getPlainText().length()
                                * (int) (fontScale * 16) + (80 / training.getPlainText().length()));
                    }
                } else {
                    setWebViewWidth(choice, training.getPlainText().length()
                            * (int) (fontScale * 12));
                    setWebViewWidth(placeholder, training.getPlainText().length()
                            * (int) (fontScale * 12));
                }
            }
        }
    }

    /**
     * ページを全てを初期状態に戻す。
     */
    public void resetPage() {
        // Called from showPage and onHiddenChanged. Each choice is reset and every jubako id tag
        // is cleared. showAnswerExamples then puts the example tags back, so afterwards only
        // example cells count as answers.
        DragChoiceView[] choices = getChoiceViews();
        for (DragChoiceView choice : choices) {
            choice.reset();
        }

        // 解答タグを全て削除する
        for (View[] layouts : getAnswerLayouts()) {
            for (View layout : layouts) {
                layout.setTag(R.id.tag_training_jubako_answer_jubako_id, null);
            }
        }

        // 解答の説明文を表示する
        showAnswerExamples(getCurrentJubakos());

        // 再開
        resumeQuestion();
    }

    /**
     * 結果チェックを行う。
     */
    public void checkAnswer() {

        // タグから解答をセットする
        Map<List<Integer>, Integer> answers = new HashMap<List<Integer>, Integer>();
        // Keys are [row, column] lists read from the 1-based tags set in onActivityCreated(Bundle). Values are
        // jubako ids, including those of example cells, which count without any drag.
        for (View[] layouts : getAnswerLayouts()) {
            // Cells whose jubako tag is null are skipped. Only cells holding an id become entries
            // in the map.
            for (View layout : layouts) {
                Object id = layout.getTag(R.id.tag_training_jubako_answer_jubako_id);
                if (id != null) {
                    answers.put(Arrays.asList(new Integer[]{
                            (Integer) layout.getTag(R.id.tag_training_jubako_answer_x),
                            (Integer) layout.getTag(R.id.tag_training_jubako_answer_y),
                    }), (Integer) id);
                }
            }
        }

        // 得点判定を行う
        boolean isCorrect = (answerChecker.countAnswerable(getCurrentJubakos()[0].getPage()) == answers.size())
                ? (answerChecker.isAnswerCorrect(getCurrentJubakos()[0].getPage(), answers)) : false;

        // isCorrect is true only when the number of tagged cells equals
        // answerChecker.countAnswerable for this page and isAnswerCorrect accepts the map. If 6
        // are expected and only 5 cells are tagged, isAnswerCorrect is never called and the answer
        // is wrong. The page number comes from the first entry of the current group.
        if (isCorrect) {
            showAnswerDialog();
        } else {
            showIncorrectResult();
        }

        // The result is recorded for both outcomes, after the dialog or the incorrect view is
        // shown, under this fragment's lessonId and trainingId.
        recordAnswer(lessonId, trainingId, isCorrect);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, then reads lessonId, trainingId and page from the arguments.
        // onActivityCreated uses all three.
        View view = inflater.inflate(R.layout.fragment_pattern_jubako, null);

        Bundle bundle = getArguments();
        lessonId = bundle.getInt("lessonId");
        trainingId = bundle.getInt("trainingId");
        currentPage = bundle.getInt("page");

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The paging label shows the 1-based page out of TrainingList1Activity.rows.size(), so
        // page 0 with 5 rows shows 1/5. The frame's id is then replaced by currentPage, so later
        // lookups of R.id.testFrameLayout in this view no longer find it.
        super.onActivityCreated(savedInstanceState);

        // 表示ナンバー設定
        String sText = String.format("%d/%d", currentPage + 1, TrainingList1Activity.rows.size());
        ((TextView) getView().findViewById(R.id.text_paging)).setText(sText);

        // ページ番号をIDに設定する
        getView().findViewById(R.id.testFrameLayout).setId(currentPage);

        getView().findViewById(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the incorrect-result frame is visible, any touch on touchLayout dismisses
                // it. Returning false means the touch is not consumed here.
                if (getView().findViewById(R.id.resultNGFrameLayout).getVisibility() == View.VISIBLE) {
                    onAnswerDialogDismissed();
                }
                return false;
            }
        });

        // The finally block closes the database on every path, including the early return when no
        // entries exist.
        TrainingDatabase db = null;
        try {
            db = new TrainingDatabase(getActivity());

            TrainingJubako[] trainings = db.getJubakoTrainings(trainingId);

            // A null or empty result ends the activity before anything is drawn.
            if (trainings == null || trainings.length <= 0) {
                Logger.warn("training not found.");
                getActivity().finish();
                return;
            }

            // AnswerChecker receives every entry of the lesson, across all pages, while the screen
            // works on one page group. checkAnswer passes it a page number.
            answerChecker = new AnswerChecker(trainings);

            currentIndex = 0;
            // groupByPage must run before showPage, which reads lessonTrainings. It also sets
            // hasBlankCard, which showCards reads.
            lessonTrainings = groupByPage(trainings);

            Logger.info("lessonTrainings = " + Arrays.deepToString(lessonTrainings));

            // Cell coordinates are tagged only here. resetPage and clearTagForChoice touch only
            // the jubako id tag, so the coordinate tags last for the fragment's life.
            View[][] answerLayouts = getAnswerLayouts();
            for (int i = 0; i < answerLayouts.length; i++) {
                for (int j = 0; j < answerLayouts[i].length; j++) {
                    View layout = answerLayouts[i][j];
                    // 座標は1オリジンでタグに設定する
                    layout.setTag(R.id.tag_training_jubako_answer_x, i + 1);
                    layout.setTag(R.id.tag_training_jubako_answer_y, j + 1);
                }
            }

            // 選択肢のドラッグを設定する
            List<View> allLayouts = new ArrayList<View>();
            for (View[] view : answerLayouts) {
                allLayouts.addAll(Arrays.asList(view));
            }

            // Every choice may be dropped on any of the twelve cells, and each gets its own
            // ChoiceDropListener, so hover state is kept per choice. Each choice's current layout
            // params are saved in layoutParamsMap.
            for (DragChoiceView choice : getChoiceViews()) {
                choice.setPosition(currentPage);
                choice.setAllAnswerView(allLayouts.toArray(new View[allLayouts.size()]));
                choice.setOnChoiceDropListener(new ChoiceDropListener());
                layoutParamsMap.put(choice, choice.getLayoutParams());
            }

            try {
                // 1ページ目を表示
                showPage(currentIndex);
            } catch (IOException e) {
                // A failed page setup logs and finishes the activity, but the lines after this
                // block still run.
                Logger.error("failed set traning contents");
                getActivity().finish();
            }

            // The explanation text and voice file for the whole training come from the first entry
            // only.
            wordText = trainings[0].getExplanation();
            voiceFileName = trainings[0].getVoiceFileName();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHiddenChanged(boolean visible) {
        // Any change of hidden state resets the page: dropped choices are reset and only the
        // example tags remain.
        resetPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // 言語選択を取得
        String sLang = getActivity().getSharedPreferences("grammer",
                Context.MODE_PRIVATE).getString("select_lang",
                LocaleProvider.getDefaultLocale().getLanguage());
        // The language comes from the "grammer" preferences under "select_lang", falling back to
        // the default locale's language. Only the exact value "ja" counts as Japanese.
        boolean isJapan = ("ja".equals(sLang));

        LocalizationManager lm = LocalizationManager.getInstance(getActivity());

        // 重箱のアイコンを適用
        ImageView image = (ImageView) findView(R.id.image_pencil);
        TextViewAutoResizeFont textViewAutoResizeFont = (TextViewAutoResizeFont) findView(R.id.pencil_text);
        // Japanese shows the title image and hides the text. Other languages hide the image and
        // show text from LocalizationManager with the drag icon on its left.
        if (isJapan) {
            image.setImageResource(R.drawable.img_training_utiyoso_title);
            image.setVisibility(View.VISIBLE);
            textViewAutoResizeFont.setText("");
            textViewAutoResizeFont.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.GONE);
            textViewAutoResizeFont.setText(lm.localize("86", sLang));
            textViewAutoResizeFont.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_training_sutitle_drag_icon, 0, 0, 0);
            textViewAutoResizeFont.setVisibility(View.VISIBLE);
        }
        // 問題白枠を設定
        ((LinearLayout) findView(R.id.layout_training_question_bg)).setBackgroundResource(R.drawable.img_mondai_waku);

        // 解答ラベルを適用
        RelativeLayout layout = (RelativeLayout) findView(R.id.layout_training_tense_answer);
        TextView textView = (TextView) findView(R.id.word_text);
        // The answer label follows the same split: the answer background alone for Japanese, and
        // answer_e plus localized text for other languages.
        if (isJapan) {
            layout.setBackgroundResource(R.drawable.answer);
            textView.setText("");
            textView.setVisibility(View.GONE);
        } else {
            layout.setBackgroundResource(R.drawable.answer_e);
            textView.setText(lm.localize("87", sLang));
            textView.setVisibility(View.VISIBLE);
        }
    }
}
