/*
 * Tests sign-in by pairing. MainActivity shows a QR code with a pairing URL, and the stub server
 * stands in for the phone approving with credentials. The app polls until it gets an envelope,
 * which it opens with the key from the URL fragment. The second test calls the pair endpoints
 * directly and checks that PairingCipher.decrypt opens the envelope only with the right key, with
 * letter case ignored.
 */
package com.torlanor.player

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrSignInTest {
    @Before fun reset() = TestApp.reset()

    @Test fun phoneApprovalSignsTheAppIn() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestApp.shows(a, "Scannez avec votre téléphone · 5 minutes"))
        // The phone reads the QR code: the pairing id and its key travel in the URL fragment.
        val image = TestApp.views(a).filterIsInstance<ImageView>()
            .first { it.contentDescription == "QR code temporaire de connexion" }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row, which is the format RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The fragment after # is split on & into name=value pairs.
        val fragment = url.substringAfter('#').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // The phone opens the pairing page of the panel the app talks to.
        assertEquals("${System.getProperty("torlanor.api")}?r=/pair#id=${fragment["id"]}&key=${fragment["key"]}", url)
        TestApp.within(1, 100) { false }  // a pending poll goes by first
        val approved = StubServer.post("/stub/pair/approve", JSONObject().put("id", fragment["id"]).put("key", fragment["key"])
            .put("username", "lea").put("password", "soleil-42"))
        assertEquals(true, approved.optBoolean("ok"))
        // The app's own polling picks up the approval and reaches the home screen.
        assertTrue(TestApp.shows(a, TestApp.HOME))
        assertEquals("lea", BackendClient.presenceIdentity()!!.getString("username"))
    }

    @Test fun envelopeOpensOnlyWithItsKey() {
        // A 64-character key made by repeating a 16-character block.
        val key = "0123456789abcdef".repeat(4)
        // Only a hash of the key, made by CatalogCache.hash, is sent when the pairing is created.
        val pair = StubServer.post("/api/pair/create", JSONObject().put("approve_hash", CatalogCache.hash(key)).put("label", "test"))
        StubServer.post("/stub/pair/approve", JSONObject().put("id", pair["id"]).put("key", key).put("username", "lea").put("password", "soleil-42"))
        // Polling with the pair's poll_token returns the sealed envelope.
        val envelope = StubServer.post("/api/pair/poll", JSONObject().put("id", pair["id"]).put("poll_token", pair["poll_token"]))
            .getJSONObject("envelope")
        try {
            // Changing the first character must make decryption fail its authentication tag check.
            PairingCipher.decrypt(envelope, "f" + key.drop(1))
            fail("une clé fausse ouvre l'enveloppe")
        } catch (_: AEADBadTagException) {}
        // The same key in upper case still opens the envelope.
        assertEquals("soleil-42", PairingCipher.decrypt(envelope, key.uppercase()).getString("password"))
    }
}
