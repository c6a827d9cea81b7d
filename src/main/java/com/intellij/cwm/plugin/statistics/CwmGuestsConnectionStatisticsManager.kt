package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.common.lobby.clientMoniker
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.HostService
import com.intellij.cwm.plugin.licensing.LicenseSource
import com.intellij.cwm.plugin.licensing.LobbyLicenseState
import com.intellij.cwm.plugin.licensing.runWithRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.m.V
import com.jetbrains.codeWithMe.m.Y
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.u.K.K.z
import com.jetbrains.rd.platform.codeWithMe.u.K.N
import com.jetbrains.rd.platform.codeWithMe.u.r
import com.jetbrains.rd.platform.codeWithMe.u.u.t
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.m.o
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope,
) : LifetimedService() {

  private var wire: r? = null
  var lastTransportInfo: z? = null
  private var sessionId: String? = null
  private var sessionClient: LobbySessionClient? = null

  private var guestConnectedTimestamp = System.currentTimeMillis()

  fun onGuestConnected() {
    val stringKey = 64861589857762L
    val project = projectSession.project
    val clientConnectionManager = HostService.getInstance(project).connectionManager()
    val clientConnection = (clientConnectionManager as o).u().u(projectSession.clientId)

    val licenseSource = LicenseSource.getInstance(project)
    sessionId = licenseSource.sessionId()
    wire = clientConnection.u().u()
    lastTransportInfo = wire?.u()
    sessionClient = (licenseSource.licenseState() as? LobbyLicenseState)?.lobbyClientProvider()?.sessionClient()
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(stringAt(1006224390 + 20832, -1006224390 - 16083, stringKey.toInt()))
    }

    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()

      reportGuestConnectedLobby(clientConnectionManager as o)
      guestConnectedTimestamp = System.currentTimeMillis()

      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val stringKey = 140373998426722L
    val clientConnectionManager = HostService.getInstance(projectSession.project).connectionManager()
    val disconnectReason = if (wire!!.u().value is com.jetbrains.rd.platform.codeWithMe.u.F)
      stringAt(-1582277040 - 13161, 1582277040 - 3519, stringKey.toInt())
    else stringAt(-1582277040 - 13168, 1582277040 + 1390, stringKey.toInt())

    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp

    val guestsCount = projectSession.project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount()

    val disconnectedUserModel = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)

    val sessionIdValue = sessionId
    if (sessionIdValue == null) {
      logger.error(stringAt(-1582277040 - 13167, -1582277040 - 8989, stringKey.toInt()))
      return
    }

    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(clientConnectionManager as o, clientConnectionDurationInMillis, disconnectReason)

      reportGuestDisconnectedFus(clientConnectionDurationInMillis, guestsCount, disconnectedUserModel, sessionIdValue)

      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: o,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    val stringKey = 16388821227675L
    try {
      val clientInfo = lastTransportInfo ?: run {
        logger.error(stringAt(773968350 + 5693, -773968350 - -15207, stringKey.toInt()))
        return
      }
      val clientTransport = (wire as? t)?.u()?.m()
      val clientUser = clientTransport as? V
      val disconnectedClientMoniker = clientUser?.let { clientMoniker(it) }
      val disconnectedUserSubject = clientUser?.n()

      val installInfo = connectionManager.u(clientInfo)
      onClientDisconnectedLobby(
        clientInfo.u(),
        installInfo.z(),
        clientConnectionDurationInMillis,
        disconnectedClientMoniker,
        disconnectReason,
        disconnectedUserSubject
      )
    }
    catch (e: Throwable) {
      logger.warn(stringAt(773968350 + 5692, 773968350 - 1189, stringKey.toInt()) + e.message, e)
    }
  }

  private suspend fun reportGuestConnectedLobby(
    connectionManager: o
  ) {
    val stringKey = 25473401124425L
    try {
      val joinClientModel = connectionManager.u().u(projectSession.clientId).u().u()
      val clientInfo = joinClientModel.u() ?: run {
        logger.error(stringAt(49937670 - 30272, -49937670 - -4192, stringKey.toInt()))
        return
      }
      val clientTransport = (joinClientModel as? t)?.u()?.m()
      val clientUser = clientTransport as? V
      val connectedClientMoniker = clientUser?.let { clientMoniker(it) }
      val connectedUserSubject = clientUser?.n()

      val installInfo = connectionManager.u(clientInfo)
      onClientConnectedLobby(clientInfo.u(), installInfo.z(), connectedClientMoniker, connectedUserSubject)
    }
    catch (e: Throwable) {
      logger.warn(stringAt(49937670 - 30273, -49937670 - 242, stringKey.toInt()) + e.message, e)
    }
  }

  private fun reportGuestConnectedFus() {
    val stringKey = 107184601115964L
    try {
      val currentGuests = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val clientPermissionModel =
        CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      val sessionId = LicenseSource.getInstance(projectSession.project).sessionId()!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        projectSession.clientId,
        currentGuests,
        clientPermissionModel.toStatisticsData(),
        lastTransportInfo!!.u(),
        UnattendedHostManager.getInstance().isUnattendedMode()
      )
    }
    catch (t: Throwable) {
      logger.warn(stringAt(602790930 - 65116, -602659860 - 61927, stringKey.toInt()) + t.message, t)
    }
  }

  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    val stringKey = 2907669415093L
    try {
      val minutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      val clientId = ClientId(user.userId.clientIdValue)
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        clientId,
        currentGuests,
        minutes
      )
    }
    catch (t: Throwable) {
      logger.warn(stringAt(23461530 - 19036, -23461530 - -8419, stringKey.toInt()) + t.message, t)
    }
  }

  private suspend fun onClientConnectedLobby(
    transportType: N,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val stringKey = 7557882593595L
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(stringAt(1259844840 - 821, -1259844840 - -2376, stringKey.toInt()))
      }
      return
    }

    LicenseSource.runWithRetry(2.0, 3) {
      sessionClient!!.reportClientConnected(
        transportType.toCodeWithMeTransport(),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  private suspend fun onClientDisconnectedLobby(
    transportType: N,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    val stringKey = 23659661538461L
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(stringAt(1313321400 - 28068, 1313321400 - 27282, stringKey.toInt()))
      }
      return
    }

    LicenseSource.runWithRetry(2.0, 3) {
      sessionClient!!.reportClientDisconnected(
        transportType.toCodeWithMeTransport(),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }

  companion object {
    // Packed string table, unpacked chunk by chunk on class load; entries are finished lazily by stringAt.
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = '\u000e'.code
      var offset = -1
      var blobKey = 25
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          val mask = when (j % 7) {
            0 -> 98
            1 -> 89
            2 -> 25
            3 -> 39
            4 -> 112
            5 -> 87
            else -> 90
          }
          chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = blob.length
        chunkLength = 'G'.code
        offset = -1
        blobKey = 53
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private val logger = logger<CwmGuestsConnectionStatisticsManager>()

    private fun stringAt(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0xfffff086.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 165
          1 -> 224
          2 -> 102
          3 -> 253
          4 -> 109
          5 -> 204
          6 -> 153
          7 -> 26
          8 -> 229
          9 -> 16
          10 -> 144
          11 -> 18
          12 -> 183
          13 -> 33
          14 -> 68
          15 -> 72
          16 -> 9
          17 -> 168
          18 -> 14
          19 -> 67
          20 -> 187
          21 -> 110
          22 -> 151
          23 -> 108
          24 -> 199
          25 -> 132
          26 -> 171
          27 -> 15
          28 -> 134
          29 -> 143
          30 -> 32
          31 -> 128
          32 -> 146
          33 -> 139
          34 -> 84
          35 -> 233
          36 -> 104
          37 -> 126
          38 -> 141
          39 -> 31
          40 -> 93
          41 -> 246
          42 -> 248
          43 -> 221
          44 -> 194
          45 -> 158
          46 -> 185
          47 -> 147
          48 -> 56
          49 -> 27
          50 -> 254
          51 -> 216
          52 -> 12
          53 -> 54
          54 -> 242
          55 -> 217
          56 -> 213
          57 -> 101
          58 -> 152
          59 -> 76
          60 -> 7
          61 -> 210
          62 -> 44
          63 -> 92
          64 -> 45
          65 -> 24
          66 -> 166
          67 -> 220
          68 -> 198
          69 -> 154
          70 -> 130
          71 -> 193
          72 -> 91
          73 -> 77
          74 -> 41
          75 -> 11
          76 -> 5
          77 -> 186
          78 -> 115
          79 -> 58
          80 -> 95
          81 -> 228
          82 -> 225
          83 -> 103
          84 -> 65
          85 -> 218
          86 -> 71
          87 -> 205
          88 -> 114
          89 -> 112
          90 -> 238
          91 -> 59
          92 -> 66
          93 -> 181
          94 -> 138
          95 -> 39
          96 -> 226
          97 -> 202
          98 -> 207
          99 -> 78
          100 -> 148
          101 -> 124
          102 -> 46
          103 -> 105
          104 -> 174
          105 -> 237
          106 -> 117
          107 -> 40
          108 -> 51
          109 -> 159
          110 -> 86
          111 -> 94
          112 -> 203
          113 -> 22
          114 -> 21
          115 -> 118
          116 -> 196
          117 -> 127
          118 -> 99
          119 -> 55
          120 -> 155
          121 -> 57
          122 -> 250
          123 -> 236
          124 -> 156
          125 -> 1
          126 -> 230
          127 -> 74
          128 -> 53
          129 -> 188
          130 -> 209
          131 -> 235
          132 -> 241
          133 -> 197
          134 -> 129
          135 -> 42
          136 -> 96
          137 -> 192
          138 -> 184
          139 -> 63
          140 -> 116
          141 -> 38
          142 -> 98
          143 -> 175
          144 -> 190
          145 -> 97
          146 -> 208
          147 -> 83
          148 -> 50
          149 -> 43
          150 -> 107
          151 -> 60
          152 -> 140
          153 -> 252
          154 -> 182
          155 -> 234
          156 -> 212
          157 -> 62
          158 -> 170
          159 -> 73
          160 -> 251
          161 -> 176
          162 -> 19
          163 -> 161
          164 -> 81
          165 -> 178
          166 -> 89
          167 -> 28
          168 -> 247
          169 -> 87
          170 -> 167
          171 -> 29
          172 -> 3
          173 -> 88
          174 -> 160
          175 -> 34
          176 -> 85
          177 -> 119
          178 -> 79
          179 -> 20
          180 -> 136
          181 -> 157
          182 -> 113
          183 -> 211
          184 -> 61
          185 -> 214
          186 -> 111
          187 -> 25
          188 -> 244
          189 -> 80
          190 -> 222
          191 -> 120
          192 -> 200
          193 -> 75
          194 -> 189
          195 -> 219
          196 -> 243
          197 -> 64
          198 -> 201
          199 -> 232
          200 -> 142
          201 -> 177
          202 -> 125
          203 -> 227
          204 -> 17
          205 -> 249
          206 -> 23
          207 -> 137
          208 -> 2
          209 -> 90
          210 -> 206
          211 -> 191
          212 -> 121
          213 -> 135
          214 -> 36
          215 -> 6
          216 -> 172
          217 -> 123
          218 -> 133
          219 -> 245
          220 -> 35
          221 -> 131
          222 -> 164
          223 -> 180
          224 -> 10
          225 -> 195
          226 -> 106
          227 -> 69
          228 -> 169
          229 -> 150
          230 -> 37
          231 -> 173
          232 -> 100
          233 -> 231
          234 -> 13
          235 -> 8
          236 -> 82
          237 -> 48
          238 -> 163
          239 -> 149
          240 -> 240
          241 -> 70
          242 -> 162
          243 -> 223
          244 -> 4
          245 -> 239
          246 -> 0
          247 -> 52
          248 -> 179
          249 -> 255
          250 -> 30
          251 -> 49
          252 -> 47
          253 -> 215
          254 -> 145
          else -> 122
        }
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          val ch = chars[index]
          if (index % 2 == 0) {
            chars[index] = (ch.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (ch.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    private fun N.toCodeWithMeTransport() = when (this) {
      N.Unknown -> Y.Unknown
      N.Peer2PeerQuic -> Y.Peer2PeerQuic
      N.TurnRelayQuic -> Y.TurnRelayQuic
      N.WsRelay -> Y.WsRelay
      N.DirectTcp -> Y.DirectTcp
    }
  }
}
