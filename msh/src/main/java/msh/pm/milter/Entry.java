/*
 * Starts the milter process. It parses named command-line arguments and requires the installdir
 * system property. It then fills the singleton Context with the environment context, a file
 * reader, a JSON mapper, the message logger, a threshold protector, the SQLite directory-service
 * cache, an SMTP sender and stats. Next it configures Jakarta Activation and Mail and runs a
 * MilterHandlerFactory whose getHandler builds a MilterHandler. Services are registered before the
 * factory runs because handlers look them up from the shared context at end of message. A missing
 * prerequisite prints and logs a message and returns. Exceptions are logged, with a hint for RMI
 * failures.
 */
package msh.pm.milter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sendmail.jilter.JilterHandler;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.IO;
import msh.app.lib.ServerConfig;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryServiceImpl;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.log.MessageLogger;
import msh.app.lib.log.MessageTextLogCreator;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.protector.ThresholdOrphansRemover;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.ThresholdXmlFileStorage;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.settings.IServerSettings;
import msh.app.lib.userattributes.repository.SqliteDomainAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteGroupAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteUserAttributesRepository;
import msh.app.milter.MilterHandlerFactory;
import msh.app.milter.MilterStats;
import msh.app.milter.iface.IMilterStats;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.Throttler;
import msh.lib.base.cmdline.CommandLineArgs;
import msh.lib.base.cmdline.CommandLineParser;
import msh.lib.base.fs.DeleteFilesRotator;
import msh.lib.base.fs.DiagnosticLogsSupplier;
import msh.lib.base.fs.FilenameFilterRegex;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.pm.milter.context.Context;
import msh.pm.milter.context.EnvContext;
import msh.pm.milter.datareceiver.LocalDataReceiver;
import msh.pm.milter.iface.IDataReceiver;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.Flyway;
import org.sqlite.SQLiteDataSource;

@Slf4j
public class Entry {
    /**
     * Optional arguments: main falls back to pool 10, queue 20 and 60 seconds for stats when they
     * are absent; mail-smtp-port has no default here.
     */
    private static final String ARG_POOL_SIZE = "pool-size";
    private static final String ARG_QUEUE_SIZE = "queue-size";
    private static final String ARG_STATS_UPDATE = "stats-update-time";
    private static final String ARG_MAIL_SMTP_PORT = "mail-smtp-port";

