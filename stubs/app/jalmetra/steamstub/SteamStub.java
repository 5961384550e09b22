// Stands in for Steam's network: a connection manager (the WebSocket server that the Steam client
// signs in to and asks for licences and product info) and a content server (the HTTP server that
// hands out depot manifests and files), on this machine, answering from a folder the user fills.
package app.jalmetra.steamstub;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.base.IPacketMsg;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.*;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesBase.CMsgProtoBufHeader;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesBase.CMsgAuthTicket;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientAuthList;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientAuthListAck;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientGameConnectTokens;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientLicenseList;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver2.CMsgClientRequestFreeLicense;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver2.CMsgClientRequestFreeLicenseResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoRequest;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverFriends.CMsgClientFriendMsg;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverFriends.CMsgClientFriendsList;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverFriends.CMsgClientPersonaState;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverLogin.CMsgClientAccountInfo;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverLogin.CMsgClientLogon;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverLogin.CMsgClientLogonResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUcm.CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUcm.CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStatsResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.*;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Response;
import in.dragonbra.javasteam.steam.CMClient;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * The folder holds:
 * <ul>
 * <li>{@code account.properties}: {@code name}, {@code password}, and optionally {@code guard} (a
 * Steam Guard code that sign-in then asks for), {@code steamid} and {@code persona};</li>
 * <li>{@code packages/<packageId>.vdf}: the account's licences, one package each, as KeyValue text
 * with its {@code appids} and {@code depotids};</li>
 * <li>{@code apps/<appId>.vdf}: each app's product info as KeyValue text (common, extended,
 * config, depots with their manifests' {@code gid} per branch);</li>
 * <li>{@code depots/<depotId>/}: each depot's files, which the content server lists in a plain
 * manifest ({@code file <flags> <size> <sha1> <path>} lines) and serves by their SHA-1;</li>
 * <li>{@code workshop/<appId>/<itemId>/}: the workshop items the account subscribes to, each
 * served as a manifest of the app's depot whose id is the item's;</li>
 * <li>{@code apps/<appId>.stats}: the app's stats schema as KeyValue text (Steam's
 * {@code "<appId>" { "stats" { ... } }}, achievements as the {@code bits} of a stat of type 4),
 * where a bit the account has earned carries {@code "unlocked" "<epoch seconds>"};</li>
 * <li>{@code qr-approved}: while this file exists, QR sign-ins are approved.</li>
 * </ul>
 * Refresh tokens it hands out are kept in {@code tokens.txt}; free licences it grants are written
 * to {@code packages/}.
 *
 * <p>Run: {@code java -cp <class path> app.jalmetra.steamstub.SteamStub <folder> <port>
 * <keystore.p12> <password>}; the connection manager listens with TLS on 127.0.0.1:port.
 */
public final class SteamStub {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path folder;
    private final KeyPair rsa;
    private final long requestCode = 1 + (RANDOM.nextLong() & Long.MAX_VALUE >> 1);
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Path> filesBySha = new ConcurrentHashMap<>();
    private final HttpServer content;
    private final WebSocketServer cm;

    /** One sign-in in progress: whose, whether it passed its checks, and its QR origin. */
    private static final class Session {
        final boolean qr;
        boolean confirmed;

        Session(boolean qr, boolean confirmed) {
            this.qr = qr;
            this.confirmed = confirmed;
        }
    }

