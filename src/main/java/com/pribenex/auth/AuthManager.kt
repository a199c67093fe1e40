/*
 * Signs users up or in against an auth server's REST endpoints, using an email built from the
 * phone number and a password computed from username and phone, then keeps the session in
 * SharedPreferences. init must run before any session read or write: every getter and save goes
 * through the nullable prefs, so until init they return empty strings and writes do nothing.
 * configure supplies the base URL and key that post attaches to every request. signInOrSignUp
 * calls signIn, then signUp, and both reach saveSession on success; ensureFreshToken later reads
 * the stored expiry and calls refreshSession, which rewrites the same keys.
 */
package com.pribenex.auth

import android.content.Context
import android.content.SharedPreferences
import com.pribenex.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Supabase 认证管理器
 *
 *   - 通过 /auth/v1/signup 和 /auth/v1/token 注册、登录
 *   - 用 email-shim：phone@域名
 *   - 成功后把会话存到 SharedPreferences
 *   - 支持 refresh_token 续期和过期前检查
 */
object AuthManager {

    private const val PREFS = "auth_session"
    private const val KEY_UID = "uid"
    private const val KEY_USERNAME = "username"
    private const val KEY_PHONE = "phone"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXPIRES_AT = "expires_at"
    /**
     * emailFor appends this domain, so changing it changes every derived email and existing
     * accounts would no longer match on sign-in.
     */
    private const val EMAIL_DOMAIN = "users.example"
    /**
     * derivePassword mixes this prefix into every password, so altering it means previously
     * registered users can no longer sign in.
     */
    private const val SALT = "YOUR_PASSWORD_SALT"

    /**
     * Only signUp sets alreadyRegistered, which lets signInOrSignUp tell a username/phone mismatch
     * apart from other failures; error carries a user-facing message.
     */
    data class AuthResult(
        val ok: Boolean,
        val error: String? = null,
        val alreadyRegistered: Boolean = false,
    )

    private var prefs: SharedPreferences? = null
    /**
     * configure stores this without a trailing slash so post can join it to a path with one slash;
     * refreshSession refuses to run while it is empty.
     */
    internal var baseUrl: String = ""
    internal var anonKey: String = ""

    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun configure(supabaseUrl: String, supabaseKey: String) {
        baseUrl = supabaseUrl.trimEnd('/')
        anonKey = supabaseKey
        AppLog.i("Auth", "AuthManager 已配置: ${baseUrl.take(40)}")
    }

    // ========== Session State ==========

    val userId: String get() = prefs?.getString(KEY_UID, "") ?: ""
    val username: String get() = prefs?.getString(KEY_USERNAME, "") ?: ""
    val phone: String get() = prefs?.getString(KEY_PHONE, "") ?: ""
    val accessToken: String get() = prefs?.getString(KEY_ACCESS, "") ?: ""
    private val refreshToken: String get() = prefs?.getString(KEY_REFRESH, "") ?: ""
    /**
     * A session counts as present once a uid and refresh token are stored, even if the access
     * token has expired, because refreshSession can renew it.
     */
    val hasSession: Boolean get() = userId.isNotEmpty() && refreshToken.isNotEmpty()

    /**
     * 检查 token 是否快过期（300秒内则需要刷新）
     */
    fun isTokenExpiring(): Boolean {
        // saveSession stores the expiry as absolute epoch seconds; 0 means nothing was stored and
        // is treated as not expiring.
        val exp = prefs?.getLong(KEY_EXPIRES_AT, 0L) ?: 0L
        if (exp <= 0L) return false
        val nowSec = System.currentTimeMillis() / 1000
        // Example: expiry 1000 and now 800 gives 200 < 300, so a refresh is due; an expiry already
        // past gives a negative difference and also counts.
        return exp - nowSec < 300
    }

    fun logout() {
        // Every stored key is removed, including both tokens, so hasSession becomes false.
        prefs?.edit()?.clear()?.apply()
        AppLog.i("Auth", "已退出登录")
    }

    // ========== Password Formula ==========
    //
    // SALT:username(小写):phone → sha256 → hex
    // 用途：客户端本地重算密码

