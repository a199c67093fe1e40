/*
 * SupabaseStandIn: a small local stand-in for the Supabase server the app backs up to. It is NOT
 * the real service. It serves only the endpoints the app calls (auth sign-up, password sign-in
 * and token refresh; PostgREST-style reads, upserts and deletes on the app's tables; storage
 * upload and public read) and answers from real state kept in memory for the server's life:
 * users with the passwords the client sends, issued tokens, rows exactly as sent, and files.
 * start(url, anonKey) binds 127.0.0.1 at the port of the app's supabase_url setting.
 */
package com.pribenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SupabaseStandIn {
    private const val EXPIRES_IN = 3600

    /** Table name → primary key column. */
    private val keys = mapOf(
        "daily_entries" to "id", "transactions" to "id", "attachments" to "id",
        "app_users" to "user_id", "admins" to "user_id", "users" to "id",
    )

    private class User(val id: String, val email: String, val password: String, val username: String)
    private class Reply(val code: Int, val body: ByteArray? = null, val type: String = "application/json")

    private val users = HashMap<String, User>()                 // by email
    private val accessTokens = HashMap<String, Long>()          // token → expiry (epoch ms)
    private val refreshTokens = HashMap<String, String>()       // token → user id
    private val tables = keys.keys.associateWith { LinkedHashMap<String, JsonObject>() }
    private val files = HashMap<String, Pair<String, ByteArray>>() // "bucket/path" → type, bytes
    private var server: HttpServer? = null
    private val client by lazy { HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build() }
    private var baseUrl = ""
    private var anonKey = ""

    /**
     * Starts the server once. If the port is already taken (a stand-in started by another class
     * loader, e.g. another Robolectric sandbox), that one is used; a read checks that it answers.
     */
    @Synchronized
    fun start(url: String, key: String) {
        baseUrl = url.trimEnd('/')
        anonKey = key
        if (server != null) return
        try {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(baseUrl).port), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "supabase-stand-in").apply { isDaemon = true } }
                start()
            }
        } catch (_: BindException) {
            rows("admins")
        }
    }

    // ── Test-side access over HTTP with the anon key, so it works whichever loader started it ──

    /** Rows of [table] matching PostgREST filters, e.g. rows("transactions", "id" to "eq.t1"). */
    fun rows(table: String, vararg query: Pair<String, String>): List<JsonObject> =
        Json.parseToJsonElement(call("GET", table, query.toList(), null)).jsonArray.map { it.jsonObject }

    /** Upserts [row] into [table] as the app does (e.g. a user into `admins`). */
    fun insert(table: String, row: JsonObject) {
        call("POST", table, emptyList(), row.toString())
    }

    /** Deletes every row of every table (users, tokens and files stay). */
    fun clear() = keys.keys.forEach { call("DELETE", it, emptyList(), null) }

    private fun call(method: String, table: String, query: List<Pair<String, String>>, body: String?): String {
        val q = query.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
        val req = HttpRequest.newBuilder(URI("$baseUrl/rest/v1/$table?$q"))
            .header("apikey", anonKey).header("Authorization", "Bearer $anonKey")
            .header("Content-Type", "application/json").header("Prefer", "resolution=merge-duplicates")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        check(resp.statusCode() in 200..299) { "stand-in $method $table: HTTP ${resp.statusCode()} ${resp.body()}" }
        return resp.body()
    }

    // ── Server ──

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            synchronized(this) {
                when {
                    path.startsWith("/auth/v1/") && ex.requestMethod == "POST" ->
                        auth(path.removePrefix("/auth/v1/"), query.toMap()["grant_type"], Json.parseToJsonElement(body.decodeToString()).jsonObject)
                    // Here any stored file can be read without a token, whatever its bucket.
                    // Supabase Storage serves this public path only for buckets marked public.
                    path.startsWith("/storage/v1/object/public/") && ex.requestMethod == "GET" ->
                        files[path.removePrefix("/storage/v1/object/public/")]?.let { Reply(200, it.second, it.first) }
                            ?: json(404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
                    !authorized(ex.requestHeaders["Authorization"].orEmpty()) -> json(401, message("Invalid JWT"))
                    path.startsWith("/rest/v1/") ->
                        rest(ex.requestMethod, path.removePrefix("/rest/v1/"), query, ex.requestHeaders.getFirst("Prefer").orEmpty(), body)
                    path.startsWith("/storage/v1/object/") && ex.requestMethod == "POST" -> {
                        val name = path.removePrefix("/storage/v1/object/")
                        // An upload to an existing name silently replaces the file here. Supabase
                        // Storage refuses an existing object unless the upload asks for upsert.
                        files[name] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to body
                        json(200, buildJsonObject { put("Key", name) })
                    }
                    else -> json(404, message("Not found: ${ex.requestMethod} $path"))
                }
            }
        } catch (e: Exception) {
            json(400, message("Bad request: ${e.message}"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        val bytes = reply.body
        ex.sendResponseHeaders(reply.code, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes != null && bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    /** One Authorization value, bearing an issued token or the anon key; duplicated credentials are refused. */
    private fun authorized(values: List<String>): Boolean = values.singleOrNull()?.takeIf { it.startsWith("Bearer ") }
        ?.substring(7)?.trim()?.let { it == anonKey || (accessTokens[it] ?: 0L) > System.currentTimeMillis() } == true

    private fun auth(path: String, grant: String?, body: JsonObject): Reply {
        val email = body.str("email") ?: ""
        val password = body.str("password") ?: ""
        val invalid = json(400, buildJsonObject { put("error", "invalid_grant"); put("error_description", "Invalid login credentials") })
        return when {
            path == "signup" -> when {
                email.isBlank() || password.isEmpty() -> json(400, message("Signup requires an email and a password"))
                email in users -> json(422, buildJsonObject { put("code", 422); put("error_code", "user_already_exists"); put("msg", "User already registered") })
                else -> {
                    val username = (body["data"] as? JsonObject)?.str("username") ?: ""
                    session(User(UUID.randomUUID().toString(), email, password, username).also { users[email] = it })
                }
            }
            path == "token" && grant == "password" ->
                users[email]?.takeIf { it.password == password }?.let { session(it) } ?: invalid
            path == "token" && grant == "refresh_token" -> {
                val uid = body.str("refresh_token")?.let { refreshTokens.remove(it) }
                users.values.firstOrNull { it.id == uid }?.let { session(it) }
                    ?: json(400, buildJsonObject { put("error", "invalid_grant"); put("error_description", "Invalid Refresh Token: Refresh Token Not Found") })
            }
            else -> json(404, message("Not found: auth/v1/$path"))
        }
    }

    private fun session(u: User): Reply {
        // Supabase issues signed JWT access tokens. These are opaque random hex strings that only
        // this server's token table recognises.
        val access = token()
        val refresh = token()
        accessTokens[access] = System.currentTimeMillis() + EXPIRES_IN * 1000L
        refreshTokens[refresh] = u.id
        return json(200, buildJsonObject {
            put("access_token", access); put("refresh_token", refresh)
            put("expires_in", EXPIRES_IN); put("token_type", "bearer")
            put("user", buildJsonObject {
                put("id", u.id); put("email", u.email)
                put("user_metadata", buildJsonObject { put("username", u.username) })
            })
        })
    }

    private fun rest(method: String, table: String, query: List<Pair<String, String>>, prefer: String, body: ByteArray): Reply {
        val rows = tables[table] ?: return json(404, pgError("42P01", "relation \"public.$table\" does not exist"))
        val params = query.toMap()
        val filters = query.filter { it.first !in setOf("select", "order", "limit") }
        // Only eq. and is.null are accepted here. PostgREST also supports operators such as gt,
        // lt, in and like, which this stub answers with 400.
        for ((_, v) in filters) if (!v.startsWith("eq.") && v != "is.null") return json(400, pgError("PGRST100", "unsupported filter: $v"))
        val matching = rows.values.filter { row -> filters.all { (col, v) -> if (v == "is.null") row.str(col) == null else row.str(col) == v.removePrefix("eq.") } }
        return when (method) {
            "GET" -> {
                var out = matching
                params["order"]?.split(',')?.reversed()?.forEach { spec ->
                    val col = spec.substringBefore('.')
                    val sign = if (spec.endsWith(".desc")) -1 else 1
                    out = out.sortedWith { a, b -> sign * compareCells(a.str(col), b.str(col)) }
                }
                params["limit"]?.toIntOrNull()?.let { out = out.take(it) }
                val cols = params["select"]?.takeIf { it != "*" }?.split(',')?.map { it.trim() }
                json(200, JsonArray(out.map { row -> if (cols == null) row else JsonObject(row.filterKeys { it in cols }) }))
            }
            "POST" -> {
                val sent = Json.parseToJsonElement(body.decodeToString())
                val list = if (sent is JsonArray) sent.map { it.jsonObject } else listOf(sent.jsonObject)
                val key = keys.getValue(table)
                val ids = list.map { it.str(key) ?: return json(400, pgError("23502", "null value in column \"$key\" violates not-null constraint")) }
                if (!prefer.contains("resolution=merge-duplicates") && ids.any { it in rows }) {
                    return json(409, pgError("23505", "duplicate key value violates unique constraint \"${table}_pkey\""))
                }
                list.zip(ids).forEach { (row, id) ->
                    val merged = (rows[id] ?: JsonObject(emptyMap())) + row
                    rows[id] = JsonObject(if (table == "app_users" && "created_at" !in merged) merged + ("created_at" to JsonPrimitive(Instant.now().toString())) else merged)
                }
                // The stub always answers 201 with no body. PostgREST returns the written rows
                // when the request's Prefer header asks for return=representation.
                Reply(201)
            }
            "DELETE" -> {
                rows.values.removeAll(matching.toSet())
                Reply(204)
            }
            else -> json(405, message("Method not allowed"))
        }
    }

    /** Numbers compare as numbers, other values as text; a null sorts after every value (Postgres' default). */
    private fun compareCells(a: String?, b: String?): Int = when {
        a == b -> 0
        a == null -> 1
        b == null -> -1
        a.toDoubleOrNull() != null && b.toDoubleOrNull() != null -> a.toDouble().compareTo(b.toDouble())
        else -> a.compareTo(b)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    private fun message(text: String) = buildJsonObject { put("message", text) }
    private fun pgError(code: String, text: String) = buildJsonObject { put("code", code); put("message", text) }
    private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray(), "application/json; charset=utf-8")
}
