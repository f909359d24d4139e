/*
 * Opens JSON envelopes sealed with the account key. open reads nonce and ct, runs AES-GCM with a
 * 128-bit tag and "purpose:id" as associated data, then parses the plaintext as JSON.
 */
package ai.braritix.app.sync

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** 信封打不开：缺字段、base64 坏了、密钥或用途 / id 不对、被改过、不是 JSON。 */
class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * 用账号密钥打开信封。信封是 AES-256-GCM：`{"nonce": 12 字节 base64, "ct": 密文连同 tag 的 base64}`，
 * 附加数据是 `<purpose>:<id>` 的 UTF-8，所以换了用途或 id 的信封打不开。明文是一个 JSON 对象。
 */
object AccountCrypto {

    fun open(key: ByteArray, purpose: String, id: String, envelope: JSONObject): JSONObject {
        try {
            val nonce = Base64.getDecoder().decode(envelope.getString("nonce"))
            val ct = Base64.getDecoder().decode(envelope.getString("ct"))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD("$purpose:$id".toByteArray(Charsets.UTF_8))
            return JSONObject(String(cipher.doFinal(ct), Charsets.UTF_8))
        } catch (e: Exception) {
            // Every failure, including a missing field or bad base64, comes back as
            // CryptoException with the original as its cause, so callers catch one type.
            throw CryptoException("cannot open $purpose envelope", e)
        }
    }
}
