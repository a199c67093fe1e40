/*
 * Sets up one shared Supabase client: an OkHttp client and a Retrofit SupabaseApi, both created
 * lazily on first use, plus a direct storage upload. init must run before api is first read,
 * because the base URL is taken only once when api is created, and a later init does not change
 * it. The interceptor and uploadFile read url, key and the access token on every request, so those
 * later values do apply there.
 */
package com.pribenex.sync

import com.pribenex.auth.AuthManager
import com.pribenex.util.AppLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object SupabaseProvider {
    /**
     * Unknown response fields are skipped rather than failing decoding, and default-valued
     * properties are still written into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * A single client is built on the first use of api or uploadFile, so both share the same
     * timeouts and interceptor.
     */
    private val client by lazy { buildOkHttpClient { buildClient() } }

    var url: String = ""
        private set
    var key: String = ""
        private set

    val api: SupabaseApi by lazy {
        Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SupabaseApi::class.java)
    }

    fun init(supabaseUrl: String, supabaseKey: String) {
        url = supabaseUrl.trimEnd('/') + "/"
        key = supabaseKey
    }

    /**
     * Writes get the longest timeout, since uploads send whole file bodies.
     */
    private fun OkHttpClient.Builder.buildClient() = this
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val req = try {
                val token = AuthManager.accessToken
                // Without a user access token, the API key itself is sent as bearer token. header()
                // replaces the values a request such as uploadFile already set, so each goes once.
                val effectiveToken = token.ifBlank { key }
                chain.request().newBuilder()
                    .header("apikey", key)
                    .header("Authorization", "Bearer $effectiveToken")
                    .build()
            } catch (e: Exception) {
                // If reading the token fails, the request goes out without the apikey and
                // Authorization headers. A network error from proceed reaches the caller as it is.
                AppLog.e("Supabase", "Interceptor error: ${e.message}")
                chain.request()
            }
            chain.proceed(req)
        })
        .build()

    private fun buildOkHttpClient(block: OkHttpClient.Builder.() -> OkHttpClient) =
        OkHttpClient.Builder().block()

    suspend fun uploadFile(
        bucket: String,
        path: String,
        fileBytes: ByteArray,
        contentType: String
    ): String? = withContext(Dispatchers.IO) {
        try {
            // url already ends in "/", so the storage path joins without a double slash. bucket
            // and path are inserted as given.
            val uploadUrl = "${url}storage/v1/object/$bucket/$path"
            val requestBody = fileBytes.toRequestBody(contentType.toMediaType())
            val request = Request.Builder()
                .url(uploadUrl)
                .header("apikey", key)
                .header("Authorization", "Bearer ${AuthManager.accessToken.ifBlank { key }}")
                .post(requestBody)
                .build()

            // execute blocks the thread, which is why the call runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val publicUrl = "${url}storage/v1/object/public/$bucket/$path"
                AppLog.i("Supabase", "Upload OK: $publicUrl")
                response.close()
                publicUrl
            } else {
                // At most 300 characters of the error body are logged. If reading the body fails,
                // the HTTP status message is logged instead.
                val body = try { response.body?.string()?.take(300) } catch (_: Exception) { null }
                AppLog.e("Supabase", "Upload HTTP ${response.code}: ${body ?: response.message}")
                response.close()
                null
            }
        } catch (e: Exception) {
            // Any failure, including network errors, yields null rather than throwing.
            AppLog.e("Supabase", "Upload error: ${e.message}", e)
            null
        }
    }
}
