/*
 * Declares the Retrofit endpoints for the Supabase REST tables: reads of daily entries,
 * transactions, attachments, app users and the admins row, plus upserts and deletes by id. The
 * query defaults add PostgREST filters, so reads skip rows whose deleted_at is set unless a caller
 * overrides them.
 */
package com.pribenex.sync

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SupabaseApi {
    /**
     * Query values reach PostgREST as written, so the user_id argument needs its operator, such as
     * eq. before the id, the same way deleted_at uses is.null.
     */
    @GET("rest/v1/daily_entries")
    suspend fun getEntries(
        @Query("user_id") userId: String,
        @Query("order") order: String = "entry_date.desc",
        @Query("deleted_at") deletedAt: String = "is.null",
        @Query("select") select: String = "*"
    ): List<JsonObject>

    @GET("rest/v1/transactions")
    suspend fun getTransactions(
        @Query("user_id") userId: String,
        @Query("order") order: String = "entry_date.desc",
        @Query("deleted_at") deletedAt: String = "is.null"
    ): List<JsonObject>

    @GET("rest/v1/attachments")
    suspend fun getAttachments(
        @Query("user_id") userId: String,
        @Query("deleted_at") deletedAt: String = "is.null"
    ): List<JsonObject>

    /**
     * The merge-duplicates preference makes this POST an upsert, so a row whose key already exists
     * is updated instead of rejected.
     */
    @POST("rest/v1/daily_entries")
    @Headers("Prefer: resolution=merge-duplicates")
    suspend fun upsertEntry(@Body body: JsonObject)

    @POST("rest/v1/users")
    @Headers("Prefer: resolution=merge-duplicates")
    suspend fun upsertUser(@Body body: JsonObject)

    @POST("rest/v1/app_users")
    @Headers("Prefer: resolution=merge-duplicates")
    suspend fun upsertAppUser(@Body body: JsonObject)

    /**
     * Returns at most 1000 rows, newest created_at first, and the query itself has no user filter.
     */
    @GET("rest/v1/app_users")
    suspend fun getAppUsers(
        @Query("order") order: String = "created_at.desc",
        @Query("limit") limit: Int = 1000
    ): List<JsonObject>

    @GET("rest/v1/admins")
    suspend fun getAdminSelf(
        @Query("user_id") userId: String,
        @Query("select") select: String = "user_id"
    ): List<JsonObject>

    @POST("rest/v1/transactions")
    @Headers("Prefer: resolution=merge-duplicates")
    suspend fun upsertTransaction(@Body body: JsonObject)

    @POST("rest/v1/attachments")
    @Headers("Prefer: resolution=merge-duplicates")
    suspend fun upsertAttachment(@Body body: JsonObject)

    /**
     * Deletes return the raw Response, so callers check the status code instead of catching an
     * exception on an HTTP error.
     */
    @DELETE("rest/v1/daily_entries")
    suspend fun deleteEntry(@Query("id") id: String): Response<Unit>

    @DELETE("rest/v1/transactions")
    suspend fun deleteTransaction(@Query("id") id: String): Response<Unit>

    @DELETE("rest/v1/attachments")
    suspend fun deleteAttachment(@Query("id") id: String): Response<Unit>
}
