/*
 * Holds one training result: three int fields, each with a getter and setter named after its JSON
 * key.
 */
package com.garrebex.vlj_common.connection.bean;

/**
 * One training result (JSON training_list): lesson id, training id and learned state (is_learned).
 */
public class TrainingList {

    private int training_lesson_id;
    private int training_id;
    /**
     * Held as an int, not a boolean; the shown code gives no meaning to its values.
     */
    private int training_learned;

    public int getTraining_lesson_id() {
        return training_lesson_id;
    }

    public void setTraining_lesson_id(int training_lesson_id) {
        this.training_lesson_id = training_lesson_id;
    }

    public int getTraining_id() {
        return training_id;
    }

    public void setTraining_id(int training_id) {
        this.training_id = training_id;
    }

    public int getTraining_learned() {
        return training_learned;
    }

    public void setTraining_learned(int training_learned) {
        this.training_learned = training_learned;
    }
}
