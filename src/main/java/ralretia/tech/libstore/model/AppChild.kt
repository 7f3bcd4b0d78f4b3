/*
 * Holds one app listing whose icon and screenshots are Int references.
 */
package ralretia.tech.libstore.model

data class AppChild(
    val appIcon: Int,
    val appName: String,
    val appDescribe: String,
    val listImages: List<Int>,
    val packageName: String
)
