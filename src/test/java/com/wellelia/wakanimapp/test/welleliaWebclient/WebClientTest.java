/*
 * Exercises WelleliaWebClient against the test server: a password login followed by fetchUser,
 * after which the user is read from the app database under the client's user id; a wrong password
 * that is refused; and the user id taken from the access token. await starts one call and returns
 * only its status, failing the test if none comes within 15 seconds.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResponseStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.database.WelleliaDatabaseHelper;
import testsupport.AppTestBase;

public class WebClientTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    private ResponseStatus await(java.util.function.Consumer<WebClientCallback> call) {
        AtomicReference<ResponseStatus> result = new AtomicReference<>();
        // The message and body are ignored; only the status is kept.
        call.accept((status, message, body) -> result.set(status));
        assertTrue(idleUntil(() -> result.get() != null, 15000));
        return result.get();
    }

    @Test
    public void logsInAndGetsTheUserBack() {
        WelleliaWebClient client = new WelleliaWebClient(context);
        assertEquals(ResponseStatus.OK, await(cb -> client.loginWithPassword("subscriber@example.com", "password1", cb)));
        assertTrue(client.isLoggedIn());
        assertEquals(ResponseStatus.OK, await(client::fetchUser));
        User user = WelleliaDatabaseHelper.getInstance(context).getUserById(client.getUserId());
        assertEquals("Sam Subscriber", user.getDisplayName());
        assertTrue(user.isAccountValidSVOD());
    }

    @Test
    public void userWithoutSubscriptionIsNotValidSvodAndWrongPasswordIsRefused() {
        WelleliaWebClient client = new WelleliaWebClient(context);
        // The refusal comes first on the same client, so the later OK shows that a refused login
        // does not stop a retry.
        assertEquals(ResponseStatus.NETWORK_BAD_REQUEST, await(cb -> client.loginWithPassword("free@example.com", "nope", cb)));
        assertEquals(ResponseStatus.OK, await(cb -> client.loginWithPassword("free@example.com", "password2", cb)));
        assertEquals(ResponseStatus.OK, await(client::fetchUser));
        assertFalse(WelleliaDatabaseHelper.getInstance(context).getUserById(client.getUserId()).isAccountValidSVOD());
    }

    @Test
    public void accessTokenWithUrlSafePayloadSignsInAsItsSubject() {
        // The free user's name claim gives a '_' in the token's URL-safe Base64 payload.
        WelleliaWebClient client = new WelleliaWebClient(context);
        assertEquals(ResponseStatus.OK, await(cb -> client.loginWithPassword("free@example.com", "password2", cb)));
        // The expected value is the free user's subject as the server issues it.
        assertEquals("8b7e6d5c-4a3b-4c2d-9e1f-0a1b2c3d4e02", client.getUserId());
    }
}
