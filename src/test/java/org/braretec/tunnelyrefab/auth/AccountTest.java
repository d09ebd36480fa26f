/*
 * Tests the SupabaseClient account calls against the backend that TestGame runs in this process.
 * Before each test the configuration is rewritten and re-read, so each test starts signed out.
 * Sign-up, password sign-in, the OAuth code exchange and profile writes store the session in the
 * shared TunnelConfig, and the assertions read it back from there. Each test uses fresh addresses
 * from newEmail, so accounts from different tests do not clash on the backend they share.
 */
package org.braretec.tunnelyrefab.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountTest {
    private TunnelConfig config;

    /**
     * useBackend replaces the TunnelConfig singleton, and config is that same instance. The later
     * assertions show that each new SupabaseClient writes its session into it.
     */
    @BeforeEach
    void pointAtBackend() throws Exception {
        config = TestGame.useBackend();
    }

    @Test
    void signUpThenSignInStoresTheSession() {
        String email = TestGame.newEmail();
        SupabaseClient.AuthResult registered = new SupabaseClient().signUp(email, "secret123", "Steve");
        assertTrue(registered.success, registered.error);
        assertFalse(config.isAuthenticated(), "registering signs nobody in");

        SupabaseClient.AuthResult signedIn = new SupabaseClient().signInWithPassword(email, "secret123");
        assertTrue(signedIn.success);
        // The id returned by sign-up must match the one returned by sign-in, and sign-in must also
        // store it in config.
        assertEquals(registered.userId, signedIn.userId);
        assertEquals(signedIn.userId, config.getSupabaseUserId());
        // A new client sees the stored session: it needs no login and can fetch its own profile,
        // which carries the e-mail.
        assertFalse(new SupabaseClient().needsLogin());
        assertEquals(email, new SupabaseClient().getOwnProfile().get("email").getAsString());
    }

    @Test
    void wrongPasswordDuplicateAndShortPasswordAreRefusedWithAReason() {
        String email = TestGame.newEmail();
        // The account has to exist so that the wrong password and the duplicate sign-up below are
        // refused for those reasons.
        new SupabaseClient().signUp(email, "secret123", "");

        SupabaseClient.AuthResult wrong = new SupabaseClient().signInWithPassword(email, "nope-nope");
        assertFalse(wrong.success);
        assertEquals("Invalid login credentials", wrong.error);
        assertFalse(config.isAuthenticated());
        assertEquals("User already registered", new SupabaseClient().signUp(email, "secret123", "").error);
        // "12345" has five characters, one short of the six the backend requires.
        assertEquals("Password should be at least 6 characters", new SupabaseClient().signUp(TestGame.newEmail(), "12345", "").error);
        assertTrue(new SupabaseClient().needsLogin());
    }

    @Test
    void microsoftSignInCompletesThroughTheBrowserAndTheLocalCallback() throws Exception {
        // Waits at most 20 seconds for the local callback. The result carries an authorisation
        // code, not a token, which is why isAuthCode is true.
        OAuthHelper.OAuthResult result = new OAuthHelper().startMicrosoftOAuth().get(20, TimeUnit.SECONDS);
        assertTrue(result.success, result.error);
        assertTrue(result.isAuthCode);

        SupabaseClient.AuthResult auth = new SupabaseClient().exchangeCodeForToken(result.token, "http://localhost:54321/auth/callback");
        assertTrue(auth.success, auth.error);
        assertTrue(config.isAuthenticated());
        // the code is single use
        assertFalse(new SupabaseClient().exchangeCodeForToken(result.token, "http://localhost:54321/auth/callback").success);
    }

    @Test
    void passwordResetIsSentForTheAddress() {
        String email = TestGame.newEmail();
        // No account was registered for this fresh address, yet the request still reports success,
        // and the backend records the address.
        assertTrue(new SupabaseClient().requestPasswordReset(email));
        assertTrue(TestGame.supabase().resetEmails().contains(email));
    }

    @Test
    void usernamesAreUniqueRegardlessOfCaseAndUnderscoresAreLiteral() {
        // signUpAndIn stores the last session it creates, so after the next line the client is
        // signed in as the "Someone" account. That account is the one renamed below.
        TestGame.signUpAndIn(TestGame.newEmail(), "Alex_One");
        String taken = "alex_one";
        // nanoTime() % 1000 gives a suffix from 0 to 999.
        TestGame.signUpAndIn(TestGame.newEmail(), "Someone" + System.nanoTime() % 1000);
        SupabaseClient client = new SupabaseClient();
        assertFalse(client.isUsernameAvailable(taken));
        // If _ matched any single character, "AlexXOne" would collide with "Alex_One".
        assertTrue(client.isUsernameAvailable("AlexXOne"), "_ is not a wildcard");
        // my own name counts as free for me
        assertTrue(client.createOrUpdateProfile(config.getSupabaseUserId(), "Brand_New", ""));
        assertTrue(client.isUsernameAvailable("Brand_New"));
        assertEquals("Brand_New", client.getOwnProfile().get("minecraft_name").getAsString());
    }

    @Test
    void anExpiredAccessTokenIsRefreshedWithTheStoredRefreshToken() {
        TestGame.signUpAndIn(TestGame.newEmail(), "Refresher");
        String oldToken = config.getUserJwtToken();
        // expire marks the current access token as no longer valid on the backend. The profile
        // fetch below can then only succeed after a refresh that stores a new token.
        TestGame.supabase().expire(oldToken);

        assertNotNull(new SupabaseClient().getOwnProfile());
        assertNotEquals(oldToken, config.getUserJwtToken());

        TestGame.supabase().expire(config.getUserJwtToken());
        // With the new token also expired and a refresh token the backend does not know, the
        // refresh fails and the client asks for a login.
        config.setRefreshToken("revoked");
        assertTrue(new SupabaseClient().needsLogin());
    }
}
