/*
 * Saves quick records as transactions tied to a per-day entry, and tracks whether a day is a trip.
 * saveQuickRecord parses the input text, finds or creates the day's entry, then upserts a
 * transaction marked "pending" for sync. The trip flag lives on both the day entry and its
 * transactions, so setDayTrip writes both and isDayTrip reads both.
 */
package com.pribenex.data.repository

import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.core.tags.TagParser
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class DefaultQuickRecordRepository(
    private val dailyEntryDao: DailyEntryDao,
    private val transactionDao: TransactionDao,
) : QuickRecordRepository {

    override suspend fun saveQuickRecord(input: QuickRecordInput): TransactionEntity {
        val amountMinor = MoneyMinorUnit.parseDecimalToMinor(input.amountText)
        // The parsed tags are stored as one string joined with ", ", so a parsed list of work and
        // food becomes "work, food".
        val parsedTags = TagParser.parse(input.tagsText)
        val entry = getDailyEntryOrCreate(input.userId, input.entryDate)
        // One instant is shared so createdAt and updatedAt match on a new record; an edited one
        // keeps its createdAt.
        val now = Instant.now()
        // With no transactionId, a new random id makes this an insert. With an id, the upsert
        // replaces that row and keeps its stored createdAt. If no row with that id exists,
        // createdAt falls back to now.
        val transaction = TransactionEntity(
            id = input.transactionId ?: UUID.randomUUID().toString(),
            userId = input.userId,
            dailyEntryId = entry.id,
            entryDate = input.entryDate,
            occurredAt = input.occurredAt,
            amountMinor = amountMinor,
            direction = input.direction,
            categoryId = input.categoryId,
            reimbursementStatus = input.reimbursementStatus,
            city = input.city,
            place = input.place,
            project = input.project,
            people = input.people,
            tags = parsedTags.joinToString(", "),
            mood = input.mood,
            note = input.note,
            isTrip = input.isTrip,
            createdAt = input.transactionId?.let { transactionDao.getById(it)?.createdAt } ?: now,
            updatedAt = now,
            syncState = "pending",
        )
        transactionDao.upsert(transaction)
        return transaction
    }

    // Returns the first non-deleted entry for the date, creating and storing a new one if none exists.
    override suspend fun getDailyEntryOrCreate(userId: String, date: LocalDate): DailyEntryEntity =
        dailyEntryDao.getAll(userId)
            .firstOrNull { it.entryDate == date && it.deletedAt == null }
            ?: DailyEntryEntity(
                id = UUID.randomUUID().toString(),
                userId = userId,
                entryDate = date,
                syncState = "pending",
            ).also { dailyEntryDao.upsert(it) }

    /**
     * The same instant stamps the day entry and every transaction for that user and date, so both
     * carry one update time.
     */
    override suspend fun setDayTrip(userId: String, date: LocalDate, isTrip: Boolean) {
        val now = Instant.now()
        // This ensures an entry row exists before its trip flag is updated.
        val entry = getDailyEntryOrCreate(userId, date)
        dailyEntryDao.updateTrip(entry.id, isTrip, now)
        transactionDao.updateTripByDate(userId, date, isTrip, now)
    }

    // A day counts as a trip if its entry is flagged or any of its transactions is.
    override suspend fun isDayTrip(userId: String, date: LocalDate): Boolean =
        dailyEntryDao.getByDate(userId, date)?.takeUnless { it.deletedAt != null }?.isTrip == true ||
            transactionDao.countTripByDate(userId, date) > 0
}
