/*
 * Central coordinator behind EquationAPI and IncomingSignalAPI: it wires one SqliteStorageBean
 * into the user, story, call, canvas and profile services, two WaveStores (ACI and PNI) and a
 * SignalBridge that does the network work. The constructor loads the stored ACI and self user.
 * Registration (registerAccount then confirmRegistrationCode) or linking (startProvisioning then
 * createAccount) creates the identity. initialize then builds credentials and the AccountManager
 * and starts a background storage sync, and startListening creates the MessageCollector and starts
 * the bridge. Incoming envelopes pass through decrypt, and sync, read and reaction handlers update
 * the database before reporting to the MessagingClient listener. Fields such as myUser, account,
 * accountManager and messageCollector stay null until those steps have run.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.AccountPart;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.mediaserver.LocalMediaServer;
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
import io.pelvilin.equation.net.ProfileCipherInputStream;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.provision.ProvisioningManager;
import io.pelvilin.equation.signal.DummySignalBridge;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.SignalGroupSessionBuilder;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipher;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.ProvisioningProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/**
 * The main implementation of the Equation manager
 */
public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private final static Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * Attachment directory; null until initialize resolves it to "attachments" under the storage
     * root and creates it.
     */
    public Path SIGNAL_FX_ATTACHMENT_DIR;

    /**
     * Profile fetching and storing is delegated here by both retrieveAndStoreProfile overloads.
     */
    public ProfileManager profileManager;

    private final StoryService storyService;

    /**
     * Single persistence source; every service built in the constructor receives this bean or data
     * objects taken from it.
     */
    private final SqliteStorageBean sqliteStorageBean;
    private final Path storageRoot;
    private final NetworkMonitor networkMonitor;
    private final UserService userService;
    /**
     * Chosen in the constructor by the "testMode" config flag and replaceable through
     * setSignalBridge; services built in the constructor keep the instance they were given.
     */
    private SignalBridge signalBridge;
    private final WaveCallManager waveCallManager;
    private final AvatarHelper avatarHelper;
    private final StorageManager storageManager;
    private final CheatManager cheatManager;
    /**
     * Null until initialize runs; syncStorage and requestDecryptedGroup call it without a check,
     * so they expect initialize to have run first.
     */
    private AccountManager accountManager;
    private final CanvasService canvasService;
    /**
     * Client callback set by setMessageListener; some paths check it for null and others call it
     * directly.
     */
    private MessagingClient messageListener;
    private LocalMediaServer lms;

    /**
     * Shared lock for sender-key processing in handleSenderKeyDistributionMessage; decrypt builds
     * its own separate LockImpl for each cipher.
     */
    private final LockImpl lock;
    /**
     * Read from storage in the constructor and again in initialize, and assigned in createAccount
     * after linking.
     */
    private ServiceId.Aci myAci;
    /**
     * Null while the store has no ACI; initialize stops early in that case, and getAccount and
     * retrieveAccount dereference it.
     */
    private UserRecord myUser;
    /**
     * Lazily built by getAccount and rebuilt after username, username-link and storage account
     * changes, so the cached copy follows the stored values.
     */
    private Account account;
    private CredentialsProvider credentialsProvider;
    /**
     * Assigned only by internalCreateAccount, which sets it to 1.
     */
    private int localDeviceId;
    /**
     * Local address for the cipher in decrypt; built from the credentials in initialize and in
     * createAccount.
     */
    private SignalServiceAddress mySignalServiceAddress;

    /**
     * Separate protocol stores for the ACI and the PNI identity; getWaveStore exposes only the ACI
     * one.
     */
    private final WaveStore aciStore;
    private final WaveStore pniStore;

    /**
     * Combined view over both stores, handed to the bridge and used as the sender-key store in
     * decrypt.
     */
    private final SignalServiceDataStore signalServiceDataStore;

    private ProvisioningManager provisioningManager;
    private SyncMessageProcessor syncMessageProcessor;
    /**
     * Unbounded pool for background jobs such as the storage sync from initialize and the
     * attachment streams.
     */
    private final ExecutorService internalExecutor = Executors.newCachedThreadPool();
    private final Map<String, Object> config;

    /**
     * Loaded in the constructor when an ACI exists and again after a successful code confirmation;
     * syncStorage uses it to read the manifest and records.
     */
    private StorageKey storageKey;

    /**
     * Created and started only in startListening; clientRead and processReadMessages trigger it,
     * so they expect startListening to have run.
     */
    private MessageCollector messageCollector;

    /**
     * Uses a fresh SqliteStorageBean and an empty immutable config, so "testMode" is absent and
     * the real SignalBridge is chosen.
     */
    public EquationManager() {
        this(new SqliteStorageBean(), Map.of());
    }
    
    public EquationManager(SqliteStorageBean sqliteStorageBean) {
        this(sqliteStorageBean, Map.of());
    }

    public EquationManager(Map<String, Object> config) {
        this(new SqliteStorageBean(), config);
    }
    
    /**
     * Construction order matters: storageRoot must be read before AvatarHelper, both WaveStores
     * before the combined data store, and the bridge before WaveCallManager, which is handed that
     * bridge. A stored ACI without a matching user throws a RuntimeException here, so a
     * half-registered store fails at startup.
     */
    public EquationManager(SqliteStorageBean sqliteStorageBean, Map<String, Object> config) {
        this.config = config;
        this.lock = new LockImpl();
        this.sqliteStorageBean = sqliteStorageBean;
        this.storageRoot = this.sqliteStorageBean.getStorageRoot();
        this.networkMonitor = new NetworkMonitor();
        this.avatarHelper = new AvatarHelper(storageRoot);
        this.storageManager = new StorageManager(this);
        this.cheatManager = new CheatManager(this);
        this.userService = new UserService(sqliteStorageBean.getBadgeData(), 
                sqliteStorageBean.getRecipientData(), 
                sqliteStorageBean.getUserData(), this.avatarHelper);
        this.storyService = new StoryService(this, sqliteStorageBean.getMessageData());
        this.aciStore = new WaveStore(WaveStore.Type.ACI, sqliteStorageBean);
        this.pniStore = new WaveStore(WaveStore.Type.PNI, sqliteStorageBean);
        this.signalServiceDataStore = new SignalServiceDataStoreImpl(aciStore, pniStore);
        // Boolean.TRUE.equals treats a missing key, a null value or a non-Boolean value as false,
        // so only an actual Boolean true selects the dummy bridge.
        if (Boolean.TRUE.equals(config.get("testMode"))) {
            signalBridge = new DummySignalBridge(this, config, signalServiceDataStore, 
                    null, userService);
        } else {
            signalBridge = new SignalBridge(this, config, signalServiceDataStore, 
                    null, userService);
        }
        this.waveCallManager = new WaveCallManager(this, 
                sqliteStorageBean.getCallData(), 
                this.userService, 
                this.signalBridge);
        this.canvasService = new CanvasService(this, this.sqliteStorageBean);
        this.myAci = this.sqliteStorageBean.account().getAci();
        this.profileManager = new ProfileManager(this, sqliteStorageBean);
        syncMessageProcessor = new SyncMessageProcessor(this);
        LOG.info("myAci = " + this.myAci);
        // With no ACI, myUser and storageKey stay null until confirmRegistrationCode or
        // createAccount fills in the identity.
        if (this.myAci != null) {
            Optional<UserRecord> meOpt = userService.getUserByAci(this.myAci);
            this.myUser = meOpt.orElseThrow(() -> new RuntimeException("We have an ACI but no user, fatal."));
            storageKey = sqliteStorageBean.storage().getStorageKey();
            LOG.info("StorageKey = " + storageKey);
        } else {
            LOG.warning("Starting Equation without aci, we are not registered yet.");
        }
 
    }

    @Override
    public boolean initialize() {

        LOG.severe("Start initializing Equation");
        myAci = sqliteStorageBean.account().getAci();
        LOG.info("myAci = " + myAci);
        credentialsProvider = aciStore.getCredentialsProvider();
        accountManager = new AccountManager(signalBridge.getNetworkConfiguration(), 
                aciStore.getCredentialsProvider(), 
                signalBridge.getNetworkAPI());
        // The local address pairs the credential ACI with the phone number; decrypt relies on this
        // value.
        mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), 
                credentialsProvider.getE164());
        // let's just make sure that there is an attachment directory to work with 
        SIGNAL_FX_ATTACHMENT_DIR = storageRoot.resolve("attachments");
        // The mkdirs result is ignored, so an existing directory is fine and a failure only shows
        // up on later file access.
        SIGNAL_FX_ATTACHMENT_DIR.toFile().mkdirs();
        // Files that AttachmentUtil treats as in-progress downloads are deleted before any new
        // download can start in this run.
        AttachmentUtil.deleteDownloadingFiles(SIGNAL_FX_ATTACHMENT_DIR.toFile());
        // Registration paths call initialize again after setting myUser, so this early exit only
        // postpones the certificate fetch and the storage sync.
        if (myUser == null) {
            LOG.severe("We don't have a user yet, so we can't initialize");
            return true;
        }
        LOG.info("Get our sendercertificate");
        try {
            byte[] senderCertificate = accountManager.getSenderCertificate();
            // The certificate is stored through a static setter and is shared by every user of
            // UnidentifiedAccessUtil. If the fetch throws IOException, the storage sync below is
            // not scheduled either.
            UnidentifiedAccessUtil.setSenderCertificate(senderCertificate);
            // The sync runs on internalExecutor, so initialize returns before the storage records
            // are processed.
            internalExecutor.submit(this::syncStorage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return true;

    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }
    
    public SignalServiceDataStore getSignalServiceDataStore() {
        return signalServiceDataStore;
    }

    public MessageCollector getMessageCollector() {
        return messageCollector;
    }

    /**
     * Package-private swap of the bridge; WaveCallManager still holds the bridge it was given at
     * construction.
     */
    void setSignalBridge(SignalBridge bridge) {
        this.signalBridge = bridge;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }

    public CheatManager getCheatManager() {
        return cheatManager;
    }
    
    public UserService getUserService() {
        return userService;
    }

    public Map<String, Object> getConfiguration() {
        return config;
    }

    public NetworkMonitor getNetworkMonitor() {
        return this.networkMonitor;
    }

    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return this.networkMonitor.addNetworkListener(listener);
    }

    @Override
    public void setMessageListener(MessagingClient mc) {
        this.messageListener = mc;
        signalBridge.setMessagingClient(mc);
    }

    public MessagingClient getMessageListener() {
        return messageListener;
    }

    public Path getStorageRoot() {
        return storageRoot;
    }

    protected MessageContentProcessor getMessageContentProcessor() {
        return signalBridge.getMessageContentProcessor();
    }

    public void shutdown() {
        // Stops the local media server when one exists; no other component is stopped here.
        LOG.info("We should shutdown Equation");
        if (lms != null) {
            lms.shutdown();
        }
    }

    /**
     * Creates a fresh local identity: random ACI and PNI UUIDs, a service password, registration
     * ids and device id 1 are written to the account store. Both WaveStores are then
     * reinitialized, and identity key pairs and signed prekeys are generated and persisted. Any
     * previous values in the account store are overwritten.
     */
    public void internalCreateAccount(WaveStore aciStore, WaveStore pniStore) throws IOException {
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        LOG.info("create ia " + aci);
        ServiceId.Pni pni = new ServiceId.Pni(UUID.randomUUID());
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // Sixteen random bytes encode to 24 Base64 characters ending in "==". Cutting the last two
        // leaves a 22-character password with no padding.
        String password = Base64.getEncoder().encodeToString(randomBytes);
        password = password.substring(0, password.length() - 2);

        // nextInt(16384) already yields 0..16383, so masking with 0x3FFF keeps the value inside 14
        // bits.
        int registrationId = (new SecureRandom()).nextInt(16384) & 0x3FFF;

        int pniRegistrationId = (new SecureRandom()).nextInt(16384) & 0x3FFF;

        sqliteStorageBean.account().setAci(aci);
        sqliteStorageBean.account().setPni(pni);
        sqliteStorageBean.account().setServicePassword(password);
        sqliteStorageBean.account().setDeviceId(1);
        this.localDeviceId = 1;
        sqliteStorageBean.account().setRegistrationId(String.valueOf(registrationId));
        sqliteStorageBean.account().setPniRegistrationId(String.valueOf(pniRegistrationId));
        // The stores are reinitialized after the new identifiers and registration ids are written
        // and before any keys are stored into them.
        aciStore.reinitialize();
        pniStore.reinitialize();

        IdentityKeyPair aciKeyPair = KeyUtil.generateIdentityKeyPair();
        sqliteStorageBean.account().setAciIdentityPrivateKey(aciKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setAciIdentityPublicKey(aciKeyPair.getPublicKey().serialize());

        IdentityKeyPair pniKeyPair = KeyUtil.generateIdentityKeyPair();
        sqliteStorageBean.account().setPniIdentityPrivateKey(pniKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setPniIdentityPublicKey(pniKeyPair.getPublicKey().serialize());

        // Each signed prekey is signed with its own identity's private key and stored in the
        // matching store under its generated id.
        SignedPreKeyRecord aciPreKeyRecord = KeyUtil.generateSignedPreKey(aciKeyPair.getPrivateKey());
        System.err.println("acipk = " + aciPreKeyRecord + " with id " + aciPreKeyRecord.getId());
        aciStore.storeSignedPreKey(aciPreKeyRecord.getId(), aciPreKeyRecord);

        SignedPreKeyRecord pniPreKeyRecord = KeyUtil.generateSignedPreKey(pniKeyPair.getPrivateKey());
        System.err.println("pnipk = " + pniPreKeyRecord + " with id " + pniPreKeyRecord.getId());
        pniStore.storeSignedPreKey(pniPreKeyRecord.getId(), pniPreKeyRecord);
        
        KeyUtil.generateKyberPreKey(aciKeyPair.getPrivateKey());
    }

    @Override
    public RegistrationResponse registerAccount(String number, String token, String transport) {
        try {
            internalCreateAccount(aciStore, pniStore);
            return signalBridge.registerAccount(number, token, transport, aciStore);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        // Only status 200 loads the new self user and storage key and runs initialize; other
        // responses are returned unchanged and no local state changes.
        RegistrationResponse answer = signalBridge.confirmRegistrationCode(code);
        if (answer.getStatusCode() == 200) {
            myUser = userService.getUserByAci(sqliteStorageBean.account().getAci()).orElseThrow();
            storageKey = sqliteStorageBean.storage().getStorageKey();
            initialize();
        }
        return answer;
    }

    @Override
    public boolean isProvisioned() {
        // "Provisioned" is taken to mean the ACI store reports itself initialized.
        return aciStore.isInitialized();
    }

    @Override
    public UserRecord getSelf() {
        return this.myUser;
    }

    @Override
    public Account getAccount() {
        // The first call builds the account from storage; this needs myUser to be set, because
        // retrieveAccount reads the self identifiers from it.
        if (this.account == null) {
            this.account = retrieveAccount();
        }
        return account;
    }

    @Override
    public List<UserRecord> getAllUsers() {
        try {
            // Each stored user row is converted through UserService; a SQLException is rethrown as
            // IllegalArgumentException.
            return sqliteStorageBean.getUserData().findAll().stream().map(userService::getUserRecordFromDb).toList();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }

    public ServiceId getServiceId(RecipientKey recipientKey) {
        // Returns null when the user has no service id; the lookup result is used without a null
        // check.
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        return user.getServiceId().orElse(null);

    }

    /**
     * Merges several sources into one Account: the account part from user data, ACI, PNI and
     * number from myUser, stored preferences, username and username link from the account store,
     * and the avatar file path from AvatarHelper.
     */
    private Account retrieveAccount() {
        Account me = new Account();
        AccountPart accountPart = sqliteStorageBean.getUserData().getAccountPart(myAci);
        me.fillFromAccountPart(accountPart);
        me.setAci(this.myUser.aci());
        me.setPni(this.myUser.pni());
        me.setE164(this.myUser.e164());
        Preferences preferences = sqliteStorageBean.preference().getPreferences();
        me.fillFromPreferences(preferences);

        me.setUsername(sqliteStorageBean.account().getUsername());
        me.setUsernameLink(sqliteStorageBean.account().getUsernameLink());
        if (me.getUsernameLink() != null) {
            LOG.info("Retrieving account with usernamelink = " + me.getUsernameLink().getLink());
        } else {
            LOG.info("No usernamelink for this account");
        }
        // The avatar path comes from AvatarHelper for the account's recipient key; it is set
        // whether or not an avatar file exists.
        me.setAvatarPath(avatarHelper.getAvatarFile(accountPart.recipientKey()).toString());
        LOG.info("Got avatar path: " + me.getAvatarPath());
        return me;
    }

    @Override
    public Username reserveUsername(String nick) {
        LOG.info("Need to create a username");
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        return us.generateUsername(nick);
    }

    @Override
    public boolean confirmReservation(Username reservedUsername) {
        LOG.info("Need to confirm " + reservedUsername);
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        UsernameLink link = us.confirmUsername(reservedUsername);
        this.storeUsernameForAccountKVS(reservedUsername, link);
        this.account = retrieveAccount();
        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        messageListener.updateAccount(account);
        return true;
    }

    @Override
    public void updateUsernameLink(UsernameLink link) {
        storeUsernameLinkForAccountKVS(link);
        this.account = retrieveAccount();
        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        messageListener.updateAccount(account);
    }

    @Override
    public String searchByUsername(String username) {
        LOG.info("Search for " + username);
        UsernameService us = new UsernameService(signalBridge.getNetworkAPI());
        return us.getAciByUsername(username);
    }

    /**
     * The username is written before the link; a null link leaves the stored link fields as they
     * were.
     */
    private void storeUsernameForAccountKVS(Username username, UsernameLink link) {
        LOG.info("Storing usernameinfo into account kvs");
        sqliteStorageBean.account().setUsername(username.getUsername());
        storeUsernameLinkForAccountKVS(link);
    }

    private void storeUsernameLinkForAccountKVS(UsernameLink link) {
        // A null link writes nothing, so entropy, server id and color keep their earlier values.
        if (link != null) {
            sqliteStorageBean.account().setUsernameLinkEntropy(link.getEntropy());
            sqliteStorageBean.account().setUsernameLinkServerId(link.getServerId());
            sqliteStorageBean.account().setUsernameLinkColor(link.getColor());
        }
    }

    /**
     * An empty or null key finds no group.
     */
    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKeyBytes) {
        if (masterKeyBytes == null || masterKeyBytes.length == 0) {
            LOG.severe("Can not find a group without master key!");
            return Optional.empty();
        }
        // Only the first key byte is logged, not the whole master key.
        LOG.info("asked to find group with masterKeyBytes[0] = " + masterKeyBytes[0]);
        Optional<GroupRecord> answer = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes);
        LOG.info("Will return " + answer);
        return answer;
    }

    /**
     * A null context gives an empty result; otherwise the master key bytes lead to the stored
     * group, and the group's recipient is returned.
     */
    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        if (groupContextV2 != null) {
            Optional<RecipientRecord> answer =  getGroupByMasterKey(groupContextV2.getMasterKey().toByteArray())
                    .map(GroupRecord::recipient);
            System.err.println("GOT GG " + answer);
            return answer;
        }
        return Optional.empty();
    }

    @Override
    public List<GroupRecord> getAllGroups() {
        try {
            return sqliteStorageBean.getGroupData().findAll();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey) {
        return sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
    }

    public Set<UserKey> getGroupUsers(GroupRecord group) {
        // Members are reduced to user keys without the local user; collecting into a Set also
        // removes duplicate memberships.
        UserKey selfKey = sqliteStorageBean.getUserCache().getSelf().key();
        return group.members().stream()
                .map(MembershipRecord::userKey)
                .filter(memberUserKey -> !memberUserKey.equals(selfKey))
                .collect(Collectors.toSet());
    }

    @Override
    public List<ChannelRecord> getAllChannels() {
        // Unlike getAllGroups, a SQLException here is rethrown as RuntimeException.
        try {
            LOG.info("Need to retrieve all channels");
            List<ChannelRecord> answer = sqliteStorageBean.getChannelData().findAll();
            LOG.info("Retrieved " + answer.size() + " channels");
            return answer;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getDraftData().findDraftForChannel(channelKey);
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest) {
        sqliteStorageBean.getDraftData().updateDraft(channelKey, updateDraftRequest);   
        sqliteStorageBean.getDraftData().findDraftForChannel(channelKey)
                .ifPresent(this.messageListener::updatedDraft);
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        // The listener is notified whether or not a draft existed.
        sqliteStorageBean.getDraftData().clearDraft(channelKey);   
        this.messageListener.clearedDraft(channelKey);
    }
    
    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(recipientKey);
        if (channelKey != null) {
            return sqliteStorageBean.getChannelData().findByKey(channelKey);
        } else {
            LOG.info("Asked to find channel with recipient key " + recipientKey + ", but couldn't find it.");
            return null;
        }
    }

    @Override
    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return canvasService.getCanvasListByChannel(channelKey);
    }

    @Override
    public void updateCanvas(CanvasDbRecord record) {
        CanvasDbRecord storedRecord = canvasService.storeRecord(record);
        if (messageListener != null) {
            messageListener.gotCanvasUpdate(storedRecord);
        }
        try {
            signalBridge.sendCanvasMessage(storedRecord);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

    @Override
    public void hangupCall(Call call) {
        waveCallManager.hangupCall(call);
    }

    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }

    @Override
    public List<CallRecord> getAllCalls() {
        return waveCallManager.getAllCalls();
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        Thread.dumpStack();
        throw new RuntimeException();
    }

    @Override
    public void enableVideoCall(Call call, boolean enable) {
        waveCallManager.enableVideoCall(call, enable);
    }

    @Override
    public Call startOutgoingCall(RecipientKey recipientKey, boolean enableVideo) {
       return waveCallManager.startOutgoingCall(recipientKey, enableVideo);
    }

    /**
     * Turns a database row into a MessageRecord by resolving the sender through user data and the
     * channel through the receiver key. channelKey is null when no channel exists for that
     * receiver; all other fields are copied from the row.
     */
    public MessageRecord getMessageRecordFromDb(MessageDbRecord db) {
        UserRecord sender = userService.getUserRecordFromDb(
                sqliteStorageBean.getUserData().findByKey(db.senderKey()));
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(db.receiverKey());
        return new MessageRecord(
                db.key(),
                channelKey,
                sender,
                db.receiverKey(),
                db.body(),
                db.bodyRanges(),
                db.dateSent(),
                db.dateReceived(),
                db.receiptType(),
                db.receiptTimestamp(),
                db.expiresIn(),
                db.expireStarted(),
                db.storyType(),
                db.infoMessage(),
                db.read(),
                db.viewOnce(),
                db.flags(),
                db.originalMessageKey());
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        LOG.info("Ready to retrieve messages from recipient " + recipientKey);

        return sqliteStorageBean.getMessageData()
                .getByToRecipientKey(recipientKey).stream()
                .filter(r -> r.storyType() == StoryType.NONE)
                .map(this::getMessageRecordFromDb)
                .toList();
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long endTime, int maxItems) {
        return sqliteStorageBean.getMessageData()
                .getByToRecipientKeyBefore(recipientKey, endTime, maxItems).stream()
                .filter(r -> r.storyType() == StoryType.NONE)
                .map(this::getMessageRecordFromDb)
                .toList();
        
    }
    
    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        QuoteRecord basis = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(messageKey);
        if (basis == null) {
            return null;
        } else {
            MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(basis.quotedMessageKey());
            UserDbRecord userRecord = messageRecord == null
                    ? null : sqliteStorageBean.getUserData().findByKey(messageRecord.senderKey());
            return FullQuoteRecord.fromQuote(basis, userRecord == null ? null : userService.getNameForUser(userRecord));
        }
        
    }
    
    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        // ReactionService is built per call with the current listener.
        ReactionService rs = new ReactionService(this.sqliteStorageBean, messageListener);
        return sqliteStorageBean.getReactionData().findByMessageKey(messageKey).stream()
                .map(rs::getReactionRecordFromDb)
                .toList();
    }
    
    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getAttachmentData().findByMessageKey(messageKey);
    }
    

    /**
     * Counts messages for the channel's recipient after the channel's lastRead, reports the count
     * to the listener when one is set, and returns it. The channel must exist, because its record
     * is dereferenced directly.
     */
    public int checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(channelRecord.recipient().key(), channelRecord.lastRead());
        LOG.info("check unread messages will return " + unreadCount);
        if (messageListener != null) {
            messageListener.gotReadUpdate(channelRecord.recipient().key(), channelRecord.lastRead(), unreadCount);
        }
        return unreadCount;
    }

    /**
     * Links an edit to its original: with a positive original timestamp, the original is found by
     * author recipient key and sent time, and its key is set on the request. A zero or negative
     * timestamp, or no match, leaves the request unchanged.
     */
    public void handleEditedMessage(long origTimestamp, RecipientKey recipientKey, InsertMessageRequest messageRequest) {
        if (origTimestamp > 0) {
            MessageDbRecord originalMessage = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(recipientKey, origTimestamp);
            if (originalMessage != null) {
                messageRequest.setOriginalMessageKey(originalMessage.key());
            }
        }
    }
    
    @Override
    public void clientRead(ChannelKey channelKey, long timestamp) {
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        LOG.info("client has read channel "
                + channelKey + " up to " + timestamp + " and we had " + channelRecord.lastRead());
        // The read mark only moves forward; for example, with lastRead 1000 a call with 900 skips
        // straight to the unread recount.
        if (timestamp > channelRecord.lastRead()) {
            // we need to send read receipts to all these people until now
            List<MessageDbRecord> allRecords = sqliteStorageBean.getMessageData()
                    .getByToRecipientKeyInterval(channelRecord.recipient().key(),
                            channelRecord.lastRead(), timestamp);
            LOG.finer("Lastread was " + channelRecord.lastRead() + " and raw = " + allRecords.size());
            List<MessageDbRecord> records = allRecords.stream()
                    .filter(record -> record.infoMessage() != null || !record.senderKey().equals(sqliteStorageBean.getUserCache().getSelf().key()))
                    .toList();
            LOG.info("we need to send receipts for " + records.size() + " messages");

            if (records.size() > 0) {
                boolean notifyCollector = false;
                for (MessageDbRecord messageRecord : records) {
                    // An expiring message whose timer has not started (expireStarted 0) starts
                    // counting from the read timestamp.
                    if (messageRecord.expireStarted() == 0 && messageRecord.expiresIn() > 0) {
                        sqliteStorageBean.getMessageData().updateExpireStarted(messageRecord.key(), timestamp);
                        notifyCollector = true;
                        LOG.info("ExpireTimer started for msg with content = " + messageRecord.body());
                    }
                }
                // The collector is triggered once for all started timers rather than once per
                // message.
                if (notifyCollector) {
                    this.messageCollector.trigger();
                }
                LOG.info("Client asks to set lastread for channel " + channelKey + " to " + timestamp);
                // lastRead is saved before the receipts are sent, so a failed send does not roll
                // back the read mark.
                sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
                // Each sender gets one receipt with the timestamps of their own messages.
                records.stream().collect(Collectors.groupingBy(MessageDbRecord::senderKey)).forEach((senderKey, sent) -> {
                    // For example, messages from A sent at 10 and 20 and from B at 15 give A one
                    // receipt for [10, 20] and B one for [15].
                    List<Long> timestamps = sent.stream().map(record -> record.dateSent()).toList();
                    UserDbRecord destUser = sqliteStorageBean.getUserData().findByKey(senderKey);
                    // A sender without a service id passes null on to sendReadReceipt.
                    ServiceId dest = destUser.getServiceId().orElse(null);
                    sendReadReceipt(timestamps, dest);
                });

            }
        }
        // The unread recount and listener update run even when the timestamp did not advance.
        checkUnreadMessagesForChannel(channelKey);
    }

    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) {
        // With the receipt cheat active nothing is sent; send failures are only logged, so a
        // caller cannot tell whether a receipt left.
        if (this.cheatManager.hasCheatFor(CheatManager.CHEAT_RECEIPT)) {
            LOG.info("Read receipt not sent to " + serviceId + " because we are cheating");
            return;
        }
        try {
            signalBridge.sendReadReceipt(timestamps, serviceId);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key) {
        CompletableFuture<InputStream> answer = new CompletableFuture<>();
        internalExecutor.submit(() -> {
            AttachmentRecord record = sqliteStorageBean.getAttachmentData().findByKey(key);
            LOG.info("Need to get inputstream for " + record);
            try {
                InputStream rawStream = AttachmentUtil.getInputStream(record);
                InputStream is = AttachmentUtil.getAvailableInputStream(rawStream);
                answer.complete(is);
            } catch (IOException | TimeoutException ex) {
                LOG.log(Level.SEVERE, null, ex);
                answer.completeExceptionally(ex);
            }
        });
        
        return answer;
    }

    /**
     * Keeps the remote ids that are not in the local list, for example remote [A, B, C] with local
     * [B] gives [A, C]. List.contains makes this a scan of local for each remote id.
     */
    List<StorageId> removeExisting(List<StorageId> remote, List<StorageId> local) {
        LOG.fine("#elements in local list = " + local.size());
        return remote.stream().filter(rem -> !local.contains(rem)).toList();
    }

    public void exportCloudBackup() {
        // Starts a cloud backup with a fresh BackupStatus.
        exportCloudBackup(new BackupStatus());
    }

    @Override
    public void exportCloudBackup(BackupStatus backupStatus) {
        Thread.dumpStack();
        throw new RuntimeException();
    }

    @Override
    public void exportFileBackup(BackupStatus backupStatus, Path path) {
        Thread.dumpStack();
        throw new RuntimeException();
    }
    
    @Override
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException {
        return signalBridge.sendMessage(receiverKey, waveMessage, timestamp, attachment);
    }
    
    @Override
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message message, List<Attachment> attachment)
            throws IOException, InvalidCertificateException, 
            InvalidInputException, 
            UntrustedIdentityException, 
            NoSessionException, 
            InvalidKeyException, 
            InvalidRegistrationIdException {
        // The group send is stamped with the current time, and null is passed as the last bridge
        // argument.
        return signalBridge.sendGroupMessage(groupRecipientKey, message, System.currentTimeMillis(),
                attachment, null);
    }

    @Override
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            this.messageCollector =
                    new MessageCollector(this.messageListener, sqliteStorageBean.getMessageData(), this.storyService, this::getMessageRecordFromDb);
            this.messageCollector.start();
            this.signalBridge.startListening();
            LOG.info("Done startListening");
        } catch (Exception ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedMessageKey,
            SignalServiceProtos.DataMessage.Quote quote) {
        // A new quote record with a fresh key, the quote text, no body ranges and NORMAL type
        // links the message to the quoted one.
        QuoteRecord qr = new QuoteRecord(
                new QuoteKey(), 
                messageKey, 
                quotedMessageKey, 
                quote.getText(), 
                List.of(), 
                QuoteRecord.Type.NORMAL);
        sqliteStorageBean.getQuoteData().addQuote(qr);
    }

    @Override
    public long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException {
        RecipientKey myRecipientKey = getSelf().recipient().key();
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ReactionService rs = new ReactionService(this.sqliteStorageBean, messageListener);
        rs.storeAndNotifyReaction(emoji, remove, messageRecord.key(), messageRecord.receiverKey(), 
                myRecipientKey, System.currentTimeMillis());
        return signalBridge.sendReaction(emoji, messageRecord, remove);
    }

    @Override
    public void startProvisioning(ProvisioningClient provisioningClient) {
        LOG.info("We are requested to start the provisioning flow");
       provisioningManager = new ProvisioningManager(this, 
               sqliteStorageBean, 
               provisioningClient, 
               this.signalBridge.getNetworkAPI());
       provisioningManager.start();
    }

    @Override
    public void createAccount(ProvisioningProtos.ProvisionMessage pm, 
            String deviceName, 
            DeviceLinkOptions options,
            Consumer<String> updates
    ) throws IOException {
        if (provisioningManager == null) {
            LOG.severe("We are asked to create an account, but there is no provisioningmanager yet. Aborting.");
            throw new IllegalArgumentException("No provisioningmanager created");
        }
        String nr = pm.getNumber();
        updates.accept("Creating local account");
        options.isCloudImport();
        options.isFileImport();
        options.isTransfer();
        options.getBackupPath();
        account = provisioningManager.createAccount(nr, deviceName, aciStore, pniStore);
        // Both ids are read back from the stores filled by provisioningManager.createAccount, so
        // this must follow that call.
        ServiceId.Aci aci = (ServiceId.Aci) aciStore.getServiceId();
        ServiceId.Pni pni = (ServiceId.Pni) pniStore.getServiceId();
        UserKey userKey = sqliteStorageBean.getUserData().storePniVerified(aci, pni, nr);
        try {
            // A profile key that fails validation is only logged, and the account is still
            // completed without it.
            sqliteStorageBean.getUserData().setProfileKey(userKey, new ProfileKey(this.account.getProfileKey()));
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        LOG.info("Created aci: " + aci + " of class " + aci.getClass());
        LOG.info("Created pni: " + pni + " of class " + pni.getClass());
        UserDbRecord myDbRecord = sqliteStorageBean.getUserData().findByAci(aci);
        this.myUser = userService.getUserRecordFromDb(myDbRecord);
        this.myAci = aci;

        // These mirror the setup in initialize, so decrypt has a local address and credentials
        // right after linking.
        this.credentialsProvider = aciStore.getCredentialsProvider();
        this.mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(),
                credentialsProvider.getE164());

        // Provisioning is stopped only after local state is fully updated; an exception earlier in
        // the method leaves it running.
        provisioningManager.stop();
    }

    @Override
    public CompletableFuture<Void> requestTransfer(Consumer<String> updates, byte[] ephemeralBackupKey, ServiceId.Aci aci) {
        // runAsync without an executor runs the transfer on the common fork-join pool, and the
        // future completes when the bridge call returns.
        return CompletableFuture.runAsync(() -> {
            signalBridge.requestTransfer(updates, ephemeralBackupKey, aci);
        });
    }

    @Override
    public void unlink() {
        // Unlink failures are only logged.
        try {
            signalBridge.unlink();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    public WaveStore getWaveStore() {
        return aciStore;
    }

    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        // Fetches the group from the server by its master key and returns its recipient; an
        // IOException is logged and gives null.
        try {
            LOG.info("We need to create a new GroupRecipient");
            GroupRecord groupRecord = retrieveGroupFromMasterKeyBytes(groupContextV2.getMasterKey().toByteArray());
            LOG.info("Created a group: " + groupRecord);

            return groupRecord.recipient();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Builds a cipher for each call from the local address, the device id, the ACI store and the
     * certificate validator, checks the envelope destination, and decrypts. A sender-key
     * distribution message in the content is processed into the ACI store. It returns null for
     * ignored envelopes and duplicates; other exceptions propagate to the caller.
     */
    public SignalServiceCipherResult decrypt(SignalServiceEnvelope sse) throws Exception {
        LOG.info("Decrypt with acistore = " + aciStore  + " with sid = " + aciStore.getServiceId());
        SignalServiceCipher cipher = new SignalServiceCipher(mySignalServiceAddress, 
                credentialsProvider.getDeviceId(), 
                aciStore, 
                new LockImpl(),
                SignalBridge.getCertificateValidator());
        ServiceId.Aci aci = credentialsProvider.getAci();
        ServiceId.Pni pni = credentialsProvider.getPni();
        SignalServiceCipherResult answer = null;
        // The hash only tags log lines so one envelope can be followed through the logs.
        int myHash = Objects.hashCode(sse);
        try {
            int bl = sse.getContent().length;
            LOG.info("I need to decrypt envelope " + myHash + " with " + bl + " bytes and ts = " + sse.getTimestamp());
            SignalServiceProtos.Envelope envelope = sse.getEnvelope();
            // The message must be addressed to either our ACI or our PNI; anything else is ignored.
            ServiceId destination = envelope.hasDestinationServiceId() ? ServiceId.parseFromString(envelope.getDestinationServiceId()) : null;
              LOG.info("DESTID = " + (destination == null ? null : destination.toServiceIdString()) + " and aci = " + credentialsProvider.getAci().toServiceIdString());
              LOG.info("evenelope = " + sse.getEnvelope());
            if (destination == null) {
                LOG.log(Level.SEVERE, "Got envelope without destination address, ignore!");
                return null;
            } else if (!aci.equals(destination) && !pni.equals(destination)) {
                LOG.log(Level.SEVERE, " Got envelope with destination that is not us: " + destination);
                return null;
            } else if (pni.equals(destination) && envelope.hasSourceServiceId()) {
                // Messages at our PNI that carry a source would need PNI signature handling, which is not supported.
                LOG.info("Received a message at our PNI. Marking as needing a PNI signature");
                LOG.log(Level.SEVERE, "NOT SUPPORTED!");
                return null;
            }
            
            // The server delivery timestamp is passed along with the envelope.
            answer = cipher.decrypt(sse.getEnvelope(), sse.getServerDeliveredTimestamp());
            // Processing the distribution message stores the sender's group key for that device,
            // so later group messages from it can be decrypted.
            if (answer.getContent().hasSenderKeyDistributionMessage()) {
                handleSenderKeyDistributionMessage(
                        envelope, 
                        answer.getMetadata().getSourceServiceId(), 
                        answer.getMetadata().getSourceDeviceId(),
                    new SenderKeyDistributionMessage(answer.getContent().getSenderKeyDistributionMessage().toByteArray()), 
                    this.signalServiceDataStore.aci());
            }
            LOG.info("Decryption done.");
        } catch (ProtocolDuplicateMessageException pdme) {
            LOG.warning("We got a duplicate message, ignore this message. " + pdme);
        }
        LOG.finer("decrypt will return " + answer);

        return answer;
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, 
            SignalServiceProtos.SyncMessage sssm, 
            UserDbRecord sender, 
            RecipientRecord threadRecipient
            ) throws InvalidMessageException, IOException {
        // Delegates to SyncMessageProcessor, built in the constructor with this manager.
        syncMessageProcessor.processSyncMessage(envelope, sssm, sender, threadRecipient);
    }
    
    /**
     * A null ACI throws at once. An unknown user is logged and the profile is still fetched with a
     * null recipient key.
     */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKeyBytes) {
        if (aci == null) {
            throw new IllegalArgumentException("Empty ACI");
        }
        Optional<UserDbRecord> udb = userService.getDbUserByAci(aci);

        RecipientKey recipientKey = null;
        if (udb.isEmpty()) {
            LOG.severe("Can't find a record for a user which profile we have to retrieve!");
        } else {
            recipientKey = udb.get().recipientKey();
        }

        return retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }

    private CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(
            ServiceId.Aci aci,
            byte[] profileKeyBytes,
            RecipientKey recipientKey) {
        return profileManager.retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }


    /**
     * Applies read notifications synced from another device. Each entry starts the message's
     * expiry timer if needed and records the highest read timestamp per chat, and afterwards each
     * chat's lastRead is advanced with the unread count reported. A message that cannot be found
     * ends the whole method, so later entries and the lastRead updates are skipped.
     */
    public void processReadMessages(List<SignalServiceProtos.SyncMessage.Read> messages, long expireStarted) {
        Map<RecipientKey, Long> timestampByReceiverKey = new HashMap<>();
        boolean notifyCollector = false;
        for (SignalServiceProtos.SyncMessage.Read msg : messages) {
            // The sender ACI string must be a valid UUID; otherwise UUID.fromString throws
            // IllegalArgumentException.
            ServiceId senderId = new ServiceId.Aci(UUID.fromString(msg.getSenderAci()));

            UserDbRecord sender = sqliteStorageBean.getUserData().getUserForServiceId(senderId);
            MessageDbRecord message = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), msg.getTimestamp());
            if (message == null) {
                LOG.info("Can't find message from read notification, might be expired and deleted");
                return;
            }
            LOG.info("Got read message for " + message.receiverKey() + " with expin = "
                    + message.expiresIn() + " and started = " + message.expireStarted());
            // The countdown starts at the caller's expireStarted, not at the read message's
            // timestamp.
            if (message.expiresIn() > 0 && message.expireStarted() == 0) {
                // start countdown
                sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                LOG.info("expireStarted = " + expireStarted + " and exp = " + message.expiresIn() + " for " + message.key());
                notifyCollector = true;
            }
            // For reads of one chat at 50, 30 and 70, the map ends at 70, because 30 is skipped
            // while 50 is stored.
            Long v = timestampByReceiverKey.get(message.receiverKey());
            if (v != null && v >= msg.getTimestamp()) {
              continue;
            }
            // store the highest timestamp per receiver key.
            timestampByReceiverKey.put(message.receiverKey(), msg.getTimestamp());
        }
        if (notifyCollector) {
            this.messageCollector.trigger();
        }
        for (Map.Entry<RecipientKey, Long> entry : timestampByReceiverKey.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            // The chat must have a channel, because channelRecord is dereferenced, and lastRead
            // only moves forward.
            ChannelRecord channelRecord = getChannelByRecipientKey(receiverKey);
            if (time > channelRecord.lastRead()) {
                sqliteStorageBean.getChannelData().updateLastRead(channelRecord.key(), time);
                int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(receiverKey, time);
                LOG.info("check unread messages will return " + unreadCount);
                // The listener is called here without a null check.
                messageListener.gotReadUpdate(receiverKey, time, unreadCount);
            }
        }
    }

    @Override
    public UserRecord getUserByUserKey(UserKey userKey) {
        return userService.getUserByUserKey(userKey);
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] pkb) {

        try {
            LOG.info("Trying to get profile for " + uuid.toString());
            // Building a ProfileKey validates the bytes, and invalid bytes throw before any
            // request is made; the outer catch logs it.
            new ProfileKey(pkb);

            ServiceId.Aci aci = new ServiceId.Aci(uuid);
            CompletableFuture<SignalServiceProfile> fut = retrieveAndStoreProfile(aci, pkb);

            // The listener gets the refreshed user only after the profile is stored; failures in
            // the future are logged and end the chain.
            fut.thenAccept((ssp) -> {
                LOG.info("Got new profile, notify client");
                messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByAci(aci)));
            }).exceptionally((ex) -> {
                LOG.severe("Got exception! " + ex);
                return null;
            });

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
    }

    @Override
    public List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getReceiptData().findByMessageKey(messageKey);
    }

    /**
     * Resolves the reacted-to message by its author's ACI and sent timestamp, then stores the
     * reaction under that message's key and receiver and notifies the listener. A missing original
     * throws IllegalArgumentException.
     */
    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderKey,
            long msgTimestamp) {
        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(new ServiceId.Aci(UUID.fromString(reaction.getTargetAuthorAci())));

        MessageDbRecord originalMessage = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(user.recipientKey(), reaction.getTargetSentTimestamp());
        if (originalMessage == null) {
            throw new IllegalArgumentException("Could not find reaction with timestamp " + reaction.getTargetSentTimestamp()
            + " and userkey = " + user.recipientKey().serialize());
        }
        LOG.info("REACTION, senderKey = " + senderKey + ", targetauthoraci = " + reaction.getTargetAuthorAci());
        ReactionService rs = new ReactionService(this.sqliteStorageBean, messageListener);
        String emoji = reaction.getEmoji();
        if (cheatManager.hasCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH)) {
            // The cheat rewrites the emoji from its raw bytes, decoded with the platform default
            // charset.
            emoji = new String(CheatManager.flipThumbsUpDown(reaction.getEmojiBytes().toByteArray()));
        }
        rs.storeAndNotifyReaction(emoji, 
                reaction.getRemove(), 
                originalMessage.key(), 
                originalMessage.receiverKey(), 
                senderKey,
                msgTimestamp);
    }
    
    /**
     * Pulls the storage manifest, hands it to the listener, drops ids of types 5 and 6 and ids
     * already known locally as groups or contacts, reads the remaining records, and dispatches
     * each by kind. Each record's errors are logged and processing goes on with the next record.
     */
    public void syncStorage() {
        LOG.info("SyncStorage");
        LOG.info("StorageKey = " + storageKey);
        try {
            SignalStorageManifest storageManifest = accountManager.getStorageManifest(storageKey);
            
            LOG.info("StorageManifest = " + storageManifest);
            messageListener.storeLocalManifest(storageManifest);
            List<StorageId> storageIds = storageManifest.getStorageIds();
            LOG.info("Got " + storageIds.size() + " storageIds and manifest version = " + storageManifest.getVersion());
            try {
                // If the diffing below throws, storageIds keeps whatever filtering has been
                // applied so far, and those records are still read.
                storageIds = removeByType(storageIds, 5);
                LOG.info("After removing distribution ids, we have " + storageIds.size() + " left.");
                storageIds = removeByType(storageIds, 6);
                LOG.info("After removing stickerpack ids, we have " + storageIds.size() + " left.");

                // Local group ids are wrapped with StorageId.forGroupV2, and contacts with
                // forContact below, so they compare equal to the remote ids in removeExisting.
                List<StorageId> localGroups = sqliteStorageBean.getRecipientData().getGroupV2StorageIds().stream().map(storageId -> StorageId.forGroupV2(storageId)).toList();
                storageIds = removeExisting(storageIds, localGroups);
                LOG.info("After removing exiting group ids (" + localGroups.size() + "), we have " + storageIds.size() + " left.");

                List<StorageId> localUsers = sqliteStorageBean.getRecipientData().getContactStorageIds().stream().map(storageId -> StorageId.forContact(storageId)).toList();
                LOG.info("We got local info about " + localUsers.size() + " contacts");
                storageIds = removeExisting(storageIds, localUsers);
                LOG.info("After removing exiting user ids, we have " + storageIds.size() + " left.");

            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "(caught) error when trying to diff StorageIds", t);
            }

            List<SignalStorageRecord> records = accountManager.readStorageRecords(storageKey, storageIds);

            // Eight workers run the profile fetches that processContact submits; group and account
            // records are handled on this thread.
            ExecutorService syncStorageWorkerService = Executors.newFixedThreadPool(8);
            for (SignalStorageRecord record : records) {
                LOG.info("Record " + record + " with type " + record.getType());
                LOG.info("Record " + record + " with id " + Base64.getEncoder().encode(record.getId().getRaw()) + " and type " + record.getType());
                try {
                    
                    // The kind checks are separate ifs, so a record matching several kinds is
                    // handled by each matching branch.
                    if (record.isGroupV2()) {
                        processGroup(record);
                    } 
                    
                    if (record.isContact()) {
                        processContact(record, syncStorageWorkerService);
                    }
                    
                    if (record.isAccount()) {
                        processAccount(record);
                    }
                } catch (Exception e) {
                    System.err.println("ERR!!!" + " " + e);
                    LOG.log(Level.SEVERE, "Major error parsing a storagerecord", e);
                }
            }
            // shutdown stops new submissions without waiting, so queued profile fetches may still
            // be running when syncStorage returns.
            syncStorageWorkerService.shutdown();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        }
    }
    
 
    /**
     * Drops every id whose type equals the given number and keeps the order of the rest.
     */
    List<StorageId> removeByType(List<StorageId> storageIds, int type) {
        return storageIds.stream().filter(sid -> sid.getType() != type).toList();
    }
    
    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifierBytes) {
        try {
            // Invalid identifier bytes are logged and give null, the same result as an unknown
            // group.
            return sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(groupIdentifierBytes)).orElse(null);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Stores the storage-service group record, then fetches the current group from the server by
     * its master key and reports it to the listener. A null fetch result is logged and nothing is
     * reported. An invalid master key becomes an IllegalArgumentException, which syncStorage logs.
     */
    private void processGroup(SignalStorageRecord signalStorageRecord) {
        StorageRecord storageRecord = signalStorageRecord.getRecord();

        GroupV2Record groupV2Record = storageRecord.getGroupV2();
        try {
            GroupMasterKey groupMasterKey = new GroupMasterKey(groupV2Record.getMasterKey().toByteArray());
 
            // The storage record is saved before the server fetch, so the local row exists even
            // when the fetch yields nothing.
            sqliteStorageBean.getGroupData().createOrUpdate(signalStorageRecord.getId(), groupV2Record);
            GroupRecord group = retrieveGroupFromMasterKeyBytes(groupMasterKey.serialize());
            if (group == null) {
                LOG.info("Could not retrieve group from signalgrouprecord, maybe we left?");
                return;
            }
            messageListener.updateGroupRecord(group);

        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Stores a contact from a storage record and reports the refreshed user to the listener.
     * Contacts without an ACI are skipped, registered contacts get an asynchronous profile fetch,
     * and a stored identity key at device 1 is compared with the record's key.
     */
    private void processContact(SignalStorageRecord signalStorageRecord, ExecutorService workerService) {
        StorageRecord storageRecord = signalStorageRecord.getRecord();
        LOG.info("Process signalSR = " + signalStorageRecord);
        LOG.info("Process storageRecord = " + storageRecord);
        
        ContactRecord scr = storageRecord.getContact();
        if (scr.getAci() == null || scr.getAci().isEmpty()) {
            LOG.warning("We have a contact without an ACI, which we don't add for now.");
            return;
        }
        String aciUuid = scr.getAci();
        LOG.info("processing " + aciUuid + " with pni = " + scr.getPni() + " and nr = " + scr.getE164() 
                + " and hidden = " + scr.getHidden() + "and muteuntil = " + scr.getMutedUntilTimestamp()
                + " and uts = " + scr.getUnregisteredAtTimestamp());
        UserKey userKey = sqliteStorageBean.getUserData().storeContactRecord(signalStorageRecord.getId(), scr);
        UserDbRecord user = sqliteStorageBean.getUserData().findByKey(userKey);

        byte[] pkb = scr.getProfileKey().toByteArray();

        LOG.info("We have a profile");
        if (scr.getAci() != null) {

            // A zero unregistered timestamp is the only case that schedules a profile fetch.
            if (scr.getUnregisteredAtTimestamp() == 0) {
                LOG.info("Send a job to workerService from thread " + Thread.currentThread());
                workerService.submit(() -> {
                    LOG.severe("SHOULD retrieving profile for " + aciUuid);
                    UUID uuid = UUID.fromString(aciUuid);
                    ServiceId.Aci aci = new ServiceId.Aci(uuid);

                    // The returned future is ignored, so the worker only starts the fetch and its
                    // outcome goes unobserved here.
                    retrieveAndStoreProfile(aci, pkb, user.recipientKey());

                    LOG.severe("DID NOT retrieving profile for " + aciUuid);

                });
            }

            // The existing identity is looked up at device 1 of the contact's ACI.
            IdentityStoreRecord oldIdentity = sqliteStorageBean.getIdentityData()
                    .findByAddress(new SignalProtocolAddress(aciUuid, 1));
            if (oldIdentity == null) {
                LOG.info("No identity key for " + scr.getAci());
            } else {
                byte[] newb = scr.getIdentityKey().toByteArray();
                // The serialized public keys are compared byte for byte; the result is only logged
                // and nothing is stored.
                if (Arrays.equals(newb, oldIdentity.identityKey().getPublicKey().serialize())) {
                    LOG.info("IdentityKey for " + scr.getAci() + " did not change");
                } else {
                    LOG.info("We have a new identityKey for " + scr.getAci());
                }
            }
        }
        messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(userKey)));
    }

    /**
     * Writes the account storage record into user data, preferences and the account store,
     * downloads the avatar when a URL is present, rebuilds the cached account and notifies the
     * listener when one is set. Any failure is logged.
     */
    private void processAccount(SignalStorageRecord signalStorageRecord) {
        StorageId storageId = signalStorageRecord.getId();
        StorageRecord storageRecord = signalStorageRecord.getRecord();
        AccountRecord accountRecord = storageRecord.getAccount();
        try {
            LOG.info("Process account record");
            sqliteStorageBean.getUserData().storeAccountRecord(storageId, myAci, accountRecord);
            sqliteStorageBean.preference().storeAccountRecord(accountRecord);
            sqliteStorageBean.account().storeAccountRecord(accountRecord);
            String avatarUrl = accountRecord.getAvatarUrlPath();
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                LOG.info("Account has avatar");
                // The avatar is decrypted with the profile key from the same account record.
                ProfileKey pk = new ProfileKey(accountRecord.getProfileKey().toByteArray());
                storeAvatar(avatarUrl, pk, myUser.recipient().key());
            }
            account = retrieveAccount();
            LOG.info("Inform messageListener about our account");
            if (messageListener != null) {
                LOG.severe("We should inform the app about a new account");
                messageListener.updateAccount(account);
            }

        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "This is a real major error, please report.", ex);
        }
    }

    /**
     * Downloads the encrypted avatar into a temporary file, decrypts it through
     * ProfileCipherInputStream with the profile key, stores it through AvatarHelper, and deletes
     * the temporary file.
     */
    void storeAvatar(String urlPath, ProfileKey pk, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();

        signalBridge.getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);

        ProfileCipherInputStream is = new ProfileCipherInputStream(new FileInputStream(avatarFile), pk);
        avatarHelper.setAvatar(recipientKey, is);
        avatarFile.delete();
    }
    
    Path storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        // The bridge supplies the avatar stream for the group's secret params, and AvatarHelper
        // returns the path it stored it under.
        InputStream is = signalBridge.storeGroupAvatar(urlPath, gsp, recipientKey);
        return avatarHelper.setAvatar(recipientKey, is);
    }

    /**
     * Returns the local group refreshed from the server, or null when the server yields no group.
     * A missing local row is created first, an avatar is stored when the URL is non-empty, the
     * group is updated and then re-read. An invalid master key is rethrown as IOException.
     */
    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException {
        try {
            
            LOG.info("We will ask the server to retrieve a group with known master key");

            GroupMasterKey groupMasterKey = new GroupMasterKey(masterKeyBytes);
            DecryptedGroup decryptedGroup = requestDecryptedGroup(groupMasterKey);
            if (decryptedGroup == null) {
                LOG.warning("We can't get a decryptedgroup for these mkb, return null");
                return null;
            }
            GroupRecord group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (group == null) {
                // A group known on the server but not locally gets a new local row before its
                // details are written.
                group = createNewGroup(masterKeyBytes);
            }
            String avatarPathString = null;
            if (decryptedGroup != null) {
                LOG.fine("We will update group named " + decryptedGroup.getTitle());
                String avatarUrl = decryptedGroup.getAvatar();
                LOG.info("finer for " + decryptedGroup.getTitle() + " = " + avatarUrl);
                if (!avatarUrl.isEmpty()) {
                    Path avatarPath = storeGroupAvatar(avatarUrl, GroupSecretParams.deriveFromMasterKey(groupMasterKey), group.recipient().key());
                    avatarPathString = avatarPath.toString();
                }
                // An empty avatar URL stores a null avatar path with the update.
                sqliteStorageBean.getGroupData().updateWithAvatar(groupMasterKey, decryptedGroup, avatarPathString);
                // The record is re-read so the returned value carries the data just written.
                group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            } else {
                LOG.info("No decrypted group could be obtained for this group. Return stored version.");
            }
            return group;
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }
    
    /**
     * Creates a local group row from only the master key, under a random 32-byte storage id, and
     * returns the stored record.
     */
    private GroupRecord createNewGroup(byte[] mkb) {
        byte[] idb = new byte[32];
        new SecureRandom().nextBytes(idb);
        GroupV2Record.Builder builder = GroupV2Record.newBuilder();
        builder.setMasterKey(ByteString.copyFrom(mkb));
        GroupKey key = sqliteStorageBean.getGroupData()
                .createOrUpdate(StorageId.forGroupV2(idb), builder.build());
        return sqliteStorageBean.getGroupData().findByKey(key);
    }

    /**
     * Processes a sender-key distribution message for the sender's service id and device into the
     * given store, under the shared lock.
     */
    private void handleSenderKeyDistributionMessage(SignalServiceProtos.Envelope envelope, 
            ServiceId serviceId, int deviceId,  
            SenderKeyDistributionMessage message, SignalServiceAccountDataStore senderKeyStore) {
        LOG.info("Handle SKDM for " + serviceId);
        SignalProtocolAddress sender = new SignalProtocolAddress(serviceId.toServiceIdString(), deviceId);
        SignalGroupSessionBuilder sessionBuilder = new SignalGroupSessionBuilder(lock, new GroupSessionBuilder(senderKeyStore));
        sessionBuilder.process(sender, message);
    }

    /**
     * Derives the group's secret params, gets authorization for them and fetches the decrypted
     * group. Any non-success HTTP code returns null, with 403 logged; other I/O, state and
     * verification errors are rethrown as IllegalArgumentException.
     */
    private DecryptedGroup requestDecryptedGroup(GroupMasterKey groupMasterKey) {
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
        GroupsV2AuthorizationString authorization = accountManager.getAuthorization(groupSecretParams);
        try {
            return accountManager.getGroupsV2Api().getGroup(groupSecretParams, authorization);
        } catch (NonSuccessfulResponseCodeException e) {
            int res = e.getCode();
            if (res == 403) {
                LOG.info("No permission to get this group info");
            } 
        } catch (IOException | InvalidGroupStateException | VerificationFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }

        LOG.info("We were requested to decrypt a group that we're not a member of, return null");

        return null;
    }

    /**
     * Maps protocol style numbers to BodyRange styles; for example 2 gives ITALIC, while 0 or any
     * value above 5 logs a warning and gives NONE.
     */
    public static BodyRange.Style getStyleFromProto(int protoStyle) {
        LOG.finest("Need to process proto BodyRange with style = " + protoStyle);
        BodyRange.Style style;
        switch (protoStyle) {
            case 1 ->
                style = BodyRange.Style.BOLD;
            case 2 ->
                style = BodyRange.Style.ITALIC;
            case 3 ->
                style = BodyRange.Style.SPOILER;
            case 4 ->
                style = BodyRange.Style.STRIKETHROUGH;
            case 5 ->
                style = BodyRange.Style.MONOSPACE;
            default -> {
                LOG.warning("Unrecognized style: " + protoStyle);
                style = BodyRange.Style.NONE;
            }
        }
        return style;
    }

    @Override
    public boolean isUseQuic() {
        // Stored as the "useQuic" preference, false when never set.
        return sqliteStorageBean.preference().getBoolean("useQuic", false);
    }

    @Override
    public void setUseQuic(boolean v) {
        sqliteStorageBean.preference().putBoolean("useQuic", v);
    }

    @Override
    public ChannelRecord getChannelByKey(ChannelKey key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<ChannelRecord> searchChannels(String query, int limit, int offset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey recipientKey) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void storeReactionRecord(CreateReactionRequest request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteMessage(MessageKey messageKey, boolean remote) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendReaction(RecipientKey destinationKey, RecipientKey authorKey, String emoji, MessageKey messageKey,
            boolean remove) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey authorKey, String emoji, MessageKey messageKey,
            boolean remove) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey receiverKey, int timer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long sendStickerMessage(RecipientKey receiverKey, SendStickerRequest stickerRequest) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipients) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender,
            SignalServiceProtos.StoryMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