    private fun derivePassword(username: String, phone: String): String {
        // The username is trimmed and lowercased but the phone is only trimmed, so "Bob " and
        // "bob" give the same password while phone formatting must match exactly.
        val u = username.trim().lowercase()
        val raw = "$SALT:$u:${phone.trim()}"
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(raw.toByteArray())
        // Negative bytes are formatted as unsigned values, so each byte gives exactly two hex
        // digits and the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Email-shim：email = phone@EMAIL_DOMAIN
     * 用手机号做 email 主体。
     */
    private fun emailFor(phone: String): String = "${phone.trim()}@$EMAIL_DOMAIN"

    // ========== HTTP ==========

    private suspend fun post(path: String, body: JsonObject): Pair<Int, JsonObject> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/$path")
                .header("apikey", anonKey)
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // A body that is not a JSON object is wrapped under "raw", cut to 300 chars,
                    // so callers always get an object and key lookups just return null.
                    val obj = try { json.parseToJsonElement(text).jsonObject }
                              catch (_: Exception) { buildJsonObject { put("raw", text.take(300)) } }
                    resp.code to obj
                }
            } catch (e: Exception) {
                // Transport failures become code -1 with a msg field; signUp and signIn check for
                // -1 first and return that msg as the error.
                AppLog.e("Auth", "网络错误: ${e.message}")
                -1 to buildJsonObject { put("msg", "网络连接失败，请检查网络后重试") }
            }
        }

    // ========== Register / Login / Smart Dispatch ==========

    /** 注册 */
    suspend fun signUp(username: String, phone: String): AuthResult {
        val body = buildJsonObject {
            put("email", emailFor(phone))
            put("password", derivePassword(username, phone))
            // The username goes into user metadata, and saveSession later prefers that value over
            // the typed name.
            put("data", buildJsonObject { put("username", username.trim()) })
        }
        val (code, resp) = post("auth/v1/signup", body)
        if (code == -1) return AuthResult(false, resp["msg"]?.jsonPrimitive?.contentOrNull)
        val token = resp["access_token"]?.jsonPrimitive?.contentOrNull
        // Success needs both a 2xx status and an access token; a 2xx without a token falls through
        // to the checks below.
        if (code in 200..299 && token != null) {
            saveSession(resp, username, phone)
            AppLog.i("Auth", "注册成功: $username ($phone)")
            return AuthResult(true)
        }
        val msg = resp["msg"]?.jsonPrimitive?.contentOrNull ?: ""
        val errCode = resp["error_code"]?.jsonPrimitive?.contentOrNull ?: ""
        // A rate limit is detected by status 429, by the error_code text, or by the message text.
        val rateLimited = code == 429 || errCode.contains("rate_limit") ||
                msg.contains("rate limit", ignoreCase = true)
        if (rateLimited) return AuthResult(false, "注册服务繁忙，请稍等 1-2 分钟再试")
        // 已注册：提示里含 "already"，或 identities 为空数组
        val already = msg.contains("already", ignoreCase = true) ||
                (resp["identities"] as? JsonArray)?.isEmpty() == true
        if (already) return AuthResult(false, "该手机号已注册过，请直接登录", alreadyRegistered = true)
        // 服务端开了「邮箱确认」强制流程：signup 返回 identities 但没 access_token
        if (token == null && resp["identities"] != null) {
            // This is reached only when identities is present, non-empty and no token came back.
            return AuthResult(false, "注册未完成：服务端开启了邮箱验证，请联系管理员处理")
        }
        return AuthResult(false, msg.ifBlank { "注册失败（错误码 $code）" })
    }

    /**
     * 登录
     *
     *   1. 本地重算密码
     *   2. POST /auth/v1/token?grant_type=password
     *   3. 成功后把 access_token 和 user.id 存到 SharedPreferences
     */
    suspend fun signIn(username: String, phone: String): AuthResult {
        val body = buildJsonObject {
            put("email", emailFor(phone))
            put("password", derivePassword(username, phone))
        }
        val (code, resp) = post("auth/v1/token?grant_type=password", body)
        if (code == -1) return AuthResult(false, resp["msg"]?.jsonPrimitive?.contentOrNull)
        val token = resp["access_token"]?.jsonPrimitive?.contentOrNull
        if (code in 200..299 && token != null) {
            saveSession(resp, username, phone)
            AppLog.i("Auth", "登录成功: $username ($phone)")
            return AuthResult(true)
        }
        // error_description is preferred over msg when both exist.
        val msg = resp["error_description"]?.jsonPrimitive?.contentOrNull
            ?: resp["msg"]?.jsonPrimitive?.contentOrNull ?: ""
        if (code == 429 || msg.contains("rate limit", ignoreCase = true)) {
            return AuthResult(false, "操作过于频繁，请稍等片刻再试")
        }
        // 凭据不匹配：提示核对用户名和手机号
        if (msg.contains("Invalid login credentials", ignoreCase = true) ||
            msg.contains("invalid_grant", ignoreCase = true)) {
            return AuthResult(false, "用户名或手机号不正确，请核对后重试")
        }
        return AuthResult(false, msg.ifBlank { "登录失败（错误码 $code）" })
    }

    /**
     * 智能分发：同时支持注册与登录
     *
     *   1. 先登录，成功 → 返回（老用户路径）
     *   2. 登录失败 → 注册，成功 → 返回（新手机号路径）
     *   3. 注册也失败且提示"已注册" → 提示用户名或手机号不正确
     */
    suspend fun signInOrSignUp(username: String, phone: String): AuthResult {
        // Login runs first so that existing users never reach the signup endpoint.
        val login = signIn(username, phone)
        if (login.ok) return login
        // Any failed login, including a network or rate-limit failure, leads to a signup attempt.
        val reg = signUp(username, phone)
        if (reg.ok) return reg
        // 已注册但登录失败：说明输入的用户名与手机号不匹配
        if (reg.alreadyRegistered) {
            // The password depends on both fields, so a phone registered under another username
            // fails login and then reports already registered here.
            return AuthResult(false, "用户名或手机号不正确，请核对后重试")
        }
        return reg
    }

    // ========== Refresh Token ==========

    /**
     * 刷新会话：用 refresh_token 换取新会话
     */
    suspend fun refreshSession(): Boolean {
        val rt = refreshToken
        if (rt.isEmpty() || baseUrl.isEmpty()) return false
        val body = buildJsonObject { put("refresh_token", rt) }
        val (code, resp) = post("auth/v1/token?grant_type=refresh_token", body)
        // On failure the old stored session is left as is, so hasSession stays true.
        if (code !in 200..299) {
            AppLog.w("Auth", "刷新会话失败: $code")
            return false
        }
        // The username and phone are read back from storage so the rewrite keeps them.
        saveSession(resp, username, phone)
        AppLog.i("Auth", "会话已续期")
        return true
    }

    /** 确保 token 有效：快过期则先刷新 */
    suspend fun ensureFreshToken(): Boolean {
        if (!hasSession) return false
        // Returns true without a network call while a token is stored and more than 300 s remain.
        if (!isTokenExpiring() && accessToken.isNotEmpty()) return true
        return refreshSession()
    }

    // ========== helpers ==========

    /**
     * 存会话：uid、用户名、手机号、token 和过期时间
     */
    private fun saveSession(resp: JsonObject, usernameInput: String, phone: String) {
        // Without an access token nothing is written, so a refresh response missing one leaves the
        // old session in place.
        val access = resp["access_token"]?.jsonPrimitive?.contentOrNull ?: return
        // A missing refresh_token is stored as empty, which makes hasSession false afterwards.
        val refresh = resp["refresh_token"]?.jsonPrimitive?.contentOrNull ?: ""
        // If expires_in is missing or not numeric, one hour is assumed.
        val expiresIn = resp["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L
        val user = resp["user"] as? JsonObject
        // A missing user id is stored as empty, which also makes hasSession false.
        val id = user?.get("id")?.jsonPrimitive?.contentOrNull ?: ""
        val uname = user?.get("user_metadata")?.jsonObject
            ?.get("username")?.jsonPrimitive?.contentOrNull ?: usernameInput.trim()
        prefs?.edit()
            ?.putString(KEY_UID, id)
            ?.putString(KEY_USERNAME, uname)
            ?.putString(KEY_PHONE, phone.trim())
            ?.putString(KEY_ACCESS, access)
            ?.putString(KEY_REFRESH, refresh)
            ?.putLong(KEY_EXPIRES_AT, System.currentTimeMillis() / 1000 + expiresIn)
            ?.apply()
        AppLog.i("Auth", "会话已保存: uid=$id, username=$uname")
    }
}
