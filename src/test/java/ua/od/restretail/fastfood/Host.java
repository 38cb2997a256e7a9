package ua.od.restretail.fastfood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that Robolectric leaves to its caller: it runs the services that the app
 * starts, puts the device on Wi-Fi, lets the MediaPlayer play, resets MyAppl's statics, opens the
 * activities that the app starts, stops the app's timers and starts the stand-in server.
 */
final class Host {

    /**
     * Output and errors of the server process both go here. The file is shared by every test in
     * this JVM, so tests compare counts before and after a step rather than the whole file.
     */
    static final File SERVER_LOG = new File("target/server.log");
    /**
     * Stays 0 until server() starts the process; after that every test in this JVM reuses the same
     * port.
     */
    private static int serverPort;

    /** Resets MyAppl before each test and stops the app's timers after it. */
    static TestRule rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // MyAppl's fields are static and keep an earlier test's values, so each test
                // starts from reset().
                reset();
            }

            @Override
            protected void after() {
                try {
                    // Timer threads outlive the test; clearing them keeps a pending task from
                    // firing into the next test. after() cannot throw checked exceptions, hence
                    // the wrap.
                    cancelTimers();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** Sets MyAppl back to its first values and creates it again with a working MediaPlayer. */
    static void reset() {
        // Every static that the app changes is set back by hand; a new static in MyAppl needs a
        // line here or it leaks between tests.
        MyAppl.restName = "Restaurant Retail Control";
        MyAppl.ipAddress = "";
        MyAppl.phpDataBase = "";
        MyAppl.terminal = 1;
        MyAppl.blokPanel = false;
        MyAppl.zakazEmpty = true;
        MyAppl.demo = false;
        MyAppl.person = 0;
        MyAppl.panel = 1;
        MyAppl.level = 1;
        MyAppl.paddingImg = 0;
        MyAppl.scaleFont = 0;
        MyAppl.scaleFontPanel = 0;
        MyAppl.scaleFontFrgmt = 0;
        MyAppl.allSoundOn = true;
        MyAppl.keySoundOn = true;
        MyAppl.threeLevelOn = true;
        MyAppl.menuName = null;
        MyAppl.panelName = null;
        // Must come before onCreate() so the player created there gets a MediaInfo for any data
        // source; without one ShadowMediaPlayer rejects the source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        RuntimeEnvironment.getApplication().onCreate();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores Settings as the settings screen does: key, value, key, value... */
    static void settings(String... keyValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        // Pairs are read two at a time, so an odd count throws on the last key. Values are always
        // stored as strings, the way the settings screen stores them, so numbers and booleans are
        // passed as text ("7", "false").
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        // commit() writes synchronously, so the app sees the values as soon as this returns.
        editor.commit();
    }

    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected Wi-Fi network is what StartActivity needs to enable OK against a server.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle() {
        // Runs every task posted to the main looper so far, including those a service posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service that the app has started, and those that they start, in turn. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        // Idle first, so services started from posted work are already queued.
        idle();
        Intent intent;
        // Keeps going until the queue is empty, so services started while handling another run in
        // the same loop. A service that always starts another would never end this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every service the app starts is taken to be an IntentService.
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent() runs onHandleIntent() on this thread, so its work is done when this
            // line returns.
            Robolectric.buildIntentService(cls, intent).create().handleIntent();
            idle();
        }
    }

    /** Starts the app as Android's launcher does, and runs the services that its start screen starts. */
    static StartActivity launch() throws Exception {
        // The launcher's MAIN/LAUNCHER intent, so StartActivity sees the same intent a device
        // would give it.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        runServices();
        return start;
    }

    /** Enters the app against the stand-in server, from the start screen to the menu screen. */
    static MainActivity enter() throws Exception {
        settings("ipAdr", server());
        wifi();
        return pressOk(launch());
    }

    /** Enters the app in demo mode, with the default Settings. */
    static MainActivity demo() throws Exception {
        return pressOk(launch());
    }

    private static MainActivity pressOk(StartActivity start) throws Exception {
        start.findViewById(R.id.btn_OK_st).performClick();
        return open(start, MainActivity.class);
    }

    /** The view with the given id in the product fragment of that button (1-6). */
    static <V extends View> V product(MainActivity main, int button, int id) {
        // Tags run "FRGM_1" to "FRGM_6"; a button outside that range finds no fragment and throws
        // a NullPointerException.
        return ((MyFragment) main.fm.findFragmentByTag("FRGM_" + button)).getView().findViewById(id);
    }

    /** The view with the given id in the panel fragment of that panel (1-7). */
    static <V extends View> V panel(MainActivity main, int panel, int id) {
        // Tags run "PNFR_1" to "PNFR_7"; a panel outside that range throws a NullPointerException.
        return main.fm.findFragmentByTag("PNFR_" + panel).getView().findViewById(id);
    }

    /** The stored order as "cod:intkol" lines, in the order in which they were added. */
    static String order() {
        StringBuilder sb = new StringBuilder();
        // Sorted by _id, so lines come in the order they were inserted, e.g. "101:2000 202:350".
        // intkol is the quantity times 1000.
        try (Cursor c = app().getContentResolver().query(MyContentProvider.CONTENT_URI, new String[] {"cod", "intkol"},
                null, null, "_id")) {
            while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : " ").append(c.getInt(0)).append(':').append(c.getInt(1));
        }
        return sb.toString();
    }

    /** Opens the activity that the given one started last, as Android does, and runs its services. */
    static <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Throws when nothing was started or a different activity was; the started intent is taken
        // off the queue either way.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        runServices();
        return activity;
    }

    /** Gives the result of a finished activity back to the one that started it for a result. */
    static void giveBack(Activity from, Intent request, Activity finished) throws Exception {
        // The original request intent is passed so the result matches the request code it was
        // started with.
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        runServices();
    }

    /** Opens the keypad that the activity started last, presses the keys, and gives back its result once it closes. */
    static KeyActivity keypad(Activity from, int... keys) throws Exception {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        KeyActivity key = Robolectric.buildActivity(KeyActivity.class, request).setup().get();
        for (int id : keys) key.findViewById(id).performClick();
        // The result is given back only when a key finished the keypad; otherwise it is still open
        // and the caller can press more keys.
        if (key.isFinishing()) giveBack(from, request, key);
        return key;
    }

    /** Cancels the app's timers (the keypad's, the find dialog's and the success dialog's). */
    static void cancelTimers() throws Exception {
        // Only java.util.Timer threads are touched. Setting the flag, clearing the queue and
        // notifying makes the thread's loop exit, as Timer.cancel() does. On Java 9 and later,
        // java.util must be opened to the tests or setAccessible throws.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            Field queueField = thread.getClass().getDeclaredField("queue");
            Field open = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
            queueField.setAccessible(true);
            open.setAccessible(true);
            Object queue = queueField.get(thread);
            Method clear = queue.getClass().getDeclaredMethod("clear");
            clear.setAccessible(true);
            // Done under the queue's lock, the lock the timer thread waits on; notify() wakes it
            // so it sees the empty queue and the cleared flag.
            synchronized (queue) {
                open.setBoolean(thread, false);
                clear.invoke(queue);
                queue.notify();
            }
        }
    }

    /** A port on this machine where nothing listens. */
    static int freePort() throws java.io.IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so nothing listens
        // there until someone binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The stand-in server's address, started once as its own process. */
    static synchronized String server() throws Exception {
        // Synchronized together with this check, the process is started once per JVM.
        if (serverPort == 0) {
            serverPort = freePort();
            String java = System.getProperty("java.home") + "/bin/java";
            // A single-file source launch, which needs Java 11 or later. The path is relative, so
            // tests must run from the project root.
            Process process = new ProcessBuilder(java, "stubs/Server.java", String.valueOf(serverPort))
                    .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
            // Kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits until the server accepts a connection: up to about 301 tries 100 ms apart
            // (about 30 s), then rethrows the last failure.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", serverPort)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 300) throw e;
                    Thread.sleep(100);
                }
            }
        }
        // In the "host:port" form that the ipAdr setting takes.
        return "127.0.0.1:" + serverPort;
    }

    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(SERVER_LOG.toPath()), StandardCharsets.UTF_8);
    }
}
