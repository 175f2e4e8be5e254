package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.UserRecord;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.internal.ProvisioningProtos;

public interface EquationAPI {

    boolean initialize();

    boolean addNetworkListener(Consumer<Boolean> listener);

    void setMessageListener(MessagingClient mc);

    RegistrationResponse registerAccount(String number, String token, String transport);

    RegistrationResponse confirmRegistrationCode(String code);

    boolean isProvisioned();

    UserRecord getSelf();

    Account getAccount();

    List<UserRecord> getAllUsers();

    UserRecord getUserByRecipientKey(RecipientKey recipientKey);

    Username reserveUsername(String nick);

    boolean confirmReservation(Username reservedUsername);

    void updateUsernameLink(UsernameLink link);

    String searchByUsername(String username);

    List<GroupRecord> getAllGroups();

    GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey);

    List<ChannelRecord> getAllChannels();

    Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey);

    void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest);

    void clearDraft(ChannelKey channelKey);

    ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey);

    List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey);

    void updateCanvas(CanvasDbRecord record);

    void ignoreCall();

    void hangupCall(Call call);

    void acceptCall();

    List<CallRecord> getAllCalls();

    void sendCallHangupMessage(Call call);

    void enableVideoCall(Call call, boolean enable);

    Call startOutgoingCall(RecipientKey recipientKey, boolean enableVideo);

    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey);

    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long endTime, int maxItems);

    FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey);

    List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey);

    List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey);

    void clientRead(ChannelKey channelKey, long timestamp);

    CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key);

    void exportCloudBackup(BackupStatus backupStatus);

    void exportFileBackup(BackupStatus backupStatus, Path path);

    long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException;

    long sendGroupMessage(RecipientKey groupRecipientKey, Message message, List<Attachment> attachment) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    void startListening();

    long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException;

    void startProvisioning(ProvisioningClient provisioningClient);

    void createAccount(ProvisioningProtos.ProvisionMessage pm, String deviceName, DeviceLinkOptions options, Consumer<String> updates) throws IOException;

    CompletableFuture<Void> requestTransfer(Consumer<String> updates, byte[] ephemeralBackupKey, ServiceId.Aci aci);

    void unlink();

    UserRecord getUserByUserKey(UserKey userKey);

    void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] pkb);

    List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey);

    boolean isUseQuic();

    void setUseQuic(boolean v);

    ChannelRecord getChannelByKey(ChannelKey key);

    List<ChannelRecord> searchChannels(String query, int limit, int offset);

    List<SearchMessageRecord> searchMessages(String query);

    List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey recipientKey);

    Map<StickerPackRecord, List<StickerRecord>> getStickerPacks();

    void storeReactionRecord(CreateReactionRequest request);

    void deleteMessage(MessageKey messageKey, boolean remote);

    void sendReaction(RecipientKey destinationKey, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException;

    long sendGroupReaction(GroupRecord group, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException;

    MessageRecord sendExpireTimerMessage(RecipientKey receiverKey, int timer);

    long sendStickerMessage(RecipientKey receiverKey, SendStickerRequest stickerRequest) throws IOException;

    DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipients);
}
