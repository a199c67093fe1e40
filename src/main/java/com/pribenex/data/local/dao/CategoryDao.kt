/*
 * Queries and updates categories per user, split by a direction text value. Deletion is soft: each
 * softDelete query stamps deleted_at and sets sync_state to 'pending' instead of removing the row.
 * Observe and list queries hide those rows, but findBySyncState does not, so a pending deletion is
 * returned alongside pending edits.
 */
package com.pribenex.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pribenex.data.local.entity.CategoryEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories WHERE userId = :userId AND deleted_at IS NULL ORDER BY direction ASC, sort_order ASC, created_at ASC")
    fun observeByUser(userId: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE userId = :userId AND deleted_at IS NULL AND direction = :direction ORDER BY sort_order ASC, created_at ASC")
    fun observeByDirection(userId: String, direction: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE deleted_at IS NULL ORDER BY direction ASC, sort_order ASC, created_at ASC")
    suspend fun findAll(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE sync_state = :syncState ORDER BY updated_at ASC")
    suspend fun findBySyncState(syncState: String): List<CategoryEntity>

    /**
     * REPLACE removes any row with the same id and inserts the new one, so every column takes the
     * passed value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(category: CategoryEntity)

    @Query("UPDATE categories SET sync_state = :syncState, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateSyncState(id: String, syncState: String, updatedAt: Instant)

    @Query("UPDATE categories SET deleted_at = :deletedAt, sync_state = 'pending', updated_at = :updatedAt WHERE id = :id")
    suspend fun softDeleteById(id: String, deletedAt: Instant, updatedAt: Instant)

    /**
     * Matches every income row of the user, including ones already deleted, whose deleted_at is
     * overwritten.
     */
    @Query("UPDATE categories SET deleted_at = :deletedAt, sync_state = 'pending', updated_at = :updatedAt WHERE userId = :userId AND direction = 'income'")
    suspend fun softDeleteIncome(userId: String, deletedAt: Instant, updatedAt: Instant)

    /**
     * Matches by name in any direction.
     */
    @Query("UPDATE categories SET deleted_at = :deletedAt, sync_state = 'pending', updated_at = :updatedAt WHERE userId = :userId AND name = :name")
    suspend fun softDeleteByName(userId: String, name: String, deletedAt: Instant, updatedAt: Instant)

    /**
     * Returns the number of rows changed and also moves soft-deleted rows.
     */
    @Query("UPDATE categories SET userId = :newUserId WHERE userId = :oldUserId")
    suspend fun migrateUserId(oldUserId: String, newUserId: String): Int
}
