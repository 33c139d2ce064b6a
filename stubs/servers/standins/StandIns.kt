// Starts every stand-in of stubs/ on one local server (used by the run command and by tests).
package standins

import com.elvetec.easytype.BuildConfig

object StandIns {
    /** A server with all stand-ins registered and started; the app's HTTP client points at it. */
    fun startAll(): StandInServer = StandInServer().also { server ->
        UpdateStandIn(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "").register(server)
        RealtimeAsrStandIn().register(server)
        SupabaseStandIn(BuildConfig.SUPABASE_ANON_KEY).register(server)
        ChatStandIn().register(server)
        server.start()
    }
}