    public static void main(String[] args) {
        IContext context = Context.getInstance();
        try {
            // Named arguments the parser recognises.
            String[] NAMED_ARGUMENTS = new String[] {
                    "settings-port-in",
                    "milter-port",
                    ARG_POOL_SIZE,
                    ARG_QUEUE_SIZE,
                    ARG_STATS_UPDATE,
                    ARG_MAIL_SMTP_PORT
            };

            CommandLineParser cmdLineParser = new CommandLineParser(args, NAMED_ARGUMENTS);
            CommandLineArgs cmdLineArgs = cmdLineParser.proceed();

            // The install directory comes from a JVM system property (-Dinstalldir), not from the
            // argument list.
            String installDirPath = System.getProperty("installdir");
            if (StringUtils.isBlank(installDirPath)) {
                System.out.println("-Dinstalldir property missing.");
                log.info("-Dinstalldir property missing.");
                return;
            }

            EnvContext envContext = new EnvContext(installDirPath);

            log.info("-------------------------------------------------------");
            log.info(String.format("   %s (milter)", envContext.getAppName()));
            log.info(String.format("   Version %s", envContext.getAppVersion().toString(3)));
            log.info("-------------------------------------------------------");

            // These are bare file names. Consumers join them to a directory: etc, or var/misc below.
            envContext.put(IO.FILENAME_LICENSE, "license.key");
            envContext.put(IO.FILENAME_SETTINGS, "settings.xml");
            envContext.put(IO.FILENAME_THRESHOLD, "threshold.xml");
            envContext.put(IO.DIRPATH_TEMPLATES, FsUtils.combinePath(installDirPath, "etc", "templates"));
            // Unlike the names above, the templates and misc entries are full paths under the
            // install directory.
            envContext.put(IO.DIRPATH_MISC, FsUtils.combinePath(installDirPath, "var", "misc"));

            context.put(IEnvContext.class, envContext);
            context.put(BufferedReadFileToString.class, new BufferedReadFileToString());

            ObjectMapper objectMapper = new ObjectMapper();
            // JSON with unknown properties still deserializes; the two modules add support for
            // Optional and java.time types.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.registerModule(new Jdk8Module());
            objectMapper.registerModule(new JavaTimeModule());
            context.put(ObjectMapper.class, objectMapper);

            // It receives the context, so the environment and mapper entries are registered before
            // it is built.
            IDataReceiver dataReceiver = new LocalDataReceiver(context);

            IServerSettings settings = dataReceiver.getSettings();
            // Startup stops if either the settings or their server config cannot be read.
            if (settings == null) {
                System.out.println("Cannot read settings!");
                log.error("Cannot read settings!");
                return;
            }

            ServerConfig serverConfig = settings.getServerConfig();
            if (serverConfig == null) {
                System.out.println("Cannot read settings!");
                log.error("Cannot read settings!");
                return;
            }

            // Registered under the interface; MilterHandler casts it back to MessageLogger.
            MessageLogger messageLogger = getMessageLogger(envContext);
            context.put(IMessageLogger.class, messageLogger);

            // The threshold file is var/misc/threshold.xml; it is loaded, purged of orphans and
            // saved back before the protector is built on the same storage.
            ThresholdXmlFileStorage thresholdStorage = new ThresholdXmlFileStorage(Paths.get(envContext.get(IO.DIRPATH_MISC), envContext.get(IO.FILENAME_THRESHOLD)).toFile());
            ThresholdOrphansRemover thresholdOrphansRemover = new ThresholdOrphansRemover(context);
            thresholdStorage.save(
                    thresholdOrphansRemover.removeOrphans(
                            thresholdStorage.load()
                    )
            );
            context.put(ThresholdProtector.class, new ThresholdProtector(context, thresholdStorage));

            prepareUserAttributesServices(context, envContext.getUsersPropertiesDirPath());
            prepareSendMessageService(context);

            // Default 60 seconds; the parse here has no guard, so a non-numeric value throws to
            // the outer catch and ends startup.
            int statsUpdateSec = 60;

            if (cmdLineArgs.containsKey(ARG_STATS_UPDATE)) {
                statsUpdateSec = Integer.parseInt(cmdLineArgs.get(ARG_STATS_UPDATE));
                log.info(String.format("-%s: %d sec", ARG_STATS_UPDATE, statsUpdateSec));
            }

            context.put(IMilterStats.class, new MilterStats(envContext.getAppDiagnosticLogsDirPath(), statsUpdateSec));

            // Both ports are checked only after the services above are built, so a missing port
            // still leaves the threshold file rewritten and the database migrated.
            if (!cmdLineArgs.containsKey("settings-port-in")) {
                System.out.println("-settings-port argument missing.");
                log.info("-settings-port argument missing.");
                return;
            }

            if (!cmdLineArgs.containsKey("milter-port")) {
                System.out.println("-milter-port argument missing.");
                log.info("-milter-port argument missing.");
                return;
            }

            int poolSize = 10;
            // A non-numeric pool size is logged and the default of 10 is kept; the queue size
            // below follows the same rule with a default of 20.
            if (cmdLineArgs.containsKey(ARG_POOL_SIZE)) {
                try {
                    poolSize = Integer.parseInt(cmdLineArgs.get(ARG_POOL_SIZE));
                    log.info(String.format("-%s: %d", ARG_POOL_SIZE, poolSize));
                } catch (NumberFormatException ex) {
                    log.error(ex.getMessage());
                }
            }

            int queueSize = 20;
            if (cmdLineArgs.containsKey(ARG_QUEUE_SIZE)) {
                try {
                    queueSize = Integer.parseInt(cmdLineArgs.get(ARG_QUEUE_SIZE));
                    log.info(String.format("-%s: %d", ARG_QUEUE_SIZE, queueSize));
                } catch (NumberFormatException ex) {
                    log.error(ex.getMessage());
                }
            }

            // Registers Angus Mail content handlers so that getContent on parts of these MIME
            // types resolves to the matching handler.
            MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822");
            CommandMap.setDefaultCommandMap(mc);

            // Multipart parsing tolerates a missing closing boundary and multiparts with no parts,
            // and uses the boundary parameter from Content-Type.
            System.setProperty("mail.mime.multipart.ignoremissingendboundary", "true");
            System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter","false");
            System.setProperty("mail.mime.multipart.allowempty", "true");
            // Encoded header text and new text bodies use UTF-8 whatever the platform's charset.
            System.setProperty("mail.mime.charset", "UTF-8");
            System.setProperty("mail.smtp.port", String.valueOf(cmdLineArgs.get(ARG_MAIL_SMTP_PORT)));

            // Registered so that later lookups can read the parsed arguments.
            context.put(CommandLineArgs.class, cmdLineArgs);

            // Parsed without a guard; a non-numeric port goes to the outer catch.
            int milterPort = Integer.parseInt(cmdLineArgs.get("milter-port"));
            // Each getHandler call returns a new MilterHandler with its own collector state, while
            // all handlers share one context and one data receiver.
            MilterHandlerFactory factory = new MilterHandlerFactory(context, milterPort, poolSize, queueSize) {

                @Override
                protected JilterHandler getHandler() {
                    return new MilterHandler(context, dataReceiver);
                }
            };
            factory.run();
        } catch (Exception e) {
            // Any startup error prints a short notice on stderr and logs the message;
            // RemoteException and NotBoundException also log a hint about the settings service.
            System.err.println("Error occurred! Check milter logs.");
            log.error(e.getMessage());
            if (e instanceof RemoteException) {
                log.info("--- Check if Settings Service is running ---");
            } else if (e instanceof NotBoundException) {
                log.info("--- Probably settings daemon not started correctly or do not have enough time to initialize ---");
            }
        }
    }

