// Starts every stand-in of stubs/ on one local server (used by the run command and by tests).
package standins

import com.elvetec.easytype.BuildConfig

object StandIns {
    /** The key the cloud speech, realtime, OCR and polish stand-ins accept (any other gets 401); the run command sets it in the settings. */
    const val API_KEY = "sk-standin"

    /** A server with all stand-ins registered and started; the app's HTTP client points at it. */
    fun startAll(): StandInServer = StandInServer().also { server ->
        UpdateStandIn(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "").register(server)
        RealtimeAsrStandIn(API_KEY).register(server)
        SupabaseStandIn(BuildConfig.SUPABASE_ANON_KEY).register(server)
        ChatStandIn().register(server)
        // Per host the first stand-in that takes a request answers it: speech and OCR before polish.
        SpeechStandIn(API_KEY).register(server)
        OcrStandIn(API_KEY).register(server)
        PolishStandIn(API_KEY).register(server)
        ModelFileStandIn().register(server)
        server.start()
    }
}
