/*
 * Runs an SSH server that passes interactive shells and exec requests to a command handler, and
 * rebuilds the server each time its configuration is delivered. start registers a listener with
 * the configuration engine, and each delivery stops any running server before building a new one.
 * The new server gets its port, idle timeout, bind host, a fixed cipher list, public key login
 * from an authorized_keys file, and a host key file chosen by algorithm and generated when absent.
 * The server and its thread pool live in two fields that only the synchronized start and stop
 * helpers assign, so a restart and a component stop cannot interleave. Without an etc directory
 * the listener is still registered, but no server is ever started.
 */
package org.evdevia.svc.runner.sshd;

import java.lang.module.ModuleDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.runner.sshd.cmd.SvcCommands;
import org.jline.builtins.ssh.ShellCommand;
import org.jline.builtins.ssh.ShellFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(8)
public class SshdComponent implements Component {

    /**
     * Configuration PID the listener subscribes to; its content supplies port, timeout, host,
     * hostKeyAlgorithm and hostKeySize.
     */
    public static final String PID = "org.evdevia.svc.runner.sshd";

    /**
     * Gives every pool thread the same fixed name; the Thread constructor copies the daemon flag
     * from whichever thread creates it.
     */
    private final class ShellThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "svc-runner-sshd");
        }
    }

    private static final Logger log = LoggerFactory.getLogger(SshdComponent.class);

    /**
     * Shared by the shell handler and the external command resolver; set only after a successful
     * start and shut down in stopSshServer.
     */
    private ExecutorService executorService;
    /**
     * Non-null exactly while a server built by startSshServer is running; startSshServer does
     * nothing while it is set.
     */
    private SshServer sshServer;

    @Override
    public void start(ServiceContext svcCtxt) throws Exception {
        CoreService coreService = svcCtxt.getService(CoreService.class).get();
        ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
        ConfigurationEngine confEngine = svcCtxt.getService(ConfigurationEngine.class).get();
        Path etcDir = coreService.getEtcDir();
        final Path sshdEtcDir;
        // A null etc directory leaves sshdEtcDir null, which makes every later startSshServer call
        // return before building a server.
        if (etcDir == null) {
            log.warn("Will not start svc-runner SSHD service in Unit Test mode.");
            sshdEtcDir = null;
        } else {
            sshdEtcDir = etcDir.resolve("sshd.d");
        }
        // Stop must come first, because startSshServer returns at once while a previous server is
        // still recorded, so without it a changed port or key would never apply.
        confEngine.listen(PID, (config) -> {
            stopSshServer();
            startSshServer(svcCtxt, sshdEtcDir, config, registry);
        });
    }


    @Override
    public void stop(ServiceContext svcCtxt) throws Exception {
        stopSshServer();
    }


    /**
     * Any return before sshd.start leaves sshServer null, so the next configuration delivery tries
     * again from scratch.
     */
    private synchronized void startSshServer(ServiceContext svcCtxt, Path etcPathObj, ConfigWrapper config, ServiceRegistry registry) {
        if (sshServer != null) {
            if (log.isDebugEnabled())
                log.debug("GoGo SSH Server already started.");
            return;
        }
        // no etc directory in unit test mode
        if (etcPathObj == null) {
            return;
        }
        SshServer sshd = SshServer.setUpDefaultServer();

        // Unset keys fall back to the defaults shown, for example port 8108 and a bind host of
        // 127.0.0.1.
        int port = config.getInt("port", 8108);
        sshd.setPort(port);

        int timeout = config.getInt("timeout", 600000);
        // The timeout is stored as a plain int under the library's idle timeout property name.
        sshd.getProperties().put(CoreModuleProperties.IDLE_TIMEOUT.getName(), timeout);

        String host = config.getString("host", "127.0.0.1").trim();
        // An empty or "*" host leaves the host unset, so the server uses the library's default
        // bind address; the log messages still show the raw value.
        if (!host.isEmpty() && !"*".equals(host)) {
            sshd.setHost(host);
        }
        // Restricts negotiation to these ciphers, so a client must support at least one of them.
        sshd.setCipherFactories(Arrays.asList(
                BuiltinCiphers.cc20p1305_openssh,
                BuiltinCiphers.aes256ctr,
                BuiltinCiphers.aes192ctr,
                BuiltinCiphers.aes128ctr,
                BuiltinCiphers.aes256gcm,
                BuiltinCiphers.aes128gcm
                ));

        if (log.isDebugEnabled())
            log.debug("GoGo SSH Server's etcPath resolved to [{}].", etcPathObj);

        // Public keys are checked against the authorized_keys file inside sshd.d.
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(
                etcPathObj.resolve("authorized_keys")));

        final Path keyFile;
        String algo = config.getString("hostKeyAlgorithm", "EdDSA");
        // Maps the algorithm name to a fixed file name in sshd.d; any other name logs an error and
        // ends the start with no server.
        if ("RSA".equals(algo)) {
            keyFile = etcPathObj.resolve("ssh_host_rsa_key");
        } else if ("EdDSA".equals(algo)) {
            keyFile = etcPathObj.resolve("ssh_host_ed25519_key");
        } else if ("EC".equals(algo)) {
            keyFile = etcPathObj.resolve("ssh_host_ecdsa_key");
        } else {
            log.error("Error starting GoGo SSH Server on address [" + host + ":" + port + "]" + ", ssh key algorithm [" + algo
                    + "] is not supported.");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("keyFile = {}", keyFile);
            log.debug("Files.exists(keyFile) = {}", Files.exists(keyFile));
        }

        // A key is generated only when the file is missing; an existing file is loaded as it is.
        if (!Files.exists(keyFile)) {
            log.info("Key File [{}] does not exist, trying to generate the host key.", keyFile);
            if ("RSA".equals(algo)) {
                // generate the host key
                int keySize = config.getInt("hostKeySize", 3072);
                try {
                    HostKeyGenerator.generateRSAHostKey(keyFile, keySize);
                } catch (Exception e) {
                    log.error("Error generating RSA host key", e);
                    // A failed generation aborts the start, so a server never runs without a host
                    // key.
                    return;
                }
            } else if ("EdDSA".equals(algo)) {
                // generate the host key
                int keySize = config.getInt("hostKeySize", 256);
                try {
                    HostKeyGenerator.generateEdDSAHostKey(keyFile, keySize);
                } catch (Exception e) {
                    log.error("Error generating EdDSA host key", e);
                    return;
                }
            } else if ("EC".equals(algo)) {
                // generate the host key
                int keySize = config.getInt("hostKeySize", 256);
                try {
                    HostKeyGenerator.generateECDSAHostKey(keyFile, keySize);
                } catch (Exception e) {
                    log.error("Error generating ECDSA host key", e);
                    return;
                }
            } else {
                log.error("Error starting GoGo SSH Server on address [" + host + ":" + port + "]" + ", ssh key for algorithm [" + algo
                        + "] cannot be generated.");
                return;
            }
        }

        log.info("Loading {} key file [{}]", algo, keyFile);
        sshd.setKeyPairProvider(new FileKeyPairProvider(keyFile));

        // Declared outside the try so the catch can shut down a pool that was already created.
        ExecutorService es = null;
        try {
            es = Executors.newCachedThreadPool(new ShellThreadFactory());

            Module module = SshdComponent.class.getModule();
            GogoSshHandler handler = new GogoSshHandler();
            handler.setExecutor(es);
            // Requires the class to sit in a named module with a version; otherwise this line
            // throws and the catch ends the start.
            handler.setVersion(module.getDescriptor().version().get().toString());
            GogoCommandResolver dynamicResolver = new GogoCommandResolver();
            // The supplier queries the registry on every call, so command sets registered after
            // start are still found.
            dynamicResolver.setGetCommandSets(() -> registry.getAll(CommandSet.class));
            GogoCommandResolver builtinResolver = new GogoCommandResolver();
            // The built-in "svc" set is created once per server start and reused for every
            // session.
            Map<String, CommandSet> builtinCommandSets = Map.of("svc", new SvcCommands(svcCtxt));
            builtinResolver.setGetCommandSets(() -> builtinCommandSets);
            ExternalCommandResolver externalResolver = new ExternalCommandResolver();
            externalResolver.setExecutor(es);
            // The resolvers are handed to ListResolver in this order: registry sets, then the
            // built-in set, then external commands.
            handler.setResolver(new ListResolver(List.of(dynamicResolver, builtinResolver, externalResolver)));
            ShellFactoryImpl shellFactory = new ShellFactoryImpl(handler.interactiveHandler());
            sshd.setShellFactory(shellFactory);
            // Exec requests such as "ssh host cmd" go through the same handler as shells, using
            // its non-interactive entry point.
            sshd.setCommandFactory((channel, command) -> new ShellCommand(handler.executeHandler(), command));
            if (log.isInfoEnabled())
                log.info("Starting GoGo SSH Server on address [" + host + ":" + port + "]...");
            sshd.start();
            // Both fields are assigned only after start succeeds, so a failed start leaves them
            // null.
            sshServer = sshd;
            executorService = es;
            if (log.isInfoEnabled())
                log.info("Successfully started GoGo SSH Server on address [" + host + ":" + port + "].");
        } catch (Throwable e) {
            // Catches Throwable so that even errors release the pool and server instead of leaving
            // threads behind.
            log.error("Error starting GoGo SSH Server on address [" + host + ":" + port + "]", e);
            if (es != null)
                es.shutdownNow();
            // Releases the threads and IO resources that a partly started server holds.
            sshd.close(true);
        }
    }


    /**
     * Clears the field before stopping, so even a failed stop leaves no server recorded and a
     * later start builds a fresh one.
     */
    private synchronized void stopSshServer() {
        if (sshServer != null) {
            SshServer sshd = sshServer;
            sshServer = null;

            try {
                if (log.isInfoEnabled())
                    log.info("Stopping GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort() + "]...");
                sshd.stop();
                if (log.isInfoEnabled())
                    log.info("Successfully stopped GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort() + "].");
            } catch (Exception e) {
                log.warn("Error stopping GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort() + "]", e);
            }
        } else {
            if (log.isDebugEnabled())
                log.debug("GoGo SSH Server already stopped.");
        }
        if (executorService != null) {
            // shutdownNow interrupts threads still running shell or external commands.
            executorService.shutdownNow();
            executorService = null;
        }
    }
}
