package jp.selsadex.kanjisenpai.app

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import jp.selsadex.kanjisenpai.android.R

/**
 * The remote settings (list and dictionary server addresses, the version of the available lists),
 * with the defaults that ship with the app (R.xml.remote_config_defaults).
 */
class RemoteConfigManager {
    /**
     * Until a fetch is activated, the getters answer with these defaults.
     */
    private val remoteConfig = FirebaseRemoteConfig.getInstance().apply { setDefaultsAsync(R.xml.remote_config_defaults) }

    fun fetchConfig() {
        // Not waited for: values fetched here apply only to getter calls made after activation.
        remoteConfig.fetchAndActivate()
    }

    fun getString(key: String): String = remoteConfig.getString(key)

    fun getLong(key: String): Long = remoteConfig.getLong(key)
}
