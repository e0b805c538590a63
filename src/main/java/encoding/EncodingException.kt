package encoding

import java.io.IOException

/**
 * Signals a value that could not be encoded. As an IOException it travels the same paths as write
 * failures.
 */
class EncodingException(message: String) : IOException(message)
