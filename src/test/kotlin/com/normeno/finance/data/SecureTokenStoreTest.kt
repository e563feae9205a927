/*
 * Checks on Robolectric that SecureTokenStore turns a token into Base64 text and back, and that it
 * fails on altered ciphertext. It also checks that SyncPreferences writes the login token only in
 * sealed form to the finance-sync-v1 preferences, reads token and user back, and on clearLogin
 * leaves an empty token and no user.
 */
package com.normeno.finance.data

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.domain.AccessRole
import com.normeno.finance.domain.AppUser
import com.normeno.finance.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs before each test, so the keystore provider is in place before any SecureTokenStore or
     * SyncPreferences is created in the test body.
     */
    @Before
    fun keystore() = AndroidKeyStoreProvider.install()

    @Test
    fun roundTripsAndRejectsTamperedTokens() {
        val store = SecureTokenStore()
        val sealed = store.encrypt("user:ani-42")
        assertEquals("user:ani-42", store.decrypt(sealed))

        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        // Flipping the lowest bit of the last decoded byte must make decrypt throw; assertThrows
        // accepts any Exception subtype here.
        bytes[bytes.size - 1] = (bytes.last().toInt() xor 1).toByte()
        assertThrows(Exception::class.java) {
            store.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    @Test
    fun preferencesKeepTheLoginTokenEncryptedAndClearItOnLogout() {
        val preferences = SyncPreferences(context)
        val user = AppUser("ani", "Ani", AccessRole.EMPLOYEE)
        preferences.setLogin(AccountLogin(SyncConnection("https://books.example", "user:ani-42"), user))

        val raw = context.getSharedPreferences("finance-sync-v1", Context.MODE_PRIVATE)
        val sealed = raw.getString("tokenEncrypted", null)!!
        // The sealed value is checked both as stored and after Base64 decoding, so the token may
        // appear in neither form.
        assertFalse(sealed.contains("ani-42"))
        assertFalse(Base64.decode(sealed, Base64.NO_WRAP).decodeToString().contains("ani-42"))
        assertEquals("user:ani-42", preferences.connection().token)
        assertEquals(user, preferences.user())

        preferences.clearLogin()
        // After clearLogin the token reads back as an empty string, not null, while the user
        // becomes null.
        assertEquals("", preferences.connection().token)
        assertNull(preferences.user())
    }
}
