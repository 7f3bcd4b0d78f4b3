/*
 * Same listing shape as AppChild, but images are URL strings and packageName comes before
 * listImages.
 */
package ralretia.tech.libstore.model

data class OnlineAppChild(
    val appIcon: String,
    val appName: String,
    val appDescribe: String,
    val packageName: String,
    val listImages: List<String>
)
