package io.pelvilin.equation.groups;

import com.google.protobuf.CodedInputStream;
import java.io.IOException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public class GroupsV2Operations {
    public GroupsV2Operations(ClientZkOperations zkOperations, int maxGroupSize) {
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(new ClientZkGroupCipher(groupSecretParams));
    }

    public static class GroupOperations {
        private final ClientZkGroupCipher cipher;

        GroupOperations(ClientZkGroupCipher cipher) {
            this.cipher = cipher;
        }

        public byte[] decryptAvatar(byte[] encrypted) throws IOException {
            try {
                CodedInputStream in = CodedInputStream.newInstance(cipher.decryptBlob(encrypted));
                for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                    if (tag == (2 << 3 | 2)) {
                        return in.readByteArray();
                    }
                    in.skipField(tag);
                }
                return new byte[0];
            } catch (VerificationFailedException e) {
                throw new IOException("Could not decrypt group avatar", e);
            }
        }
    }
}
