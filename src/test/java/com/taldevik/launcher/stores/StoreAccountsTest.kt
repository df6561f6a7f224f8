/*
 * Checks how StoreAccounts turns a written account record into a signed-in name and how it treats
 * a record that cannot be parsed. Each test writes records with StoreAccounts.write and reads them
 * back with signedInAs. The name that is chosen depends on the store and on which fields are
 * blank. A malformed file sets the store's unavailable flag, and the flag stays until a write
 * replaces the file.
 */
package com.taldevik.launcher.stores

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreAccountsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun xboxNamesByAccountAndBlankNamesAreSkipped() {
        // The display name is the text "null" and the username is blank, so neither counts. Epic
        // then answers with the gamertag and Xbox with the account field, as the asserts below
        // show.
        val json = JSONObject().put("display_name", "null").put("username", " ").put("gamertag", "Gamer").put("account", "me@example.org")
        StoreAccounts.write(context, Store.EPIC, json)
        StoreAccounts.write(context, Store.XBOX, json)
        assertEquals("Gamer", StoreAccounts.signedInAs(context, Store.EPIC))
        assertEquals("me@example.org", StoreAccounts.signedInAs(context, Store.XBOX))

        // A record naming no account is no sign-in.
        StoreAccounts.write(context, Store.EA, JSONObject().put("access_token", "t"))
        assertNull(StoreAccounts.signedInAs(context, Store.EA))
        // A record with no name also leaves no entry in the shared accounts map.
        assertNull(StoresState.accounts[Store.EA])
    }

    @Test
    fun anUnreadableRecordMarksTheStoreUnavailableUntilRewritten() {
        File(context.filesDir, "store-accounts").mkdirs()
        // This is malformed JSON at the path the test treats as itch.io's record. Reading it gives
        // no name and marks the store unavailable.
        File(context.filesDir, "store-accounts/itch.json").writeText("{not json")
        assertNull(StoreAccounts.signedInAs(context, Store.ITCH))
        assertTrue(StoreAccounts.isUnavailable(Store.ITCH))

        // A valid write clears the flag.
        StoreAccounts.write(context, Store.ITCH, JSONObject().put("username", "tal"))
        assertFalse(StoreAccounts.isUnavailable(Store.ITCH))
        assertEquals("tal", StoreAccounts.signedInAs(context, Store.ITCH))
    }
}