    private SteamStub(Path folder, int port, SSLContext tls) throws Exception {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        content = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        content.createContext("/", this::serveContent);
        content.start();
        cm = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                try {
                    answer(conn, CMClient.getPacketMsg(bytes));
                } catch (Exception e) {
                    System.err.println("steam stand-in: " + e);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                System.err.println("steam stand-in: " + e);
            }

            @Override
            public void onStart() {
            }
        };
        cm.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        cm.setReuseAddr(true);
    }

    /** Starts both servers; the connection manager on [port] (0 for a free one) with [tls]. */
    public static SteamStub start(Path folder, int port, SSLContext tls) throws Exception {
        SteamStub stub = new SteamStub(folder, port, tls);
        stub.cm.start();
        // WebSocketServer binds on its own thread; wait until it has a port.
        for (int i = 0; i < 200 && stub.cm.getPort() <= 0; i++) Thread.sleep(10);
        return stub;
    }

    /** The connection manager's port. */
    public int port() {
        return cm.getPort();
    }

    public void stop() throws InterruptedException {
        cm.stop(1000);
        content.stop(0);
    }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[3].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        SteamStub stub = start(Paths.get(args[0]), Integer.parseInt(args[1]), tls);
        System.out.println("steam stand-in: wss://127.0.0.1:" + stub.port() + " from " + args[0]);
    }

    // ---- connection manager ----

    private void answer(WebSocket conn, IPacketMsg packet) throws Exception {
        switch (packet.getMsgType()) {
            case ServiceMethodCallFromClient:
            case ServiceMethodCallFromClientNonAuthed:
                service(conn, packet);
                break;
            case ClientLogon:
                logon(conn, packet);
                break;
            case ClientPICSProductInfoRequest:
                productInfo(conn, packet);
                break;
            case ClientRequestFreeLicense:
                freeLicense(conn, packet);
                break;
            case ClientUCMEnumerateUserSubscribedFilesWithUpdates:
                subscribedItems(conn, packet);
                break;
            case ClientAuthList:
                authList(conn, packet);
                break;
            case ClientFriendMsg:
                friendMessage(packet);
                break;
            case ClientGetUserStats:
                userStats(conn, packet);
                break;
            case ClientLogOff:
                conn.close();
                break;
            default:
                // Heartbeats, presence and the rest need no answer here.
                break;
        }
    }

    private Properties account() throws IOException {
        Properties account = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve("account.properties"))) {
            account.load(in);
        }
        return account;
    }

    private SteamID steamId() throws IOException {
        return new SteamID(Long.parseLong(account().getProperty("steamid", "76561197960287930")));
    }

    private void service(WebSocket conn, IPacketMsg packet) throws Exception {
        // A call is its EMsg, its header's length, its header (which names the method) and its body.
        byte[] data = packet.getData();
        int headerLength = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String method = CMsgProtoBufHeader.parseFrom(ByteString.copyFrom(data, 8, headerLength)).getTargetJobName();
        byte[] body = Arrays.copyOfRange(data, 8 + headerLength, data.length);
        Properties account = account();
        EResult result = EResult.OK;
        GeneratedMessageV3 reply;
        switch (method.substring(0, method.indexOf('#'))) {
            case "Authentication.GetPasswordRSAPublicKey": {
                RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
                reply = CAuthentication_GetPasswordRSAPublicKey_Response.newBuilder()
                        .setPublickeyMod(key.getModulus().toString(16))
                        .setPublickeyExp(key.getPublicExponent().toString(16))
                        .setTimestamp(1).build();
                break;
            }
            case "Authentication.BeginAuthSessionViaCredentials": {
                CAuthentication_BeginAuthSessionViaCredentials_Request request =
                        CAuthentication_BeginAuthSessionViaCredentials_Request.parseFrom(body);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                String password = new String(cipher.doFinal(Base64.getDecoder().decode(request.getEncryptedPassword())), StandardCharsets.UTF_8);
                String guard = account.getProperty("guard", "");
                CAuthentication_BeginAuthSessionViaCredentials_Response.Builder builder =
                        CAuthentication_BeginAuthSessionViaCredentials_Response.newBuilder();
                if (!request.getAccountName().equals(account.getProperty("name")) || !password.equals(account.getProperty("password"))) {
                    result = EResult.InvalidPassword;
                } else {
                    long clientId = RANDOM.nextLong() & Long.MAX_VALUE;
                    sessions.put(clientId, new Session(false, guard.isEmpty()));
                    builder.setClientId(clientId).setRequestId(ByteString.copyFromUtf8(Long.toString(clientId)))
                            .setSteamid(steamId().convertToUInt64()).setInterval(0.1f)
                            .addAllowedConfirmations(CAuthentication_AllowedConfirmation.newBuilder().setConfirmationType(
                                    guard.isEmpty() ? EAuthSessionGuardType.k_EAuthSessionGuardType_None
                                            : EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode));
                }
                reply = builder.build();
                break;
            }
            case "Authentication.UpdateAuthSessionWithSteamGuardCode": {
                CAuthentication_UpdateAuthSessionWithSteamGuardCode_Request request =
                        CAuthentication_UpdateAuthSessionWithSteamGuardCode_Request.parseFrom(body);
                Session session = sessions.get(request.getClientId());
                if (session == null) {
                    result = EResult.FileNotFound;
                } else if (!request.getCode().equals(account.getProperty("guard", ""))) {
                    result = EResult.InvalidLoginAuthCode;
                } else {
                    session.confirmed = true;
                }
                reply = CAuthentication_UpdateAuthSessionWithSteamGuardCode_Response.getDefaultInstance();
                break;
            }
            case "Authentication.BeginAuthSessionViaQR": {
                long clientId = RANDOM.nextLong() & Long.MAX_VALUE;
                sessions.put(clientId, new Session(true, false));
                reply = CAuthentication_BeginAuthSessionViaQR_Response.newBuilder().setClientId(clientId)
                        .setChallengeUrl("https://s.team/q/1/" + clientId)
                        .setRequestId(ByteString.copyFromUtf8(Long.toString(clientId))).setInterval(0.5f)
                        .addAllowedConfirmations(CAuthentication_AllowedConfirmation.newBuilder()
                                .setConfirmationType(EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation))
                        .build();
                break;
            }
            case "Authentication.PollAuthSessionStatus": {
                CAuthentication_PollAuthSessionStatus_Request request = CAuthentication_PollAuthSessionStatus_Request.parseFrom(body);
                Session session = sessions.get(request.getClientId());
                CAuthentication_PollAuthSessionStatus_Response.Builder builder = CAuthentication_PollAuthSessionStatus_Response.newBuilder();
                if (session == null) {
                    result = EResult.FileNotFound;
                } else if (session.confirmed || (session.qr && Files.exists(folder.resolve("qr-approved")))) {
                    sessions.remove(request.getClientId());
                    String token = issueToken();
                    builder.setRefreshToken(token).setAccessToken(token).setAccountName(account.getProperty("name"));
                }
                reply = builder.build();
                break;
            }
            case "ContentServerDirectory.GetServersForSteamPipe": {
                String host = "127.0.0.1:" + content.getAddress().getPort();
                reply = CContentServerDirectory_GetServersForSteamPipe_Response.newBuilder()
                        .addServers(CContentServerDirectory_ServerInfo.newBuilder().setType("CDN").setHost(host)
                                .setVhost(host).setHttpsSupport("none"))
                        .build();
                break;
            }
            case "ContentServerDirectory.GetManifestRequestCode":
                reply = CContentServerDirectory_GetManifestRequestCode_Response.newBuilder()
                        .setManifestRequestCode(requestCode).build();
                break;
            case "Player.GetOwnedGames": {
                CPlayer_GetOwnedGames_Request request = CPlayer_GetOwnedGames_Request.parseFrom(body);
                CPlayer_GetOwnedGames_Response.Builder builder = CPlayer_GetOwnedGames_Response.newBuilder();
                for (KeyValue pkg : packages()) {
                    for (KeyValue app : pkg.get("appids").getChildren()) {
                        KeyValue info = app(app.asInteger());
                        if (info == null) continue;
                        builder.addGames(CPlayer_GetOwnedGames_Response.Game.newBuilder().setAppid(app.asInteger())
                                .setName(request.getIncludeAppinfo() ? info.get("common").get("name").asString() : "")
                                .setImgIconUrl(info.get("common").get("icon").asString() == null ? "" : info.get("common").get("icon").asString()));
                    }
                }
                reply = builder.setGameCount(builder.getGamesCount()).build();
                break;
            }
            default:
                result = EResult.Fail;
                reply = CAuthentication_GetPasswordRSAPublicKey_Response.getDefaultInstance();
        }
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(reply.getClass(), EMsg.ServiceMethodResponse);
        response.getProtoHeader().setTargetJobName(method).setEresult(result.code()).setJobidTarget(packet.getSourceJobID());
        send(conn, response, reply);
    }

    private String issueToken() throws IOException {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        Files.writeString(folder.resolve("tokens.txt"), token + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return token;
    }

    private void logon(WebSocket conn, IPacketMsg packet) throws Exception {
        ClientMsgProtobuf<CMsgClientLogon.Builder> logon = new ClientMsgProtobuf<>(CMsgClientLogon.class, packet);
        Path tokens = folder.resolve("tokens.txt");
        Properties account = account();
        boolean known = logon.getBody().getAccountName().equals(account.getProperty("name")) && Files.exists(tokens)
                && Files.readAllLines(tokens).contains(logon.getBody().getAccessToken());
        CMsgClientLogonResponse reply = CMsgClientLogonResponse.newBuilder()
                .setEresult((known ? EResult.OK : EResult.AccessDenied).code())
                .setLegacyOutOfGameHeartbeatSeconds(9).setHeartbeatSeconds(9).setCellId(0).build();
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(CMsgClientLogonResponse.class, EMsg.ClientLogOnResponse);
        response.getProtoHeader().setSteamid(steamId().convertToUInt64()).setClientSessionid(RANDOM.nextInt() | 1);
        send(conn, response, reply);
        if (!known) return;
        CMsgClientAccountInfo info = CMsgClientAccountInfo.newBuilder()
                .setPersonaName(account.getProperty("persona", account.getProperty("name"))).build();
        send(conn, new ClientMsgProtobuf<>(CMsgClientAccountInfo.class, EMsg.ClientAccountInfo), info);
        sendLicenses(conn);
        sendFriends(conn);
        // Connect tokens, from which the client makes its auth tickets.
        CMsgClientGameConnectTokens.Builder connectTokens = CMsgClientGameConnectTokens.newBuilder().setMaxTokensToKeep(10);
        for (int i = 0; i < 10; i++) {
            byte[] token = new byte[8];
            RANDOM.nextBytes(token);
            connectTokens.addTokens(ByteString.copyFrom(token));
        }
        send(conn, new ClientMsgProtobuf<>(CMsgClientGameConnectTokens.class, EMsg.ClientGameConnectTokens), connectTokens.build());
    }

    /** The account's friends, from friends.txt ("steamid name" a line), and their names. */
    private void sendFriends(WebSocket conn) throws Exception {
        Path file = folder.resolve("friends.txt");
        if (!Files.exists(file)) return;
        CMsgClientFriendsList.Builder list = CMsgClientFriendsList.newBuilder().setBincremental(false);
        CMsgClientPersonaState.Builder personas = CMsgClientPersonaState.newBuilder().setStatusFlags(1);
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2) continue;
            long id = Long.parseLong(parts[0]);
            list.addFriends(CMsgClientFriendsList.Friend.newBuilder().setUlfriendid(id).setEfriendrelationship(3));
            personas.addFriends(CMsgClientPersonaState.Friend.newBuilder().setFriendid(id).setPlayerName(parts[1]).setPersonaState(1));
        }
        send(conn, new ClientMsgProtobuf<>(CMsgClientFriendsList.class, EMsg.ClientFriendsList), list.build());
        send(conn, new ClientMsgProtobuf<>(CMsgClientPersonaState.class, EMsg.ClientPersonaState), personas.build());
    }

    /** A message to a friend (a game invite among them) is kept in messages.txt: "steamid type text" a line. */
    private void friendMessage(IPacketMsg packet) throws IOException {
        CMsgClientFriendMsg.Builder msg = new ClientMsgProtobuf<CMsgClientFriendMsg.Builder>(CMsgClientFriendMsg.class, packet).getBody();
        String line = msg.getSteamid() + " " + msg.getChatEntryType() + " " + msg.getMessage().toStringUtf8().replace('\0', ' ').trim() + "\n";
        Files.writeString(folder.resolve("messages.txt"), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Acknowledges the tickets of the client's auth list whose CRC matches their bytes. */
    private void authList(WebSocket conn, IPacketMsg packet) throws Exception {
        CMsgClientAuthList list = new ClientMsgProtobuf<CMsgClientAuthList.Builder>(CMsgClientAuthList.class, packet).getBody().build();
        CMsgClientAuthListAck.Builder ack = CMsgClientAuthListAck.newBuilder().addAllAppIds(list.getAppIdsList())
                .setMessageSequence(list.getMessageSequence());
        for (CMsgAuthTicket ticket : list.getTicketsList()) {
            CRC32 crc = new CRC32();
            crc.update(ticket.getTicket().toByteArray());
            if ((int) crc.getValue() == ticket.getTicketCrc()) ack.addTicketCrc(ticket.getTicketCrc());
        }
        send(conn, new ClientMsgProtobuf<>(CMsgClientAuthListAck.class, EMsg.ClientAuthListAck), ack.build());
    }

    private void sendLicenses(WebSocket conn) throws Exception {
        CMsgClientLicenseList.Builder list = CMsgClientLicenseList.newBuilder().setEresult(EResult.OK.code());
        int owner = steamId().getAccountID() > Integer.MAX_VALUE ? 0 : (int) steamId().getAccountID();
        for (KeyValue pkg : packages()) {
            list.addLicenses(CMsgClientLicenseList.License.newBuilder().setPackageId(Integer.parseInt(pkg.getName()))
                    .setTimeCreated((int) (System.currentTimeMillis() / 1000)).setChangeNumber(1).setOwnerId(owner));
        }
        send(conn, new ClientMsgProtobuf<>(CMsgClientLicenseList.class, EMsg.ClientLicenseList), list.build());
    }

    private void productInfo(WebSocket conn, IPacketMsg packet) throws Exception {
        ClientMsgProtobuf<CMsgClientPICSProductInfoRequest.Builder> request =
                new ClientMsgProtobuf<>(CMsgClientPICSProductInfoRequest.class, packet);
        CMsgClientPICSProductInfoResponse.Builder reply = CMsgClientPICSProductInfoResponse.newBuilder();
        for (CMsgClientPICSProductInfoRequest.AppInfo wanted : request.getBody().getAppsList()) {
            Path file = folder.resolve("apps").resolve(wanted.getAppid() + ".vdf");
            if (!Files.isRegularFile(file)) {
                reply.addUnknownAppids(wanted.getAppid());
                continue;
            }
            // An app's buffer is its KeyValue text, ending in a NUL as Steam sends it.
            byte[] text = Arrays.copyOf(Files.readAllBytes(file), (int) Files.size(file) + 1);
            reply.addApps(CMsgClientPICSProductInfoResponse.AppInfo.newBuilder().setAppid(wanted.getAppid())
                    .setChangeNumber(1).setSha(ByteString.copyFrom(MessageDigest.getInstance("SHA-1").digest(text)))
                    .setBuffer(ByteString.copyFrom(text)).setSize(text.length));
        }
        for (CMsgClientPICSProductInfoRequest.PackageInfo wanted : request.getBody().getPackagesList()) {
            Path file = folder.resolve("packages").resolve(wanted.getPackageid() + ".vdf");
            if (!Files.isRegularFile(file)) {
                reply.addUnknownPackageids(wanted.getPackageid());
                continue;
            }
            // A package's buffer is its id (little-endian) and then its KeyValue tree in binary.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wanted.getPackageid()).array());
            KeyValue.loadFromString(Files.readString(file)).saveToStream(buffer, true);
            reply.addPackages(CMsgClientPICSProductInfoResponse.PackageInfo.newBuilder().setPackageid(wanted.getPackageid())
                    .setChangeNumber(1).setBuffer(ByteString.copyFrom(buffer.toByteArray())));
        }
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(CMsgClientPICSProductInfoResponse.class, EMsg.ClientPICSProductInfoResponse);
        response.getProtoHeader().setJobidTarget(packet.getSourceJobID());
        send(conn, response, reply.setResponsePending(false).build());
    }

    private void freeLicense(WebSocket conn, IPacketMsg packet) throws Exception {
        ClientMsgProtobuf<CMsgClientRequestFreeLicense.Builder> request =
                new ClientMsgProtobuf<>(CMsgClientRequestFreeLicense.class, packet);
        CMsgClientRequestFreeLicenseResponse.Builder reply = CMsgClientRequestFreeLicenseResponse.newBuilder().setEresult(EResult.OK.code());
        for (int appId : request.getBody().getAppidsList()) {
            KeyValue info = app(appId);
            // Only apps whose product info says they are free are granted.
            if (info == null || !info.get("extended").get("isfreeapp").asBoolean(false)) continue;
            StringBuilder depots = new StringBuilder();
            for (KeyValue depot : info.get("depots").getChildren()) {
                if (depot.getName().chars().allMatch(Character::isDigit)) depots.append("\"").append(depots.length()).append("\" \"").append(depot.getName()).append("\" ");
            }
            Files.createDirectories(folder.resolve("packages"));
            Files.writeString(folder.resolve("packages").resolve(appId + ".vdf"),
                    "\"" + appId + "\" { \"packageid\" \"" + appId + "\" \"appids\" { \"0\" \"" + appId + "\" } \"depotids\" { " + depots + "} }\n");
            reply.addGrantedAppids(appId).addGrantedPackageids(appId);
        }
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(CMsgClientRequestFreeLicenseResponse.class, EMsg.ClientRequestFreeLicenseResponse);
        response.getProtoHeader().setJobidTarget(packet.getSourceJobID());
        send(conn, response, reply.build());
        if (reply.getGrantedAppidsCount() > 0) sendLicenses(conn);
    }

    /** The app's workshop items: each folder {@code workshop/<appId>/<itemId>/}, its content's manifest id the item's id. */
    private void subscribedItems(WebSocket conn, IPacketMsg packet) throws Exception {
        int appId = new ClientMsgProtobuf<CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates.Builder>(
                CMsgClientUCMEnumerateUserSubscribedFilesWithUpdates.class, packet).getBody().getAppId();
        CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse.Builder reply =
                CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse.newBuilder().setEresult(EResult.OK.code());
        Path dir = folder.resolve("workshop").resolve(Integer.toString(appId));
        if (Files.isDirectory(dir)) {
            try (Stream<Path> items = Files.list(dir)) {
                for (Path item : (Iterable<Path>) items.sorted()::iterator) {
                    long id = Long.parseLong(item.getFileName().toString());
                    reply.addSubscribedFiles(CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse.PublishedFileId.newBuilder()
                            .setPublishedFileId(id).setAppid(appId).setFileHcontent(id).setIsDepotContent(true));
                }
            }
        }
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(CMsgClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse.class,
                EMsg.ClientUCMEnumerateUserSubscribedFilesWithUpdatesResponse);
        response.getProtoHeader().setJobidTarget(packet.getSourceJobID());
        send(conn, response, reply.setTotalResults(reply.getSubscribedFilesCount()).build());
    }

    /** The app's stats schema and the account's achievement blocks, from {@code apps/<appId>.stats}; Fail without it. */
    private void userStats(WebSocket conn, IPacketMsg packet) throws Exception {
        long gameId = new ClientMsgProtobuf<CMsgClientGetUserStats.Builder>(CMsgClientGetUserStats.class, packet).getBody().getGameId();
        Path file = folder.resolve("apps").resolve(gameId + ".stats");
        CMsgClientGetUserStatsResponse.Builder reply = CMsgClientGetUserStatsResponse.newBuilder().setGameId(gameId);
        if (Files.isRegularFile(file)) {
            KeyValue schema = KeyValue.loadFromString(Files.readString(file));
            ByteArrayOutputStream binary = new ByteArrayOutputStream();
            schema.saveToStream(binary, true);
            reply.setEresult(EResult.OK.code()).setSchema(ByteString.copyFrom(binary.toByteArray()));
            for (KeyValue stat : schema.get("stats").getChildren()) {
                if (stat.get("type").asInteger(0) != 4) continue;
                // A block holds the unlock time of each of the stat's 32 bits, 0 while locked.
                CMsgClientGetUserStatsResponse.Achievement_Blocks.Builder block =
                        CMsgClientGetUserStatsResponse.Achievement_Blocks.newBuilder().setAchievementId(Integer.parseInt(stat.getName()));
                for (int bit = 0; bit < 32; bit++) block.addUnlockTime(stat.get("bits").get(Integer.toString(bit)).get("unlocked").asInteger(0));
                reply.addAchievementBlocks(block);
            }
        } else {
            reply.setEresult(EResult.Fail.code());
        }
        ClientMsgProtobuf<?> response = new ClientMsgProtobuf<>(CMsgClientGetUserStatsResponse.class, EMsg.ClientGetUserStatsResponse);
        response.getProtoHeader().setJobidTarget(packet.getSourceJobID());
        send(conn, response, reply.build());
    }

    private List<KeyValue> packages() throws IOException {
        List<KeyValue> packages = new ArrayList<>();
        Path dir = folder.resolve("packages");
        if (!Files.isDirectory(dir)) return packages;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".vdf")).sorted()::iterator) {
                packages.add(KeyValue.loadFromString(Files.readString(file)));
            }
        }
        return packages;
    }

    private KeyValue app(int appId) throws IOException {
        Path file = folder.resolve("apps").resolve(appId + ".vdf");
        return Files.isRegularFile(file) ? KeyValue.loadFromString(Files.readString(file)) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void send(WebSocket conn, ClientMsgProtobuf message, GeneratedMessageV3 body) {
        message.getBody().mergeFrom(body);
        conn.send(message.serialize());
    }

    // ---- content server ----

    private void serveContent(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        // /depot/<depotId>/manifest/<manifestId>/5/<requestCode>, /depot/<depotId>/chunk/<sha1>
        if (parts.length >= 5 && parts[1].equals("depot")) {
            Path depot = folder.resolve("depots").resolve(parts[2]);
            // A workshop item's content is a manifest of its app's depot, named by the item.
            Path item = folder.resolve("workshop").resolve(parts[2]).resolve(parts[4]);
            if (parts[3].equals("manifest") && Files.isDirectory(item)) depot = item;
            if (parts[3].equals("manifest") && parts.length == 7 && parts[6].equals(Long.toString(requestCode))) {
                body = manifest(Integer.parseInt(parts[2]), Long.parseLong(parts[4]), depot);
            } else if (parts[3].equals("chunk") && filesBySha.containsKey(parts[4])) {
                body = Files.readAllBytes(filesBySha.get(parts[4]));
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] manifest(int depotId, long manifestId, Path depot) throws IOException {
        StringBuilder text = new StringBuilder("depot " + depotId + "\nmanifest " + manifestId + "\n");
        if (!Files.isDirectory(depot)) return null;
        try (Stream<Path> files = Files.walk(depot)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                String sha = sha1(bytes);
                filesBySha.put(sha, file);
                text.append("file 0 ").append(bytes.length).append(' ').append(sha).append(' ')
                        .append(depot.relativize(file).toString().replace('\\', '/')).append('\n');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
