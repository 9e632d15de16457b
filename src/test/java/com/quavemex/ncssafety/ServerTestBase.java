package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SignIn;

/**
 * Starts the stand-in server (once, for the whole run) and, before each test, signs user 1 in and
 * grants the permissions that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application app;

    @Before
    public void startServerAndSignIn() throws Exception {
        if (!serverAnswers()) {
            File log = new File("target/standin-server.log");
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java")
                    .redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long end = System.currentTimeMillis() + 60000;
            while (!serverAnswers()) {
                if (!server.isAlive() || System.currentTimeMillis() > end) fail("the stand-in server did not start, see " + log);
                Thread.sleep(100);
            }
        }
        app = RuntimeEnvironment.getApplication();
        SignIn.signIn(app, 1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket("localhost", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, where AsyncTasks post their results, until done or 15 s have passed. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected BOResult send(String cmd, String... params) throws Exception {
        return new BOApi(app).sendRequest(new BORequest(cmd, new ArrayList<>(Arrays.asList(params))));
    }

    /** The signed-in user's records of a kind, as the server lists them. */
    protected List<JSONObject> records(String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : send(kind + ".records", "1")._data) list.add((JSONObject) o);
        return list;
    }

    protected JSONObject record(String kind, String key, String value) throws Exception {
        for (JSONObject o : records(kind)) {
            if (o.getString(key).equals(value)) return o;
        }
        return null;
    }

    /** The list's position of the record with this id, or -1. */
    protected static int position(ListView list, ToIntFunction<Object> idOf, int id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (idOf.applyAsInt(list.getAdapter().getItem(i)) == id) return i;
        }
        return -1;
    }

    /** Opens a list from the Dash and waits until it shows the record with this id. */
    protected static <T extends ListActivity> T listWith(int button, Class<T> screen, ToIntFunction<Object> idOf, int id) throws Exception {
        T list = fromDash(button, screen);
        waitFor("the list of " + screen.getSimpleName(), () -> position(list.getListView(), idOf, id) >= 0);
        return list;
    }

    /** Checks that the activity started screen next, and opens it with that intent. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    protected static <T extends Activity> T fromDash(int button, Class<T> screen) {
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(button).performClick();
        return opened(dash, screen);
    }
}
