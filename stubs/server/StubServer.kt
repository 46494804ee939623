/*
 * Stand-in for the app's backend server, which is not in this repo and can't be had: a small
 * working replacement on 127.0.0.1 (a free port), in memory, for the tests and the start run. It
 * answers every call that Api makes, with the same paths, fields and error shape: {"message": ...}
 * with a 4xx code, and 401 when the Authorization header holds no known token.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    class User(val id: String, val name: String, val email: String, val password: String) {
        var sharing = false
        var code: String? = null
    }

    private class Fail(val status: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"
    val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    /** One entry each way for every pair: (a, b) -> whether a shares with b. */
    private val pairs = mutableMapOf<Pair<String, String>, Boolean>()
    /** Media-room tokens handed out: token -> room, which is the sharer's user id. */
    val roomTokens = mutableMapOf<String, String>()
    private val viewLog = mutableListOf<JSONObject>()
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    init {
        http.createContext("/") { ex ->
            val (status, reply) = try {
                val text = ex.requestBody.readBytes().decodeToString()
                200 to handle(ex.requestMethod, ex.requestURI.path, ex.requestURI.query.orEmpty(),
                    ex.requestHeaders.getFirst("Authorization"), JSONObject(text.ifBlank { "{}" }))
            } catch (e: Fail) {
                e.status to JSONObject().put("message", e.message)
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(15)

    private fun record(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("email", u.email)
        .put("sharing", u.sharing)

    private fun partner(me: User, body: JSONObject): User =
        users.find { it.id == body.optString("partner") && pairs.containsKey(me.id to it.id) }
            ?: throw Fail(404, "You are not paired with that user.")

    @Synchronized
    private fun handle(method: String, path: String, query: String, auth: String?, body: JSONObject): JSONObject {
        val route = "$method $path"
        if (route == "POST /api/collections/users/records") {
            val email = body.optString("email")
            if (email.isBlank() || body.optString("password").isEmpty()) throw Fail(400, "Email and password are required.")
            if (body.optString("password") != body.optString("passwordConfirm")) throw Fail(400, "Passwords don't match.")
            if (users.any { it.email == email }) throw Fail(400, "The email is already in use.")
            return record(User(newId(), body.optString("name"), email, body.getString("password")).also { users += it })
        }
        if (route == "POST /api/collections/users/auth-with-password") {
            val u = users.find { it.email == body.optString("identity") && it.password == body.optString("password") }
                ?: throw Fail(400, "Failed to authenticate.")
            val token = UUID.randomUUID().toString()
            sessions[token] = u
            return JSONObject().put("token", token).put("record", record(u))
        }
        val me = sessions[auth] ?: throw Fail(401, "The request requires a valid authorization token.")
        return when (route) {
            "PATCH /api/collections/users/records/${me.id}" -> {
                if (body.has("sharing")) me.sharing = body.getBoolean("sharing")
                record(me)
            }
            "GET /api/pair/me" -> record(me).put("code", me.code ?: JSONObject.NULL).put("partners", JSONArray(
                users.filter { pairs.containsKey(me.id to it.id) }.map {
                    JSONObject().put("id", it.id).put("name", it.name)
                        .put("iShare", pairs[me.id to it.id]).put("theyShare", pairs[it.id to me.id])
                }))
            "POST /api/pair/invite" -> {
                me.code = (1..6).map { ('A'..'Z').random() }.joinToString("")
                JSONObject().put("code", me.code)
            }
            "POST /api/pair/accept" -> {
                val code = body.optString("code").uppercase()
                val other = users.find { it.code == code && it != me } ?: throw Fail(404, "No user has that invite code.")
                other.code = null
                pairs[me.id to other.id] = false
                pairs[other.id to me.id] = false
                record(other)
            }
            "POST /api/pair/leave" -> {
                val other = partner(me, body)
                pairs.remove(me.id to other.id)
                pairs.remove(other.id to me.id)
                JSONObject()
            }
            "POST /api/pair/share" -> {
                pairs[me.id to partner(me, body).id] = body.getBoolean("on")
                JSONObject()
            }
            "POST /api/lk-token" -> {
                val room = when (body.optString("as")) {
                    "sharer" -> me.id
                    "viewer" -> {
                        val other = partner(me, body)
                        if (pairs[other.id to me.id] != true || !other.sharing) throw Fail(403, "${other.name} is not sharing with you.")
                        viewLog += JSONObject().put("id", newId()).put("viewer", me.id).put("sharer", other.id)
                            .put("created", time.format(Instant.now()))
                        other.id
                    }
                    else -> throw Fail(400, "\"as\" must be sharer or viewer.")
                }
                val token = UUID.randomUUID().toString()
                roomTokens[token] = room
                JSONObject().put("token", token).put("url", url.replace("http", "ws"))
            }
            "GET /api/collections/view_log/records" -> {
                val params = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                val mine = viewLog.filter { it.getString("viewer") == me.id || it.getString("sharer") == me.id }
                val sorted = if (params["sort"] == "-created") mine.asReversed().sortedByDescending { it.getString("created") }
                    else mine.sortedBy { it.getString("created") }
                JSONObject().put("items", JSONArray(sorted.take(params["perPage"]?.toIntOrNull() ?: 30)))
            }
            else -> throw Fail(404, "The requested resource wasn't found.")
        }
    }
}
