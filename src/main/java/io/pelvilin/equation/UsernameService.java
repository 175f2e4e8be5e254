/*
 * Reserves, confirms and looks up usernames through the account service, exchanging JSON and
 * encoding username hashes as URL-safe base64 without padding.
 */
package io.pelvilin.equation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;

public class UsernameService {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private final NetworkAPI networkAPI;

    public UsernameService(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    /**
     * Sends the hashes of all candidates derived from the nickname, with 3 and 32 as length
     * bounds, and returns the candidate whose hash the server reserved. A returned hash that
     * matches none throws NoSuchElementException, which the catch does not cover.
     */
    public Username generateUsername(String nickname) {
        try {
            List<Username> candidates = Username.candidatesFrom(nickname, 3, 32);
            String hash = call("PUT", "/v1/accounts/username_hash/reserve", Map.of("usernameHashes",
                    candidates.stream().map(u -> B64URL.encodeToString(u.getHash())).toList())).get("usernameHash").asText();
            return candidates.stream().filter(u -> B64URL.encodeToString(u.getHash()).equals(hash)).findFirst().orElseThrow();
        } catch (BaseUsernameException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public UsernameLink confirmUsername(Username username) {
        try {
            Username.UsernameLink link = username.generateLink();
            // The proof is sent as standard padded base64, unlike the hash and the encrypted
            // username.
            JsonNode answer = call("PUT", "/v1/accounts/username_hash/confirm", Map.of("usernameHash", B64URL.encodeToString(username.getHash()),
                    "zkProof", Base64.getEncoder().encodeToString(username.generateProof()),
                    "encryptedUsername", B64URL.encodeToString(link.getEncryptedUsername())));
            // The server's link handle becomes the link's server id, and the color is set to 0.
            return new UsernameLink(link.getEntropy(), UUID.fromString(answer.get("usernameLinkHandle").asText()), 0);
        } catch (BaseUsernameException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAciByUsername(String username) {
        try {
            return call("GET", "/v1/accounts/username_hash/" + B64URL.encodeToString(Username.hash(username)), null).get("uuid").asText();
        } catch (NonSuccessfulResponseCodeException e) {
            // A non-success response yields null; this branch comes before the broader IOException
            // branch, which rethrows.
            return null;
        } catch (BaseUsernameException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonNode call(String method, String path, Object body) throws IOException {
        // A null body sends no payload; otherwise the body is serialized to JSON bytes. The reply
        // is parsed as a JSON tree.
        return JSON.readTree(networkAPI.call(method, path, body == null ? null : JSON.writeValueAsBytes(body)));
    }
}
