/*
 * Declares the Room database over four entity tables at schema version 3, exposes one DAO per
 * table and uses RoomConverters for date and time fields. The migrations step an older file
 * forward one column at a time, so a version-1 database runs both in order.
 */
package com.pribenex.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.CategoryEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity

@Database(
    entities = [DailyEntryEntity::class, TransactionEntity::class, CategoryEntity::class, AttachmentEntity::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(RoomConverters::class)
abstract class PribeNexDatabase : RoomDatabase() {
    abstract fun dailyEntryDao(): DailyEntryDao
    abstract fun transactionDao(): TransactionDao
    abstract fun categoryDao(): CategoryDao
    abstract fun attachmentDao(): AttachmentDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get 0, so older transactions read as not trip.
                db.execSQL("ALTER TABLE transactions ADD COLUMN is_trip INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable, so existing categories read back with a null groupName.
                db.execSQL("ALTER TABLE categories ADD COLUMN groupName TEXT DEFAULT NULL")
            }
        }
    }
}
