package json

import java.io.Writer

class JsonEncoderSettings(
    val objectEncoders: Map<Class<*>, Any>,
    val valueEncoders: Map<Class<*>, Any>,
    val fallbackEncoder: Any,
    val ignoreNullValues: Boolean,
)

class JsonEncoder(
    val writer: Writer,
    val objectEncoders: Map<Class<*>, Any>,
    val valueEncoders: Map<Class<*>, Any>,
    val fallbackEncoder: Any,
    val ignoreNullValues: Boolean,
) {
    fun encode(obj: Any?): JsonEncoder = TODO()
    fun finish() {}
}
