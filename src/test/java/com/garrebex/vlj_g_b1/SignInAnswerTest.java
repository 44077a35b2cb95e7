/*
 * Hands a built sign-in answer to the Top through ContentUpdateTest.signedIn and checks what
 * follows. The sync tests store two local learned marks and send two server records. They then
 * answer the sync question with one of its two buttons, wait for the Top to unlock and read the
 * star icons of lesson 1's training list. The notices test sends three notices and checks that
 * they are listed under their start days with the HTML tags dropped. It also checks that the Top's
 * controls stay unclickable while the list shows and that OK makes them clickable again.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garrebex.vlj_common.connection.ContentUpdateTest.dialogWith;
import static com.garrebex.vlj_common.connection.ContentUpdateTest.signedIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.Information;
import com.garrebex.vlj_common.connection.bean.TrainingList;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the Top does with the rest of a successful sign-in's answer (handed over from behind the gate, as
 * AuthRequestTask hands it): the learning-record sync and the notices.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAnswerTest {

    private static AuthResultBean answer() {
        AuthResultBean bean = new AuthResultBean();
        bean.setSession_id("session-1");
        // The session is valid for one day (86 400 000 ms) from now, and its grace period ends two
        // days from now.
        bean.setValid_period(System.currentTimeMillis() + 86400000L);
        bean.setGrace_period(System.currentTimeMillis() + 2 * 86400000L);
        return bean;
    }

    private static TrainingList training(int lesson, int id, int learned) {
        TrainingList t = new TrainingList();
        t.setTraining_lesson_id(lesson);
        t.setTraining_id(id);
        // Learned values here are 1 for learned and 2 for missed; in the list they show as the
        // correct and incorrect stars, and a training with no record shows the not-yet star.
        t.setTraining_learned(learned);
        return t;
    }

    /** The server keeps 101 as learned and 102 as missed; this device had 101 missed and 103 learned. */
    private static Activity syncAnswered(int button) throws Exception {
        Activity top = AppMain.start("biz");
        TrainingDatabase2 db = new TrainingDatabase2(top);
        db.insertMemorization(1, 101, 2);
        db.insertMemorization(1, 103, 1);
        // The local marks are written and the handle is closed before the sign-in answer arrives.
        db.close();
        AuthResultBean answer = answer();
        answer.getTraining_list().add(training(1, 101, 1));
        answer.getTraining_list().add(training(1, 102, 2));
        signedIn((CommonAuthActivity) top, answer);
        // The sync question is the dialog with a message text. As the two tests show, button1
        // takes the server's records and button2 keeps the local ones.
        AppMain.waitFor(() -> dialogWith(R.id.messageTextView) != null, 30000);
        dialogWith(R.id.messageTextView).findViewById(button).performClick();
        // The Top's dummy image going away is the end of the sign-in handling that the test waits
        // for before reading the marks.
        AppMain.waitFor(() -> top.findViewById(R.id.topImgDummy).getVisibility() == View.GONE, 20000);
        return top;
    }

    /** The learned marks of lesson 1's training list (training 101, 102, 103), as resource ids. */
    private static List<Integer> marksOfLesson1() {
        String selection = BaseActivity.NO_SELECTION;
        // NO_SELECTION is a static field, so it is set to "1" only while the list screen is built
        // and then restored; later tests see the old value.
        BaseActivity.NO_SELECTION = "1";
        Activity list = Robolectric.setupActivity(TrainingList1Activity.class);
        BaseActivity.NO_SELECTION = selection;
        ListView rows = list.findViewById(R.id.listView1);
        // Idles so the list's rows are laid out before its children are read.
        ShadowLooper.idleMainLooper();
        List<Integer> marks = new ArrayList<>();
        // Only child views are read, so this covers the rows on screen; lesson 1 has three.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ImageView star = rows.getChildAt(i).findViewById(R.id.rowImgStar);
            marks.add(shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        return marks;
    }

    @Test
    public void syncedRecordsOverrideTheLocalOnesAndShowInTheTrainingList() throws Exception {
        syncAnswered(R.id.button1);
        // Accepted: 101 takes the server's learned mark and 102 its missed mark. 103 has no server
        // record, so it keeps its local learned mark.
        assertEquals(Arrays.asList(R.drawable.img_common_correct, R.drawable.img_common_incorrect, R.drawable.img_common_correct),
                marksOfLesson1());
    }

    @Test
    public void declinedSyncKeepsTheLocalRecords() throws Exception {
        syncAnswered(R.id.button2);
        // Declined: 101 stays missed, 102 has no mark and 103 stays learned.
        assertEquals(Arrays.asList(R.drawable.img_common_incorrect, R.drawable.img_common_yet, R.drawable.img_common_correct),
                marksOfLesson1());
    }

    private static Information notice(String day, String html) {
        Information i = new Information();
        i.setInfo_start_day(day);
        i.setInfo(html);
        return i;
    }

    @Test
    public void noticesAreListedAndDismissingThemFreesTheTop() throws Exception {
        Activity top = AppMain.start("b1");
        AuthResultBean answer = answer();
        // Two notices share a start day, so they are listed under one date line; the tags in the
        // first are dropped from its shown text.
        answer.getInfo_list().add(notice("2024-04-01", "<b>New</b> lessons for <i>Beginner 2</i>"));
        answer.getInfo_list().add(notice("2024-04-01", "Maintenance on Sunday"));
        answer.getInfo_list().add(notice("2024-03-15", "Welcome"));
        signedIn((CommonAuthActivity) top, answer);
        AppMain.waitFor(() -> dialogWith(R.id.information_list) != null, 30000);

        Dialog notices = dialogWith(R.id.information_list);
        assertEquals("  [informationTitleTextView] Notices\n"
                + "  [information_date] 2024-04-01\n"
                + "  [information_message] New lessons for Beginner 2\n"
                + "  [information_message] Maintenance on Sunday\n"
                + "  [information_date] 2024-03-15\n"
                + "  [information_message] Welcome\n"
                + "  [information_ok] OK\n", AppMain.screenText(notices.getWindow().getDecorView()));
        // While the notices show, these Top controls must not be clickable.
        int[] controls = {R.id.startBtn, R.id.jpnBtn, R.id.ezoesikiMenuBtn, R.id.classesBtn};
        assertEquals(View.GONE, top.findViewById(R.id.topImgDummy).getVisibility());
        for (int id : controls) {
            assertFalse(top.findViewById(id).isClickable());
        }

        notices.findViewById(R.id.information_ok).performClick();
        // Idling runs the work posted by OK; after that the dialog is gone and the controls are
        // clickable again.
        ShadowLooper.idleMainLooper();
        assertNull(dialogWith(R.id.information_list));
        for (int id : controls) {
            assertTrue(top.findViewById(id).isClickable());
        }
    }
}
