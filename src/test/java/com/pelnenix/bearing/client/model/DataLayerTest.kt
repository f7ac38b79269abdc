/*
 * Checks the SyncObject storage helpers against the database of the event selected through
 * PreferencesHelper. It covers the String.enabled feature flag read from AppSetting,
 * related-object lookup by entity table and record oid, replacement of a row on a repeated save by
 * oid, and rollback in executeInTransaction unless the transaction body returns true.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT
import com.pelnenix.bearing.client.enabled
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.SyncObject.*
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Every test starts with e1 selected, so saves and lookups use that event's database.
     */
    @Before
    fun selectEvent() = PreferencesHelper.setSelectedEventOid("e1")

    @Test
    fun featureFlagIsOnExactlyWhenItsAppSettingIsTrue() {
        // A flag with no setting is off. Saving it true and then false leaves one AppSetting row,
        // because the second save replaces the first.
        assertFalse("ROUTING".enabled)
        saveSetting(AppSetting::class.java, "true", "ROUTING")
        assertTrue("ROUTING".enabled)
        saveSetting(AppSetting::class.java, "false", "ROUTING")
        assertFalse("ROUTING".enabled)
        assertEquals(1L, getCount(AppSetting::class.java))
    }

    @Test
    fun relatedObjectsComeFromTheSelectedEventDatabase() {
        // The video and the room attach to the same record, s1 of sessions, but live in different
        // tables.
        EmbeddedVideo().apply {
            oid = "v1"; embeddedUrl = "http://v"; entityTableName = "sessions"; entityRecordOid = "s1"
        }.saveWithUpdatedAt(Date())
        VirtualRoom().apply {
            oid = "r1"; webcastUrl = "http://w"; accessCode = "42"; liveUrlTitle = "Live"
            entityTableName = "sessions"; entityRecordOid = "s1"
        }.saveWithUpdatedAt(Date())

        assertEquals("http://v", getRelatedObject(EmbeddedVideo::class.java, "sessions", "s1")!!.embeddedUrl)
        val room = getRelatedObject(VirtualRoom::class.java, "sessions", "s1")!!
        assertEquals(listOf("r1", "http://w", "42", "Live"), listOf(room.oid, room.webcastUrl, room.accessCode, room.liveUrlTitle))
        // A different record oid finds no room.
        assertNull(getRelatedObject(VirtualRoom::class.java, "sessions", "s2"))
        // A room without a live URL title has none
        VirtualRoom().apply { oid = "r2"; entityTableName = "sessions"; entityRecordOid = "s3" }.saveWithUpdatedAt(Date())
        assertNull(getRelatedObject(VirtualRoom::class.java, "sessions", "s3")!!.liveUrlTitle)
        // A blank table name or a null record oid finds nothing.
        assertNull(getRelatedObject(VirtualRoom::class.java, " ", "s1"))
        assertNull(getRelatedObject(VirtualRoom::class.java, "sessions", null))
        PreferencesHelper.setSelectedEventOid("e2")
        // With e2 selected, the rows saved under e1 are not found, so lookups follow the selected
        // event.
        assertNull(getRelatedObject(EmbeddedVideo::class.java, "sessions", "s1"))
    }

    @Test
    fun saveReplacesByOidAndTransactionCommitsOnlyOnTrue() {
        val ann = Attendee().apply { oid = "a1"; put("first_name", "Ann"); put("messaging_id", "m1") }
        ann.saveWithUpdatedAt(Date())
        ann.put("last_name", "Lee")
        // Saving the same oid again after adding a last name replaces the row: the count stays 1
        // and the stored attendee carries both names.
        ann.saveWithUpdatedAt(Date())
        assertEquals(1L, getCount(Attendee::class.java))
        assertEquals("Ann Lee", findFirstByField(Attendee::class.java, "messaging_id", "m1")!!.fullNameWithSuffix())

        // Runs the body in an EVENT transaction and returns the body's result. The attendee saved
        // inside is kept only when that result is true.
        fun save(commit: Boolean) = StorageManager.getInstance().databaseQueryHelper.executeInTransaction(EVENT,
            object : DBTransaction() {
                override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                    Attendee().apply { oid = "x$commit" }.saveWithUpdatedAt(Date())
                    return commit
                }
            })
        assertFalse(save(false))
        assertTrue(save(true))
        // xfalse was rolled back, leaving a1 and xtrue in sorted order.
        assertEquals(listOf("a1", "xtrue"),
            findByCriteria(Attendee::class.java, "oid", listOf("a1", "xfalse", "xtrue")).map { it.oid }.sorted())
    }
}
