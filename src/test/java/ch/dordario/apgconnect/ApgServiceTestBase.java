package ch.dordario.apgconnect;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import backend.StandInServer;

/** The APG service stand-in for a test class, and the SDK stopped after each test. */
public abstract class ApgServiceTestBase {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopSdk() throws Exception {
        ApgTestHost.tearDown();
    }
}
