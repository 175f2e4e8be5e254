package io.pelvilin.equation;

import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.net.NetworkAPI;
import org.signal.libsignal.usernames.Username;

/** Reserves and confirms our username, and looks up others by theirs. */
public class UsernameService {

    private final NetworkAPI networkAPI;

    public UsernameService(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    public Username generateUsername(String nickname) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public UsernameLink confirmUsername(Username username) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public String getAciByUsername(String username) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
