package shared

import android.content.ClipData
import android.view.ContentInfo

// Logs the events that a transport sends.
class TransportLogger

// Holds whatever its user put in; as the API 31+ content builder, a clip and its source.
class PayloadHolder(val payload: Any?, val kind: Int) : viewcompat.ContentBuilderBase() {
    override fun build(): Any = ContentInfo.Builder(payload as ClipData, kind).setLinkUri(linkUri).setExtras(extras).build()
}
