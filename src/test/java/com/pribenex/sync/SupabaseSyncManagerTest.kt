/*
 * Runs the App's SupabaseSyncManager end to end against the in-process SupabaseStandIn server.
 * @Before starts the server and signs up a fresh random phone through AuthManager. Every row id is
 * suffixed with that user id, so tests never share rows in the server's memory. The tests push,
 * pull, back up pending rows, upload a photo and check the admin flag. They verify both the local
 * Room rows and what the server holds, through SupabaseStandIn.rows.
 */
package com.pribenex.sync

import android.net.Uri
import com.pribenex.App
import com.pribenex.R
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.stubs.SupabaseStandIn
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The App's SupabaseSyncManager against the Supabase stand-in, signed in through AuthManager. */
@RunWith(RobolectricTestRunner::class)
class SupabaseSyncManagerTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The !! makes a test fail at once if the App has no sync manager.
     */
    private val sync get() = app.syncManager!!
    private lateinit var uid: String
    private val day = LocalDate.of(2025, 1, 2)

    @Before
    fun signIn() = runBlocking {
        SupabaseStandIn.start(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon_key))
        assertTrue(AuthManager.signInOrSignUp("tester", "137" + Random.nextInt(10_000_000, 99_999_999)).ok)
        uid = AuthManager.userId
    }

    private val entry by lazy { DailyEntryEntity(id = "e-$uid", userId = uid, entryDate = day, diaryText = "晴") }
    private fun tx(id: String, syncState: String = "pending") = TransactionEntity(
        id = "$id-$uid", userId = uid, dailyEntryId = "e-$uid", entryDate = day,
        occurredAt = Instant.parse("2025-01-02T03:04:05.123Z"), amountMinor = 1250, direction = "expense",
        categoryId = "food", note = "午饭", syncState = syncState,
    )
    /**
     * The default bytes start with FF D8, the JPEG start marker, followed by 3000 random bytes.
     * Passing null leaves the file unwritten, which gives an attachment whose file is missing.
     */
    private fun photo(name: String, bytes: ByteArray? = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + Random.nextBytes(3000)) =
        AttachmentEntity(
            id = "$name-$uid", userId = uid, ownerType = "transaction", ownerId = "t1-$uid",
            localUri = Uri.fromFile(File(app.filesDir, "$name.jpg").apply { bytes?.let { writeBytes(it) } }).toString(),
        )

    @Test
    fun pushedRowsComeBackIntoAnEmptyDatabaseWithoutOverwritingPendingEdits() = runBlocking {
        val att = photo("p1")
        val bytes = File(Uri.parse(att.localUri).path!!).readBytes()
        assertTrue(sync.pushDailyEntry(entry))
        assertTrue(sync.pushTransaction(tx("t1")))
        assertTrue(sync.pushTransaction(tx("gone").copy(deletedAt = Instant.now())))
        // The photo is sent as base64 inside the attachment row, and is later rebuilt from that
        // data.
        assertTrue(sync.pushAttachmentWithPhoto(att, sync.encodePhotoToBase64(att.localUri!!)!!))

        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO; the server
        // keeps everything that was pushed.
        withContext(Dispatchers.IO) { app.db.clearAllTables() }
        val localEdit = tx("t1").copy(note = "本地修改")
        app.db.transactionDao().upsert(localEdit)
        // Before the pull, the database holds only a pending local edit of t1 and an unsent
        // transaction, "new", which also sits in SharedStore.
        val unsaved = tx("new").also { app.db.transactionDao().upsert(it); SharedStore.addTransaction(it) }
        val pulled = sync.pullAll(uid)

        // The entry comes back with its original createdAt and is stored as synced.
        assertEquals(listOf(entry.createdAt), pulled.entries.map { it.createdAt })
        assertEquals("synced", app.db.dailyEntryDao().getById("e-$uid")!!.syncState)
        // The pending local edit wins over the server's t1, and the soft-deleted "gone" is not
        // brought back.
        assertEquals(listOf(localEdit), pulled.transactions)
        assertEquals(localEdit, app.db.transactionDao().getById(localEdit.id))
        val restored = app.db.attachmentDao().getAll().single()
        // The attachment is rebuilt from its base64 data as a new local file with the original
        // bytes and no storagePath; SharedStore must match that file.
        assertNull(restored.storagePath)
        assertArrayEquals(bytes, File(Uri.parse(restored.localUri).path!!).readBytes())
        assertEquals(restored.localUri to null, SharedStore.attachments.single().let { it.localUri to it.storagePath })
        // A pull must keep SharedStore rows that the server never received.
        assertTrue(SharedStore.transactions.any { it.id == unsaved.id })
    }

    @Test
    fun backupIncrementalPushesOnlyPendingRowsAndCountsFailures() = runBlocking {
        val dao = app.db
        dao.dailyEntryDao().upsert(entry)
        dao.transactionDao().upsert(tx("t1"))
        dao.transactionDao().upsert(tx("t0", syncState = "synced"))
        dao.attachmentDao().upsert(photo("p1"))
        dao.attachmentDao().upsert(photo("meta").copy(localUri = null))
        dao.attachmentDao().upsert(photo("lost", bytes = null))

        val r = sync.backupIncremental(uid)

        // t0 is already synced, so it is skipped. The pending entry, t1, p1 (with its photo) and
        // meta (metadata only) are sent. The missing "lost" file is the one error.
        assertEquals(SupabaseSyncManager.IncrementalResult(1, 1, 2, skippedAlreadyBackedUp = 1, errors = 1), r)
        assertEquals(listOf("t1-$uid"), SupabaseStandIn.rows("transactions", "user_id" to "eq.$uid").map { it["id"]!!.jsonPrimitive.content })
        assertEquals("synced", dao.dailyEntryDao().getById("e-$uid")!!.syncState)
        val atts = SupabaseStandIn.rows("attachments", "user_id" to "eq.$uid").associateBy { it["id"]!!.jsonPrimitive.content }
        assertEquals(setOf("p1-$uid", "meta-$uid"), atts.keys)
        // Only an attachment with a readable file carries base64_data; meta has no localUri, so it
        // goes up as metadata alone.
        assertTrue(atts.getValue("p1-$uid").containsKey("base64_data") && !atts.getValue("meta-$uid").containsKey("base64_data"))
        // The failed attachment stays queued for the next backup, while the sent ones leave the
        // pending list.
        assertEquals(listOf("lost-$uid"), dao.attachmentDao().findPendingUploads().map { it.id })
    }

    @Test
    fun uploadPhotoStoresTheFileAtItsPublicUrl() = runBlocking {
        val file = File(Uri.parse(photo("up").localUri).path!!)
        val url = sync.uploadPhoto(Uri.fromFile(file).toString(), uid)!!
        // The file is read back over plain HTTP without a token, byte for byte.
        assertArrayEquals(file.readBytes(), withContext(Dispatchers.IO) { URL(url).readBytes() })
    }

    @Test
    fun deleteTransactionRemovesTheServerRow() = runBlocking {
        assertTrue(sync.pushTransaction(tx("t1")))
        assertEquals(1, SupabaseStandIn.rows("transactions", "id" to "eq.t1-$uid").size)
        assertTrue(sync.deleteTransaction("t1-$uid"))
        assertEquals(0, SupabaseStandIn.rows("transactions", "id" to "eq.t1-$uid").size)
    }

    @Test
    fun adminCheckReadsTheAdminsTable() = runBlocking {
        SupabaseStandIn.insert("admins", buildJsonObject { put("user_id", uid) })
        app.refreshAdminStatus()
        // isAdmin is a flow. Waiting for its first true value, with a 5-second limit, fails the
        // test instead of hanging if the admins row is never seen.
        withTimeout(5_000) { app.isAdmin().first { it } }
        // first returns a Boolean, but runBlocking's last expression sets the method's return
        // type, and JUnit needs the test method to return Unit.
        Unit
    }
}
