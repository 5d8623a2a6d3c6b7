/*
 * Entry point that runs the CIMOM either from the command line or as a service controlled through
 * marker files. With -stop, main deletes the ready and alive files. Otherwise it initializes a
 * Main instance and, in service mode, creates both files and starts a thread that keeps touching
 * the alive file. It then starts a provider loader thread, which the SLP registration thread and
 * the repository loader are both tied to.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.authenticator.AuthenticationFactory;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.providers.repository.RepositoryLoader;
import com.hp.registration.CxwsRegisteredProviderLoader;
import com.hp.registration.RegistrationException;

import java.io.File;

import org.apache.log4j.Logger;

public class Main extends JwsMain {
    
    private static final String CXWS_GENERIC_MOF = "mof/cxws/cxws-generic.mof";
    
    private static final String CXWS_SERVICE = "CxwsService";

    /**
     * Service mode is chosen when the CxwsService system property is TRUE in any case. The value
     * is read once, when the class loads.
     */
    private static boolean isService = System.getProperty(CXWS_SERVICE,
            "FALSE").equalsIgnoreCase("TRUE");

    private static final String READY_FILE_ENTRY = CXWS_SERVICE + ".readyFile";

    /**
     * Both marker files default to the logs directory under the working directory, such as
     * user.dir/logs/JavaWrapper.ready. CxwsService.readyFile and CxwsService.aliveFile override
     * the paths.
     */
    private static final String DEFAULT_READY_FILE = System
            .getProperty("user.dir")
            + System.getProperty("file.separator")
            + "logs"
            + System.getProperty("file.separator") + "JavaWrapper.ready";

    private static final String readyFilePath = System.getProperty(
            READY_FILE_ENTRY, DEFAULT_READY_FILE);

    private static final String ALIVE_FILE_ENTRY = CXWS_SERVICE
            + ".aliveFile";

    private static final String DEFAULT_ALIVE_FILE = System
            .getProperty("user.dir")
            + System.getProperty("file.separator")
            + "logs"
            + System.getProperty("file.separator") + "JavaWrapper.alive";
    private static final String ALIVE_INTERVAL = CXWS_SERVICE
    + ".aliveFile.Interval";
    /**
     * Six minutes in milliseconds. CxwsService.aliveFile.Interval overrides it and is read again
     * before each sleep.
     */
    private static final int DEFAULT_ALIVE_INTERVAL = 360 * 1000;
    private static final String aliveFilePath = System.getProperty(
            ALIVE_FILE_ENTRY, DEFAULT_ALIVE_FILE);

    public Main() {
        super(CXWS_GENERIC_MOF);
    }

    protected void initializeClassNames() {
    }
    
    @Override
    protected String getNativeCodeVersion() {
        return null;
    }

    /**
     * Replaces JwsMain's password-provider authenticator with whatever AuthenticationFactory
     * supplies.
     */
    protected GatekeeperImpl.Authenticator makeAuthenticator() {
        return AuthenticationFactory.createFactory().makeAuthenticator();
    }

    public static void main(String[] args) {
        Main mainInst = null;
        try {
            if (isService) {
                logger.infoMessage("Cimom is invoked as Service");
                Logger rootCategory = Logger.getRootLogger();
                // In service mode, console output is dropped by removing the root logger's Console
                // appender.
                rootCategory.removeAppender("Console");
            } else {
                logger.infoMessage("Cimom is invoked from Command-Line");
            }
            File rf = new File(readyFilePath);
            final File af = new File(aliveFilePath);
            // -stop is honored only as the first argument and starts nothing. The files are
            // deleted only in service mode, and removing the alive file makes a running alive loop
            // end at its next check.
            if(args.length > 0 && args[0].equals("-stop")) {
                if (isService) {
                    if (rf.exists())
                        rf.delete();
                    if (af.exists())
                        af.delete();
                    logger.infoMessage("Cimom Service is being stopped");
                }
                return;
            }
            mainInst = new Main();
            mainInst.init(args);
            // Exit codes: -1 when the HTTP service did not start, -3 when the alive thread is not
            // running right after start, and -2 for any exception during startup.
            if (StartCXWS.isCxwsServiceStarted()) {
                if (isService) {

                    rf.createNewFile();
                    af.createNewFile();
                    Thread aliveTh = new Thread("AliveThread") {
                        public void run() {
                            File activeFile = new File(aliveFilePath);
                            try {
                                // The loop runs only while the alive file exists and refreshes its
                                // timestamp once per interval, so deleting the file stops the
                                // thread within one interval.
                                while (activeFile.exists()) {
                                    activeFile.setLastModified(System
                                            .currentTimeMillis());
                                    this
                                            .sleep(Integer.getInteger(
                                                    ALIVE_INTERVAL,
                                                    DEFAULT_ALIVE_INTERVAL)
                                                    .intValue());
                                }
                            } catch (InterruptedException ie) {
                                StartCXWS.logger
                                        .errorMessage("AliveThread is interrupted , so quiting it.");
                            }
                            StartCXWS.logger.debug("AliveThread is exiting.");
                        }
                    };
                    aliveTh.start();
                    if (aliveTh.isAlive()) {
                        logger.infoMessage("AliveThread is started and is running ");
                    } else {
                        logger
                                .errorMessage("AliveThread is FAILED to start, so quiting the cimom");
                        System.exit(-3);
                    }
                    logger.infoMessage("Cimom Service is started");
                }
            } else {
                String errMsg = "Cxws-Http Service is failed to start, so quiting the cimom";
                logger.errorMessage(errMsg);
                System.exit(-1);
            }

        } catch (Exception e) {
            logger.errorMessage(
                    "MainThread got an exception, so quiting the cimom ", e);
            System.exit(-2);
        }
        // Reached only after a successful start, since every failure path above either exits or
        // returns, so mainInst is non-null from here on.
        Thread prvTh = new Thread("ProviderLoader" ) {
            public void run() {
                try {
                    new CxwsRegisteredProviderLoader().init();
                } catch (RegistrationException e) {
                    StartCXWS.logger.error(e);
                }
                StartCXWS.logger.debug("ProviderLoader is exiting.");
            }
        };
        prvTh.start();
        logger.debug("ProviderLoader is started.");

        // SLP registration waits on the provider loader up to its timeout, and it advertises HTTP
        // and HTTPS according to this instance's startHttp and startHttps flags.
        SlpRegisterThread slpRegister = new SlpRegisterThread(prvTh, mainInst.startHttp,
               mainInst.startHttps, "SLPRegisterThread");
        slpRegister.start();
        /*
         * Repository Loading Thread start
         */
        RepositoryLoader repoThread = RepositoryLoader.getRepositoryLoader();
        // The provider loader thread is handed over before start, so the repository loader already
        // has it when it begins running.
        repoThread.setWaitingForCompletionOf(prvTh);
        repoThread.start();
        logger.debug(repoThread.getName() + " is started."); 
        
    }
}
