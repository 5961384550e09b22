package app.jalmetra.service

import android.content.Context
import android.content.Intent
import android.os.IBinder

import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.data.AppInfo
import app.jalmetra.data.BranchInfo
import app.jalmetra.data.DepotInfo
import app.jalmetra.data.EncryptedAppTicket
import app.jalmetra.data.GameSource
import app.jalmetra.data.ManifestInfo
import app.jalmetra.data.OwnedGame
import app.jalmetra.data.SteamApp
import app.jalmetra.data.SteamLicense
import app.jalmetra.db.PluviaDatabase
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao
import app.jalmetra.enums.AppType
import app.jalmetra.enums.LoginResult
import app.jalmetra.events.SteamEvent
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.SteamDownloadMode
import app.jalmetra.workshop.WorkshopManager
import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.DownloadSpeedConfig

import com.google.protobuf.GeneratedMessageV3

import dagger.hilt.android.AndroidEntryPoint

import `in`.dragonbra.javasteam.base.ClientMsgProtobuf
import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.base.PacketClientMsgProtobuf
import `in`.dragonbra.javasteam.enums.EAccountType
import `in`.dragonbra.javasteam.enums.EFriendRelationship
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.generated.MsgClientLogon
import `in`.dragonbra.javasteam.handlers.ClientMsgHandler
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaCredentials_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaCredentials_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_GetPasswordRSAPublicKey_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_GetPasswordRSAPublicKey_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_UpdateAuthSessionWithSteamGuardCode_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthTokenPlatformType
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientRequestEncryptedAppTicket
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientRequestEncryptedAppTicketResponse
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver2.CMsgClientRequestFreeLicenseResponse
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverLogin.CMsgClientLogOff
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverLogin.CMsgClientLogon
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUcm.CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUcm.CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Response
import `in`.dragonbra.javasteam.networking.steam3.ProtocolTypes
import `in`.dragonbra.javasteam.steam.discovery.ServerRecord
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.callback.FriendsListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStatesCallback
import `in`.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration
import `in`.dragonbra.javasteam.types.KeyValue
import `in`.dragonbra.javasteam.types.SteamID

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.inject.Inject

