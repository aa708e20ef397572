package com.torlanor.player

import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Signs lea in against the stub the way MainActivity does, with fresh catalogue and metadata stores.
object VodTestSession {
    fun signIn(context: Context) {
        StubServer.ensure(); StubServer.post("/stub/reset", JSONObject())
        BackendClient.clear(); ParentalSession.clear(); VodCatalog.resetForTests(); VodMetadata.resetForTests()
        BackendClient.request("/api/login", JSONObject().put("username", "lea").put("password", "soleil-42"))
        val identity = BackendClient.presenceIdentity()!!
        BackendClient.token = identity.getString("client_token")
        ParentalSession.account = FamilyStore.scope(context, CatalogCache.hash("${identity.getString("server_id")}\u0000${identity.getString("username")}"))
        Experience.configuration()
    }

    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { what }
            Thread.sleep(20)
        }
    }
}
