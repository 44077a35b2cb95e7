package com.garrebex.vlj_common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Runtime permission request: granted, denied, and denied for good with its counted repeats. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String COUNT = "permission_denied_count_of." + CAMERA;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent request = new Intent(app, PermissionActivity.class)
            .putStringArrayListExtra("permissions", new ArrayList<>(Collections.singletonList(CAMERA)));

    private static int status(PermissionActivity a) {
        assertTrue(a.isFinishing());
        PermissionActivity.PermissionResult r = (PermissionActivity.PermissionResult)
                shadowOf(a).getResultIntent().getSerializableExtra("permisson_result");
        assertEquals(CAMERA, r.name);
        return r.status;
    }

    /** Asks, and answers the system dialog with a denial. */
    private PermissionActivity deny(boolean rationale) {
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        a.onRequestPermissionsResult(111, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        return a;
    }

    @Test
    public void grantedPermissionIsReportedWithoutAsking() {
        shadowOf(app).grantPermissions(CAMERA);
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertEquals(0, status(a));
    }

    /** The app targets SDK 23: a "don't ask again" denial is counted; from the second one on it reports 2. */
    @Test
    public void repeatedFinalDenialIsCountedAndRationaleResetsCount() {
        shadowOf(app).denyPermissions(CAMERA);
        SharedPreferences prefs = app.getSharedPreferences("grammer", 0);

        assertEquals(1, status(deny(false)));
        assertEquals(1, prefs.getInt(COUNT, 0));
        assertEquals(2, status(deny(false)));
        assertEquals(2, prefs.getInt(COUNT, 0));
        // a denial that still shows the rationale reports 1 and clears the count
        assertEquals(1, status(deny(true)));
        assertFalse(prefs.contains(COUNT));
    }

    /** An app that targets a later SDK than 23 is answered for a "don't ask again" denial too. */
    @Test
    public void finalDenialIsAnsweredForALaterTargetSdk() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 24;
        shadowOf(app).denyPermissions(CAMERA);
        assertEquals(1, status(deny(false)));
    }

    /** A granted permission at the head of the list is skipped and the next pending one is asked for. */
    @Test
    public void grantedPermissionIsSkippedForTheNextPending() {
        String audio = Manifest.permission.RECORD_AUDIO;
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(app).denyPermissions(audio);
        Intent both = new Intent(app, PermissionActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList(CAMERA, audio)));
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, both).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(audio, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
