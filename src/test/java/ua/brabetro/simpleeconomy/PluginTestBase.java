package ua.brabetro.simpleeconomy;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Starts the stand-in server on a temporary folder with the plugin enabled from the test class path. */
public abstract class PluginTestBase {

    @TempDir
    protected Path folder;
    protected StandInServer server;

    protected StandInServer start() throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.load(PluginTestBase.class.getClassLoader());
        return server;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.handle("stop");
        }
    }
}
