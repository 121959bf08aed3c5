/*
 * Sets up what every app test shares: before each test it starts the server if none is up, points
 * the three host properties at it, and registers the Picasso and TV content providers. After each
 * test it drops the database helper's singleton. Subclasses' @Before methods run after
 * startServer, so any clients they build see the host properties. idleUntil is the wait used for
 * every asynchronous client answer, and logIn wraps the two calls a signed-in client needs.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import app.database.WelleliaDatabaseHelper;
import stubhost.TvProvider;
import stubserver.StubServer;

/**
 * Base of the app's tests: one stand-in API server per JVM, started before the web client's class reads its hosts,
 * and the client pointed at it through the host settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Null until the first test; once set, it is never stopped or replaced here.
     */
    protected static StubServer server;

    /**
     * Runs before each test, once Robolectric has put Conscrypt first among the security providers, so that the
     * server takes Conscrypt's TLS; it starts only once per JVM.
     */
    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // The three host properties below use the port the server reports through getPort.
            server = StubServer.start(0);
            System.setProperty("wellelia.account.host", "127.0.0.1:" + server.getPort());
            System.setProperty("wellelia.api.host", "127.0.0.1:" + server.getPort());
            System.setProperty("wellelia.image.host", "127.0.0.1:" + server.getPort());
        }
        // Providers Android creates at start and Robolectric does not: Picasso's (from the manifest) and the TV provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.wellelia.androidtv.com.squareup.picasso");
        // Registered for every test, so each test gets a new TvProvider instance with its own
        // empty in-memory database.
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
    }

    /** Each test has a fresh database: the helper's singleton would keep the connection of the previous one. */
    @After
    public void forgetDatabase() throws Exception {
        // Nulls the static field named instance by reflection, so the next getInstance builds a
        // new helper; if that field is renamed, this throws NoSuchFieldException after every test.
        Field instance = WelleliaDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper, moving its clock as real time goes, with short sleeps so the client's AsyncTasks can
     * finish, until done or ms have passed.
     */
    protected static boolean idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 20 ms and runs what falls due, checks
            // done, then sleeps 20 ms of real time so background threads can progress; with ms =
            // 10000 that gives at most about 250 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt restores the interrupted flag and gives false at once.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** Logs the user in with the password grant and fetches the user, as the login form does; returns the client. */
    protected static WelleliaWebClient logIn(String email, String password) {
        WelleliaWebClient client = new WelleliaWebClient(RuntimeEnvironment.getApplication());
        AtomicReference<WelleliaWebClient.ResponseStatus> status = new AtomicReference<>();
        client.loginWithPassword(email, password, (s, message, body) -> status.set(s));
        // Waits for OK itself, so any other status keeps it waiting until the 10 seconds run out
        // and the assertion fails.
        assertTrue(idleUntil(() -> status.get() == WelleliaWebClient.ResponseStatus.OK, 10000));
        // Cleared so that the wait for fetchUser cannot pass on the login's OK.
        status.set(null);
        client.fetchUser((s, message, body) -> status.set(s));
        assertTrue(idleUntil(() -> status.get() == WelleliaWebClient.ResponseStatus.OK, 10000));
        return client;
    }
}
