package com.elvetec.easytype.data.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.BuildConfig
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import androidx.compose.runtime.mutableStateOf
import com.elvetec.easytype.ui.runGoogleSignIn
import com.elvetec.easytype.ui.signOutAccount
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import standins.StandInServer
import standins.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    /**
     * Records every request it gets in `received`, which the tests search by path or query.
     */
    private val server = StandInServer()
    /**
     * Built with the app's anon key and registered on the server; `rowsOf` reads back the rows it
     * stores for one user and table.
     */
    private val supabase = SupabaseStandIn(BuildConfig.SUPABASE_ANON_KEY).register(server)

    @Before fun start() {
        // A device without the Android 14 credential service: Credential Manager uses the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // An active network with internet access (SyncManager skips syncing offline).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability, the check that decides whether
        // SyncManager syncs at all.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        server.start()
    }
    @After fun stop() {
        // Both syncs are stopped before the server closes, so a sync still running cannot hit a
        // closed server and carry into the next test.
        app.syncManager.stopStartupSync()
        app.syncManager.cancelSync()
        server.close()
    }

    /**
     * Lazy, so the holder is built on first use inside a test, after start has set up the network
     * and the server.
     */
    private val holder by lazy { AccountsStateHolder(app) }
    /**
     * A bare, fully set-up Activity that serves as the host the Google sign-in call needs.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Google sign-in (the stand-in provider's ID token) to the Supabase session, without the startup sync. */
    private suspend fun signIn(): String {
        // The `!!` on `userId` fails the test at once if sign-in returns no user.
        val r = holder.signInWithGoogle(activity())
        app.settings.currentUserId = r.userId!!
        holder.setAccessToken(r.accessToken)
        return r.userId!!
    }

    /**
     * Returns a new temporary database and a SyncManager configured with the same URL, key and
     * settings, so it syncs as the same signed-in user; the caller must close the database.
     */
    private fun freshDevice(name: String) = AppDatabase.openTemp(app, name).let { db ->
        db to SyncManager(db, app.settings, app.logger).apply { configure(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY, app) }
    }

    @Test
    fun googleSignInSavesTheAccountAndStartsSync() = runBlocking {
        // Starts as "local", the id the app uses with nobody signed in, so the later assertions
        // show that sign-in replaced it.
        val userId = mutableStateOf<String?>("local")
        val email = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        runGoogleSignIn(holder, app.settings, activity(), mutableStateOf(false), error, email, userId,
            mutableStateOf(true), mutableStateOf(null))
        assertNull(error.value)
        assertEquals("tester@easytype.test", email.value)
        assertEquals(userId.value, app.settings.currentUserId)
        assertEquals(userId.value, app.settings.remoteUserId)

        // Suspends until the status flow emits SUCCESS; past 20 s `withTimeout` throws and the
        // test fails.
        withTimeout(20_000) { app.syncManager.status.first { it == SyncManager.SyncStatus.SUCCESS } }
        // The startup sync is expected to ask for the 20 newest recordings by `updated_at`, newest
        // first.
        assertTrue(server.received.any { it.path == "/rest/v1/recordings?order=updated_at.desc&limit=20" })
    }

    @Test
    fun pushThenPullOnFreshDatabase() = runBlocking {
        val uid = signIn()
        val rec = Recording(userId = uid, duration = 12.5, status = RecordingStatus.COMPLETED, sliceCount = 2,
            rawText = "hello world", cleanedText = "Hello, world.", deviceId = null)
        val slices = (0..1).map { Slice(userId = uid, recordingId = rec.id, sliceIndex = it, filename = "s$it.m4a",
            status = SliceStatus.COMPLETED, rawText = "part $it", duration = 6.0) }
        val term = GlossaryItem(userId = uid, content = "EasyType")
        app.db.recordingDao().insert(rec)
        slices.forEach { app.db.sliceDao().insert(it) }
        app.db.glossaryDao().insert(term)

        // forceFullSync returns only once the sync has ended, so status and dirty flags can be
        // checked straight after it.
        app.syncManager.forceFullSync()
        assertEquals(SyncManager.SyncStatus.SUCCESS, app.syncManager.status.value)
        assertEquals(2, supabase.rowsOf(uid, "slices").size)
        // A successful push clears the dirty flag of every uploaded row.
        assertTrue(app.db.recordingDao().fetchDirty(uid).isEmpty())
        assertTrue(app.db.sliceDao().fetchDirty(uid).isEmpty())

        val (db, sync) = freshDevice("sync-fresh.db")
        sync.forceFullSync()
        // polishMode is taken from the pulled row itself, so that field drops out of the check;
        // every other field must match, with dirty false.
        assertEquals(rec.copy(dirty = false, polishMode = db.recordingDao().getById(rec.id)!!.polishMode), db.recordingDao().getById(rec.id))
        // The pulled slices must equal the pushed ones in index order 0, 1, with their dirty flags
        // cleared.
        assertEquals(slices.map { it.copy(dirty = false) }, db.sliceDao().getByRecordingId(rec.id))
        assertEquals(listOf("EasyType"), db.glossaryDao().getAllSync(uid).map { it.content })
        db.close()
    }

    @Test
    fun failedPullShowsTheSyncAsFailed() = runBlocking {
        signIn()
        val base = System.getProperty(SharedHttpClient.STAND_IN_PROPERTY)
        server.close()
        // Requests still go to this machine, where nothing listens any more.
        System.setProperty(SharedHttpClient.STAND_IN_PROPERTY, base)
        app.syncManager.forceFullSync()
        // A pull that cannot connect ends in the FAILED status and does not throw.
        assertEquals(SyncManager.SyncStatus.FAILED, app.syncManager.status.value)
    }

    @Test
    fun quickSyncPullsTheNewestRecordings() = runBlocking {
        val uid = signIn()
        val now = System.currentTimeMillis()
        val (db2, sync2) = freshDevice("sync-quick.db")
        // 25 recordings with `updatedAt` now+0 to now+24, so r24 is the newest.
        val recs = (0 until 25).map { Recording(userId = uid, status = RecordingStatus.COMPLETED, rawText = "r$it", updatedAt = now + it) }
        recs.forEach { db2.recordingDao().insert(it) }
        // The second device uploads all 25, so the cloud holds them before this device pulls.
        sync2.forceFullSync()
        db2.close()

        app.syncManager.quickSync()
        val local = app.db.recordingDao().getAllSync(uid).map { it.id }.toSet()
        // Only the 20 newest, r5 to r24, are pulled: the last 20 of the ascending list.
        assertEquals(recs.takeLast(20).map { it.id }.toSet(), local)
    }

    @Test
    fun newerSideWinsOnIncrementalSync() = runBlocking {
        val uid = signIn()
        val now = System.currentTimeMillis()
        val a = Recording(userId = uid, status = RecordingStatus.COMPLETED, rawText = "a", updatedAt = now)
        // a and b start with the same `updatedAt`, so only the later edits tell them apart.
        val b = Recording(userId = uid, status = RecordingStatus.COMPLETED, rawText = "b", updatedAt = now)
        app.db.recordingDao().insert(a)
        app.db.recordingDao().insert(b)
        app.syncManager.forceFullSync()
        val (db2, sync2) = freshDevice("sync-merge.db")
        sync2.forceFullSync()

        // a is edited on the other device, b later on this one.
        db2.recordingDao().update(a.copy(humanCorrectedText = "edited elsewhere", updatedAt = now + 60_000, dirty = true))
        app.db.recordingDao().update(b.copy(humanCorrectedText = "edited here", updatedAt = now + 120_000, dirty = true))
        // The other device pushes its edit of a first; this device then pushes b and pulls a. Each
        // side's newer row must win.
        sync2.sync()
        app.syncManager.sync()
        db2.close()

        assertEquals("edited elsewhere", app.db.recordingDao().getById(a.id)!!.humanCorrectedText)
        assertEquals("edited here", app.db.recordingDao().getById(b.id)!!.humanCorrectedText)
        assertEquals("edited here", supabase.rowsOf(uid, "recordings").single { it.getString("id") == b.id }.getString("human_corrected_text"))
    }

    @Test
    fun pullPagesPastAThousandRows() = runBlocking {
        val uid = signIn()
        // One row past a thousand, so the pull has to page past a thousand rows to bring back all
        // 1001.
        repeat(1001) { app.db.glossaryDao().insert(GlossaryItem(userId = uid, content = "term $it")) }
        app.syncManager.forceFullSync()
        assertEquals(1001, supabase.rowsOf(uid, "glossary").size)

        val (db2, sync2) = freshDevice("sync-paging.db")
        sync2.forceFullSync()
        assertEquals(1001, db2.glossaryDao().getAllSync(uid).size)
        db2.close()
    }

    @Test
    fun mirrorToCloudReplacesTheCloudRows() = runBlocking {
        val uid = signIn()
        val (db2, sync2) = freshDevice("sync-mirror.db")
        // A recording that exists only in the cloud, uploaded from the second device.
        db2.recordingDao().insert(Recording(userId = uid, status = RecordingStatus.COMPLETED, rawText = "only in cloud"))
        sync2.forceFullSync()
        db2.close()
        // Not dirty, so an ordinary push would skip it; mirrorToCloud must still upload it and
        // delete the cloud-only row.
        val kept = Recording(userId = uid, status = RecordingStatus.COMPLETED, rawText = "local", dirty = false)
        app.db.recordingDao().insert(kept)

        app.syncManager.mirrorToCloud()
        assertEquals(listOf(kept.id), supabase.rowsOf(uid, "recordings").map { it.getString("id") })
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheRequestRetried() = runBlocking {
        val uid = signIn()
        val signInToken = app.settings.accessToken
        app.db.glossaryDao().insert(GlossaryItem(userId = uid, content = "after expiry"))
        supabase.expireAccessTokens()

        // push is called directly, so the only requests made are the push and whatever refresh it
        // triggers.
        app.syncManager.push(uid, 0)
        assertEquals(listOf("after expiry"), supabase.rowsOf(uid, "glossary").map { it.getString("content") })
        // Exactly one refresh request: the failed call refreshes once and is retried with the new
        // token.
        assertEquals(1, server.received.count { it.path!!.contains("grant_type=refresh_token") })
        assertFalse(signInToken == app.settings.accessToken)
    }

    @Test
    fun signOutClearsTheAccountAndItsLocalData() = runBlocking {
        val uid = signIn()
        app.db.glossaryDao().insert(GlossaryItem(userId = uid, content = "private"))
        // Read before sign-out so the test can later show that the server no longer accepts it.
        val refreshToken = app.settings.refreshToken!!
        val userId = mutableStateOf<String?>(uid)
        signOutAccount(app.settings, holder, mutableStateOf("tester@easytype.test"), mutableStateOf("google"), userId)

        assertEquals("local", userId.value)
        assertEquals("local", app.settings.currentUserId)
        assertNull(app.settings.accessToken)
        assertTrue(app.db.glossaryDao().getAllSync(uid).isEmpty())
        // The server now rejects the old refresh token, which shows that sign-out also ended the
        // session in the cloud.
        assertTrue(app.supabaseClient.refreshSession(refreshToken).isAuthInvalid)
    }

    @Test
    fun sessionRevokedElsewhereFallsBackToLocal() = runBlocking {
        signIn()
        // Ends the session on the server while the local settings still hold its tokens, as if it
        // had been revoked on another device.
        assertTrue(app.supabaseClient.signOut())

        // The revoked refresh token is rejected: sync clears the stored account.
        app.syncManager.sync()
        // The next sync finds the refresh token rejected and clears the stored account back to the
        // local user.
        assertNull(app.settings.accessToken)
        assertNull(app.settings.remoteEmail)
        assertEquals("local", app.settings.currentUserId)
    }
}
