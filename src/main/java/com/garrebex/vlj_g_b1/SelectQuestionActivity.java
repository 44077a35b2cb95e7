/*
 * Shows a two-level expandable list for one category: each group is a question for the current
 * level, and its children are that question's formats, each with a learned star and a question
 * count. onCreate reads the category id, sets the header title and places the group indicator.
 * Each onResume empties parentItems and childItems and calls bindList. bindList calls loadData to
 * refill both lists from QuestionDao and TrainingDatabase, then either creates the adapter or
 * tells the existing one the data changed. Tapping a child whose count is above zero opens
 * QuestionSelectionListActivity, and the back key and both back buttons finish the screen with a
 * left-slide animation.
 */
package com.garrebex.vlj_g_b1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.QuestionBean;
import com.garrebex.vlj_g_b1.bean.QuestionFormatBean;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.QuestionDao;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 問題選択画面
 *
 */
public class SelectQuestionActivity extends BaseActivity {
    /**
     * Static, so the value is shared by every instance of this activity rather than held per
     * screen.
     */
    public static int lastCategoryId = 0;

    // -----------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------

    private class ExpandableAdapter extends SimpleExpandableListAdapter {
        /**
         * Only used as a fallback when the superclass returns no row view.
         */
        protected LayoutInflater inflater;

        /**
         * Hands the key-to-view mappings to SimpleExpandableListAdapter, which binds each map
         * value to its matching TextView, and keeps an inflater for the fallback rows.
         */
        public ExpandableAdapter(Context context, List<? extends Map<String, ?>> groupData,
                                 int groupLayout, String[] groupFrom, int[] groupTo,
                                 List<? extends List<? extends Map<String, ?>>> childData,
                                 int childLayout, String[] childFrom, int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Lets the superclass bind the four text fields, then sets the star image from the row's
         * "learned" value: 1 gives the full star, 2 the half star, and anything else the empty
         * star. It then hides the id text and shows the count.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View childView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (childView == null) {
                childView = inflater.inflate(R.layout.row_ex_child, null);
            }
            ImageView rowImgStar = (ImageView) childView.findViewById(R.id.rowImgStar);

            // Reads the row's map from the activity's childItems using the same group and child
            // positions that the adapter was given.
            String learned = childItems.get(groupPosition).get(childPosition).get("learned");
            // Starts at -1 so that a missing or non-numeric value falls through to the empty star.
            // Integer.parseInt throws NumberFormatException on null as well, and the catch
            // swallows it.
            int learnedNum = -1;
            try {
                learnedNum = Integer.parseInt(learned);
            } catch (NumberFormatException e) {
            }

            if(learnedNum == 1) {
                rowImgStar.setImageResource(R.drawable.img_memolearn_full);
            } else if(learnedNum == 2) {
                rowImgStar.setImageResource(R.drawable.img_memolearn_half);
            } else {
                rowImgStar.setImageResource(R.drawable.img_memolearn_none);
            }
            ((TextView)childView.findViewById(R.id.rowTxtId)).setVisibility(View.GONE);
            ((TextView)childView.findViewById(R.id.rowTxtCount)).setVisibility(View.VISIBLE);
            return childView;
        }

        /**
         * Relies on the superclass to bind "title" into rowTxt and inflates row_ex_parrent only if
         * no view comes back.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View groupView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
            if (groupView == null) {
                groupView = inflater.inflate(R.layout.row_ex_parrent, null);
            }
            return groupView;
        }
    }

    // -----------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------

    private List<Map<String, String>> parentItems = new ArrayList<Map<String, String>>();
    /**
     * Kept parallel to parentItems: childItems.get(g) holds the format rows for the question in
     * parentItems.get(g).
     */
    private List<List<Map<String, String>>> childItems = new ArrayList<List<Map<String, String>>>();
    /**
     * Created on the first bindList only; later resumes reuse it, because the same two lists are
     * refilled in place.
     */
    private ExpandableAdapter adapter;
    private ExpandableListView expandableList;
    /**
     * Taken from the "category_id" extra in onCreate. It drives the question query and is
     * forwarded to the next screen.
     */
    private long categoryId;

    // -----------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------

    /**
     * Expand all groups
     */
    private void expandAllGroups(ExpandableListView expandableListView) {
        // Opens every group so all formats are visible without the user expanding each question.
        int count = expandableListView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < count; i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Returns the pixel width of the default display, which onCreate uses to place the group
     * indicator at the right edge.
     */
    private int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Expects parentItems and childItems to have been emptied first, because loadData only appends
     * to them; onResume does this clearing before each call.
     */
    private void bindList() {
        loadData();

        // The child mapping binds "learned", "id", "title" and "count" to four text views. The
        // star text is bound too, but getChildView draws the star as an image.
        if (adapter == null) {
            adapter = new ExpandableAdapter(getApplicationContext(), parentItems, R.layout.row_ex_parrent,
                    new String[]{"title"},
                    new int[]{R.id.rowTxt},
                    childItems, R.layout.row_ex_child,
                    new String[]{"learned", "id", "title", "count"},
                    new int[]{R.id.rowTxtStar, R.id.rowTxtId, R.id.rowTxt, R.id.rowTxtCount}
            );
            expandableList.setAdapter(adapter);
        } else {
            // The adapter already holds the refilled lists, so a change notice is enough to redraw
            // them.
            adapter.notifyDataSetChanged();
        }

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v, int groupPosition, int childPosition, long id) {
                // The count is stored as text in parentheses, so the parentheses are stripped
                // before parsing: "(12)" becomes "12", which parses to 12.
                String countStr = childItems.get(groupPosition).get(childPosition).get("count").replace("(", "").replace(")", "");
                int number = 0;
                try {
                    number = Integer.valueOf(countStr);
                } catch (Exception e) {
                }
                // A format with no questions, or an unparsable count, opens nothing.
                if(number == 0)
                    return false;

                // The format id was stored as a string in loadData and is passed on as a string
                // extra.
                String question_format_id = childItems.get(groupPosition).get(childPosition).get("id");
                Intent intent = new Intent(SelectQuestionActivity.this, QuestionSelectionListActivity.class);
                intent.putExtra("question_format_id", question_format_id);

                TextView rowTxtTitle = (TextView) parent.findViewById(R.id.rowTxt);
                String parentTitle = parentItems.get(groupPosition).get("title");
                String childTitle = childItems.get(groupPosition).get(childPosition).get("title");
                intent.putExtra("question_format_id", question_format_id);
                intent.putExtra("header_parent_title", parentTitle);
                intent.putExtra("header_child_title", childTitle);
                // Sent as a long, because categoryId is a long field.
                intent.putExtra("category_id", categoryId);

                startActivity(intent);
                // Returns false even after the activity starts, so the click is not reported as
                // handled.
                return false;
            }
        });

