/*
 * Seals one event with the test SyncServer and checks that AccountCrypto opens it only with the
 * same key, purpose and id. The refused cases change the purpose, the id or the key, or leave out
 * ct. Each must throw CryptoException, and a case that opens fails with its index.
 */
package ai.braritix.app.sync

import ai.braritix.app.stubs.SyncServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class AccountCryptoTest {

    /**
     * Key bytes 0 through 31.
     */
    private val key = ByteArray(32) { it.toByte() }

    @Test
    fun opensOnlyWithTheSameKeyPurposeAndId() {
        SyncServer(key, "c").use { server ->
            val sealed = server.seal("event", "f1", JSONObject().put("status", "running"))
            assertEquals("running", AccountCrypto.open(key, "event", "f1", sealed).getString("status"))

            val refused = listOf(
                { AccountCrypto.open(key, "notify", "f1", sealed) },
                { AccountCrypto.open(key, "event", "f2", sealed) },
                { AccountCrypto.open(ByteArray(32), "event", "f1", sealed) },
                { AccountCrypto.open(key, "event", "f1", JSONObject().put("nonce", sealed.getString("nonce"))) },
            )
            refused.forEachIndexed { i, open ->
                try {
                    open()
                    fail("case $i opened")
                } catch (_: CryptoException) {
                }
            }
        }
    }
}