    private static void prepareSendMessageService(IContext context) {
        // MilterHandler fetches this sender through context.getAs(SendMessageService.class).
        context.put(SendMessageService.class, new SmtpSendMessageService());
    }

    private static MessageLogger getMessageLogger(IEnvContext env) {
        // Log writing and rotation share the diagnostic logs directory; the supplier limits
        // rotation to files matching MessageLogger.REGEX_TO_MATCH_FILES, and the rotator takes its
        // time from the environment clock.
        MessageTextLogCreator textLogCreator = new MessageTextLogCreator(env.getAppDiagnosticLogsDirPath());
        DiagnosticLogsSupplier diagnosticLogsSupplier = new DiagnosticLogsSupplier(env.getAppDiagnosticLogsDirPath(), new FilenameFilterRegex(MessageLogger.REGEX_TO_MATCH_FILES));
        DeleteFilesRotator deleteFilesRotator = new DeleteFilesRotator(diagnosticLogsSupplier, env::getCurrentTimeInSeconds);

        // Old logs are rotated out at most once every 5 minutes.
        Throttler throttler = new Throttler(env::getCurrentTimeInSeconds, 5L, IntervalUnitType.MINUTE);

        return new MessageLogger(textLogCreator, deleteFilesRotator, throttler);
    }

    private static void prepareUserAttributesServices(IContext context, Path usersDirPath) {
        SQLiteDataSource ds = new SQLiteDataSource();
        // The cache database is directory-service-cache.db in the users properties directory.
        ds.setUrl("jdbc:sqlite:" + usersDirPath.resolve("directory-service-cache.db").toAbsolutePath());

        // Flyway migrates the schema from its default location before any repository is created on
        // this data source.
        Flyway.configure()
                .dataSource(ds)
                .load()
                .migrate();

        // The repositories below receive the context, so the data source is registered first.
        context.put(DataSource.class, ds);

        SqliteUserAttributesRepository userAttributesRepository = new SqliteUserAttributesRepository(context);
        SqliteGroupAttributesRepository groupAttributesRepository = new SqliteGroupAttributesRepository(context);
        SqliteDomainAttributesRepository domainAttributesRepository = new SqliteDomainAttributesRepository(context);

        DirectoryServiceCacheQueryServiceImpl directoryServiceCacheQueryService = new DirectoryServiceCacheQueryServiceImpl(
                userAttributesRepository,
                groupAttributesRepository,
                domainAttributesRepository
        );
        context.put(DirectoryServiceCacheQueryService.class, directoryServiceCacheQueryService);
    }
}
