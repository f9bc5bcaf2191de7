/*
 * Checks the history DAO's filtered and search queries directly against the database. It also
 * holds waitUntil, the polling helper both test classes use to wait for work that finishes later.
 */
package com.ralmelin.qrtools.ui.viewmodel

import com.ralmelin.qrtools.data.db.HistoryEntity
import com.ralmelin.qrtools.data.db.QRDatabase
import com.ralmelin.qrtools.data.model.QRItemType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QRViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao = QRDatabase.getInstance(app).historyDao()

    @Before
    fun emptyHistory() = runBlocking { dao.clearAll() }

    @Test
    fun daoFiltersAndSearches() = runBlocking {
        // insert returns the new row's id, which the assertions compare against.
        suspend fun insert(raw: String, title: String, scanned: Boolean, favorite: Boolean = false) =
            dao.insert(HistoryEntity(rawContent = raw, type = QRItemType.TEXT, title = title, subtitle = "", isScanned = scanned, isFavorite = favorite))
        val scanned = insert("tel:123", "123", true)
        val created = insert("hello world", "Greeting", false)
        val favorite = insert("x", "Fav", true, favorite = true)
        // Scanned rows come back with the later insert first, and favourites are included in the
        // scanned list.
        assertEquals(listOf(favorite, scanned), dao.getScanned().first().map { it.id })
        assertEquals(listOf(created), dao.getCreated().first().map { it.id })
        assertEquals(listOf(favorite), dao.getFavorites().first().map { it.id })
        // Search matches a fragment inside the raw content, and "greet" matches the title
        // "Greeting" despite its capital G.
        assertEquals(listOf(created), dao.search("o wor").first().map { it.id })
        assertEquals(listOf(created), dao.search("greet").first().map { it.id })
    }
}

/** Runs the main thread's work until the condition holds. */
fun waitUntil(idle: () -> Unit, condition: () -> Boolean) {
    // Each round pumps the main thread before checking. That gives at most 500 checks with 10 ms
    // sleeps between them, about five seconds plus idle time, before the helper fails with an
    // AssertionError.
    repeat(500) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
