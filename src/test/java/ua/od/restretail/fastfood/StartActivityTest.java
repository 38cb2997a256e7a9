package ua.od.restretail.fastfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public final TestRule host = Host.rule();

    static String label(Activity start) {
        return ((TextView) start.findViewById(R.id.lblStart_st)).getText().toString();
    }

    static Button ok(Activity start) {
        return start.findViewById(R.id.btn_OK_st);
    }

    /**
     * With no server address stored, the screen asks for settings and offers an enabled Demo
     * button. Cancel finishes the activity.
     */
    @Test
    public void defaultSettingsAskForSettingsAndOfferDemo() throws Exception {
        StartActivity start = Host.launch();
        assertEquals("Set the settings first", label(start));
        assertEquals("Demo", ok(start).getText().toString());
        assertTrue(ok(start).isEnabled());
        start.findViewById(R.id.btn_Cancel_st).performClick();
        assertTrue(start.isFinishing());
    }

    /**
     * A stored server without Wi-Fi shows the connection message and disables OK, so the menu
     * can't be entered.
     */
    @Test
    public void serverSetWithoutWifiDisablesOk() throws Exception {
        Host.settings("ipAdr", Host.server());
        StartActivity start = Host.launch();
        assertEquals("No Wi-Fi connection", label(start));
        assertFalse(ok(start).isEnabled());
    }

    /**
     * With both a server and Wi-Fi, the label shows the restaurant name from the server and OK
     * reads Enter. The staff-list broadcast must name the app's package. Entering sets person to 1
     * and leaves demo off.
     */
    @Test
    public void serverOnWifiNamesTheRestaurantAndEnters() throws Exception {
        Host.settings("ipAdr", Host.server());
        Host.wifi();
        StartActivity start = Host.launch();
        assertEquals("Stand-in Burger Bar", label(start));
        assertEquals("Enter", ok(start).getText().toString());
        Intent staff = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> MyIntentService.ACTION_StartActivity_MyIntentService.equals(sent.getAction())).findFirst().get();
        assertEquals("the staff list stays in the app", "ua.od.restretail.fastfood", staff.getPackage());
        ok(start).performClick();
        assertNotNull(Host.open(start, MainActivity.class));
        assertEquals(1, MyAppl.person);
        assertFalse(MyAppl.demo);
    }

    @Test
    public void nothingListeningShowsTheErrorAndStaysDemo() throws Exception {
        // freePort closes its socket before returning, so the port is expected to refuse
        // connections. The error label names that address, and OK falls back to an enabled Demo.
        int port = Host.freePort();
        Host.settings("ipAdr", "127.0.0.1:" + port);
        Host.wifi();
        StartActivity start = Host.launch();
        assertEquals("No answer from the server 127.0.0.1:" + port, label(start));
        assertTrue(ok(start).isEnabled());
        assertEquals("Demo", ok(start).getText().toString());
    }

    /**
     * Settings is started for a result, and its screen must hold all eleven keys listed. Storing
     * terminal 7 and the server address, then giving the result back, makes the start screen read
     * them again: MyAppl.terminal becomes 7 and the label shows the restaurant name.
     */
    @Test
    public void settingsHoldEveryKeyAndAreReadAgainOnReturn() throws Exception {
        Host.wifi();
        StartActivity start = Host.launch();
        start.findViewById(R.id.btn_Sett_st).performClick();
        android.content.Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        for (String key : new String[] {"ipAdr", "phpBase", "terminal", "fontActivity", "fontPanel", "fontFragment",
                "paddingImage", "notifications_new_message", "notifications_new_message_ringtone", "keypad_message", "level_list"})
            assertNotNull(key, settings.findPreference(key));
        Host.settings("terminal", "7", "ipAdr", Host.server());
        settings.finish();
        Host.giveBack(start, request, settings);
        assertEquals(7, MyAppl.terminal);
        assertEquals("Stand-in Burger Bar", label(start));
    }

    @Test
    public void longPressOnSettingsSendsControlPrint() throws Exception {
        Host.settings("ipAdr", Host.server());
        StartActivity start = Host.launch();
        // Splitting with limit -1 keeps trailing empty strings, so the length is always the number
        // of occurrences plus one, even when the log ends with the phrase. One long press must add
        // one occurrence.
        int before = Host.serverLog().split("control print", -1).length;
        start.findViewById(R.id.btn_Sett_st).performLongClick();
        Host.runServices();
        assertEquals(before + 1, Host.serverLog().split("control print", -1).length);
    }
}
