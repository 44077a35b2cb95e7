/*
 * Gives subclass activities a click throttle: allowClick refuses any click that comes within one
 * second of the previous one.
 */
package com.garrebex.vlj_common.activity;

import android.support.v4.app.FragmentActivity;

import java.util.Date;

/**
 * クリックの間隔を判定する共通のフラグメントアクティビティ
 */
public class CommonActivity extends FragmentActivity {
    /** 最後のクリックイベント時刻 */
    protected long lastClickTime = -1;

    /**
     * ビューのクリックイベントを許可するかどうかを返す
     *
     * @return クリックイベントの可否
     */
    protected boolean allowClick(){
        if(lastClickTime == -1){
            lastClickTime = new Date().getTime();
            return true;
        }

        boolean result = true;
        long now = new Date().getTime();
        if (now - lastClickTime <= 1000) {
            result = false;
        }
        // This is updated on refused clicks too, so with clicks at 0, 800 and 1500 ms the last two
        // are both refused.
        lastClickTime = now;
        return result;
    }
}
