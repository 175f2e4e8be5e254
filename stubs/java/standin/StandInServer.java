// Stand-in for the Signal service, for tests and the example on this machine: the REST endpoints the own network layer calls, in memory, on loopback.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.metadata.certificate.ServerCertificate;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import com.google.protobuf.ByteString;
import java.util.HexFormat;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.ServerSecretParams;
import org.signal.libsignal.zkgroup.auth.ServerZkAuthOperations;
import org.signal.libsignal.zkgroup.auth.AuthCredentialPresentation;
import org.signal.storageservice.protos.groups.Group;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves, in memory on a loopback port, the Signal service REST calls that the client makes:
 * verification, registration, prekeys, messages, attachments, linking, storage, groups, profiles
 * and usernames. Each request runs under the server's lock and is matched against route patterns
 * in which "{}" captures one path segment. Unlike the real service, verification codes are logged
 * and exposed through lastCode rather than sent by SMS, and nothing is persisted.
 */
public class StandInServer {
    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());
    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 86_400_000L;

    interface Handler { Object handle(Call c) throws Exception; }

    private record Route(String method, String[] pattern, boolean auth, Handler handler) {}

    private record Target(Account account, String kind, String serviceId) {}

    static class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super("HTTP " + status, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static class Session {
        final String number;
        String code;
        boolean verified;

        Session(String number) { this.number = number; }
    }

    static class Keys {
        JsonNode signed, pqLastResort;
        final Deque<JsonNode> preKeys = new ArrayDeque<>();
    }

    static class Device {
        final int id;
        final String password;
        final Map<String, Integer> registrationId = new HashMap<>();
        final Map<String, Keys> keys = Map.of("aci", new Keys(), "pni", new Keys());
        final Map<String, ObjectNode> queue = new LinkedHashMap<>();

        Device(int id, String password) { this.id = id; this.password = password; }
    }

    static class Account {
        final String number, aci = UUID.randomUUID().toString(), pni = UUID.randomUUID().toString();
        final Map<String, byte[]> identityKey = new HashMap<>();
        final TreeMap<Integer, Device> devices = new TreeMap<>();

        Account(String number) { this.number = number; }
    }

    static class Call {
        final HttpExchange x;
        final List<String> args;
        Account account;
        Device device;
        private byte[] body;

        Call(HttpExchange x, List<String> args) { this.x = x; this.args = args; }

        String arg(int i) { return args.get(i); }

        byte[] bytes() throws IOException {
            if (body == null) body = x.getRequestBody().readAllBytes();
            return body;
        }

        JsonNode json() throws IOException { return JSON.readTree(bytes()); }

        String query(String name) {
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String p : q.split("&")) {
                int i = p.indexOf('=');
                if (i > 0 && p.substring(0, i).equals(name)) return URLDecoder.decode(p.substring(i + 1), UTF_8);
            }
            return null;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // last code "sent" per number
    private final Map<String, Account> accounts = new HashMap<>(); // by number
    private final Map<String, Account> byServiceId = new HashMap<>(); // by aci and "PNI:" + pni
    private final Map<String, byte[]> attachments = new HashMap<>();
    private final ECKeyPair trustRoot = Curve.generateKeyPair(), serverKey = Curve.generateKeyPair();
    private final ServerCertificate serverCertificate =
            new ServerCertificate(trustRoot.getPrivateKey(), 1, serverKey.getPublicKey());
    private HttpServer server;
    private ExecutorService pool;

    public StandInServer() {
        open("POST", "/v1/verification/session", c -> {
            String id = UUID.randomUUID().toString();
            sessions.put(id, new Session(c.json().path("number").asText()));
            return Map.of("id", id);
        });
        open("POST", "/v1/verification/session/{}/code", c -> {
            Session s = session(c.arg(0));
            s.code = String.format("%06d", RANDOM.nextInt(1_000_000));
            codes.put(s.number, s.code);
            // The real service delivers this code by SMS or voice call; here it goes only to the
            // log and to lastCode.
            LOG.info("Stand-in SMS to " + s.number + ": verification code " + s.code);
            return Map.of("id", c.arg(0));
        });
        open("PUT", "/v1/verification/session/{}/code", c -> {
            Session s = session(c.arg(0));
            if (s.code == null || !s.code.equals(c.json().path("code").asText())) throw new Fail(403, null);
            s.verified = true;
            return Map.of("id", c.arg(0));
        });
        open("POST", "/v1/registration", this::register);
        route("PUT", "/v2/keys", this::uploadKeys);
        route("GET", "/v2/keys/{}/{}", this::bundle);
        route("GET", "/v1/certificate/delivery", c -> {
            ECPublicKey key = new IdentityKey(c.account.identityKey.get("aci")).getPublicKey();
            byte[] cert = serverCertificate.issue(serverKey.getPrivateKey(), c.account.aci, Optional.of(c.account.number), c.device.id, key,
                    System.currentTimeMillis() + DAY).getSerialized();
            return Map.of("certificate", b64(cert));
        });
        route("PUT", "/v1/messages/{}", this::send);
        route("GET", "/v1/messages", c -> Map.of("messages", c.device.queue.values()));
        route("DELETE", "/v1/messages/uuid/{}", c -> {
            c.device.queue.remove(c.arg(0));
            return null;
        });
        route("GET", "/v4/attachments/form/upload", c -> {
            String key = UUID.randomUUID().toString().replace("-", "");
            return Map.of("key", key, "signedUploadLocation", url() + "/cdn3/" + key);
        });
        open("PUT", "/cdn3/{}", c -> {
            attachments.put(c.arg(0), c.bytes());
            return new byte[0];
        });
        open("GET", "/attachments/{}", c -> {
            byte[] data = attachments.get(c.arg(0));
            if (data == null) throw new Fail(404, null);
            return data;
        });
        storageGroupsProfilesUsernames();
        linkRoutes();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public synchronized String lastCode(String number) { return codes.get(number); }

    public ECPublicKey trustRoot() { return trustRoot.getPublicKey(); }

    void route(String method, String pattern, Handler h) { routes.add(new Route(method, pattern.split("/"), true, h)); }

    void open(String method, String pattern, Handler h) { routes.add(new Route(method, pattern.split("/"), false, h)); }

    private void serve(HttpExchange x) throws IOException {
        int status = 200;
        Object body;
        try {
            synchronized (this) { body = dispatch(x); }
            if (body == null) status = 204;
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (InvalidKeyException | JsonProcessingException | IllegalArgumentException e) {
            status = 400;
            body = null;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Stand-in server failed on " + x.getRequestMethod() + " " + x.getRequestURI(), e);
            status = 500;
            body = null;
        }
        byte[] out = body == null ? new byte[0] : body instanceof byte[] b ? b : JSON.writeValueAsBytes(body);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange x) throws Exception {
        String[] path = x.getRequestURI().getPath().split("/");
        for (Route r : routes) {
            if (!r.method.equals(x.getRequestMethod()) || r.pattern.length != path.length) continue;
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < path.length && match; i++) {
                if (r.pattern[i].equals("{}")) args.add(path[i]);
                else match = r.pattern[i].equals(path[i]);
            }
            if (!match) continue;
            Call c = new Call(x, args);
            if (r.auth) authenticate(c);
            return r.handler.handle(c);
        }
        throw new Fail(404, null);
    }

    private void authenticate(Call c) {
        String[] up = basic(c.x);
        if (up == null) throw new Fail(401, null);
        int dot = up[0].lastIndexOf('.');
        String id = dot < 0 ? up[0] : up[0].substring(0, dot);
        Account a = byServiceId.getOrDefault(id, accounts.get(id));
        Device d = a == null ? null : a.devices.get(dot < 0 ? 1 : Integer.parseInt(up[0].substring(dot + 1)));
        if (d == null || !d.password.equals(up[1])) throw new Fail(401, null);
        c.account = a;
        c.device = d;
    }

    private static String[] basic(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    private Session session(String id) {
        Session s = sessions.get(id);
        if (s == null) throw new Fail(404, null);
        return s;
    }

    private Target target(String serviceId) {
        String id = serviceId.startsWith("ACI:") ? serviceId.substring(4) : serviceId;
        Account a = byServiceId.get(id);
        if (a == null) throw new Fail(404, null);
        return new Target(a, id.startsWith("PNI:") ? "pni" : "aci", id);
    }

    private Object register(Call c) throws Exception {
        String[] up = basic(c.x);
        if (up == null) throw new Fail(401, null);
        JsonNode b = c.json(), attrs = b.path("accountAttributes");
        Session s = sessions.get(b.path("sessionId").asText());
        if (s == null || !s.verified || !s.number.equals(up[0])) throw new Fail(403, null);
        Account a = accounts.computeIfAbsent(s.number, Account::new); // re-registration keeps ACI and PNI
        byServiceId.put(a.aci, a);
        byServiceId.put("PNI:" + a.pni, a);
        a.devices.clear();
        Device d = new Device(1, up[1]);
        a.devices.put(1, d);
        for (String kind : List.of("aci", "pni")) {
            a.identityKey.put(kind, b64(b, kind + "IdentityKey"));
            d.keys.get(kind).signed = b.get(kind + "SignedPreKey");
            d.keys.get(kind).pqLastResort = b.get(kind + "PqLastResortPreKey");
        }
        registrationIds(d, attrs);
        return Map.of("uuid", a.aci, "pni", a.pni);
    }

    private Object uploadKeys(Call c) throws Exception {
        JsonNode b = c.json();
        // Only the one-time EC prekeys of an upload are kept, and they replace the old ones only
        // when the list is non-empty; every other field of the body is ignored, whereas the real
        // service also stores uploaded signed and post-quantum prekeys.
        Keys k = c.device.keys.get("pni".equals(c.query("identity")) ? "pni" : "aci");
        refill(k.preKeys, b.path("preKeys"));
        return null;
    }

    private static void refill(Deque<JsonNode> keys, JsonNode given) {
        if (given.isEmpty()) return;
        keys.clear();
        given.forEach(keys::add);
    }

    private static void registrationIds(Device d, JsonNode attrs) {
        d.registrationId.put("aci", attrs.path("registrationId").asInt());
        d.registrationId.put("pni", attrs.path("pniRegistrationId").asInt());
    }

    private Object bundle(Call c) {
        Target t = target(c.arg(0));
        List<Device> devices = "*".equals(c.arg(1)) ? List.copyOf(t.account.devices.values())
                : Stream.ofNullable(t.account.devices.get(Integer.parseInt(c.arg(1)))).toList();
        ArrayNode out = JSON.createArrayNode();
        for (Device d : devices) {
            Keys k = d.keys.get(t.kind);
            if (k.signed == null) continue;
            ObjectNode o = out.addObject().put("deviceId", d.id).put("registrationId", d.registrationId.getOrDefault(t.kind, 0));
            o.set("preKey", k.preKeys.poll());
            o.set("signedPreKey", k.signed);
            // Bundles here always carry the last-resort post-quantum key given at registration or
            // linking, never a one-time post-quantum key as the real service can.
            o.set("pqPreKey", k.pqLastResort);
        }
        if (out.isEmpty()) throw new Fail(404, null);
        return Map.of("identityKey", b64(t.account.identityKey.get(t.kind)), "devices", out);
    }

    private Object send(Call c) throws Exception {
        Target t = target(c.arg(0));
        JsonNode b = c.json();
        Set<Integer> expected = new TreeSet<>(t.account.devices.keySet()), given = new TreeSet<>();
        if (t.account == c.account) expected.remove(c.device.id);
        for (JsonNode m : b.path("messages")) given.add(m.path("destinationDeviceId").asInt());
        List<Integer> missing = expected.stream().filter(i -> !given.contains(i)).toList();
        List<Integer> extra = given.stream().filter(i -> !expected.contains(i)).toList();
        if (!missing.isEmpty() || !extra.isEmpty()) throw new Fail(409, Map.of("missingDevices", missing, "extraDevices", extra));
        for (JsonNode m : b.path("messages")) {
            String guid = UUID.randomUUID().toString();
            ObjectNode e = JSON.createObjectNode().put("guid", guid).put("type", m.path("type").asInt())
                    .put("sourceServiceId", c.account.aci).put("sourceDevice", c.device.id).put("destinationServiceId", t.serviceId)
                    .put("timestamp", b.path("timestamp").asLong()).put("content", m.path("content").asText());
            t.account.devices.get(m.path("destinationDeviceId").asInt()).queue.put(guid, e);
        }
        return Map.of("needsSync", t.account != c.account && c.account.devices.size() > 1);
    }

    private final Map<String, String> provisioning = new HashMap<>(); // address -> envelope (base64) or null
    private final Map<String, Account> linkCodes = new HashMap<>();
    private final Map<Device, JsonNode> transferArchives = new HashMap<>();

    private void linkRoutes() {
        open("POST", "/v1/provisioning", c -> {
            String address = UUID.randomUUID().toString();
            provisioning.put(address, null);
            return Map.of("address", address);
        });
        route("PUT", "/v1/provisioning/{}", c -> {
            if (!provisioning.containsKey(c.arg(0))) throw new Fail(404, null);
            provisioning.put(c.arg(0), c.json().path("body").asText());
            return null;
        });
        open("GET", "/v1/provisioning/{}", c -> {
            String body = provisioning.get(c.arg(0));
            return body == null ? null : Map.of("body", body);
        });
        route("GET", "/v1/devices/provisioning/code", c -> {
            String code = UUID.randomUUID().toString();
            linkCodes.put(code, c.account);
            return Map.of("verificationCode", code);
        });
        open("PUT", "/v1/devices/link", c -> {
            String[] up = basic(c.x);
            JsonNode b = c.json(), attrs = b.path("accountAttributes");
            Account a = linkCodes.remove(b.path("verificationCode").asText());
            if (up == null || a == null || !a.number.equals(up[0])) throw new Fail(403, null);
            Device d = new Device(a.devices.lastKey() + 1, up[1]);
            for (String kind : List.of("aci", "pni")) {
                d.keys.get(kind).signed = b.get(kind + "SignedPreKey");
                d.keys.get(kind).pqLastResort = b.get(kind + "PqLastResortPreKey");
            }
            registrationIds(d, attrs);
            a.devices.put(d.id, d);
            return Map.of("deviceId", d.id);
        });
        route("DELETE", "/v1/devices/{}", c -> {
            int id = Integer.parseInt(c.arg(0));
            if (id == 1 || (c.device.id != 1 && c.device.id != id) || c.account.devices.remove(id) == null) throw new Fail(403, null);
            return null;
        });
        route("PUT", "/v1/devices/transfer_archive", c -> {
            Device d = c.account.devices.get(c.json().path("destinationDeviceId").asInt());
            if (d == null) throw new Fail(404, null);
            transferArchives.put(d, c.json());
            return null;
        });
        route("GET", "/v1/devices/transfer_archive", c -> transferArchives.get(c.device));
    }

    public synchronized Set<Integer> devices(String number) { return Set.copyOf(accounts.get(number).devices.keySet()); }

    private static byte[] b64(JsonNode n, String field) { return Base64.getDecoder().decode(n.path(field).asText()); }

    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    private final ServerSecretParams zkSecret = ServerSecretParams.generate();
    private final Map<String, StorageManifest> manifests = new HashMap<>();
    private final Map<String, Map<ByteString, ByteString>> items = new HashMap<>();
    private final Map<ByteString, Group> groups = new HashMap<>();
    private final Map<String, JsonNode> profiles = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, String> usernames = new HashMap<>(), reserved = new HashMap<>();

    public byte[] zkPublicParams() { return zkSecret.getPublicParams().serialize(); }

    private void storageGroupsProfilesUsernames() {
        route("GET", "/v1/storage/manifest", c -> {
            StorageManifest m = manifests.get(c.account.aci);
            if (m == null) throw new Fail(404, null);
            return m.toByteArray();
        });
        route("PUT", "/v1/storage/read", c -> {
            Map<ByteString, ByteString> mine = items.computeIfAbsent(c.account.aci, k -> new HashMap<>());
            StorageItems.Builder out = StorageItems.newBuilder();
            for (ByteString k : ReadOperation.parseFrom(c.bytes()).getReadKeyList())
                if (mine.containsKey(k)) out.addItems(StorageItem.newBuilder().setKey(k).setValue(mine.get(k)));
            return out.build().toByteArray();
        });
        route("PUT", "/v1/storage", c -> {
            // The real storage service rejects with 409 a write whose manifest version does not
            // follow the stored one; this stub accepts any version and overwrites the manifest.
            WriteOperation op = WriteOperation.parseFrom(c.bytes());
            Map<ByteString, ByteString> mine = items.computeIfAbsent(c.account.aci, k -> new HashMap<>());
            op.getDeleteKeyList().forEach(mine::remove);
            op.getInsertItemList().forEach(i -> mine.put(i.getKey(), i.getValue()));
            manifests.put(c.account.aci, op.getManifest());
            return new byte[0];
        });
        route("GET", "/v1/certificate/auth/group", c -> {
            var ops = new ServerZkAuthOperations(zkSecret);
            long t = Long.parseLong(c.query("redemptionStartSeconds"));
            return Map.of("credentials", List.of(Map.of("credential", b64(ops.issueAuthCredentialWithPniZkc(new ServiceId.Aci(UUID.fromString(c.account.aci)),
                    new ServiceId.Pni(UUID.fromString(c.account.pni)), java.time.Instant.ofEpochSecond(t)).serialize()))), "pni", c.account.pni);
        });
        route("PUT", "/v1/groups", c -> {
            // Any group is stored as given, replacing one with the same public key, while the real
            // groups service validates a new group before creating it.
            Group g = Group.parseFrom(c.bytes());
            groups.put(g.getPublicKey(), g);
            return new byte[0];
        });
        open("GET", "/v1/groups", c -> {
            String[] up = basic(c.x);
            if (up == null) throw new Fail(401, null);
            HexFormat hex = HexFormat.of();
            // The presentation is only parsed and its proof is never verified against zkSecret, as
            // the real service does; membership rests only on comparing the encrypted ACI with the
            // stored member ids.
            AuthCredentialPresentation p = new AuthCredentialPresentation(hex.parseHex(up[1]));
            Group g = groups.get(ByteString.copyFrom(hex.parseHex(up[0])));
            if (g == null) throw new Fail(404, null);
            ByteString me = ByteString.copyFrom(p.getUuidCiphertext().serialize());
            if (g.getMembersList().stream().noneMatch(m -> m.getUserId().equals(me))) throw new Fail(403, null);
            return g.toByteArray();
        });
        route("PUT", "/v1/profile", c -> {
            ObjectNode b = (ObjectNode) c.json();
            if (b.hasNonNull("avatar")) {
                String path = "profiles/" + UUID.randomUUID();
                avatars.put(path, b64(b, "avatar"));
                b.put("avatar", path);
            }
            profiles.put(c.account.aci, b);
            return Map.of("avatar", b.path("avatar").asText(""));
        });
        route("GET", "/v1/profile/{}", c -> {
            JsonNode p = profiles.get(c.arg(0));
            if (p == null) throw new Fail(404, null);
            return Map.of("name", p.path("name").asText(""), "avatar", p.path("avatar").asText(""));
        });
        open("GET", "/profiles/{}", c -> Optional.ofNullable(avatars.get("profiles/" + c.arg(0))).orElseThrow(() -> new Fail(404, null)));
        route("PUT", "/v1/accounts/username_hash/reserve", c -> {
            for (JsonNode h : c.json().path("usernameHashes")) {
                String owner = usernames.getOrDefault(h.asText(), reserved.get(h.asText()));
                if (owner != null && !owner.equals(c.account.aci)) continue;
                reserved.put(h.asText(), c.account.aci);
                return Map.of("usernameHash", h.asText());
            }
            throw new Fail(409, null);
        });
        route("PUT", "/v1/accounts/username_hash/confirm", c -> {
            String hash = c.json().path("usernameHash").asText();
            if (!c.account.aci.equals(reserved.get(hash))) throw new Fail(409, null);
            usernames.values().remove(c.account.aci);
            usernames.put(hash, c.account.aci);
            return Map.of("usernameLinkHandle", UUID.randomUUID().toString());
        });
        route("GET", "/v1/accounts/username_hash/{}", c -> Map.of("uuid", Optional.ofNullable(usernames.get(c.arg(0))).orElseThrow(() -> new Fail(404, null))));
    }
}