        // Runs after setAdapter, because expandAllGroups reads the group count from the list's
        // adapter.
        expandAllGroups(expandableList);
    }


    /**
     * For each question in the category and current level, builds one group map and one list of
     * child maps. Each child holds the learned state, id, name and "(count)" for a format, read
     * from TrainingDatabase by the format id as a string. For example, format 7 with 3 questions
     * and learned state 1 becomes {"learned":"1","id":"7","count":"(3)"} plus its title.
     */
    private void loadData() {
        QuestionDao questionDao = new QuestionDao(this);
        // The level comes from TopActivity's current level for the application context, so
        // switching level changes which questions appear.
        ArrayList<QuestionBean> questions = questionDao.getQuestions(categoryId, com.garrebex.vlj_g_b1biz.TopActivity.getCurrentLevel(getApplicationContext()).level_id);

        final TrainingDatabase trainingDb = new TrainingDatabase(getApplicationContext());
        Preferences.getString("SELECT_CHAPTER_ID", "");
        TrainingDatabase2 db = new TrainingDatabase2(getApplicationContext());


        for(QuestionBean bean : questions) {
            ArrayList<QuestionFormatBean> formats = questionDao.getQuestionFormats(bean.id);
            List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();

            for(QuestionFormatBean format : formats) {
                Map<String, String> item = new HashMap<String, String>();
                // Both training lookups are keyed by the format id converted to a string.
                int questionCount = trainingDb.getQuestionCount(String.valueOf(format.id));
                int learned = trainingDb.getLearnedState(String.valueOf(format.id));
                item.put("learned", String.valueOf(learned));
                item.put("id", String.valueOf(format.id));
                item.put("title", format.name);
                item.put("count", "("+questionCount+")");
                itemList.add(item);
            }

            {
                Map<String, String> item = new HashMap<String, String>();
                item.put("title", bean.name);
                parentItems.add(item);
            }

            // Added in the same loop pass as the parent map, so group index g in both lists refers
            // to the same question.
            childItems.add(itemList);
        }

        // Closed after the loop, because every format lookup in the loop uses trainingDb.
        trainingDb.close();
        db.close();
        questionDao.close();
    }

    // -----------------------------------------------------------
    // Overriding methods of BaseActivity
    // -----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles only the key-down of BACK: it finishes with the left-slide animation and returns
        // true, so the superclass never sees that press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // -----------------------------------------------------------
    // onXXX
    // -----------------------------------------------------------

    @Override
    public void onClickBack(View v) {
        // Closes the screen with the same left-slide animation as the hardware back key.
        finish();
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
    }

    @Override
    public void onClickBackBtn(View v) {
        // Same closing behaviour as onClickBack, for the other back-button callback.
        finish();
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
    }

    // -----------------------------------------------------------
    // Overriding methods of Activity
    // -----------------------------------------------------------

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_selection);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Falls back to category 1 when the extra is missing.
        categoryId = this.getIntent().getLongExtra("category_id", 1L);
        TextView headerTxtTitle = (TextView) findViewById(R.id.headerTxtTitle);
        // Only ids 1 to 4 set a localized header; any other id leaves the header text from the
        // layout unchanged.
        switch ((int) categoryId) {
            case 1:
                headerTxtTitle.setText(localize("201"));
                break;
            case 2:
                headerTxtTitle.setText(localize("202"));
                break;
            case 3:
                headerTxtTitle.setText(localize("203"));
                break;
            case 4:
                headerTxtTitle.setText(localize("204"));
                break;
        }

        expandableList = (ExpandableListView) findViewById(R.id.listView1);

        // The indicator takes the rightmost 70 pixels: on a 1080-pixel-wide display it spans 1010
        // to 1080.
        int width = getDisplayWidth();
        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // use setIndicatorBounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expandableList.setIndicatorBounds(width - 70, width);
        } else {
            expandableList.setIndicatorBoundsRelative(width - 70, width);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rebuilds the lists on every resume so the counts and stars reflect changes made on other
        // screens. Without the clears, loadData would append duplicate groups.
        super.onResume();
        if (parentItems != null)
            parentItems.clear();
        if (childItems != null)
            childItems.clear();
        bindList();
    }
}
