package ralretia.tech.libstore

import ralretia.tech.libstore.model.OnlineAppChild

/** What the store reports to its host: the app the user tapped. */
interface LibStore2Callback {
    fun onClickApp(app: OnlineAppChild)
}
