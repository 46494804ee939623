/*
 * Wraps the backend's JSON REST endpoints for login, pairing, sharing, call tokens and the view
 * log, keeping the server address, token and user id in private shared preferences. Every public
 * operation runs the blocking `call` on the IO dispatcher through `io`, so callers must use
 * coroutines. `login` must succeed before the other calls, since it stores the token that `call`
 * attaches and the user id that `setSharing` puts in its path. A non-2xx reply surfaces as
 * `ApiError`.
 */
package com.velrotra.togethercam

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Thin REST client for the backend server. */
class Api(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    val server: String get() = prefs.getString("server", DEFAULT_SERVER)!!
    fun setServer(v: String) = prefs.edit().putString("server", v.trim().trimEnd('/')).apply()
    val token: String? get() = prefs.getString("token", null)
    val userId: String? get() = prefs.getString("userId", null)

    /**
     * Runs synchronously and blocks the calling thread, which is why every public method reaches
     * it only through `io`.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(server + path).method(method,
            when {
                body != null -> body.toString().toRequestBody(json)
                // OkHttp rejects a body on GET but requires one on POST and PATCH, so calls made
                // without a body send an empty JSON object.
                method == "GET" -> null
                else -> "{}".toRequestBody(json)
            })
        // The stored token is sent as-is, with no scheme prefix, and only once `login` has saved
        // one.
        token?.let { req.header("Authorization", it) }
        http.newCall(req.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // An empty reply body becomes an empty object, so a failed request still throws with
            // the default "Request failed (code)" message.
            val data = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (!res.isSuccessful)
                throw ApiError(res.code, data.optString("message", "Request failed (${res.code})"))
            return data
        }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    suspend fun login(email: String, password: String) = io {
        val r = call("POST", "/api/collections/users/auth-with-password",
            JSONObject().put("identity", email).put("password", password))
        prefs.edit().putString("token", r.getString("token"))
            .putString("userId", r.getJSONObject("record").getString("id")).apply()
    }

    suspend fun signup(name: String, email: String, password: String) {
        io {
            call("POST", "/api/collections/users/records", JSONObject()
                .put("name", name).put("email", email).put("password", password)
                .put("passwordConfirm", password))
        }
        // Creating the record does not sign the user in, so signup logs in right after to store
        // the token and user id.
        login(email, password)
    }

    fun logout() { prefs.edit().remove("token").remove("userId").apply() }

    suspend fun me() = io { call("GET", "/api/pair/me") }
    suspend fun invite() = io { call("POST", "/api/pair/invite").getString("code") }
    suspend fun accept(code: String) = io { call("POST", "/api/pair/accept", JSONObject().put("code", code)) }
    suspend fun leave(partner: String) = io { call("POST", "/api/pair/leave", JSONObject().put("partner", partner)) }
    suspend fun shareWith(partner: String, on: Boolean) = io {
        call("POST", "/api/pair/share", JSONObject().put("partner", partner).put("on", on))
    }
    suspend fun setSharing(on: Boolean) = io {
        call("PATCH", "/api/collections/users/records/$userId", JSONObject().put("sharing", on))
    }
    suspend fun lkToken(role: String, partner: String? = null) = io {
        // With org.json, putting a null `partner` drops the key from the request.
        call("POST", "/api/lk-token", JSONObject().put("as", role).put("partner", partner))
    }
    suspend fun viewLog() = io {
        call("GET", "/api/collections/view_log/records?sort=-created&perPage=20").getJSONArray("items")
    }

    companion object { const val DEFAULT_SERVER = "https://server.example" }
}
