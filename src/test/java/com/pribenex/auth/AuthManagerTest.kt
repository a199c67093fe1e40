/*
 * Checks AuthManager's single sign-in-or-sign-up call against the local SupabaseStandIn server.
 * The first call with an unknown phone registers an account, and later calls with the same phone
 * sign in. After each step the test reads back the session fields: userId, username, phone,
 * accessToken and hasSession. Every test instance draws its own random phone, so accounts that
 * earlier tests left in the server's memory never collide.
 */
package com.pribenex.auth

import com.pribenex.R
import com.pribenex.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.random.Random

/** AuthManager (set up by App) against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    /**
     * Eleven digits: "139" followed by an eight-digit random number, drawn again for each test
     * instance.
     */
    private val phone = "139" + Random.nextInt(10_000_000, 99_999_999)

    @Before
    fun startStandIn() {
        val app = RuntimeEnvironment.getApplication()
        // The server binds the port named in the app's supabase_url resource, so it must be
        // running before AuthManager makes its first request; later calls only refresh the URL and
        // key.
        SupabaseStandIn.start(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon_key))
    }

    @Test
    fun newPhoneRegistersAndKnownPhoneSignsInWithItsUsername() = runBlocking {
        assertTrue(AuthManager.signInOrSignUp(" Alice ", phone).ok)
        val uid = AuthManager.userId
        assertTrue(AuthManager.hasSession)
        assertEquals(phone, AuthManager.phone)
        AuthManager.logout()
        // logout must clear the session, so the next call has to go through the server again
        // rather than reuse the old tokens.
        assertFalse(AuthManager.hasSession)

        // The password is derived from the lower-cased name, and the shown name is the registered one.
        assertTrue(AuthManager.signInOrSignUp("ALICE", phone).ok)
        assertEquals(uid, AuthManager.userId)
        assertEquals("Alice", AuthManager.username)
    }

    @Test
    fun wrongUsernameForKnownPhoneIsRejected() = runBlocking {
        assertTrue(AuthManager.signInOrSignUp("alice", phone).ok)
        AuthManager.logout()
        val r = AuthManager.signInOrSignUp("bob", phone)
        assertFalse(r.ok)
        // A different name gives a different derived password, so the server refuses the
        // credentials; AuthManager must turn that into this message and leave no session behind.
        assertEquals("用户名或手机号不正确，请核对后重试", r.error)
        assertFalse(AuthManager.hasSession)
    }

    @Test
    fun refreshSessionGivesNewTokenForSameUser() = runBlocking {
        assertTrue(AuthManager.signInOrSignUp("alice", phone).ok)
        val uid = AuthManager.userId
        val token = AuthManager.accessToken
        assertTrue(AuthManager.refreshSession())
        assertEquals(uid, AuthManager.userId)
        // Each session the server issues carries a new random token, so a successful refresh
        // changes accessToken while userId stays the same.
        assertNotEquals(token, AuthManager.accessToken)
        assertTrue(AuthManager.hasSession)
    }
}
