/*
 * Holds an optional project id, set once at construction and returned by projectId(), possibly
 * null.
 */
package appcore

class AppOptions(private val projectId: String?) {
    fun projectId(): String? = projectId
}
