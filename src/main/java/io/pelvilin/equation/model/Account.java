package io.pelvilin.equation.model;

import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.user.AccountPart;
import org.signal.libsignal.protocol.ServiceId;

public class Account {
    private ServiceId.Aci aci;
    private ServiceId.Pni pni;
    private String e164;
    private String username;
    private UsernameLink usernameLink;
    private String avatarPath;
    private byte[] profileKey;
    private boolean readReceipts = true;
    private boolean typingIndicators = true;

    public void fillFromAccountPart(AccountPart part) {
        profileKey = part.profileKey();
    }

    public void fillFromPreferences(Preferences preferences) {
        readReceipts = preferences.readReceipts();
    }

    public ServiceId.Aci getAci() { return aci; }
    public void setAci(ServiceId.Aci aci) { this.aci = aci; }
    public ServiceId.Pni getPni() { return pni; }
    public void setPni(ServiceId.Pni pni) { this.pni = pni; }
    public String getE164() { return e164; }
    public void setE164(String e164) { this.e164 = e164; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public UsernameLink getUsernameLink() { return usernameLink; }
    public void setUsernameLink(UsernameLink usernameLink) { this.usernameLink = usernameLink; }
    public String getAvatarPath() { return avatarPath; }
    public void setAvatarPath(String avatarPath) { this.avatarPath = avatarPath; }
    public byte[] getProfileKey() { return profileKey; }
    public boolean isReadReceiptsEnabled() { return readReceipts; }
    public boolean isTypingIndicatorsEnabled() { return typingIndicators; }
}
