/*
 * Works out the lobby configuration from stored properties and stores the lobby URL. currentConfig
 * is a cold flow: each collector first gets Loading, then one configuration read at collection
 * time, so a changed property shows up on the next collection.
 */
package com.intellij.cwm.plugin.options

import com.intellij.cwm.plugin.licensing.LicenseChecker
import com.intellij.ide.PropertiesComponent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import java.net.URL

sealed class LobbyServerConfiguration {
  object Loading : LobbyServerConfiguration()
  data class Public(val url: Url) : LobbyServerConfiguration()
  object Enterprise : LobbyServerConfiguration()
  object Disabled : LobbyServerConfiguration()

  data class Url(val serverURL: String, val isEditable: Boolean)
}

class CodeWithMeEnterpriseConfiguration {
  /** The company whose enterprise server runs the sessions, when there is one. */
  val companyName: String? get() = PropertiesComponent.getInstance().getValue(COMPANY_NAME_KEY)

  companion object {
    const val COMPANY_NAME_KEY = "cwm.enterprise.company.name"
  }
}

class CodeWithMeSystemSettings {
  /**
   * The licence is checked once, when the settings object is made; nothing here updates the value
   * afterwards.
   */
  val isCodeWithMeEnabled: StateFlow<Boolean> = MutableStateFlow(LicenseChecker.checkLicense())

  /** The lobby configuration: loading while the settings are read, then the configuration. */
  val currentConfig: Flow<LobbyServerConfiguration> = flow {
    emit(LobbyServerConfiguration.Loading)
    val properties = PropertiesComponent.getInstance()
    // Checks run in order: lobby disabled ("true" in any case), then a non-empty company name,
    // else Public with the stored URL or the default, marked editable.
    emit(when {
      properties.getValue(LOBBY_DISABLED_KEY).toBoolean() -> LobbyServerConfiguration.Disabled
      !CodeWithMeEnterpriseConfiguration().companyName.isNullOrEmpty() -> LobbyServerConfiguration.Enterprise
      else -> LobbyServerConfiguration.Public(LobbyServerConfiguration.Url(properties.getValue(LOBBY_URL_KEY) ?: DEFAULT_LOBBY_URL, true))
    })
  }

  /**
   * Stores url.toString() under the key that currentConfig reads.
   */
  fun setLobbyUrlToPropertiesComponent(url: URL) = PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())

  companion object {
    const val DEFAULT_LOBBY_URL = "https://lobby.invalid"
    const val LOBBY_URL_KEY = "cwm.lobby.url"
    const val LOBBY_DISABLED_KEY = "cwm.lobby.disabled"
  }
}
