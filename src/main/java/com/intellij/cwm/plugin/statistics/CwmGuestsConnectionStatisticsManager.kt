/*
 * Reports a guest's connection and disconnection for one client project session to two sinks: the
 * usage statistics collector (CodeWithMeLifecycleLogger) and the lobby session client taken from
 * the license state. onGuestConnected must run first, because it stores the session id, the
 * connection object, its transport info and the lobby client in fields that onGuestDisconnected
 * reads back later. Each event runs its reports in a background coroutine and ends with a call to
 * the project-level CwmSessionStatisticsManager. Log texts come from an encoded string table in
 * the companion, which stringAt decodes on demand and caches.
 */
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

/**
 * One instance serves one ClientProjectSession, and all reporting runs in the injected
 * coroutineScope, so the reports outlive the calling method but are cancelled with that scope.
 */
class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope,
) : LifetimedService() {

  /**
   * Connection object captured in onGuestConnected; onGuestDisconnected dereferences it with !!,
   * so a disconnect with no prior connect throws NullPointerException.
   */
  private var wire: r? = null
  /**
   * Transport info read from wire at connect time; it is public and mutable, and it feeds both the
   * disconnect lobby report and the connect usage report.
   */
  var lastTransportInfo: z? = null
  /**
   * Snapshot of LicenseSource.sessionId() at connect time; if it is null, onGuestDisconnected logs
   * an error and skips all disconnect reporting.
   */
  private var sessionId: String? = null
  /**
   * Lobby client, set only when the license state is a LobbyLicenseState; when it is null, both
   * lobby reports return early.
   */
  private var sessionClient: LobbySessionClient? = null

  /**
   * Start of the measured connection; it is set at construction and reset after the connect lobby
   * report finishes, so time spent in the connect reports is not counted in the duration.
   */
  private var guestConnectedTimestamp = System.currentTimeMillis()

  /**
   * Captures all state synchronously on the caller's thread, so the fields are set before this
   * method returns; the reporting then continues on Dispatchers.IO.
   */
  fun onGuestConnected() {
    // Each method keeps its own key, and only its low 32 bits, via toInt(), reach stringAt.
    val stringKey = 64861589857762L
    val project = projectSession.project
    val clientConnectionManager = HostService.getInstance(project).connectionManager()
    val clientConnection = clientConnectionManager.u().u(projectSession.clientId)

    val licenseSource = LicenseSource.getInstance(project)
    sessionId = licenseSource.sessionId()
    wire = clientConnection.u().u()
    lastTransportInfo = wire?.u()
    sessionClient = (licenseSource.licenseState() as? LobbyLicenseState)?.lobbyClientProvider()?.sessionClient()
    // A missing lobby client is logged as an error except when the IDE runs from sources; the
    // method still goes on, and the usage report is still sent.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(stringAt(1006224390 + 20832, -1006224390 - 16083, stringKey.toInt()))
    }

    // Order inside the coroutine: usage report, lobby report, timestamp reset, then the
    // session-level counter. Both report calls catch Throwable, so guestConnected runs even if
    // either report fails.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()

      reportGuestConnectedLobby(clientConnectionManager)
      guestConnectedTimestamp = System.currentTimeMillis()

      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  /**
   * Must follow onGuestConnected for the same session, because it reads the wire, sessionId and
   * timestamp that call left behind.
   */
  fun onGuestDisconnected() {
    val stringKey = 140373998426722L
    val clientConnectionManager = HostService.getInstance(projectSession.project).connectionManager()
    // The reason text is one of two encoded strings, chosen by whether the wire's current value is
    // an F instance.
    val disconnectReason = if (wire!!.u().value is com.jetbrains.rd.platform.codeWithMe.u.F)
      stringAt(-1582277040 - 13161, 1582277040 - 3519, stringKey.toInt())
    else stringAt(-1582277040 - 13168, 1582277040 + 1390, stringKey.toInt())

    // Example: a guest connected at 1,000,000 ms and disconnected at 1,125,000 ms gives 125,000
    // ms.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp

    // Duration, guest count and user model are captured before the coroutine starts, so they
    // describe the moment of disconnect rather than the time the background work runs.
    val guestsCount = projectSession.project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount()

    val disconnectedUserModel = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)

    val sessionIdValue = sessionId
    // Without a session id nothing is reported, and guestDisconnected is not called either.
    if (sessionIdValue == null) {
      logger.error(stringAt(-1582277040 - 13167, -1582277040 - 8989, stringKey.toInt()))
      return
    }

    // Lobby first, then usage statistics, then the session counter; each report swallows its own
    // failures, so the later steps still run.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(clientConnectionManager, clientConnectionDurationInMillis, disconnectReason)

      reportGuestDisconnectedFus(clientConnectionDurationInMillis, guestsCount, disconnectedUserModel, sessionIdValue)

      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  /**
   * Sends the disconnect to the lobby using the transport info stored at connect time; any
   * Throwable is logged as a warning with its message appended and is never rethrown.
   */
  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: o,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    val stringKey = 16388821227675L
    try {
      // Missing transport info aborts only this report, and the caller goes on to the usage
      // report.
      val clientInfo = lastTransportInfo ?: run {
        logger.error(stringAt(773968350 + 5693, -773968350 - -15207, stringKey.toInt()))
        return
      }
      // Moniker and subject are filled only when wire is a t whose nested value is a V; otherwise
      // both are passed as null.
      val clientTransport = (wire as? t)?.u()?.m()
      val clientUser = clientTransport as? V
      val disconnectedClientMoniker = clientUser?.let { clientMoniker(it) }
      val disconnectedUserSubject = clientUser?.n()

      // The install info is looked up through the connection manager from the transport info, and
      // its z() value is passed as the anonymized install id.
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

  /**
   * Unlike the disconnect path, this re-reads the join model from the connection manager by client
   * id instead of using the stored wire.
   */
  private suspend fun reportGuestConnectedLobby(
    connectionManager: o
  ) {
    val stringKey = 25473401124425L
    try {
      val joinClientModel = connectionManager.u().u(projectSession.clientId).u().u()
      // A null transport info logs an error and skips only the lobby report; the calling coroutine
      // continues.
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

  /**
   * Counts the project's current guest sessions and reads this session's permission model, then
   * sends both to the usage collector together with the session id, the transport type and the
   * unattended-mode flag.
   */
  private fun reportGuestConnectedFus() {
    val stringKey = 107184601115964L
    try {
      val currentGuests = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val clientPermissionModel =
        CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      // This !!, and the one on lastTransportInfo below, throws inside the try, so a missing value
      // becomes a logged warning rather than a crash.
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

  /**
   * Reports whole minutes only; the client id comes from the user model, not from projectSession.
   */
  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    val stringKey = 2907669415093L
    try {
      // Integer division truncates: 125,000 ms becomes 125 s and then 2 minutes, and anything
      // under 60,000 ms reports 0.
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

  /**
   * Guarded by the sessionClient field: when it is null, an error is logged outside a from-sources
   * run and the method returns without reporting.
   */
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

    // The call goes through LicenseSource.runWithRetry with the arguments 2.0 and 3, after the
    // transport type is mapped to the matching Y value.
    LicenseSource.runWithRetry(2.0, 3) {
      // sessionClient is a mutable property, so Kotlin cannot smart-cast it after the null check,
      // and !! is needed here.
      sessionClient!!.reportClientConnected(
        transportType.toCodeWithMeTransport(),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  /**
   * Same guard and call pattern as onClientConnectedLobby, with the duration and the reason added
   * to the report.
   */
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
    /**
     * Cache of finished strings, the same size as encodedStrings; a null slot has not been decoded
     * yet.
     */
    private val decodedStrings: Array<String?>

    init {
      // Seventeen slots; if the two blobs together produced more chunks than that, the store would
      // throw ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = "\u0000%l\u0083E\u00a8\u008a\u001f\u00df\u0006\u00dd\u008a\u00ccV\u00aa\u00d0\u0095\u0018\u007f\u00f5\u00ceQ3\u00b2\u00f3\u00ba\u00d4u\u00cbb\u0083(\u0080v\u00d7\u0016z\u00d8\u00da\u0005\u008d{e\u000a\u008b\u0006kXb\u00af\u00c2\u00053\u0009\u00e3\u00e9\u00bb\u0015\u0090v\u00d4\u0094\u00df\u0006X\u0009\u000d[TH#%C\u009b4\u00f3Tu}jZ\u00d8\u0011\u0015\u00f8\u000dVrW\u00f5\u00d2\u00ec@_\u00b1\u00fb\u0096Q\u00a8\u00e5\u0090\$\u00f92,\u00a2\u00d9\u009c\u00fb\u00acm\u00a9!\u00ce9\u00e3\u00b8\u00e9\u00ea\u00c5W\u001bV\u00ee\u0008k\u0011\u000d\u0001\u0008\u000c%\u00a2\u008d[\u00ac<\u0010\u00c8\u00ac\u0016\u00d73%\u0080|\u0090\u0095\u00874%j,Z\u00cdG>\u00c6\u00a4mR\u0085\u008fxO\u00d1\u009a\u0082vF\u00e5\u00d4\u00c5\u001b&\u00b7p\u0006\u00f1sv*\u00c6 pv\u009b\u008e\u00cb\u00f3*\u00e6\u00bbk]\u00fe\u0089\u00d5\u00bf_\u00cb\u00f2\u0000"
      var blobLength = blob.length
      // Starts with length zero at offset -1, so the first pass stores an empty chunk and then
      // takes the next length from the character at the current offset.
      var chunkLength = '\u0000'.code
      var offset = -1
      var blobKey = 25
      var lastBlob = false
      // Each chunk is a length character followed by that many characters; the loop stops once the
      // last chunk of the second blob is consumed.
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask cycles through seven values by position within the chunk and is combined with
          // the current blob's key.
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
        // Chunks are stored in reading order, and the slot numbers in stringAt index into that
        // order.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The next length is read from blob[offset], so length characters are never passed through
        // the XOR step.
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) {
          break
        }
        // Second blob: its first length comes from the constant below instead of a prefix
        // character, and lastBlob ends the loop once this blob is used up.
        blob = "\u0083\u00ef\u0011\u0094\u00b4)\u0003\u00002\u00b4\u00d5\u00a0\u0086@\u0081\u00ab:`cgsU\u00a7 \u00f4\u0081\u0014\u00bc\u00f8\u00fa\u001f\u0000\u009eJ\u008a\u00bb_\u00e0\u009at\u00ce1\u00d1\u00fe\u001ba\u0082\u0089~\u00b6\u0005\u00ca\u00cf\u00d8\u0095z\u00a58n\u0016A}\u00aa\u001a\u0085k\u0087\u0010\u00ed\\\u00edk\u00974\u00f2\u001b\u00b6\u00f6\u001c\u00c2\u00ea\u00d4\u00e2\u0018\u00e2\u00c9\u0019F\u00b4\u00fc'\u0000!\u00f1\u00cb\u001f\u00c7\u0002]n,\u0007\u0099\u0091\u00b8\u0094rv\u0083\u0097\u00aa\u009c\$\u00ba7k\u001dk(,.X\u0084p:\u0014\$x\u00de.e\$\u0009\u00aa\u00a6\u009f\u00c8\u0082\u0092\u00f67:+\u001e\u00bf\u00ad\u0086\u009cc\u00af\u0097\u00f4\u007f%\u000f\u00cd\u0001\u0093yr\u00b2\u00bc\u0097:\u0003\u00d7\u0001\u008b\u00ab\u00d2R\u0016\u00c5!f\u008aV\u00e2\u00a3\u00f7\u0010\u00a1\u008ar\u0012\u007f~\u00a6\u008a\u00c9=a\u00f9\u0003\u00a8\u0011}\u00bfUu`\u0009\u007f'\u000f\u009e\u00d5\u00c1+\u00c3\u00d6\u0013\u00ca\u00dbP\u00fc\u00d9\u00f9\u0017\u000e\u00a0\u00de=\u00d3\u0001\u001bQ\u00e8\u0089:}\u00c8L\u00c7'bW%A\u00c0w\u0090\u00a8Q\$\u0016\u00cd\u0087\u00a4\u009c\u00cc\u00cd\u00b6.\u00a7\u00adiO\u00a8%H\u001c\u00bb\u00c2\\\u0085\u00ca\u00cb\u00e9*J\u00e6!\u00165\u00ff\u00ee\u009eVnG\u00fd.\u00e1"
        blobLength = blob.length
        chunkLength = '\u0029'.code
        offset = -1
        blobKey = 53
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private val logger = logger<CwmGuestsConnectionStatisticsManager>()

    /**
     * Returns the string at a slot derived from id and key, decoding it on first use; seed only
     * affects the decoding keys. The slot keeps 16 bits but must fall below 17, the table size.
     */
    private fun stringAt(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0xfffff086.toInt()) and 0xffff
      // Each slot is decoded at most once per successful call, and later calls return the cached
      // interned string.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects a shift from a fixed 256-entry
        // table; that first character is then decoded like the rest.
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
        // Even positions start from the low byte of seed xor key and odd positions start from the
        // next byte, each reduced by the shift modulo 256.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Example: a low byte of 10 with a shift of 165 gives 10 - 165 = -155, which wraps to 101.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Two independent running keys: after each character, the key just used is rotated right
        // by 3 within 8 bits and XORed with the decoded character, so each output depends on the
        // earlier ones of the same parity.
        for (index in chars.indices) {
          val ch = chars[index]
          if (index % 2 == 0) {
            chars[index] = (ch.code xor evenKey).toChar()
            // Example of the rotation: key 1 gives (1 ushr 3) = 0 and (1 shl 5) = 32, so the next
            // key is 32 xor the decoded character, masked to 8 bits.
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

    /**
     * Maps each N value to the Y value of the same name; the when has no else branch, so adding an
     * N value stops compilation until it is mapped here.
     */
    private fun N.toCodeWithMeTransport() = when (this) {
      N.Unknown -> Y.Unknown
      N.Peer2PeerQuic -> Y.Peer2PeerQuic
      N.TurnRelayQuic -> Y.TurnRelayQuic
      N.WsRelay -> Y.WsRelay
      N.DirectTcp -> Y.DirectTcp
    }
  }
}
