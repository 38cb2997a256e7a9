package ua.od.restretail.fastfood;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what the start screen shows:
 * mvn -B test -Dtest=Launcher [-Dserver=HOST:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host.reset();
        String server = System.getProperty("server", "");
        // Without -Dserver, ipAdr keeps its default, so the start screen takes its
        // default-settings path.
        if (!server.isEmpty()) Host.settings("ipAdr", server);
        Host.wifi();
        StartActivity start = Host.launch();
        System.out.println("Start screen: " + ((TextView) start.findViewById(R.id.lblStart_st)).getText()
                + " | OK: " + ((TextView) start.findViewById(R.id.btn_OK_st)).getText());
        // There is no Host.rule() here, so the timers are cancelled by hand.
        Host.cancelTimers();
    }
}
