/*
 * Checks event download against a local BackendServer: building an EventDownloadRequest from the
 * event details, its Parcel round trip, the string-request flow, and redownloading the selected
 * event's database from the activity's list. Before each test a one-row SQLite file is written and
 * served as the database of event e1 with key k, so a redownload can be confirmed by comparing
 * bytes and reading the row back.
 */
package com.pelnenix.bearing.net

import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.widget.ListView
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventguide.sync.downsync.EventDetails
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.notifications.stringRequestAsFlow
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.stubs.BackendServer
import java.io.File
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventDownloadTest {
    private val server = BackendServer().start()
    /**
     * Temporary file used as the served event database.
     */
    private val db = File.createTempFile("served", ".db")

    @Before
    fun setUp() {
        // createTempFile has already made the file; deleting it lets SQLite create a new database
        // at that path.
        db.delete()
        // Table t holds one row, served, which is what the redownload test reads back.
        SQLiteDatabase.openOrCreateDatabase(db, null).apply { execSQL("create table t(v)"); execSQL("insert into t values('served')"); close() }
        server.putEvent(JSONObject("""{"oid":"e1","package_encryption_key":"k"}"""), db)
        CompassUriBuilder.serverUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun fetchDownloadRequest() = runBlocking<Unit> {
        val r = EventDetails.fetchDownloadRequest("e1").single()
        // All fields are joined into one string; the database URL points at the stub's
        // /databases/e1 and the task type is 4.
        assertEquals("e1 k ${server.url}/databases/e1 4 e1", "${r.eventOid} ${r.packageEncryptionKey} ${r.databaseUrl} ${r.taskType} ${r.eventJSON!!.get("oid")}")
        // An unknown oid gets a 404, so the flow fails when collected.
        assertTrue(runCatching { EventDetails.fetchDownloadRequest("x").single() }.isFailure)
        // An empty oid throws as soon as the flow is made, before it is collected.
        assertThrows(IllegalArgumentException::class.java) { EventDetails.fetchDownloadRequest("") }
    }

    @Test
    fun parcelRoundTrip() = listOf(JSONObject("""{"oid":"e1"}"""), null).forEach { json ->
        val p = Parcel.obtain()
        // Written with and without eventJSON; no key is set, so it reads back as null.
        p.writeParcelable(EventDownloadRequest.Builder("e1").databaseUrl("u").taskType(4).eventJSON(json).build(), 0)
        p.setDataPosition(0)
        val r = p.readParcelable<EventDownloadRequest>(javaClass.classLoader)!!
        assertEquals("e1 null u 4 $json", "${r.eventOid} ${r.packageEncryptionKey} ${r.databaseUrl} ${r.taskType} ${r.eventJSON}")
    }

    @Test
    fun stringRequestFlow() = runBlocking<Unit> {
        assertEquals("e1", JSONObject(stringRequestAsFlow("${server.url}/v2/events/e1").single()).getJSONObject("event")["oid"])
        // A 404 makes the flow fail instead of emitting.
        assertTrue(runCatching { stringRequestAsFlow("${server.url}/v2/events/x").single() }.isFailure)
    }

    @Test
    fun redownloadReplacesOpenEventDatabase() {
        PreferencesHelper.setSelectedEventOid("e1")
        val helper = StorageManager.getInstance().databaseQueryHelper
        // The event database is already open and has its own table before the redownload.
        helper.getDatabase(EVENT).execSQL("create table old(v)")
        clickRedownload()
        val file = StorageManager.getInstance().eventDatabaseFile("e1")
        // The file on disk must match the served bytes, and the open helper must then read the new
        // row.
        waitFor { file.readBytes().contentEquals(db.readBytes()) }
        helper.getDatabase(EVENT).rawQuery("select v from t", null).use { it.moveToFirst(); assertEquals("served", it.getString(0)) }
    }

    @Test
    fun redownloadFailureIsLogged() {
        // Event x is unknown to the server, so the download fails and is logged, while the
        // activity stays open with its list shown.
        PreferencesHelper.setSelectedEventOid("x")
        val activity = clickRedownload()
        waitFor { ShadowLog.getLogsForTag("DiagnosticFragment").isNotEmpty() }
        assertTrue(!activity.isFinishing && list(activity).isShown)
    }

    private fun clickRedownload(): BaseDrawerOrBottomNavActivity {
        val activity = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java).setup().get()
        // Clicks position 0 of the sole fragment's list, the entry these tests use to redownload.
        list(activity).performItemClick(null, 0, 0)
        return activity
    }

    /**
     * single throws unless exactly one fragment is attached.
     */
    private fun list(activity: BaseDrawerOrBottomNavActivity) = activity.supportFragmentManager.fragments.single().requireView() as ListView

    /**
     * Waits up to 10 seconds for background work, sleeping without running the main looper, and
     * fails once the time is up.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
    }
}
