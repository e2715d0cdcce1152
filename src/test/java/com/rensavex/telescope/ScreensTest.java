package com.rensavex.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaActionSound;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String PACKAGE = "com.rensavex.telescope";

    @Test
    public void withoutTheCameraPermissionThePermissionScreenAsksAndAGrantReturns() {
        // With no permission granted, the main screen finishes at once and starts the permission
        // screen instead of showing the camera.
        Phone.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the main screen sent is handed to the new activity, as the system would when
        // starting it.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        // Setting up the permission screen already asks for the camera, so there is a request to
        // deny here, and the denial keeps the screen open.
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertFalse(screen.isFinishing());
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // answer reads the next started activity, so this passes only if the click on the second
        // child of the content root sent a fresh camera request.
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.isFinishing());
        // A grant closes the permission screen and returns to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // The user's answer to the system's permission dialog, handed back as the system does.
    private static void answer(Activity activity, int result) {
        // The permission request shows up as a started activity whose extras list the names asked
        // for, and the first of them must be the camera.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.permission.CAMERA", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The reply carries the same names extra and one result per name, so the activity's
        // permission callback sees exactly one answer, for the camera.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{"android.permission.CAMERA"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void infoPanelOpensTheAppSettingsAndBackClosesIt() {
        // All three permissions are granted, so the main screen stays up and opens the camera.
        Phone.setUp(Phone.PERMISSIONS);
        MainActivity a = Phone.start().get();
        // Back after a denied request 100 must hide the info panel and open no dialog, so the
        // panel takes the back press ahead of the exit dialog.
        a.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        a.onBackPressed();
        assertEquals(View.GONE, a.infoLayout.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The panel is brought up again so that its second child can be clicked; that click both
        // hides it and opens this package's page in the system settings.
        a.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        ((ViewGroup) a.infoLayout).getChildAt(1).performClick();
        assertEquals(View.GONE, a.infoLayout.getVisibility());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), settings.getData());
    }

    @Test
    public void exitDialogCancelsExitsAndRatesWithTheWebPageAsFallback() {
        Phone.setUp(Phone.PERMISSIONS);
        MainActivity a = Phone.start().get();
        // Back on the bare main screen opens the exit dialog, which cannot be cancelled, so only
        // its three buttons close it.
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.app_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once the looper has run 10 ms, the negative button has played exactly one shutter click
        // and left the activity running.
        Phone.idle(10L);
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        assertFalse(a.isFinishing());

        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Activities are not checked for a resolver yet, so the market link starts even though no
        // store app is installed.
        Phone.idle(10L);
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), shadowOf(a).getNextStartedActivity().getData());

        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves, so the market link fails and only the web page, given a browser below, can
        // open.
        shadowOf(a.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(10L);
        // After the market link fails, the positive button falls back to the store's web page.
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());

        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button exits, and the activity is finishing once the looper has run.
        Phone.idle(10L);
        assertTrue(a.isFinishing());
    }
}
