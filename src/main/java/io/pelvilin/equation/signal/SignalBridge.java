/*
 * Connects the local SQLite-backed client data to the Signal service in both directions. The
 * constructor builds a network configuration, starts creating an authenticated pipe and an
 * unidentified pipe asynchronously, and creates the SignalSender once both pipes exist.
 * startListening waits for that step, then runs one reader thread per pipe; each thread decrypts
 * envelopes and routes their content to sync, data, canvas, proxy, typing, receipt or edit
 * handling. Outgoing direct and group messages, reactions, canvas updates and read receipts are
 * built as protobufs, stored first where applicable, and reported to the MessagingClient set
 * through setMessagingClient. Static helpers verify and decrypt backup files, which carry a
 * trailing HMAC and use AES-CBC over gzip data.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.internal.TrustStoreImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.TrustStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.Quote;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/**
 * The SignalBridge is a class that sits between Wave and a Signal client. It
 * provides the minimal functionality to get the client working.
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    public static String SIGNAL_USER_AGENT = "Signal-Desktop/5.30.0 Linux";
    /**
     * Base64 text that getCertificateValidator decodes into the EC public key used to validate
     * sender certificates.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";
    public static String ZKGROUP_SERVER_PUBLIC_PARAMS = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";

    private final EquationManager waveManager;
    /**
     * Created inside the asynchronous task started by createMessagePipes, so it stays null until
     * messagePipesCreated completes; every outgoing path dereferences it.
     */
    private SignalSender sender;
    // the message pipe for getting incoming messages
    private NetworkClient messagePipe;
    // all the unidentified senders (that is, without account information of sender) go through this pipe
    private NetworkClient unidentifiedMessagePipe;

    /**
     * Handed to NetworkConfiguration in createNetworkConfiguration, so it must be assigned before
     * that call in the constructor.
     */
    final TrustStore trustStore;

    private CredentialsProvider credentialsProvider;
    /**
     * Shared with the SignalSender built in createMessagePipes.
     */
    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;
    /**
     * Obtained by casting rootStore.aci(); it supplies the credentials provider and the device id
     * used by unlink.
     */
    private final WaveStore aciStore;
    private final StoryService storyService;
    private final UserService userService;
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Handles ignore rules and the data, typing and receipt content that processIncomingMessage
     * routes to it; it also receives this bridge.
     */
    private final MessageContentProcessor mcp;
    private final SyncMessageProcessor syncMessageProcessor;
    /**
     * Built once in the constructor from the config map; the NetworkAPI, both pipes and the group
     * operations all read the same instance.
     */
    private NetworkConfiguration networkConfiguration;
    private final NetworkAPI networkAPI;
    private final GroupsV2Operations groupsV2Operations;
    /**
     * Null until setMessagingClient is called; canvas updates, send results and backup imports
     * report to it.
     */
    private MessagingClient waveClient;

    /**
     * The order of steps matters: config is stored before createNetworkConfiguration reads it, and
     * the credentials provider is taken from the ACI store before NetworkAPI and the pipes need
     * it.
     */
    public SignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore, StoryService storyService, UserService userService) {
        this.trustStore = new TrustStoreImpl();
        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config " + config);
        sqliteStorageBean = waveManager.getSqliteStorageBean();
        // start the proxy if so configured
        if (sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false)) {
            QuicServerTransport transport = new QuicServerTransport();
            try {
                transport.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
        }

        // This cast requires rootStore.aci() to return a WaveStore; any other implementation
        // raises ClassCastException here.
        aciStore = (WaveStore) rootStore.aci();
        this.credentialsProvider = aciStore.getCredentialsProvider();

        lock = new LockImpl();

        mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        syncMessageProcessor = new SyncMessageProcessor(waveManager);
        networkConfiguration = createNetworkConfiguration();
        networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration, waveManager.getNetworkMonitor());
        // Field initializers run before this body, so networkLastTried is still 0 at this point
        // and the one-minute guard in createMessagePipes lets the first creation through.
        messagePipesCreated = createMessagePipes();
        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000);
    }

    /**
     * Epoch milliseconds of the last pipe creation attempt; 0 means no attempt yet.
     * createMessagePipes reads and updates it.
     */
    long networkLastTried = 0;
    /**
     * Completes once both pipes and the sender exist; startListening joins on it before reading
     * from the pipes.
     */
    private final CompletableFuture<Void> messagePipesCreated;
    private final Map<String, Object> config;
    /**
     * Set by registerAccount and read by confirmRegistrationCode, so a code can only be confirmed
     * after registerAccount has run.
     */
    private AccountRegistration accountRegistration;

    static {
        // Runs once when the class loads, making the Bouncy Castle algorithms available to JCA
        // lookups in the whole JVM.
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        // use the bundled truststore for TLS connections
        try {
            // The bundled key store is copied to a temporary file because the trustStore system
            // property needs a file path, and a classpath resource may sit inside a jar.
            Path target = Files.createTempFile("wwg", ".jks");
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            // These properties set the default trust store for every TLS connection in the JVM
            // that relies on the defaults, not only those opened by this class.
            System.setProperty("javax.net.ssl.trustStore", target.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            target.toFile().deleteOnExit();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Rate limits pipe creation to one attempt per minute. For example, with the last attempt at
     * 100000 ms and the current time at 130000 ms the difference is 30000 ms, so the method
     * returns an already completed future and leaves the existing pipes and sender untouched.
     */
    private CompletableFuture<Void> createMessagePipes() {
        if (System.currentTimeMillis() - networkLastTried < 60_000) {
            LOG.severe("Requested to recreate network, but we tried less than a minute ago");
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        }
        this.networkLastTried = System.currentTimeMillis();
        // runAsync without an executor runs on the common ForkJoinPool, so the wait for
        // connectivity below blocks one of its worker threads.
        return CompletableFuture.runAsync(() -> {
            // first of all, check that network is on!!
            NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
            // When the monitor reports no network, the task waits on a latch. Only a callback with
            // connected == true releases it; false callbacks are ignored.
            if (!networkMonitor.networkStatus) {
                CountDownLatch cdl = new CountDownLatch(1);
                Consumer<Boolean> callback = (Boolean connected) -> {
                    if (connected) {
                        cdl.countDown();
                    }
                };
                networkMonitor.addNetworkListener(callback);
                try {
                    cdl.await();
                    // The listener is removed only after the wait ends normally; on interruption
                    // the code logs the exception and goes on to build the pipes anyway.
                    networkMonitor.removeNetworkListener(callback);

                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            // The first pipe carries the account credentials and receives envelopes addressed to
            // this account.
            messagePipe = NetworkClient.createNetworkClient(networkMonitor, networkConfiguration,
                    NetworkConfiguration.Purpose.SERVICE, Optional.of(credentialsProvider));
            // The second pipe is opened without credentials and carries sealed-sender traffic,
            // where the sender's identity is not sent at the transport level.
            unidentifiedMessagePipe = NetworkClient.createNetworkClient(networkMonitor, networkConfiguration,
                    NetworkConfiguration.Purpose.SERVICE, Optional.empty());

            // The sender needs both pipes and the shared lock, so it is built last; it becomes
            // visible only when the future completes.
            sender = new SignalSender(networkAPI, credentialsProvider, rootStore, messagePipe, unidentifiedMessagePipe, lock);

        });
    }

    private NetworkConfiguration createNetworkConfiguration() {
        // Only an actual Boolean.TRUE counts: a config value of the string "true" leaves QUIC off.
        boolean useQuic = Boolean.TRUE.equals(config.get("useQuic"));
        NetworkConfiguration answer = new NetworkConfiguration(trustStore);
        answer.setUseQuic(useQuic);
        if (Boolean.TRUE.equals(config.get("useStaging"))) {
            LOG.info("Staging requested");
            answer.setServerHost("https://chat.staging.signal.org");
        }
        // serverHost is applied after the staging choice, so when both keys are present the custom
        // host wins. A non-String value makes this cast throw ClassCastException.
        String customHost = (String) config.get("serverHost");
        if (customHost != null) {
            LOG.info("Custom serverhost provided: " + customHost);
            answer.setServerHost(customHost);
        }
        return answer;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return networkAPI.sendRequest(request, payload);
    }

    /**
     * Passes the same client to the content processor and the sync processor so that all three
     * report to one client. Calling this before startListening gives incoming handlers a client
     * from the first envelope.
     */
    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
        mcp.setMessagingClient(client);
        syncMessageProcessor.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    /**
     * Decodes the Base64 trust root, reading the key from offset 0, and returns a new validator on
     * each call. A bad key surfaces as an unchecked RuntimeException, not a checked exception.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            ECPublicKey unidentifiedSenderTrustRoot = Curve.decodePoint(Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT), 0);
            return new CertificateValidator(unidentifiedSenderTrustRoot);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Error creating certificateValidator", e);
        }
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return mcp;
    }

    /**
     * join blocks until the pipes and sender exist. If pipe creation itself failed, join throws an
     * unchecked CompletionException, which the IOException catch below does not handle.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            messagePipesCreated.join();
            processMessagePipe(messagePipe, "MessagePipeProcessor");
            processMessagePipe(unidentifiedMessagePipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Starts one named, non-daemon thread per pipe. The thread reads envelopes with a 300-second
     * timeout and processes them one at a time, in arrival order.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe " + pipe + " named " + name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }
        Thread t = new Thread(name) {
            @Override
            public void run() {
                int failures = 0;
                boolean listen = true;
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        // A null result means no envelope arrived within the timeout, which
                        // happens once the queued backlog is drained; the loop simply reads again.
                        SignalServiceEnvelope envelope = pipe.read(300, TimeUnit.SECONDS);
                        LOG.info("Envelope = " + envelope);
                        if (envelope == null) {
                            LOG.info("Got indication that queue is empty, we processed backlog");
                            continue;
                        }
                        LOG.info(name + "[PMP] got envelope " + Objects.hashCode(envelope) + " with type = " + envelope.getType()
                                + " and source =  " + envelope.getSourceIdentifier()
                                + "or " + envelope.getSourceUuid() + ", will now decrypt");
                        long s0 = System.currentTimeMillis();
                        // Receipt envelopes are skipped without decryption. Every other envelope
                        // is decrypted and handed to processIncomingMessage on this reader thread.
                        if (!envelope.isReceipt()) {
                            SignalServiceCipherResult cipherResult = waveManager.decrypt(envelope);
                            processIncomingMessage(cipherResult, envelope.getEnvelope());
                        }
                        long delta = System.currentTimeMillis() - s0;
                        LOG.info("[PMP] processed content in " + delta);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        System.err.println("Despite the above exception, we continue listening.");
                        LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                    }
                }
                LOG.warning("We stopped listening for incoming messages.");
            }
        };
        t.start();
    }

    /**
     * Resolves the sender from the store, picks the destination with getMessageDestination,
     * applies ignore rules, and then handles content in a fixed order: sync, data, typing,
     * receipt, edit. Typing and receipt handling return early when the account disables them,
     * which skips the later steps. For example, content holding both a typing message and an edit
     * message, with typing indicators off, never reaches the edit handling.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope) throws InvalidMessageException, IOException {
        // decrypt may return null, for instance after a handled missing-session case; there is
        // nothing to process then.
        if (cipherResult == null) {
            LOG.warning("We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        SignalServiceProtos.Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();
        LOG.info("Got cipherresult " + cipherResult
                + " with metadata = " + metadata + " and me164 = " + metadata.getSourceE164());
        LOG.info("Content = " + content);
        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(), metadata.getSourceE164());
        if (content != null) {
            LOG.info("Process Content " + address.getServiceId().toString() + " and uuid = " + address.getUuid());
            UserDbRecord sender = sqliteStorageBean.getUserData().getUserForServiceId(metadata.getSourceServiceId());
            if (sender == null) {
                LOG.warning("We don't know sender yet " + metadata.getSourceServiceId() + ":" + metadata.getSourceDeviceId() + ":" + metadata.getSourceE164());
            }

            RecipientRecord channelRecipient = getMessageDestination(content, sender);

            LOG.info("Sender = " + sender.key() + ", channel = " + channelRecipient);
            // A null destination, such as a group typing message for an unknown group, drops the
            // whole envelope.
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                // happens for typing messages of groups we don't know
                return;
            }
            LOG.info("Got message for channelRecipientKey = " + channelRecipient.key());

            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());
            LOG.info("channelKey = " + channelKey);

            // An exception thrown while checking ignore rules is only logged; the message is then
            // processed as if it were not ignored.
            try {
                boolean ignoreMe = mcp.shouldIgnore(content, sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey()), channelRecipient);
                if (ignoreMe) {
                    LOG.warning("IGNORE message from " + sender.aci());
                    return;
                }
                LOG.info("dont ignore message from " + sender.aci());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }

            // sync messages
            if (content.hasSyncMessage()) {
                LOG.info("[MessagePipe] envelope has syncmessage");
                SignalServiceProtos.SyncMessage syncMessage = content.getSyncMessage();
                waveManager.processSyncMessage(envelope, syncMessage, sender, channelRecipient);
            }

            if (content.hasDataMessage()) {
                SignalServiceProtos.DataMessage dataMessage = content.getDataMessage();
                // Canvas and proxy payloads travel inside a DataMessage but bypass regular message
                // storage; they are checked in that order, and only otherwise is the data message
                // processed normally.
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(), sender, dataMessage);
                } else if (dataMessage.hasProxyMessage()) {
                    processProxyMessage(dataMessage);
                } else { // regular processing
                    mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient);
                }
            }
            // typing message?
            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");

                // Follows the account's typing indicator setting, so incoming indicators are
                // dropped whenever outgoing ones are disabled.
                if (!waveManager.getAccount().isTypingIndicatorsEnabled()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(), sender.recipientKey(), channelRecipient.key());
            }
            // receipt message?
            if (content.hasReceiptMessage()) {

                if (!waveManager.getAccount().isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }

                LOG.info("[MessagePipe] envelope has receiptmessage.");
                mcp.processReceiptMessage(content.getReceiptMessage(), envelope.getTimestamp(), sender.recipientKey());
            }

            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                // The edit's inner data message goes through the same processor, along with the
                // sent timestamp of the message it replaces.
                mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage().getTargetSentTimestamp());
            }

            return;
        }
    }

    /**
     * Converts each proto body range to a mention when it has a mention ACI and to a style
     * otherwise, then keeps at most one canvas per channel: it creates one when none exists and
     * otherwise updates the first record found, logging when more than one exists. After a
     * successful create or update, the stored record is read back and pushed to the client.
     */
    public void processCanvasMessage(RecipientKey rKey, UserDbRecord sender, SignalServiceProtos.DataMessage dataMessage) {
        // we got a canvas update message
        LOG.info("Need to update canvas for recipient " + rKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        CanvasDbRecord canvasRecord;

        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = dataMessage.getCanvasMessage();
        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange : bodyRangesList) {
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        List<CanvasDbRecord> records = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        CanvasKey canvasKey = null;
        if (records.isEmpty()) {
            LOG.info("We don't have a canvas yet. New version = " + canvasMessage.getVersion());
            // The version arrives as a long and is cast to int, so only the low 32 bits are
            // stored.
            CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey, canvasMessage.getIdentifier(), sender.recipientKey(), canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);
        } else {
            if (records.size() > 1) {
                LOG.severe("We have more than 1 canvas on channel " + channelKey);
            }
            CanvasKey key = records.get(0).key();
            LOG.info("our most recent version was " + records.get(0).version() + " and new one = " + canvasMessage.getVersion());
            UpdateCanvasRequest updateCanvasRequest = new UpdateCanvasRequest(key, sender.recipientKey(), canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().updateCanvas(updateCanvasRequest);
        }
        // A null key from create or update means nothing is pushed to the client.
        if (canvasKey != null) {
            canvasRecord = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
            // inform client
            waveClient.gotCanvasUpdate(canvasRecord);
        }
    }

    /**
     * Stores the advertised host, port, identifier and remote id as a new proxy record with a null
     * first component. Nothing is deduplicated here, so a repeated message reaches createProxy
     * again.
     */
    public void processProxyMessage(SignalServiceProtos.DataMessage dataMessage) {
        SignalServiceProtos.DataMessage.ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null, msg.getHost(), msg.getPort(), msg.getIdentifier(), msg.getRemoteId());
        sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: " + pr);
    }

    /**
     * Two threads run asynchronous direct sends, so at most two sendSignalMessage network calls
     * run at once; further sends wait in the pool's queue.
     */
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);

    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa, Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = ssa.asStream();
            InputStream is = stream.getInputStream();
            try {
                LOG.severe("Stream attachemnt not supported!");
                int len = is.available();
                byte[] b = new byte[len];
                is.read(b);
                Path tf = Files.createTempFile("att", "");
                Files.write(tf, b);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            return null;
        }
        Thread.dumpStack();
        throw new RuntimeException();
    }

    /**
     * Picks the destination in priority order: group story with master key, data message with
     * group context, edited group message, group typing message, and finally the sender itself.
     * The story branch uses orElse, so its fallback lookup runs even when the group is found; the
     * other branches use orElseGet, which evaluates the fallback only when needed. An unparseable
     * typing group id falls through to the sender.
     */
    private RecipientRecord getMessageDestination(SignalServiceProtos.Content content, UserDbRecord sender) {
        if (content.hasStoryMessage() && content.getStoryMessage().hasGroup()
                && content.getStoryMessage().getGroup().hasMasterKey()) {
            return waveManager.getGroupRecipient(content.getStoryMessage().getGroup()).orElse(
                    sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey()));
        }
        if (SignalServiceProtoUtil.hasGroupContext(content.getDataMessage())) {
            SignalServiceProtos.GroupContextV2 groupV2 = content.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            // An unknown group in a data message gets a newly created group recipient, while an
            // unknown group in an edit message falls back to the sender's recipient.
            return waveManager.getGroupRecipient(groupV2).orElseGet(() -> {
                return waveManager.createGroupRecipient(groupV2);
            });
        }
        if (content.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(content.getEditMessage().getDataMessage())) {
            return waveManager.getGroupRecipient(content.getEditMessage().getDataMessage().getGroupV2()).orElseGet(() -> {
                return sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey());
            });
        }
        if (content.hasTypingMessage() && content.getTypingMessage().hasGroupId()) {
            GroupIdentifier groupIdentifier = null;
            ByteString groupId = content.getTypingMessage().getGroupId();
            try {
                groupIdentifier = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            if (groupIdentifier != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(groupIdentifier);
                if (group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    // A typing message for an unknown group yields null, which makes
                    // processIncomingMessage drop the envelope.
                    return null;
                }
                return group.get().recipient();
            }
        }
        LOG.info("return sender as destination: " + sender.recipientKey());
        return sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey());
    }

    /**
     * Returns the message's own timestamp as soon as the send is queued, before the network call
     * finishes. On success the stored message is marked SENT and the client is told. Any exception
     * inside the task becomes a network-failure result through exceptionally, so it is only logged
     * as a warning. A null messageDbRecord, as used for reactions and canvas updates, skips the
     * database update and the client notification.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message, MessageDbRecord messageDbRecord) throws IOException {
        LOG.severe("We should send message " + message);

        LOG.info("msg = " + message + " with quote? " + message.hasQuote());

        SignalServiceAddress address = new SignalServiceAddress(serviceId);
        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
        UserDbRecord self = sqliteStorageBean.getUserCache().getSelf();
        try {
            // The access pair comes from the recipient's sealed-sender mode and profile key
            // together with this account's profile key; failures building it are rethrown below as
            // IOException.
            Optional<UnidentifiedAccessPair> uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));
            long timestamp = message.getTimestamp();
            String destid = address.getServiceId().toString();

            // Sending to this account's own service id is refused with an unchecked exception
            // before anything is queued.
            if (self.getServiceId().get().toServiceIdString().equals(destid)) {
                throw new RuntimeException();
            }
            // send the message asynchronously
            CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(
                    () -> {
                        try {
                            return sender.sendDataMessage(address, uap, ContentHint.RESENDABLE, message,
                                    true, false);
                        } catch (UntrustedIdentityException | IOException ex) {
                            LOG.log(Level.SEVERE, null, ex);
                            throw new IllegalArgumentException(ex);
                        }
                    }, messageExecutorService);
            sendTask.exceptionally((Throwable t) -> {
                LOG.log(Level.SEVERE, "Error sending message", t);
                return SendMessageResult.networkFailure(address);
            })
                    .thenAccept(result -> {
                        if (result.isSuccess()) {
                            LOG.info("Succeeded sending message");
                            if (messageDbRecord != null) {
                                // The receipt time recorded is the outgoing message timestamp, not
                                // the moment the send completed.
                                sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, timestamp);
                                // inform client
                                waveClient.gotReceiptMessage(null, messageDbRecord.receiverKey(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), timestamp);
                            }
                        } else {
                            LOG.warning("Result for sending message = " + result);
                        }

                        LOG.info("Need to update receipt on client msg");
                    });
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, "UntrustedIdentityException!", ex);
            throw new IOException("Could not send message to " + address, ex);
        }
        return message.getTimestamp();
    }

    /**
     * Sends to group members in two stages. Members with unidentified access get a sender-key
     * send; failures from that stage, or the whole registered list when it throws
     * NoSessionException or IOException, move to a per-recipient legacy send with empty access.
     * Returns the current time if at least one send succeeded, otherwise -1. For example, with
     * three members of whom two have access and one sender-key result fails, the legacy stage
     * sends to the unregistered member plus the failed one.
     */
    public long sendSignalGroupMessage(SignalServiceProtos.DataMessage message, GroupRecord mygroup, long origTimestamp) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        boolean success = false;
        byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupUsers(mygroup);
        UUID distribution = mygroup.distributionId();
        List<SignalServiceAddress> registered = new LinkedList<>();
        List<SignalServiceAddress> unregistered = new LinkedList<>();
        List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);

        if (registered.size() > 0) {
            LOG.info("Sending to " + registered.size() + " registered members (senderkey) with distributionId = " + distribution + " and title = " + mygroup.title());
            // this can fail with nosessionexception
            try {
                EditMessage ssem = null;
                // A positive origTimestamp wraps the message as an edit of the message sent at
                // that time; 0 sends a plain message.
                if (origTimestamp > 0) {
                    ssem = EditMessage.newBuilder().
                            setDataMessage(message).
                            setTargetSentTimestamp(origTimestamp).
                            build();
                }
                List<SendMessageResult> results = sender.sendGroupDataMessage(distribution, Optional.of(groupId),
                        registered, registeredAccess, false,
                        ContentHint.DEFAULT, message, true, false,
                        ssem);
                LOG.info("Results = " + results);
                // An identity failure in any result throws an unchecked exception that the catch
                // below does not handle, so it leaves this method before the legacy stage.
                handleSendResults(results);
                for (SendMessageResult srm : results) {
                    if (!srm.isSuccess()) {
                        LOG.info("networkfailure? " + srm.isNetworkFailure() + ", unreg? " + srm.isUnregisteredFailure());
                        unregistered.add(srm.getAddress());
                        unregisteredAccess.add(Optional.empty());
                        LOG.info("Failed to send to " + srm.getAddress() + " using senderkey, try legacy");
                    } else {
                        success = true;
                    }
                }

            } catch (NoSessionException | IOException ioe) {
                ioe.printStackTrace();
                LOG.info("Got IOException trying to use senderkey, send all via legacy " + ioe);
                for (SignalServiceAddress reg : registered) {
                    unregistered.add(reg);
                    unregisteredAccess.add(Optional.empty());
                }
                // try legacy for the next part
            }
        } else {
            LOG.info("Sending to 0 registered senderkey members");
        }

        LOG.info("Sending to " + unregistered.size() + " unregistered members (legacy!) ");
        // When both lists are empty the group has no other stored members, yet the legacy send
        // still runs so the message can reach this account's linked devices.
        boolean onlyTargetIsSelfWithLinkedDevice = unregistered.isEmpty() && registered.isEmpty();
        if (unregistered.size() > 0 || onlyTargetIsSelfWithLinkedDevice) {
            LOG.info("OnlyUs? " + onlyTargetIsSelfWithLinkedDevice);
            try {
                List<SendMessageResult> res = sender.sendDataMessage(Optional.of(groupId), unregistered, unregisteredAccess,
                        false, ContentHint.DEFAULT, message, null, null,
                        true);
                for (SendMessageResult smr : res) {
                    if (!smr.isSuccess()) {
                        LOG.warning("Failure sending to = " + smr.getAddress().getServiceId());
                        // The first failed legacy result aborts the loop through the catch below;
                        // results after it are not examined, but an earlier success still counts.
                        throw new RuntimeException();
                    } else {
                        success = true;
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "problem with unregisteredAccess", ex);
            }
        }

        LOG.info("Return id for message: " + message.getTimestamp());

        return success ? System.currentTimeMillis() : -1;
    }

    /**
     * Throws on the first result that carries an identity failure; results without one pass
     * unchanged.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach((SendMessageResult result) -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                throw new RuntimeException();
            }
        });
    }

    /**
     * Uploads a list of attachments to Signal and returns a map from the
     * uploaded attachment pointers to their local paths.
     *
     * @param attachment the attachments to upload, may be null
     * @return the uploaded attachments mapped to their local paths
     * @throws IOException
     */
    public Map<SignalServiceAttachment, Path> getUploadAttachmentsMap(List<Attachment> attachment) throws IOException {
        // A null list yields an empty immutable map, so nothing is uploaded and no pointers are
        // added.
        if (attachment == null) {
            return Map.of();
        }
        LOG.info("Will upload " + attachment.size() + " attachments.");
        Map<SignalServiceAttachment, Path> ssa = new HashMap<>();
        // Uploads run one after another on the calling thread through the sender, which must
        // already exist. The HashMap does not keep the order of the input list.
        for (Attachment att : attachment) {
            SignalServiceAttachmentStream stream = AttachmentUtil.createAttachmentStream(att, networkAPI);
            SignalServiceAttachmentPointer ptr = sender.uploadAttachment(stream);
            ssa.put(ptr, att.getPath());
        }
        return ssa;
    }

    /**
     * Downloads the encrypted avatar to a temporary file, decrypts it with the group's secret
     * params, deletes the file, and returns the plaintext as an in-memory stream. The temporary
     * file is deleted only when download and decryption succeed.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();
        getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);
        avatarFile.delete();
        return new ByteArrayInputStream(decryptedBytes);
    }

    /**
     * Send a message to another User.
     *
     * @param receiverKey
     * @param waveMessage
     * @param timestamp
     * @param attachment message attachments
     * @return the timestamp of the sent message
     * @throws IOException
     */
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException {
        LOG.info("Start sending direct message");
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        final ServiceId serviceId = waveManager.getServiceId(receiverKey);
        final RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        String text = waveMessage.getContent();
        waveMessage.senderKey(sqliteStorageBean.getUserCache().getSelf().key());
        waveMessage.receiverKey(receiverKey);
        // We'll try to insert the message even if it can't be sent to the server
        // first let's build the message as a database object
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        // Lets the manager adjust the insert request when the message edits an earlier one.
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getSelf().recipient().key(), messageRequest);

        DataMessage.Builder dataMessageBuilder = DataMessage.newBuilder();
        // Attachments are uploaded here, before the database insert; an upload failure throws
        // IOException and nothing is stored.
        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, attachment);
        dataMessageBuilder.setBody(text)
                .setTimestamp(timestamp);
        int expiration = channelRecipient.expireMessages();
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();
        // The expire timer and its version are set only when the channel's expiration is positive;
        // 0 sends a message that does not expire.
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration);
            dataMessageBuilder.setExpireTimerVersion(currentExpTimerVersion);
            messageRequest.setExpiration(expiration);
            messageRequest.setExpireTimestamp(timestamp);
            waveMessage.setExpiration(expiration);
            waveMessage.setExpireTimestamp(timestamp);
        }
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        LOG.fine("Need to send message with expiration = " + expiration + " and expversion = "
                + currentExpTimerVersion + "  and started = " + timestamp + " and quotedMessageKey = " + quotedMessageKey);

        if (waveMessage.getBodyRanges() != null) {
            List<BodyRange> bodyRanges = waveMessage.getBodyRanges();
            List<SignalServiceProtos.BodyRange> bodyRanges2 = bodyRanges.stream().map(br -> createBodyRange(br)).toList();
            dataMessageBuilder.addAllBodyRanges(bodyRanges2);
        } else {
            LOG.fine("Sending without bodyRanges");
        }
        if (waveMessage.getQuotedMessageKey() != null) {
            // The quote is rebuilt from the stored quoted message, so that message must exist in
            // the database.
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(waveMessage.getQuotedMessageKey());
            final Quote quote = createQuote(quoteRecord);
            dataMessageBuilder.setQuote(quote);
        }
        LOG.info("Sending to " + serviceId);
        DataMessage message = dataMessageBuilder.build();
        long sentTimestamp = message.getTimestamp();
        long origTimestamp = waveMessage.getOrigTimestamp();
        messageRequest.setTimestamp(sentTimestamp);
        waveMessage.timestamp(sentTimestamp);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        final MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        postProcessAttachments(messageKey, signalAttachments);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // Sending a message marks the channel read up to it. For example, with lastRead at 1000
        // and a timestamp of 1500, lastRead becomes 1500; an older timestamp leaves it unchanged.
        if (timestamp > channelRecord.lastRead()) {
            // we wrote a new message, also mark it as read
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
        }
        if (quotedMessageKey != null) {
            waveManager.storeQuoteInfo(messageKey, quotedMessageKey, message.getQuote());
        }
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        LOG.info("Informing client about stored message");
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        // sending edit messages is not yet implemented
        if (origTimestamp > 0) {
            throw new RuntimeException("NYI");
        } else {
            sentTimestamp = sendSignalMessage(serviceId, message, dbRecord);
        }
        return sentTimestamp;
    }

    /**
     * Unlike sendMessage, the caller's timestamp is used unchanged, even when 0. The expiration is
     * always taken from the group's disappearing timer. The message is stored and shown before
     * sending and marked SENT only when sendSignalGroupMessage returns a positive value. The
     * returned value is the message timestamp whether or not the send succeeded.
     */
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, long timestamp, List<Attachment> attachment, SignalServiceGroupV2 groupContext) throws
            IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        LOG.info("Start sending groupMessage");
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setTimestamp(timestamp);
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        waveMessage.timestamp(timestamp);

        long origTimestamp = waveMessage.getOrigTimestamp();
        String text = waveMessage.getContent();
        waveMessage.senderKey(waveManager.getSelf().key());
        waveMessage.receiverKey(groupRecipientKey);
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(groupRecipientKey);

        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getSelf().recipient().key(), messageRequest);

        final ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);
        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        int exp = mygroup.disappearingTimer();
        LOG.finer("disappearingTimer in group = " + exp);
        // The stored expiration is set even when the timer is 0, but the proto expire timer is
        // added only when it is positive.
        messageRequest.setExpiration(exp);
        messageRequest.setExpireTimestamp(timestamp);
        waveMessage.setExpiration(exp);
        waveMessage.setExpireTimestamp(timestamp);

        // TODO add the quote if any
        // first let's build the message as a database object
        LOG.info("Storing message in our db");
        final MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        final MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (timestamp > channelRecord.lastRead()) {
            // lastRead moves to the stored record's dateSent, read back after the insert, not
            // directly to the caller's timestamp.
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageRecord.dateSent());
        }

        LOG.fine("send datamessage to group with recpientuuid " + groupRecipientKey);
        LOG.fine("There are " + mygroup.members().size() + " members in this group.");

        DataMessage.Builder builder = DataMessage.newBuilder()
                .setTimestamp(timestamp)
                .setBody(text)
                .setGroupV2(GroupContextV2.newBuilder()
                        .setMasterKey(ByteString.copyFrom(mygroup.masterKeyBytes())));

        // Unlike direct messages, attachments here are uploaded after the message row exists, and
        // then copied and linked to it immediately.
        postProcessAttachments(messageKey, processSendingAttachments(builder, attachment));
        if (exp > 0) {
            builder.setExpireTimer(exp);
        }
        final MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();

        // TODO need to set reactions and group call update
        // update the client UI that we'll try to send this message
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(messageRecord));

        DataMessage message = builder.build();
        LOG.fine("origTimestamp = " + origTimestamp + ", mt = " + message.getTimestamp() + ", ts = " + timestamp);
        long sentTimestamp = sendSignalGroupMessage(message, mygroup, origTimestamp);
        LOG.info("Message is sent with timestamp " + sentTimestamp);
        if (sentTimestamp > 0) {
            // mark it as sent
            sqliteStorageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, message.getTimestamp());
            // inform Wave about this too
            waveClient.gotReceiptMessage(waveManager.getSelf().recipient().key(), groupRecipientKey, ReceiptType.SENT.getV(), List.of(timestamp), sentTimestamp);
        }
        return message.getTimestamp();
    }

    // Process sending attachments, this will add all the attachments as pointers to the outgoing message
    // and return the map of messages to be able to write the attachments elsewhere
    private Map<SignalServiceAttachment, Path> processSendingAttachments(DataMessage.Builder builder, List<io.pelvilin.equation.model.Attachment> attachment) throws IOException {
        final Map<SignalServiceAttachment, Path> ssa = getUploadAttachmentsMap(attachment);
        builder.addAllAttachments(ssa.entrySet().stream().map(entry -> entry.getKey().asPointer().toAttachmentPointerBuilder().build()).toList());
        return ssa;
    }

    // Once we have sent the attachment to the server and successfully stored the message, there's
    // some work to be done
    private void postProcessAttachments(final MessageKey messageKey, final Map<SignalServiceAttachment, Path> signalAttachments) throws IOException {
        // copy the attachments to the attachment directory and register them with the message
        if (signalAttachments != null) {
            for (Map.Entry<SignalServiceAttachment, Path> entry : signalAttachments.entrySet()) {
                SignalServiceAttachment att = entry.getKey();
                Path path = entry.getValue();
                // A pointer without a file name gets a random name with an rnd prefix.
                String name = att.asPointer().getFileName().orElse("rnd" + UUID.randomUUID().toString());
                Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(waveManager.getSelf().recipient().key().serialize());
                Files.createDirectories(destinationDir);
                Path destinationPath = destinationDir.resolve(name).normalize();
                Path normalizedDir = destinationDir.normalize();
                // Normalizing and checking the prefix keeps every copy inside the attachment
                // directory. A name such as ../../x resolves outside it, and a name that resolves
                // to the directory itself fails the equals test; both get a random name instead.
                if (!destinationPath.startsWith(normalizedDir) || destinationPath.equals(normalizedDir)) {
                    destinationPath = destinationDir.resolve("rnd" + UUID.randomUUID().toString());
                }
                // Files.copy without REPLACE_EXISTING throws if the destination file already
                // exists.
                Files.copy(path, destinationPath);
                LOG.info("PATH = " + path + " and dest = " + destinationPath);
                sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer().toAttachmentPointerBuilder().build(), destinationPath.toString());
            }
        }
    }

    protected boolean isReadReceiptsEnabled() {
        return waveManager.getAccount().isReadReceiptsEnabled();
    }

    /**
     * Send readreceipt to user for a collection of timestamps
     *
     * @param timestamps
     * @param serviceId
     * @throws IOException
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to " + serviceId + " for " + timestamps);

        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        try {
            UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
            UserDbRecord self = sqliteStorageBean.getUserCache().getSelf();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        SignalServiceAddress address = new SignalServiceAddress(serviceId);
        SignalServiceProtos.ReceiptMessage.Builder builder = SignalServiceProtos.ReceiptMessage.newBuilder();
        builder.setType(SignalServiceProtos.ReceiptMessage.Type.READ);
        final SyncMessage.Builder syncBuilder = SyncMessage.newBuilder();
        timestamps.forEach(t -> {
            builder.addTimestamp(t);
            // Each sync entry names the original sender's ACI, so linked devices can match the
            // read against their copy of that message.
            syncBuilder.addRead(SyncMessage.Read.newBuilder().setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
        });

        sender.sendReceipt(address, uap, builder.build(), syncBuilder.build(), false);
    }

    /**
     * The reaction targets the original message by its author's service id and its dateSent
     * timestamp. A group target goes through sendSignalGroupMessage as a non-edit and returns its
     * current-time-or--1 result; any failure there becomes an IOException. A direct target returns
     * the reaction message timestamp and updates no receipt, since no stored record is passed.
     */
    public long sendReaction(String emoji, MessageDbRecord messageRecord, boolean remove) throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();
        long timestamp = messageRecord.dateSent();

        DataMessage.Reaction reaction = DataMessage.Reaction.newBuilder()
                .setEmoji(emoji)
                .setRemove(remove)
                .setTargetAuthorAci(origAuthorId.toServiceIdString())
                .setTargetSentTimestamp(timestamp)
                .build();
        RecipientRecord groupOrUser = waveManager.getSqliteStorageBean().getRecipientData().findByKey(messageRecord.receiverKey());
        DataMessage.Builder builder = DataMessage.newBuilder()
                .setReaction(reaction)
                .setTimestamp(System.currentTimeMillis());

        if (groupOrUser.isGroup()) {
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(groupOrUser.key());
            builder.setGroupV2(GroupContextV2.newBuilder()
                    .setMasterKey(ByteString.copyFrom(groupRecord.getMasterKey().serialize())));
            // send message to group
            LOG.log(Level.INFO, "send groupreactionmessage to group with key " + groupRecord.key() + ", and timestamp " + timestamp);
            try {
                return sendSignalGroupMessage(builder.build(), groupRecord, 0);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                throw new IOException(t);
            }
        } else {
            // use serviceid from destination
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            LOG.log(Level.INFO, "send groupreactionmessage to user with aci " + userRecord.aci() + ", and timestamp " + timestamp);
            return sendSignalMessage(userRecord.getServiceId().get(), builder.build(), null);
        }
    }

    /**
     * Sends the canvas body, identifier and version to the recipient of the canvas's channel,
     * using the group path with a master key for group channels and the direct path otherwise.
     * Group send errors of any type are wrapped in IOException.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        DataMessage.CanvasMessage.Builder builder = DataMessage.CanvasMessage.newBuilder();
        DataMessage.CanvasMessage canvasMessage = builder
                .setContent(canvasRecord.body())
                .setIdentifier(canvasRecord.identifier())
                .setVersion(canvasRecord.version())
                .build();
        DataMessage.Builder messageBuilder = DataMessage.newBuilder()
                .setCanvasMessage(canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // this is the channel/recipient we need to send to
        RecipientRecord recipient = channelRecord.recipient();
        LOG.info("will send canvas msg to " + recipient + " with channelkey = " + channelKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder.build(), groupRecord, 0L);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            UserDbRecord userRecord = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder.build(), null);
        }
    }

    /**
     * Copies start and length and maps the five known styles one to one; any other style throws
     * IllegalArgumentException. A range flagged as both styled and a mention carries both fields.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
                .setStart(orig.start())
                .setLength(orig.length());
        if (orig.isStyled()) {
            switch (orig.style()) {
                case BOLD -> builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                case ITALIC -> builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                case SPOILER -> builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                case STRIKETHROUGH -> builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                case MONOSPACE -> builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                default -> throw new IllegalArgumentException("Unrecognized style");
            }
        }
        if (orig.isMention()) {
            builder.setMentionAci(orig.mentionAci());
        }
        return builder.build();
    }

    /**
     * The quote id is the quoted message's dateSent, the sent timestamp by which receivers
     * identify the original. The author's service id must be present, because Optional.get throws
     * when it is empty.
     */
    public SignalServiceProtos.DataMessage.Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserDbRecord senderRecord = sqliteStorageBean.getUserData().findByKey(senderKey);
        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();
        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return SignalServiceProtos.DataMessage.Quote.newBuilder()
                .setId(id)
                .setAuthorAci(author.toServiceIdString())
                .setText(text)
                .addAllBodyRanges(bodyRanges)
                .build();
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserDbRecord sender, RecipientRecord realDestination) {
        mcp.processDataMessage(envelope, message, sender, realDestination);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dataMessage, UserDbRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
        mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp);
    }

    public void processStickerPackOperationMessage(List<SignalServiceProtos.SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Keeps the lists index-aligned: registered[i] pairs with registeredAccess[i], and
     * unregistered[j] with unregisteredAccess[j]. Users missing from the store are skipped
     * entirely. A user whose access cannot be built raises an unchecked exception, which aborts
     * the whole group send.
     */
    private void dispatchUsers(Set<UserKey> userKeys, List<SignalServiceAddress> registered, List<SignalServiceAddress> unregistered, List<UnidentifiedAccess> registeredAccess, List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {
        for (UserKey userKey : userKeys) {
            LOG.finer("consider " + userKey);
            UserDbRecord user = sqliteStorageBean.getUserData().findByKey(userKey);
            if (user != null) { // might be, if user not registered on signal
                try {
                    SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
                    UnidentifiedAccess unia = UnidentifiedAccessUtil.getUnidentifiedAccess(user.sealedSenderMode(), user.profileKey());
                    if (unia != null) {
                        LOG.fine("adding address " + userKey + " and unia = " + unia + " and user = " + user + " with ssm = " + user.sealedSenderMode());
                        registered.add(ssa);
                        registeredAccess.add(unia);
                    } else {
                        unregistered.add(ssa);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (InvalidCertificateException | InvalidInputException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Each call creates a new AccountRegistration and replaces the previous one, so
     * confirmRegistrationCode always submits to the most recent registration.
     */
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        this.accountRegistration = new AccountRegistration(this.waveManager, this.sqliteStorageBean);
        return accountRegistration.registerAccount(number, token, transport, aciStore);
    }

    public RegistrationResponse confirmRegistrationCode(String code) {
        return this.accountRegistration.submitCode(code);
    }

    public void unlink() throws IOException {
        // The device id comes from this account's credentials, so it is this device that gets
        // unlinked.
        int myDevice = aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
    }

    /**
     * Gets a transfer URL from the service, with progress reported through updates, downloads the
     * encrypted backup to a temporary file, and imports it with the ephemeral key and ACI. The
     * importer receives the client, the manager and the progress consumer before importBackup
     * runs. After the import, the client, if one is set, receives this account's user record.
     * IOExceptions are logged rather than rethrown.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, ServiceId.Aci aci) {
        try {
            String transferUrl = networkAPI.requestTransfer(updates);
            Path destination = Files.createTempFile("backup", ".bck");
            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            LOG.info("Stored encrypted backup at " + destination);

            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setMessageClient(waveClient);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            if (waveClient != null) {
                Optional<UserRecord> myUser = userService.getUserByAci(aci);
                LOG.info("My User = " + myUser);
                myUser.ifPresent(user -> waveClient.updateUser(user));
            }
            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {

    }

    /**
     * Expects a file of 16-byte IV, AES-CBC ciphertext, then a 32-byte HMAC-SHA256 over all
     * preceding bytes. For a 1048-byte file, bytes 1016 to 1047 are the MAC, the copy without MAC
     * holds 1016 bytes, and after the IV 1000 bytes of ciphertext remain. A MAC mismatch throws
     * IllegalArgumentException before any decryption. The returned gzip stream owns the underlying
     * file stream, so the caller must close it.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, ServiceId.Aci aci) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        // get Mac from last 32 bytes, and then remove that mac
        File tmp = tmpPath.toFile();
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        raf.close();
        File gzip = copyFileWithoutMac(tmp);

        // obtain the mac-key
        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key " + backupKey);
        // The HMAC and AES keys are both derived from one MessageBackupKey, built from the backup
        // key and the backup id derived for this ACI.
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));

        // calculate the mac
        byte[] calcmac = getMacFromFile(gzip, mbk.getHmacKey());
        LOG.info("OLD: mac = " + Arrays.toString(mac));
        LOG.info("OLD: calcmac = " + Arrays.toString(calcmac));
        // verify the mac
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }

        InputStream cis = getCipherInputStream(gzip, mbk.getAesKey());
        GZIPInputStream gis = new GZIPInputStream(cis);
        System.err.println("GIS = " + gis);
        return gis;
    }

    /**
     * Copies everything except the trailing 32 bytes, in chunks of at most 4096 bytes. For a
     * 10000-byte file the target is 9968 bytes: two full 4096-byte reads, then one read of 1776. A
     * file shorter than 32 bytes gives a negative target, so the copy is empty.
     */
    static File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();
        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r");
                FileOutputStream newFile = new FileOutputStream(answer)) {
            long origSize = macFile.length();
            long targetSize = origSize - 32; // mac is 32 last bytes
            macFile.seek(0);
            byte[] buffer = new byte[4096];
            int read;
            while (targetSize > 0 && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, targetSize))) != -1) {
                newFile.write(buffer, 0, read);
                targetSize -= read;
            }
        }
        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 in 4096-byte chunks and returns the 32-byte tag.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    /**
     * Reads the first 16 bytes as the IV and leaves the stream positioned after them, so the
     * cipher decrypts only the remaining bytes. The returned stream owns the open file.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        byte[] iv = new byte[16];
        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }

    /**
     * Builds an AES/CBC/PKCS5Padding cipher in decrypt or encrypt mode. AES accepts 16-, 24- or
     * 32-byte keys and CBC requires a 16-byte IV; any setup failure is rethrown as
     * IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }

}
