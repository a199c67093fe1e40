package com.pribenex

import android.content.Intent
import android.graphics.Bitmap
import com.pribenex.auth.AuthManager
import com.pribenex.stubs.SupabaseStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, sign-in and quick record through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest : AppFlow() {
    @Test
    fun newUserSignsUpLandsOnHomeAndIsListed() {
        assertTrue(shows("进入"))
        signIn("alice")
        assertTrue(listOf("home", "moments", "review").all { shows(it) })
        // The app_users row arrives from background work, so the test polls for it before reading
        // the username.
        waitFor { SupabaseStandIn.rows("app_users", "user_id" to "eq.$uid").isNotEmpty() }
        assertEquals("alice", SupabaseStandIn.rows("app_users", "user_id" to "eq.$uid").single()["username"]!!.jsonPrimitive.content)
    }

    @Test
    fun wrongUsernameForKnownPhoneShowsError() {
        val phone = newPhone()
        // Signing up and logging out directly through AuthManager registers the phone while the
        // login screen stays open.
        assertTrue(runBlocking { AuthManager.signUp("alice", phone) }.ok)
        AuthManager.logout()
        type("用户名", "bob")
        type("手机号", phone)
        click("进入")
        waitFor { shows("用户名或手机号不正确") }
    }

    @Test
    fun expenseIsStoredOpensMomentsAndReachesTheCloud() {
        signIn()
        type("amount", "12.50")
        click("午餐")
        type("备注…", "面条")
        click("保存")
        waitFor { shows("时光轴") }
        val tx = runBlocking { app.db.transactionDao().getAll(uid) }.single()
        // 12.50 is stored as 1250 minor units.
        assertEquals(1250L, tx.amountMinor)
        assertEquals("午餐" to "面条", tx.categoryId to tx.note)
        assertNotNull(runBlocking { app.db.dailyEntryDao().getById(tx.dailyEntryId) })
        waitFor { SupabaseStandIn.rows("transactions", "id" to "eq.${tx.id}").isNotEmpty() }
        assertEquals(1, SupabaseStandIn.rows("daily_entries", "id" to "eq.${tx.dailyEntryId}").size)
    }

    @Test
    fun noteAloneSavesTheDiaryRecord() {
        signIn()
        // With an empty form the save button starts disabled; a note alone enables it, and the
        // record is saved with amount 0 under the 日记 category.
        assertFalse(enabled("保存"))
        type("备注…", "今天很开心")
        click("保存")
        waitFor { shows("时光轴") }
        val tx = runBlocking { app.db.transactionDao().getAll(uid) }.single()
        assertEquals(Triple(0L, "日记", "今天很开心"), Triple(tx.amountMinor, tx.categoryId, tx.note))
    }

    @Test
    fun customCategoryAndGalleryPhotoAreKeptWithTheRecord() {
        signIn()
        click("筛选 / 新增分类")
        // The typed name becomes a custom category once a group, here 交通, is chosen and 添加 is
        // tapped; the test later expects that group on the stored category.
        type("输入关键词，或直接输入自定义分类名", "早茶")
        click("交通")
        click("添加")
        // A small 40×30 PNG in the cache dir is handed back as the gallery pick.
        val image = File(app.cacheDir, "pic.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        click("照片")
        click("相册")
        answerPicker(Intent.ACTION_GET_CONTENT, image)
        waitFor { shows("照片 1") }
        click("关闭")
        type("amount", "33")
        click("保存")
        waitFor { shows("时光轴") }
        val tx = runBlocking { app.db.transactionDao().getAll(uid) }.single()
        assertEquals("早茶", tx.categoryId)
        assertEquals("交通", runBlocking { app.db.categoryDao().findAll() }.single { it.name == "早茶" }.groupName)
        assertEquals(listOf(tx.id), runBlocking { app.db.attachmentDao().getAll() }.map { it.ownerId })
        // The attachment's cloud row counts only once it holds a base64_data field.
        waitFor { SupabaseStandIn.rows("attachments", "owner_id" to "eq.${tx.id}").singleOrNull()?.containsKey("base64_data") == true }
    }
}