import kotlin.concurrent.thread

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * The Steam service: the app's connection to Steam, its licences, app info and depot downloads,
 * kept in the Steam tables of the app's database. It receives the database and those tables'
 * DAOs from the app's graph when it is created; while it runs, [instance] reaches them from
 * anywhere in the app.
 *
 * It connects when created (to the connection manager that [CM_PROPERTY] names, else to one from
 * Steam's directory), signs in again with a kept session, and reports the connection and each
 * sign-in step as [SteamEvent]s on [PluviaApp.events]. Once signed in, the licence list and the
 * product info of the licensed apps fill the Steam tables.
 */
@AndroidEntryPoint
class SteamService : Hilt_SteamService() {
    @Inject
    lateinit var db: PluviaDatabase

    @Inject
    lateinit var licenseDao: SteamLicenseDao

    @Inject
    lateinit var appDao: SteamAppDao

    @Inject
    lateinit var changeNumbersDao: ChangeNumbersDao

    @Inject
    lateinit var appInfoDao: AppInfoDao

    @Inject
    lateinit var fileChangeListsDao: FileChangeListsDao

    @Inject
    lateinit var steamFileHashCacheDao: SteamFileHashCacheDao

    @Inject
    lateinit var cachedLicenseDao: CachedLicenseDao

    @Inject
    lateinit var encryptedAppTicketDao: EncryptedAppTicketDao

    @Inject
    lateinit var downloadingAppInfoDao: DownloadingAppInfoDao

    @Inject
    lateinit var steamUnlockedBranchDao: SteamUnlockedBranchDao

    /** The client of this service's connection; null once the service is destroyed. */
    @Volatile
    var steamClient: SteamClient? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = Jobs()

    // The account's friends by SteamID64, named by their persona states.
    internal val friends = ConcurrentHashMap<Long, SteamOverlayClient.Friend>()

    // The code a waiting credentials sign-in continues with, and the QR sign-in that polls.
    @Volatile
    private var guardCode: CompletableDeferred<String>? = null

    @Volatile
    private var qrJob: Job? = null

    @Volatile
    private var reconnect: Job? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        connect()
    }

    override fun onDestroy() {
        instance = null
        val client = steamClient
        steamClient = null
        client?.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    // Started, not bound: callers talk to it through its own members.
    override fun onBind(intent: Intent?): IBinder? = null

    private fun connect() {
        // Over WebSocket, the connection's own TLS protects it.
        val client = SteamClient(SteamConfiguration.create { it.withProtocolTypes(ProtocolTypes.WEB_SOCKET) }).apply {
            addHandler(SteamContent())
            addHandler(SteamAuthTicket())
            addHandler(jobs)
        }
        val callbacks = CallbackManager(client)
        callbacks.subscribe(ConnectedCallback::class.java) { onConnected() }
        callbacks.subscribe(DisconnectedCallback::class.java) { onDisconnected(client, it.isUserInitiated) }
        callbacks.subscribe(LoggedOnCallback::class.java) { onLoggedOn(it) }
        callbacks.subscribe(LoggedOffCallback::class.java) { onLoggedOff(it) }
        callbacks.subscribe(LicenseListCallback::class.java) { list ->
            scope.launch { runCatching { storeLicenses(list.licenseList) }.onFailure { Timber.w(it, "Steam: licences not stored") } }
        }
        callbacks.subscribe(FriendsListCallback::class.java) { list ->
            if (!list.isIncremental) friends.clear()
            list.friendList.filter { it.relationship == EFriendRelationship.Friend }.forEach {
                friends.putIfAbsent(it.steamID.convertToUInt64(), SteamOverlayClient.Friend(it.steamID.convertToUInt64(), it.steamID.render(), null))
            }
        }
        callbacks.subscribe(PersonaStatesCallback::class.java) { states ->
            states.personaStates.filter { friends.containsKey(it.friendID.convertToUInt64()) }.forEach {
                val server = it.gameServerIP?.takeIf { _ -> it.gameServerPort > 0 }?.let { ip -> "+connect ${ip.hostAddress}:${it.gameServerPort}" }
                friends[it.friendID.convertToUInt64()] = SteamOverlayClient.Friend(it.friendID.convertToUInt64(), it.name, server)
            }
        }
        steamClient = client
        thread(name = "steam-callbacks", isDaemon = true) {
            while (steamClient === client) callbacks.runWaitCallbacks(250)
        }
        connect(client)
    }

    private fun onConnected() {
        Timber.i("Steam: connected")
        PluviaApp.events.emit(SteamEvent.Connected)
        val name = PrefManager.steamUsername
        val token = PrefManager.steamRefreshToken
        if (name.isNotEmpty() && token != null) logOnWithToken(name, token)
    }

    private fun onDisconnected(client: SteamClient, userInitiated: Boolean) {
        Timber.i("Steam: disconnected (by the app: %s)", userInitiated)
        PluviaApp.events.emit(SteamEvent.Disconnected)
        // A connection that dropped is tried again while the service runs, once at a time.
        if (!userInitiated && steamClient === client && reconnect?.isActive != true) {
            reconnect = scope.launch {
                delay(RECONNECT_DELAY_MS)
                if (steamClient === client && !client.isConnected) connect(client)
            }
        }
    }

    private fun connect(client: SteamClient) {
        val cm = System.getProperty(CM_PROPERTY)
        if (cm.isNullOrBlank()) client.connect() else client.connect(ServerRecord.createWebSocketServer(cm))
    }

    private fun onLoggedOn(callback: LoggedOnCallback) {
        val name = PrefManager.steamUsername
        if (callback.result == EResult.OK) {
            PrefManager.steamUserSteamId64 = steamClient?.steamID?.convertToUInt64() ?: 0L
            Timber.i("Steam: signed in as %s", name)
            PluviaApp.events.emit(SteamEvent.LogonEnded(name, LoginResult.Success))
        } else {
            // A kept session that Steam refuses is dropped, so the next start asks to sign in;
            // one that Steam could not check for the moment is kept.
            val transient = setOf(
                EResult.ServiceUnavailable, EResult.TryAnotherCM, EResult.Timeout,
                EResult.Busy, EResult.NoConnection, EResult.RateLimitExceeded,
            )
            if (callback.result !in transient) PrefManager.steamRefreshToken = null
            Timber.w("Steam: sign-in refused: %s", callback.result)
            PluviaApp.events.emit(SteamEvent.LogonEnded(name, LoginResult.Failed, callback.result.name))
        }
    }

    private fun onLoggedOff(callback: LoggedOffCallback) {
        Timber.w("Steam: signed off by Steam: %s", callback.result)
        PluviaApp.events.emit(SteamEvent.RemotelyDisconnected)
    }

    /** Signs in to the connection manager with a session's refresh token. */
    private fun logOnWithToken(name: String, refreshToken: String) {
        val client = steamClient ?: return
        val logon = ClientMsgProtobuf<CMsgClientLogon.Builder>(CMsgClientLogon::class.java, EMsg.ClientLogon)
        val steamId = SteamID(0, SteamID.DESKTOP_INSTANCE, client.universe, EAccountType.Individual)
        logon.protoHeader.setClientSessionid(0).setSteamid(steamId.convertToUInt64())
        logon.body.setAccountName(name).setAccessToken(refreshToken).setShouldRememberPassword(true)
            .setProtocolVersion(MsgClientLogon.CurrentProtocol).setClientOsType(EOSType.AndroidUnknown.code())
            .setClientLanguage("english").setCellId(0)
        client.send(logon)
    }

    // ---- sign-in ----

    private suspend fun signInWithCredentials(username: String, password: String, rememberSession: Boolean) {
        PluviaApp.events.emit(SteamEvent.LogonStarted(username))
        val key = call(
            "Authentication.GetPasswordRSAPublicKey#1",
            CAuthentication_GetPasswordRSAPublicKey_Request.newBuilder().setAccountName(username).build(),
            CAuthentication_GetPasswordRSAPublicKey_Response::parseFrom,
        ).second
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(BigInteger(key.publickeyMod, 16), BigInteger(key.publickeyExp, 16)),
        )
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
        val encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.toByteArray(Charsets.UTF_8)))
        val (result, session) = call(
            "Authentication.BeginAuthSessionViaCredentials#1",
            CAuthentication_BeginAuthSessionViaCredentials_Request.newBuilder()
                .setAccountName(username).setEncryptedPassword(encrypted).setEncryptionTimestamp(key.timestamp)
                .setRememberLogin(rememberSession).setPlatformType(EAuthTokenPlatformType.k_EAuthTokenPlatformType_SteamClient)
                .setWebsiteId("Client").setDeviceFriendlyName("JalmeTra").build(),
            CAuthentication_BeginAuthSessionViaCredentials_Response::parseFrom,
        )
        if (result != EResult.OK) {
            PluviaApp.events.emit(SteamEvent.LogonEnded(username, LoginResult.Failed, result.name))
            return
        }
        val types = session.allowedConfirmationsList.map { it.confirmationType }
        val codeType = types.firstOrNull {
            it == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode || it == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode
        }
        if (codeType != null) {
            val step = if (codeType == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode) LoginResult.DeviceAuth else LoginResult.EmailAuth
            var message: String? = null
            // Each code the user gives is checked; a wrong one asks for another.
            while (true) {
                val waiting = CompletableDeferred<String>()
                guardCode = waiting
                PluviaApp.events.emit(SteamEvent.LogonEnded(username, step, message))
                val code = waiting.await()
                val checked = call(
                    "Authentication.UpdateAuthSessionWithSteamGuardCode#1",
                    CAuthentication_UpdateAuthSessionWithSteamGuardCode_Request.newBuilder()
                        .setClientId(session.clientId).setSteamid(session.steamid).setCode(code).setCodeType(codeType).build(),
                ) { it }.first
                if (checked == EResult.OK) break
                message = checked.name
            }
        } else if (EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation in types) {
            PluviaApp.events.emit(SteamEvent.LogonEnded(username, LoginResult.DeviceConfirm))
        }
        val tokens = poll(session.clientId, session.requestId.toByteArray(), session.interval)
        if (tokens == null) {
            PluviaApp.events.emit(SteamEvent.LogonEnded(username, LoginResult.Failed, EResult.Timeout.name))
            return
        }
        startSession(tokens.accountName.ifEmpty { username }, tokens.refreshToken)
    }

    private suspend fun signInWithQr() {
        val (result, session) = call(
            "Authentication.BeginAuthSessionViaQR#1",
            CAuthentication_BeginAuthSessionViaQR_Request.newBuilder()
                .setPlatformType(EAuthTokenPlatformType.k_EAuthTokenPlatformType_SteamClient)
                .setDeviceFriendlyName("JalmeTra").setWebsiteId("Client").build(),
            CAuthentication_BeginAuthSessionViaQR_Response::parseFrom,
        )
        if (result != EResult.OK) {
            PluviaApp.events.emit(SteamEvent.QrAuthEnded(false, result.name))
            return
        }
        PluviaApp.events.emit(SteamEvent.QrChallengeReceived(session.challengeUrl))
        val tokens = poll(session.clientId, session.requestId.toByteArray(), session.interval) { url ->
            PluviaApp.events.emit(SteamEvent.QrChallengeReceived(url))
        }
        if (tokens == null) {
            PluviaApp.events.emit(SteamEvent.QrAuthEnded(false, EResult.Timeout.name))
            return
        }
        PluviaApp.events.emit(SteamEvent.QrAuthEnded(true))
        PluviaApp.events.emit(SteamEvent.LogonStarted(tokens.accountName))
        startSession(tokens.accountName, tokens.refreshToken)
    }

    /** Polls a sign-in until Steam hands out its tokens; null when it does not within [SIGN_IN_TIMEOUT_MS]. */
    private suspend fun poll(
        clientId: Long,
        requestId: ByteArray,
        interval: Float,
        onNewChallenge: (String) -> Unit = {},
    ): CAuthentication_PollAuthSessionStatus_Response? {
        val deadline = System.currentTimeMillis() + SIGN_IN_TIMEOUT_MS
        var id = clientId
        while (System.currentTimeMillis() < deadline) {
            val (result, status) = call(
                "Authentication.PollAuthSessionStatus#1",
                CAuthentication_PollAuthSessionStatus_Request.newBuilder()
                    .setClientId(id).setRequestId(com.google.protobuf.ByteString.copyFrom(requestId)).build(),
                CAuthentication_PollAuthSessionStatus_Response::parseFrom,
            )
            if (result != EResult.OK) return null
            if (status.refreshToken.isNotEmpty()) return status
            // A QR code that expired is replaced by a new one.
            if (status.newClientId != 0L) {
                id = status.newClientId
                onNewChallenge(status.newChallengeUrl)
            }
            delay((interval * 1000).toLong().coerceIn(100L, 5_000L))
        }
        return null
    }

    private fun startSession(accountName: String, refreshToken: String) {
        PrefManager.steamUsername = accountName
        PrefManager.steamRefreshToken = refreshToken
        logOnWithToken(accountName, refreshToken)
    }

    private fun signOut() {
        val name = PrefManager.steamUsername
        steamClient?.let { client ->
            if (client.steamID?.isValid == true) {
                client.send(ClientMsgProtobuf<CMsgClientLogOff.Builder>(CMsgClientLogOff::class.java, EMsg.ClientLogOff))
            }
        }
        PrefManager.steamRefreshToken = null
        PrefManager.steamUsername = ""
        PrefManager.steamUserSteamId64 = 0L
        scope.launch {
            licenseDao.deleteAll()
            encryptedAppTicketDao.deleteAll()
        }
        PluviaApp.events.emit(SteamEvent.LoggedOut(name))
    }

    // ---- licences and product info ----

    private suspend fun storeLicenses(licenses: List<License>) {
        val apps = steamClient?.getHandler(SteamApps::class.java) ?: return
        val packages = productInfo(apps, emptyList(), licenses.map { PICSRequest(it.packageID, it.accessToken) })
            .second.associateBy { it.id }
        val rows = licenses.map { license ->
            val info = packages[license.packageID]?.keyValues
            SteamLicense(
                packageId = license.packageID,
                lastChangeNumber = license.lastChangeNumber,
                timeCreated = license.timeCreated.time,
                timeNextProcess = license.timeNextProcess.time,
                minuteLimit = license.minuteLimit,
                minutesUsed = license.minutesUsed,
                paymentMethod = license.paymentMethod.code(),
                licenseFlags = ELicenseFlags.code(license.licenseFlags),
                purchaseCode = license.purchaseCode.orEmpty(),
                licenseType = license.licenseType.code(),
                territoryCode = license.territoryCode,
                accessToken = license.accessToken,
                ownerAccountId = listOf(license.ownerAccountID),
                masterPackageId = license.masterPackageID,
                appIds = info?.get("appids")?.children.orEmpty().map { it.asInteger() },
                depotIds = info?.get("depotids")?.children.orEmpty().map { it.asInteger() },
            )
        }
        licenseDao.deleteAll()
        licenseDao.insertAll(rows)
        val licenseOf = rows.flatMap { row -> row.appIds.map { it to row } }.toMap()
        val appInfos = productInfo(apps, licenseOf.keys.map { PICSRequest(it) }, emptyList()).first
        appDao.insertAll(appInfos.map { toSteamApp(it, licenseOf[it.id]) })
        appInfos.forEach { changeNumbersDao.insert(it.id, it.changeNumber.toLong()) }
        Timber.i("Steam: %d licences, %d apps stored", rows.size, appInfos.size)
    }

    /** The product info Steam sends for [appRequests] and [packageRequests], apps first. */
    internal suspend fun productInfo(
        apps: SteamApps,
        appRequests: List<PICSRequest>,
        packageRequests: List<PICSRequest>,
    ): Pair<List<PICSProductInfo>, List<PICSProductInfo>> {
        if (appRequests.isEmpty() && packageRequests.isEmpty()) return emptyList<PICSProductInfo>() to emptyList()
        val parts = jobs.request({ apps.picsGetProductInfo(appRequests, packageRequests, false).value }) { packet ->
            !ClientMsgProtobuf<CMsgClientPICSProductInfoResponse.Builder>(CMsgClientPICSProductInfoResponse::class.java, packet).body.responsePending
        }.map { ClientMsgProtobuf<CMsgClientPICSProductInfoResponse.Builder>(CMsgClientPICSProductInfoResponse::class.java, it).body }
        return parts.flatMap { part -> part.appsList.map { PICSProductInfo(part, it) } } to
            parts.flatMap { part -> part.packagesList.map { PICSProductInfo(it) } }
    }

    // ---- calls ----

    /** Calls a unified service [method] and reads its answer with [parse]; the result comes from the answer's header. */
    private suspend fun <T> call(method: String, request: GeneratedMessageV3, parse: (ByteArray) -> T): Pair<EResult, T> {
        val unified = steamClient?.getHandler(SteamUnifiedMessages::class.java) ?: throw IllegalStateException("Steam is not connected")
        val answer = jobs.request({ unified.sendMessage<Nothing>(method, request).value }).single() as PacketClientMsgProtobuf
        val body = answer.data.copyOfRange(8 + answer.header.headerLength, answer.data.size)
        return EResult.from(answer.header.proto.eresult) to parse(body)
    }

    /** Sends a message as a job of the client and returns the answers to it. */
    private suspend fun send(message: ClientMsgProtobuf<*>): IPacketMsg {
        val client = steamClient ?: throw IllegalStateException("Steam is not connected")
        return jobs.request({
            client.nextJobID.also { message.sourceJobID = it }.value.also { client.send(message) }
        }).single()
    }

    /**
     * Hands each answer to the request whose job id it carries. A request is registered before its
     * message goes out, so no answer can pass unseen.
     */
    private class Jobs : ClientMsgHandler() {
        private class Waiter(val last: (IPacketMsg) -> Boolean) {
            val parts = ArrayList<IPacketMsg>()
            val done = CompletableDeferred<List<IPacketMsg>>()
        }

        private val waiting = ConcurrentHashMap<Long, Waiter>()

        override fun handleMsg(packetMsg: IPacketMsg) {
            val waiter = synchronized(waiting) { waiting[packetMsg.targetJobID] } ?: return
            waiter.parts.add(packetMsg)
            if (waiter.last(packetMsg)) {
                waiting.remove(packetMsg.targetJobID)
                waiter.done.complete(waiter.parts.toList())
            }
        }

        suspend fun request(send: () -> Long, last: (IPacketMsg) -> Boolean = { true }): List<IPacketMsg> {
            val waiter = Waiter(last)
            val job = synchronized(waiting) { send().also { waiting[it] = waiter } }
            try {
                return withTimeout(REQUEST_TIMEOUT_MS) { waiter.done.await() }
            } finally {
                waiting.remove(job)
            }
        }
    }

    /** The app's encrypted app ticket from Steam, Base64; a stored ticket under an hour old is reused. */
    suspend fun getEncryptedAppTicketBase64(appId: Int): String? {
        val kept = encryptedAppTicketDao.getByAppId(appId)
        if (kept != null && System.currentTimeMillis() - kept.timestamp < TimeUnit.HOURS.toMillis(1)) {
            return Base64.getEncoder().encodeToString(kept.encryptedTicket)
        }
        val request = ClientMsgProtobuf<CMsgClientRequestEncryptedAppTicket.Builder>(
            CMsgClientRequestEncryptedAppTicket::class.java,
            EMsg.ClientRequestEncryptedAppTicket,
        )
        request.body.setAppId(appId)
        val answer = ClientMsgProtobuf<CMsgClientRequestEncryptedAppTicketResponse.Builder>(
            CMsgClientRequestEncryptedAppTicketResponse::class.java,
            send(request),
        ).body
        if (answer.eresult != EResult.OK.code() || !answer.hasEncryptedAppTicket()) return null
        val ticket = answer.encryptedAppTicket
        val bytes = ticket.toByteArray()
        encryptedAppTicketDao.insert(
            EncryptedAppTicket(
                appId, answer.eresult, ticket.ticketVersionNo, ticket.crcEncryptedticket, ticket.cbEncrypteduserdata,
                ticket.cbEncryptedAppownershipticket, bytes, System.currentTimeMillis(),
            ),
        )
        return Base64.getEncoder().encodeToString(bytes)
    }

    companion object {
        /** The system property naming the connection manager to use ("host:port"), e.g. a stand-in's. */
        const val CM_PROPERTY = "jalmetra.steam.cm"

        /** The system property naming the base URLs of the app's file host, comma-separated. */
        const val FILES_URL_PROPERTY = "jalmetra.files.url"

        private const val RECONNECT_DELAY_MS = 5_000L
        private const val REQUEST_TIMEOUT_MS = 30_000L
        private const val SIGN_IN_TIMEOUT_MS = 180_000L

        /** The running service, or null when it is not running. */
        @Volatile
        @get:JvmName("instance")
        var instance: SteamService? = null
            private set

        /** [instance], for callers that ask for it as a call. */
        fun getInstance(): SteamService? = instance

        /** Whether the service is connected to Steam. */
        val isConnected: Boolean
            get() = instance?.steamClient?.isConnected == true

        /** Whether an account is signed in on the running connection. */
        val isLoggedIn: Boolean
            get() = instance?.steamClient?.steamID?.isValid == true

        /** Keeps the service running while the app is in the background (e.g. during a sign-in elsewhere). */
        @Volatile
        var keepAlive: Boolean = false

        /** Whether the app is importing a file through a picker, so that leaving it is not leaving the app. */
        @Volatile
        var isImporting: Boolean = false
            private set

        fun setImporting(importing: Boolean) {
            isImporting = importing
        }

        /** The signed-in Steam account, from its stored 64-bit id; null when no one is signed in. */
        val userSteamId: SteamID?
            get() = PrefManager.steamUserSteamId64.takeIf { it != 0L }?.let { SteamID(it) }

        /** The app's install state on this device; null when it was never installed or the service is not running. */
        fun getInstalledApp(appId: Int): AppInfo? =
            runBlocking { instance?.appInfoDao?.getInstalledApp(appId) }

        /**
         * Uninstalls the app from this device: its files, when it was installed to a folder of its
         * own, and its install record. False when the service is not running.
         */
        suspend fun uninstallApp(appId: Int): Boolean {
            val dao = instance?.appInfoDao ?: return false
            dao.getInstalledApp(appId)?.customInstallPath?.takeIf { it.isNotEmpty() }?.let { File(it).deleteRecursively() }
            dao.deleteApp(appId)
            return true
        }

        /** The app's stored product info; null when there is none or the service is not running. */
        fun getAppInfoOf(appId: Int): SteamApp? =
            runBlocking { instance?.appDao?.findApp(appId) }

        // ---- sign-in, for the sign-in screen: each step is reported as a SteamEvent ----

        /**
         * Signs in with an account name and password. Steam's answer comes as [SteamEvent.LogonEnded]:
         * [LoginResult.Success], [LoginResult.Failed] (with the reason, e.g. "InvalidPassword"), or
         * [LoginResult.EmailAuth] / [LoginResult.DeviceAuth] when a Steam Guard code is wanted
         * ([submitSteamGuardCode]), or [LoginResult.DeviceConfirm] while it waits for approval.
         */
        fun logOn(username: String, password: String, rememberSession: Boolean = true) {
            val service = instance ?: return
            service.scope.launch {
                runCatching { service.signInWithCredentials(username, password, rememberSession) }.onFailure {
                    Timber.w(it, "Steam: sign-in failed")
                    PluviaApp.events.emit(SteamEvent.LogonEnded(username, LoginResult.Failed, it.message))
                }
            }
        }

        /** Continues a sign-in that waits for a Steam Guard code; false when none waits. */
        fun submitSteamGuardCode(code: String): Boolean = instance?.guardCode?.complete(code.trim()) == true

        /**
         * Starts a QR sign-in: the code's data comes as [SteamEvent.QrChallengeReceived] (again when
         * Steam renews it), the end as [SteamEvent.QrAuthEnded], then the sign-in as [SteamEvent.LogonEnded].
         */
        fun startQrLogin() {
            val service = instance ?: return
            service.qrJob?.cancel()
            service.qrJob = service.scope.launch {
                runCatching { service.signInWithQr() }.onFailure {
                    if (it !is kotlinx.coroutines.CancellationException) {
                        PluviaApp.events.emit(SteamEvent.QrAuthEnded(false, it.message))
                    }
                }
            }
        }

        fun stopQrLogin() {
            instance?.qrJob?.cancel()
        }

        /** Signs out: the kept session, the account's id and its licences are forgotten. */
        fun logOut() {
            instance?.signOut()
        }

        // ---- library and game page ----

        /** The folder the app is (or would be) installed in: its custom folder, else under the app's files. */
        fun getAppDirPath(appId: Int): String {
            getInstalledApp(appId)?.customInstallPath?.takeIf { it.isNotEmpty() }?.let { return it }
            val service = instance ?: throw IllegalStateException("Steam service is not running")
            val app = getAppInfoOf(appId)
            val dir = app?.installDir?.ifEmpty { null } ?: app?.name?.ifEmpty { null } ?: appId.toString()
            return File(service.filesDir, "Steam/steamapps/common/$dir").path
        }

        /** Asks Steam for a free licence to [appId]; true when Steam granted it. */
        suspend fun requestFreeLicense(appId: Int): Boolean {
            val service = instance ?: return false
            val apps = service.steamClient?.getHandler(SteamApps::class.java) ?: return false
            val answer = service.jobs.request({ apps.requestFreeLicense(appId).value }).single()
            val body = ClientMsgProtobuf<CMsgClientRequestFreeLicenseResponse.Builder>(
                CMsgClientRequestFreeLicenseResponse::class.java,
                answer,
            ).body
            return body.eresult == EResult.OK.code() && appId in body.grantedAppidsList
        }

        /** The games [steamId] owns, with playtime and last play. */
        suspend fun getOwnedGames(steamId: Long): List<OwnedGame> {
            val service = instance ?: return emptyList()
            val (result, owned) = service.call(
                "Player.GetOwnedGames#1",
                CPlayer_GetOwnedGames_Request.newBuilder().setSteamid(steamId).setIncludeAppinfo(true)
                    .setIncludePlayedFreeGames(true).build(),
                CPlayer_GetOwnedGames_Response::parseFrom,
            )
            if (result != EResult.OK) return emptyList()
            return owned.gamesList.map {
                OwnedGame(it.appid, it.name, it.imgIconUrl, it.playtimeForever, it.rtimeLastPlayed.toLong())
            }
        }

        // ---- the HTML5 runtime's achievement files (GSE format) ----

        var cachedAchievementsAppId: Int?
            get() = SteamAchievementFiles.cachedAchievementsAppId
            set(value) { SteamAchievementFiles.cachedAchievementsAppId = value }

        fun html5SaveDirs(context: Context, appId: Int): List<File> = SteamAchievementFiles.saveDirs(context, appId)

        fun findSteamSettingsDir(context: Context, appId: Int): String? = SteamAchievementFiles.settingsDir(appId)

        fun gseSteamSettingsDir(gseDir: File): File = File(gseDir, "steam_settings")

        /** Writes [appId]'s achievement definitions into [configDir] from Steam's schema. */
        suspend fun generateAchievements(appId: Int, configDir: String, gseDirs: List<File>) = SteamAchievementFiles.generate(appId, configDir)

        fun achievementResetTimes(stats: UserStatsCallback, nameToBlockBit: Map<String, Pair<Int, Int>>): Map<String, Long> =
            SteamAchievementFiles.resetTimes(stats, nameToBlockBit)

        /** Whether a local unlock at [unlockTime] came before Steam cleared the achievement at [resetTime]. */
        fun isPreResetUnlock(unlockTime: Long, resetTime: Long?): Boolean = resetTime != null && unlockTime <= resetTime

        /** The workshop items the signed-in account subscribes to in [appId]: each item's id and its content's manifest id. */
        suspend fun getSubscribedWorkshopItems(appId: Int): List<Pair<Long, Long>> {
            val service = instance ?: return emptyList()
            val items = ArrayList<Pair<Long, Long>>()
            var seen = 0
            // Steam answers a page at a time.
            while (true) {
                val request = ClientMsgProtobuf<CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates.Builder>(
                    CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates::class.java,
                    EMsg.ClientUCMEnumerateUserSubscribedFilesWithUpdates,
                )
                request.body.setAppId(appId).setStartIndex(seen)
                val page = ClientMsgProtobuf<CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse.Builder>(
                    CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse::class.java,
                    service.send(request),
                ).body
                if (page.eresult != EResult.OK.code()) return items
                page.subscribedFilesList.filter { it.isDepotContent }.mapTo(items) { it.publishedFileId to it.fileHcontent }
                seen += page.subscribedFilesCount
                if (page.subscribedFilesCount == 0 || seen >= page.totalResults) return items
            }
        }

        /** The signed-in user's stats and achievements in [appId], with the game's schema; null when Steam gives none. */
        suspend fun fetchUserStatsForApp(appId: Int): UserStatsCallback? {
            val service = instance ?: return null
            val steamId = service.steamClient?.steamID?.takeIf { it.isValid } ?: return null
            val request = ClientMsgProtobuf<CMsgClientGetUserStats.Builder>(CMsgClientGetUserStats::class.java, EMsg.ClientGetUserStats)
            request.body.setGameId(appId.toLong()).setSteamIdForUser(steamId.convertToUInt64())
                .setSchemaLocalVersion(-1).setCrcStats(0)
            return runCatching { UserStatsCallback(service.send(request)) }
                .onFailure { Timber.w(it, "Steam: no user stats for %d", appId) }.getOrNull()
        }

        /**
         * Downloads [name] from the app's file host into [dest], reporting 0..1 to [onProgress]: the
         * hosts that [FILES_URL_PROPERTY] lists (else the app's web API) are tried fastest first.
         */
        suspend fun fetchFileWithFallback(name: String, dest: File, context: Context, onProgress: (Float) -> Unit) =
            withContext(Dispatchers.IO) {
                val http = OkHttpClient()
                val bases = (System.getProperty(FILES_URL_PROPERTY) ?: "${JalmeTraApi.BASE_URL}/files")
                    .split(',').map { it.trim().trimEnd('/') }
                var failure: Exception? = null
                for (base in CdnRankingUtils.rankBaseUrlsByHeadProbe(bases, http, "JalmeTra/${context.packageName}")) {
                    try {
                        http.newCall(Request.Builder().url("$base/$name").build()).execute().use { response ->
                            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $base/$name")
                            val body = response.body ?: throw java.io.IOException("no body from $base/$name")
                            val total = body.contentLength()
                            dest.parentFile?.mkdirs()
                            body.byteStream().use { input ->
                                dest.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var done = 0L
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                        done += read
                                        if (total > 0) onProgress(done.toFloat() / total)
                                    }
                                }
                            }
                        }
                        onProgress(1f)
                        return@withContext
                    } catch (e: Exception) {
                        Timber.w(e, "File host %s failed for %s", base, name)
                        failure = e
                    }
                }
                throw failure ?: java.io.IOException("no file host for $name")
            }

        /**
         * Queues the download of [appId] on [branch] (with the depots of [dlcAppIds]) into
         * [getAppDirPath], for Windows, in the download queue, which shows, pauses, resumes and
         * cancels it; a resumed download fetches only the files still missing. Once installed, the
         * account's workshop items of the game are downloaded into it. Null when the service does
         * not run or the app has no product info.
         */
        fun downloadApp(appId: Int, branch: String = "public", dlcAppIds: List<Int> = emptyList()): GameDownloadService.QueuedDownload? {
            val service = instance ?: return null
            val app = getAppInfoOf(appId) ?: return null
            val depots = app.depots.filterValues { depot ->
                depot.manifests.containsKey(branch) && (depot.dlcAppId == 0 || depot.dlcAppId in dlcAppIds) &&
                    (depot.osList.isEmpty() || "windows" in depot.osList)
            }
            val depotWeight = depots.keys.sorted().mapIndexed { index, depotId -> depotId to index }.toMap()
            val installPath = getAppDirPath(appId)
            return GameDownloadService.registerDownload(service, GameSource.STEAM, appId.toString()) { context ->
                GameDownloadService.launchDownload(context, service.scope, GameSource.STEAM, appId.toString(), appId, app.name, File(installPath), depots.size) { info ->
                    depots.forEach { (depotId, depot) -> info.setWeight(depotWeight.getValue(depotId), depot.manifests.getValue(branch).size.coerceAtLeast(1)) }
                    runCatching {
                        val speed = DownloadSpeedConfig()
                        val state = coroutineScope {
                            GameDownloadService.downloadSteamApp(
                                appId = appId, depots = depots, branch = branch, branchPassword = null, installPath = installPath,
                                mode = SteamDownloadMode.INSTALL, installedGids = emptyMap(), depotWeight = depotWeight,
                                downloadInfo = info, maxDownloads = speed.maxDownloads, maxDecompress = speed.maxDecompress, scope = this,
                            )
                        }
                        val done = depots.keys - state.unavailableDepotIds
                        service.appInfoDao.insert(
                            AppInfo(
                                appId, isDownloaded = state.unavailableDepotIds.isEmpty(), downloadedDepots = done.filter { depots.getValue(it).dlcAppId == 0 },
                                dlcDepots = done.filter { depots.getValue(it).dlcAppId != 0 }, branch = branch,
                            ),
                        )
                        if (state.unavailableDepotIds.isNotEmpty()) {
                            throw GameDownloadService.DownloadFailedException("depots ${state.unavailableDepotIds} could not be had")
                        }
                        runCatching { WorkshopManager(appId).downloadSubscribedItems() }
                            .onFailure { Timber.w(it, "Steam: workshop items of %d not downloaded", appId) }
                        Unit
                    }
                }
            }
        }

        // ---- product info into the app's rows ----

        /** [info]'s product info as a [SteamApp] row, owned through [license] when given. */
        internal fun toSteamApp(info: PICSProductInfo, license: SteamLicense?): SteamApp {
            val kv = info.keyValues
            val common = kv["common"]
            val extended = kv["extended"]
            val config = kv["config"]
            val depots = kv["depots"]
            return SteamApp(
                id = info.id,
                packageId = license?.packageId ?: 0,
                ownerAccountId = license?.ownerAccountId.orEmpty(),
                licenseFlags = license?.licenseFlags ?: 0,
                receivedPics = true,
                lastChangeNumber = info.changeNumber,
                depots = depots.children.filter { it.name.all(Char::isDigit) }.associate { depot ->
                    depot.name.toInt() to DepotInfo(
                        depotId = depot.name.toInt(),
                        dlcAppId = depot["dlcappid"].asInteger(0),
                        depotFromApp = depot["depotfromapp"].asInteger(0),
                        sharedInstall = depot["sharedinstall"].asBoolean(false),
                        osList = depot["config"]["oslist"].value.orEmpty(),
                        manifests = depot["manifests"].children.associate { manifest ->
                            // Older product info gives the manifest id as the value itself.
                            val gid = manifest.value ?: manifest["gid"].value
                            manifest.name to ManifestInfo(manifest.name, gid?.toLongOrNull() ?: 0L, manifest["size"].asLong(0L), manifest["download"].asLong(0L))
                        },
                    )
                },
                branches = depots["branches"].children.associate { it.name to BranchInfo(it["buildid"].asLong(0L)) },
                name = common["name"].value.orEmpty(),
                type = AppType.entries.firstOrNull { it.name.equals(common["type"].value, ignoreCase = true) } ?: AppType.INVALID,
                releaseDate = common["steam_release_date"].asLong(0L),
                logoHash = common["logo"].value.orEmpty(),
                logoSmallHash = common["logo_small"].value.orEmpty(),
                iconHash = common["icon"].value.orEmpty(),
                clientIconHash = common["clienticon"].value.orEmpty(),
                clientTgaHash = common["clienttga"].value.orEmpty(),
                smallCapsule = common["small_capsule"]["english"].value.orEmpty(),
                headerImage = common["header_image"]["english"].value.orEmpty(),
                libraryAssets = text(common["library_assets"]),
                controllerSupport = if (common["controller_support"].value == "full") 2 else if (common["controller_support"].value == "partial") 1 else 0,
                developer = extended["developer"].value.orEmpty(),
                publisher = extended["publisher"].value.orEmpty(),
                homepageUrl = extended["homepage"].value.orEmpty(),
                dlcAppIds = extended["listofdlc"].value.orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() },
                isFreeApp = extended["isfreeapp"].asBoolean(false),
                dlcForAppId = extended["dlcforappid"].asInteger(0),
                gameDir = extended["gamedir"].value.orEmpty(),
                installScript = config["installscript"].value.orEmpty(),
                installDir = config["installdir"].value.orEmpty(),
                config = text(config),
                ufs = text(kv["ufs"]),
            )
        }

        private fun text(kv: KeyValue): String =
            if (kv === KeyValue.INVALID) "" else ByteArrayOutputStream().also { kv.saveToStream(it, false) }.toString(Charsets.UTF_8.name())
    }
}
