/*
 * Reads questions and question formats from the grammar database. getQuestions lists the questions
 * that match one category and one level, and getQuestionFormats lists the format rows that carry a
 * given question_id. Both methods order rows by their sort column, copy each row into a bean by
 * column name, and close the cursor and the database before returning. close releases the helper.
 */
package com.garrebex.vlj_g_b1.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_g_b1.bean.QuestionBean;
import com.garrebex.vlj_g_b1.bean.QuestionFormatBean;

import java.util.ArrayList;

public class QuestionDao {

    private SQLiteOpenHelper helper;


    public QuestionDao(Context context) {
        helper = new GrammarDatabaseHelper(context, "grammar_memorization.sqlite");
    }


    /**
     * Formats come back in ascending sort order, and a question id with no rows gives an empty
     * list.
     */
    public ArrayList<QuestionFormatBean> getQuestionFormats(long questionId) {
        QuestionFormatBean contentQuestionFormatBean;
        SQLiteDatabase database = helper.getReadableDatabase();
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(questionId);
        Cursor questionFormatCursor = database.query("question_format", null, "question_id = ?", selectionArgs, null, null, "sort");
        ArrayList<QuestionFormatBean> contentQuestionFormatBeans = new ArrayList();
        while (questionFormatCursor.moveToNext()) {
            contentQuestionFormatBean = new QuestionFormatBean();
            contentQuestionFormatBean.id = questionFormatCursor.getLong(questionFormatCursor.getColumnIndex("id"));
            contentQuestionFormatBean.questionId = questionFormatCursor.getLong(questionFormatCursor.getColumnIndex("question_id"));
            contentQuestionFormatBean.name = questionFormatCursor.getString(questionFormatCursor.getColumnIndex("name"));
            contentQuestionFormatBean.sort = questionFormatCursor.getInt(questionFormatCursor.getColumnIndex("sort"));
            contentQuestionFormatBeans.add(contentQuestionFormatBean);
        }
        questionFormatCursor.close();
        database.close();
        return contentQuestionFormatBeans;
    }

    /**
     * A row must match both category_id and level_id. The level id is bound exactly as given, so
     * it must equal the level_id text stored in the question table.
     */
    public ArrayList<QuestionBean> getQuestions(long categoryId, String levelId) {
        QuestionBean questionBean;
        SQLiteDatabase database = helper.getReadableDatabase();
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(categoryId);
        selectionArgs[1] = levelId;
        Cursor cursor = database.query("question", null, "category_id = ? and level_id = ?", selectionArgs, null, null, "sort");
        ArrayList<QuestionBean> questionBeans = new ArrayList();
        while (cursor.moveToNext()) {
            questionBean = new QuestionBean();
            // level_id is used only as a filter and is not copied into the bean.
            questionBean.id = cursor.getLong(cursor.getColumnIndex("id"));
            questionBean.categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
            questionBean.name = cursor.getString(cursor.getColumnIndex("name"));
            questionBean.sort = cursor.getInt(cursor.getColumnIndex("sort"));
            questionBeans.add(questionBean);
        }
        cursor.close();
        database.close();
        return questionBeans;
    }

    public void close() {
        helper.close();
    }
}
