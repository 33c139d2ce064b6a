// Host set-up, not a server: under Robolectric the AAC encoder and muxer are pass-through, so a slice
// ".m4a" holds raw 16 kHz mono s16le PCM with no container. This MediaExtractor shadow shows such a
// file as one audio track of that PCM (Robolectric's pass-through decoder then returns it unchanged),
// the way a real extractor shows the AAC track of a real slice. Used with @Config(shadows = [...]).
package standins

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@Implements(MediaExtractor::class)
class PcmSliceExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 16000, 1), File(path).readBytes())
        super.setDataSource(path)
    }
}
