/*
 * Decides whether a tense exercise is answered correctly by comparing a map from slot answer
 * number to placed choice id against the choices of one TenseTraining. countAnswerSlots counts the
 * choices with a nonzero answer number, and checkAnswers first requires exactly that many map
 * entries, then requires each such choice's id under its own answer number.
 */
package com.garrebex.vlj.training;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_g_b1.training.database.TenseTraining;
import com.garrebex.vlj_g_b1.training.database.TrainingTenseChoice;

import java.util.Map;

/**
 * 時制練習画面の解答チェッカー
 */
public class TenseAnswerChecker {

    private TenseTraining training = null;

    /**
     * コンストラクタ
     * @param training
     */
    public TenseAnswerChecker(TenseTraining training) {
        this.training = training;
    }

    /**
     * 解答パーツ数を取得する。<br>
     * （選択肢を配置すべき場所の数を取得する）
     * @return 解答パーツ数
     */
    public int countAnswerSlots() {
        // Choices with answer number 0 have no slot and are not counted; for example, answer
        // numbers 0, 1 and 3 give 2.
        int count = 0;
        TrainingTenseChoice[] choices = training.getChoices();
        for (TrainingTenseChoice choice : choices) {
            if (choice.getAnswerNo() == 0) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * 回答のチェックを行う。<br>
     * @param answers 解答データ
     * @return true：正解、false：不正解
     */
    public boolean checkAnswers(Map<Integer, Integer> answers) {
        TrainingTenseChoice[] choices = training.getChoices();

        // 全例文を回答済みかチェックする。
        if (answers.size() != countAnswerSlots()) {
            Logger.error("not selected all answer");
            return false;
        }

        // 各選択肢が正しいかチェックする。
        for (TrainingTenseChoice choice : choices) {
            // 解答スロットのない選択肢はチェックしない。
            if (choice.getAnswerNo() == 0) {
                continue;
            }
            // 指定された解答スロットに選択肢がセットされているかチェックする。
            Integer answerId = answers.get(choice.getAnswerNo());
            if (answerId == null) {
                return false;
            }
            // For choices {answerNo 1, id 10} and {answerNo 2, id 11}, answers {1=10, 2=11} passes
            // and {1=11, 2=10} fails here.
            if (answerId.intValue() != choice.getChoiceId()) {
                return false;
            }
        }

        return true;
    }
}
