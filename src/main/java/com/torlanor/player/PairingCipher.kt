package com.torlanor.player

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Ouvre l'enveloppe scellée par le téléphone avec la clé du QR code (AES-256-GCM).
object PairingCipher {
    /**
     * A wrong key or an altered envelope fails the GCM tag check and throws.
     */
    fun decrypt(envelope: JSONObject, key: String): JSONObject {
        require(Regex("[0-9a-fA-F]{64}").matches(key)) { "Clé d'appairage invalide." }
        val secret = ByteArray(32) { key.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val iv = Base64.getDecoder().decode(envelope.getString("iv"))
        require(iv.size == 12) { "Enveloppe d'appairage invalide." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
        val clear = cipher.doFinal(Base64.getDecoder().decode(envelope.getString("ciphertext")))
        return JSONObject(String(clear, Charsets.UTF_8))
    }
}
