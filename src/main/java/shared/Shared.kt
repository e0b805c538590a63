package shared

// Logs the events that a transport sends.
class TransportLogger

// Holds whatever its user put in; TODO builder for F
class PayloadHolder(val payload: Any?, val kind: Int) : viewcompat.ContentBuilderBase() {
    override fun build(): Any = TODO()
}
