// Stand-in for the release host (AppUpdater.UPDATE_URL): announces one version and serves its APK file.
package standins

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Announces [versionCode]/[versionName] at /easytype/latest.json and serves its package. */
class UpdateStandIn(
    private val versionCode: Int,
    private val versionName: String,
    private val changelog: String,
) {
    /** The package served for download: a zip archive, as an APK is. */
    val apk: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.elvetec.easytype\" android:versionCode=\"$versionCode\"/>".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    fun register(server: StandInServer, host: String = "downloads.example"): UpdateStandIn = apply {
        server.route(host) { req ->
            when (req.path) {
                "/easytype/latest.json" -> json(
                    JSONObject()
                        .put("versionCode", versionCode)
                        .put("versionName", versionName)
                        .put("changelog", changelog)
                        .put("apkUrl", "https://$host/easytype/EasyType-$versionName.apk")
                        .toString(),
                )
                "/easytype/EasyType-$versionName.apk" -> MockResponse()
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(apk))
                else -> null
            }
        }
    }
}
