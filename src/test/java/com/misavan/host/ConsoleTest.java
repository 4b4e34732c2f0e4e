/*
 * Base class for tests that drive the app through the Console under Robolectric. Before each test,
 * newProcess clears the static singletons so every test starts from a fresh app. start() then
 * builds a Console that prints into an in-memory buffer, and run() returns the lines printed for
 * its commands. start must be called before run, code, enroll or server, since they all use the
 * console.
 */
package com.misavan.host;

import com.alrenix.sdk.AlrenixSdk;
import com.alrenix.sdk.SdkState;
import com.alrenix.sdk.storage.AccountDatabase;
import com.ralsaria.idme.IDme;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Drives the app through the console, as README's start does; each test gets a fresh app. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTest {
    /**
     * One buffer serves every run; run() resets it, so each call returns only its own output.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected Console console;

    /** Drops the process's singletons, as when Android starts the app in a new process. */
    @Before
    public void newProcess() throws Exception {
        // The static fields are set through reflection, so the next launch creates new instances,
        // much as a new process would.
        setStatic(IDme.class, "instance", null);
        setStatic(AlrenixSdk.class, "instance", null);
        setStatic(AccountDatabase.class, "instance", null);
        setStatic(SdkState.class, "initialized", false);
    }

    protected void start(String uri) throws Exception {
        // Autoflush is on so each println reaches the buffer before run() reads it.
        console = new Console(new PrintStream(bytes, true), uri);
    }

    /** The lines the console prints for these commands. */
    protected List<String> run(String... commands) {
        bytes.reset();
        for (String command : commands) {
            console.command(command);
        }
        // If nothing was printed, split gives one empty string, so the list holds a single ""
        // rather than being empty.
        return Arrays.asList(bytes.toString().split("\n"));
    }

    protected static String user() {
        return "user-" + UUID.randomUUID();
    }

    protected String code(String userId) {
        // The activation command prints "code <value>" as its first line; the prefix is stripped.
        return run("activation " + userId).get(0).substring("code ".length());
    }

    protected List<String> enroll(String userId) {
        return run("platform enroll \"" + code(userId) + "\"");
    }

    protected AlrenixServer server() {
        return console.alrenix();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields declared by the given class itself, not inherited
        // ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
