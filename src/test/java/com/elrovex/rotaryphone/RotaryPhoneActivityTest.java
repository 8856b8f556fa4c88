/*
 * Robolectric tests that drive RotaryPhoneActivity as a user would. Touches are placed by angle
 * and radius around the dial's centre, the renderer's frames are called by hand in place of its GL
 * thread, and billing is answered by a local service bound under the store's component name.
 * Before registers that service for each test and start then builds the activity, so a setOwned
 * call made between the two is seen by the check at startup. Tests that turn the dial call
 * surfaceReady first and springBack between dials, because touches during the spring-back are
 * ignored.
 */
package com.elrovex.rotaryphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RotaryPhoneActivityTest {
    private Application app;
    private StandInBillingService billing;
    private ActivityController<RotaryPhoneActivity> controller;
    private RotaryPhoneActivity activity;
    private MyGLSurfaceView dial;
    private TextView display;

    @Before
    public void registerBilling() {
        app = RuntimeEnvironment.getApplication();
        billing = new StandInBillingService(app);
        // Any bindService to this component receives billing's binder, and the shadow records the
        // connection for the bind and unbind checks.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // the upgrade check's AsyncTask finishes before the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        // visible attaches the window so the dial is laid out with a size, which touch and
        // surfaceReady read; the idle below then runs queued main-looper work.
        controller = Robolectric.buildActivity(RotaryPhoneActivity.class).setup().visible();
        activity = controller.get();
        dial = activity.findViewById(R.id.glview);
        display = activity.findViewById(R.id.tvNumber);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the dial at an angle past the first hole (the activity's currentAngle), radius in half widths. */
    private void touch(int action, float angle, float radius) {
        // Both offsets scale by x0, half the width, so the path stays a circle even in a view that
        // is not square; radius 1 lies half a width from the centre.
        double a = Math.toRadians(angle + RotaryPhoneActivity.NUMBER_START_ANGLE);
        float x0 = dial.getWidth() / 2f, y0 = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x0 + (float) (radius * x0 * Math.cos(a)), y0 + (float) (radius * x0 * Math.sin(a)), 0));
    }

    /** Puts a finger in the digit's hole and turns it clockwise past the stopper. */
    private void dial(int digit) {
        // Hole centres sit 30 degrees apart from 15: digit 0 at 15, 1 at 285, 6 at 135, 9 at 45.
        // The finger then moves in 20-degree steps while below 350, so digit 6 ends at 335, and no
        // ACTION_UP is sent.
        float hole = (10 - digit) % 10 * 30 + 15;
        for (float angle = hole; angle < 350; angle += 20) {
            touch(angle == hole ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, angle, .75f);
        }
    }

    /** Frames as the GL thread calls them, 40 ms apart, until the dial is back. */
    private int springBack() {
        MyGLRenderer renderer = dial.getRenderer();
        int frames = 0;
        // Each frame sees SystemClock 40 ms later, as on a device; the 200-frame cap ends the loop
        // if the animation never stops, and the count lets a test check how long the return took.
        while (renderer.angleAnimation && frames < 200) {
            SystemClock.sleep(40);
            renderer.onDrawFrame(null);
            frames++;
        }
        return frames;
    }

    private void surfaceReady() {
        MyGLRenderer renderer = dial.getRenderer();
        // Gives the renderer the dial's laid-out size and one frame, passing null for the GL
        // objects, before any touch arrives.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, dial.getWidth(), dial.getHeight());
        renderer.onDrawFrame(null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private CharSequence menuTitle() {
        Menu menu = new RoboMenu(activity);
        // Create, then prepare, in the framework's order, so the title follows the activity's
        // current state.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.choosecolor).getTitle();
    }

    private boolean colorPanelOpens() {
        shadowOf(activity).clickMenuItem(R.id.choosecolor);
        return view(R.id.colorPanel).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start_showsDialAndButtonsLoadsSoundsAndBindsBilling() {
        start();
        assertTrue(dial.isShown());
        assertTrue(view(R.id.btnDial).isShown());
        assertTrue(view(R.id.btnBackspace).isShown());
        assertEquals(View.GONE, view(R.id.colorPanel).getVisibility());
        assertNotNull(view(R.id.colorbar));
        assertNotNull(view(R.id.btnSaveColor));
        assertTrue(ShadowLog.getLogsForTag("Couldn't load sound effect from asset").isEmpty());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void dialling_turnsThePlateAndAppendsEachDigitAtTheStopper() {
        start();
        surfaceReady();
        dial(6);
        assertEquals("6", display.getText().toString());
        // 200 is the turn from the hole at 135 to the last touch at 335.
        assertEquals(200, dial.getRenderer().mAngle, 1);
        assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // Without the spring-back the next dial would be ignored, as the renderer test shows.
        springBack();
        dial(0);
        assertEquals("60", display.getText().toString());
    }

    @Test
    public void noDigit_forEarlyReleaseSlideOffOrATouchOffTheHoles() {
        start();
        surfaceReady();
        // Released at 100 degrees, short of the stopper: no digit, and the dial starts springing
        // back.
        touch(MotionEvent.ACTION_DOWN, 15, .75f);
        touch(MotionEvent.ACTION_MOVE, 100, .75f);
        touch(MotionEvent.ACTION_UP, 100, .75f);
        assertTrue(dial.getRenderer().angleAnimation);
        springBack();

        touch(MotionEvent.ACTION_DOWN, 15, .75f);
        touch(MotionEvent.ACTION_MOVE, 100, .75f);
        // Sliding out to 1.5 half widths leaves the dial, again with no digit but a spring-back.
        touch(MotionEvent.ACTION_MOVE, 200, 1.5f);
        assertTrue(dial.getRenderer().angleAnimation);
        springBack();

        // the centre, and the finger stop past the last hole
        touch(MotionEvent.ACTION_DOWN, 15, .3f);
        touch(MotionEvent.ACTION_MOVE, 340, .75f);
        touch(MotionEvent.ACTION_DOWN, 310, .75f);
        touch(MotionEvent.ACTION_MOVE, 340, .75f);
        assertEquals("", display.getText().toString());
        // Neither a centre touch nor one past the last hole turns the plate, so nothing animates.
        assertFalse(dial.getRenderer().angleAnimation);
    }

    @Test
    public void renderer_springsTheDialBackAndIgnoresTouchesMeanwhile() {
        start();
        surfaceReady();
        dial(9);
        MyGLRenderer renderer = dial.getRenderer();
        float turned = renderer.mAngle;
        assertTrue(turned > 300);

        SystemClock.sleep(40);
        renderer.onDrawFrame(null);
        // One 40 ms frame takes 10 degrees off, so at that rate a turn of over 300 degrees needs
        // over 30 frames; the check below asks for more than 20.
        assertEquals(turned - 10, renderer.mAngle, 0.5);
        // Dialling while the plate returns adds nothing: the display stays 9.
        dial(1);
        assertEquals("9", display.getText().toString());

        assertTrue(springBack() > 20);
        // The angle lands exactly on 0, and after that dialling 1 registers again.
        assertEquals(0, renderer.mAngle, 0);
        dial(1);
        assertEquals("91", display.getText().toString());
    }

    @Test
    public void backspace_removesTheLastDigitAndLeavesAnEmptyDisplay() {
        start();
        // Set directly, bypassing the dial; the third backspace below runs on an empty display and
        // must leave it empty.
        display.setText("12");
        view(R.id.btnBackspace).performClick();
        assertEquals("1", display.getText().toString());
        view(R.id.btnBackspace).performClick();
        view(R.id.btnBackspace).performClick();
        assertEquals("", display.getText().toString());
    }

    @Test
    public void dialButton_callsTheNumberAndClearsTheDisplay() {
        start();
        surfaceReady();
        dial(7);
        view(R.id.btnDial).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:7", call.getDataString());
        assertEquals("", display.getText().toString());
    }

    @Test
    public void changeColor_withoutUpgrade_offersTheUpgradeAndStartsTheBuyIntent() {
        start();
        assertFalse(colorPanelOpens());
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upgrade.isShowing());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        assertFalse(colorPanelOpens());
        // Accepting starts the buy intent for a result with request code 1001, the code that
        // onActivityResult is fed in the purchase tests.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    private boolean unlocksAfterPurchaseOf(String sku, String payload) {
        // Feeds onActivityResult the result a finished purchase would return, with purchase data
        // JSON built from the SKU and payload, then tries to open the colour panel.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}"));
        return colorPanelOpens();
    }

    @Test
    public void purchaseResult_unlocksOnlyForTheUpgradeWithTheAppsPayload() {
        start();
        // Both the SKU and the developer payload must match; either one wrong leaves the panel
        // locked.
        assertFalse(unlocksAfterPurchaseOf("other_item", "asd1jh98asdh"));
        assertFalse(unlocksAfterPurchaseOf("premium_upgrade", "someone_else"));
        assertTrue(unlocksAfterPurchaseOf("premium_upgrade", "asd1jh98asdh"));
    }

    @Test
    public void upgradeCheckAtStart_unlocksWhenTheUpgradeIsOwned() {
        // Set before start so the purchase query at startup returns it; no upgrade dialog is then
        // shown.
        billing.setOwned("premium_upgrade");
        start();
        assertTrue(colorPanelOpens());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void colorPanel_recoloursSavesAndCancels() {
        billing.setOwned("premium_upgrade");
        start();
        SeekBar bar = activity.findViewById(R.id.colorbar);
        assertTrue(colorPanelOpens());
        assertEquals(View.GONE, view(R.id.defaultPanel).getVisibility());
        assertEquals("Cancel", menuTitle());

        Drawable before = dial.getBackground();
        bar.setProgress(40);
        assertNotSame(before, dial.getBackground());
        view(R.id.btnSaveColor).performClick();
        assertEquals(View.GONE, view(R.id.colorPanel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.defaultPanel).getVisibility());
        assertEquals("Change Color", menuTitle());

        assertTrue(colorPanelOpens());
        // Choosing the menu item while the panel is open cancels: the unsaved 90 is dropped and
        // the saved 40 is restored.
        bar.setProgress(90);
        assertFalse(colorPanelOpens());
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, view(R.id.defaultPanel).getVisibility());
    }

    @Test
    public void resume_bringsBackTheSavedColour() {
        start();
        controller.pause();
        // Written while paused under the key colorbar, so resume has to read it back from
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("colorbar", 30).commit();
        Drawable before = dial.getBackground();
        controller.resume();
        assertEquals(30, ((SeekBar) view(R.id.colorbar)).getProgress());
        assertNotSame(before, dial.getBackground());
    }

    @Test
    public void leavingTheScreen_unbindsBilling() {
        start();
        // An extra pause and resume before leaving still ends with exactly one unbound connection.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
