package transport

import java.net.URL

class TransportRequest(val url: URL, val apiKey: String?, val batch: Any?)

class TransportConfig(val readTimeout: Int, val encoding: Any?)

data class TransportResponse(val code: Int, val redirectUrl: URL?, val nextRequestWaitMillis: Long)
