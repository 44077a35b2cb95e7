/*
 * Lists the trainings of the chosen chapter and question format and opens the chosen one. On each
 * resume, an AsyncTask reads the trainings on a background thread and publishes them as rows into
 * a static field of TrainingList1Activity. On the UI thread it then hands them to the list adapter
 * and installs the item-click handler. Tapping a row starts the activity for its training type
 * with request code 11, and tapping a row's status icon cycles that training's stored memorization
 * status.
 */
package com.garrebex.vlj_g_b1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.Row;
import com.garrebex.vlj_g_b1.bean.TrainingBean;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj.training.BasePatternActivity;
import com.garrebex.vlj.training.PatternJubakoActivity;
import com.garrebex.vlj.training.PatternNormalActivity;
import com.garrebex.vlj.training.PatternTenseActivity;
import com.garrebex.vlj.training.PatternUtiYosoActivity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.localization.StringUtils;

import java.util.ArrayList;

import jp.co.nttls.vlj.g.b2.R;

public class QuestionSelectionListActivity extends BaseActivity
{

    private ListView listView;
    private ArrayList<TrainingBean> trainings;

    public QuestionListAdapter listAdapter;
    private LoadTrainingsTask loadTask;

    private long categoryId;
    private String questionFormatId;
    private String chapterId;
    /**
     * Nothing here sets this to -1; onCreate resets it to 0 and onActivityResult reads it.
     */
    public static int lastResultCode = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the static lastResultCode, not the resultCode argument. -1 is Activity.RESULT_OK,
        // so the list closes only if that value was set after this screen was created.
        if (requestCode == 11 && QuestionSelectionListActivity.lastResultCode == -1)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_selection_list);
        // An unset preference gives an empty chapter id, which is passed unchanged to the query.
        this.chapterId = Preferences.getString("SELECT_CHAPTER_ID", "");
        Intent intent = getIntent();
        this.questionFormatId = intent.getStringExtra("question_format_id");
        String parentTitle = intent.getStringExtra("header_parent_title");
        String chapterName = intent.getStringExtra("header_child_title");
        ((TextView)findViewById(R.id.headerTxtTitle)).setText(parentTitle + " " + chapterName);
        this.listView = ((ListView)findViewById(R.id.wordListView));
        ColorDrawable localColorDrawable = new ColorDrawable(getResources().getColor(R.color.word_check_line));
        this.listView.setDivider(null);
        // Defaults to 1 when missing; it is only forwarded to the launched training activity.
        this.categoryId = intent.getLongExtra("category_id", 1L);
        QuestionSelectionListActivity.lastResultCode = 0;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This is the same list object the adapter reads, so the adapter is told and the list
        // shows no rows until the reload finishes.
        if(trainings!= null){
            trainings.clear();
            listAdapter.notifyDataSetChanged();
        }
        // An AsyncTask runs only once, so each resume creates a new one. From Honeycomb on,
        // execute() runs tasks serially, so the thread pool is chosen instead.
        loadTask = new LoadTrainingsTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            loadTask.execute(new Void[0]);
            return;
        }
        else
        {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }


    private class LoadTrainingsTask extends AsyncTask
    {
        protected ArrayList<TrainingBean> loadTrainings(Void[] params)
        {
            // Runs on the background thread; the database is opened and closed within this call.
            TrainingDatabase trainingDatabase = new TrainingDatabase(getApplicationContext());
            ArrayList<TrainingBean> loadedTrainings = trainingDatabase.getTrainings(QuestionSelectionListActivity.this.chapterId, QuestionSelectionListActivity.this.questionFormatId);
            trainingDatabase.close();


            ArrayList<Row> rows = new ArrayList<Row>();
            for(TrainingBean tbean: loadedTrainings) {
                rows.add(new Row(tbean.trainingName, (int)tbean.id, tbean.type, tbean.isLearned));
            }
            // Each Row copies a training's name, its id cast to int, its type and its learned
            // state; the list replaces the static TrainingList1Activity.rows from the background
            // thread.
            TrainingList1Activity.rows = rows;

            return loadedTrainings;
        }

        protected void showTrainings(final ArrayList<TrainingBean> result)
        {
            super.onPostExecute(result);
            // The adapter reads this field, so assigning it before notifyDataSetChanged shows the
            // fresh rows; the first load creates and attaches the adapter instead.
            QuestionSelectionListActivity.this.trainings = result;

            if (QuestionSelectionListActivity.this.listAdapter == null)
            {
                QuestionSelectionListActivity.this.listAdapter = new QuestionListAdapter(QuestionSelectionListActivity.this.getApplicationContext());
                QuestionSelectionListActivity.this.listView.setAdapter(QuestionSelectionListActivity.this.listAdapter);
            }
            else
            {
                QuestionSelectionListActivity.this.listAdapter.notifyDataSetChanged();
            }

            // Reinstalled on every load so that taps index into this load's result, the same list
            // the adapter shows.
            QuestionSelectionListActivity.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id)
                {
                    TrainingBean training = result.get(position);
                    // Writes statics for later screens; PatternTrainingActivity reads lessonName
                    // as its title.
                    TrainingList1Activity.lessonName = ((TextView)findViewById(R.id.headerTxtTitle)).getText().toString();
                    TrainingList1Activity.lessonIdText = QuestionSelectionListActivity.this.questionFormatId;
                    Intent intent = null;
                    // Types 1 to 4 pick an activity; any other type leaves intent null, so the tap
                    // does nothing.
                    switch (training.type){
                        case 1:
                            intent = new Intent(getApplicationContext(), PatternNormalActivity.class);
                            break;
                        case 2:
                            intent = new Intent(getApplicationContext(), PatternTenseActivity.class);
                            break;
                        case 3:
                            intent = new Intent(getApplicationContext(), PatternJubakoActivity.class);
                            break;
                        case 4:
                            intent = new Intent(getApplicationContext(), PatternUtiYosoActivity.class);
                            break;
                        default:
                            break;
                    }
                    if(intent != null){
                        intent.putExtra("category_id", QuestionSelectionListActivity.this.categoryId);
                        BasePatternActivity.position = position;
                        // Request code 11 is the code onActivityResult checks before closing this
                        // list.
                        startActivityForResult(intent, 11);
                   }
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] ps) {
            return loadTrainings((Void[]) ps);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTrainings((ArrayList<TrainingBean>) result);
        }
    }

    /**
     * Kept in the row's tag so recycled rows reuse their text views without looking them up again.
     */
    private static class RowViewHolder
    {
        TextView idText;
        TextView titleText;
    }

    private class QuestionListAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;

        public QuestionListAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            // trainings is assigned before the adapter is created, so it is non-null here.
            return QuestionSelectionListActivity.this.trainings.size();
        }

        public Object getItem(int position)
        {
            return QuestionSelectionListActivity.this.trainings.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final TrainingBean training = (TrainingBean) getItem(position);
            final RowViewHolder holder;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its holder is stored.
            if (convertView == null)
            {
                convertView = this.inflater.inflate(R.layout.row_ex_child2, null);
                holder = new RowViewHolder();
                holder.titleText = ((TextView)convertView.findViewById(R.id.rowTxt));
                holder.idText = ((TextView)convertView.findViewById(R.id.rowTxtId));
                convertView.setTag(holder);
            }
            else
            {
                holder = (RowViewHolder) convertView.getTag();
            }

            // Odd positions get the odd color; for example, position 3 has bit 0 set. Even
            // positions, including 0, get the even color.
            if (1 == (position & 0x1)) {
                convertView.setBackgroundResource(R.color.training_list_odd_item);
            }
            else {
                convertView.setBackgroundResource(R.color.training_list_even_item);
            }
            if (position == 0) {
                convertView.setBackgroundResource(R.color.training_list_even_item);
            }
            holder.idText.setText(training.trainingName);
            // INVISIBLE hides the title but keeps its layout space; the name goes into the id
            // view.
            holder.titleText.setVisibility(View.INVISIBLE);

            ImageView starView = (ImageView)convertView.findViewById(R.id.rowImgStar);
            // 1 shows the correct icon, 2 the incorrect icon, and any other value the not-yet
            // icon.
            if(training.isLearned ==  1){
                starView.setImageResource(R.drawable.img_common_correct);
            }else if(training.isLearned == 2){
                starView.setImageResource(R.drawable.img_common_incorrect);
            }else{
                starView.setImageResource(R.drawable.img_common_yet);
            }

            // A new listener is set on every bind, so a recycled icon acts on its current
            // training.
            starView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    String selectedPro = QuestionSelectionListActivity.this.getPref("answer_histry");
                    // The status cycle runs only when "answer_histry" is non-empty and not "0".
                    if ((!StringUtils.isEmpty(selectedPro)) && (!selectedPro.equals("0")))
                    {
                        TrainingDatabase2 tdb = null;
                    try {
                       tdb = new TrainingDatabase2(getApplicationContext());
                        int learned = 1;
                        // With no stored record, status 1 is inserted; a stored 1 becomes 2, 2
                        // becomes 0, and any other value becomes 1. For example, a fresh training
                        // tapped three times goes 1, 2, 0.
                        GrammarMemorization gm = tdb.findMemorization((int)training.lessonId, (int)training.id);
                        if(gm == null) {
                            // The insert path does not call updateHistory; only the update path
                            // does.
                            tdb.insertMemorization((int)training.lessonId, (int)training.id, 1);
                        } else {
                            if(gm.getStatus()==1) {
                                learned = 2;
                            } else if(gm.getStatus()==2) {
                                learned = 0;
                            }
                            gm.setStatus(learned);
                            tdb.updateMemorization(gm);
                            tdb.updateHistory(gm);
                        }

                        // The clicked icon is updated, and the row's TrainingBean keeps the new
                        // isLearned for when its view is drawn again.
                        training.isLearned = learned;
                        ImageView starView = (ImageView)v;
                        if (learned == 1) {
                            starView.setImageResource(R.drawable.img_common_correct);
                        } else if (learned == 2) {
                            starView.setImageResource(R.drawable.img_common_incorrect);
                        }else {
                            starView.setImageResource(R.drawable.img_common_yet);
                        }
                    } finally {
                        // The database is closed whether or not the lookup or a write throws.
                        if(tdb != null) {
                            tdb.close();
                        }
                    }
                  }
                }
            });
            return convertView;
        }
    }
}
