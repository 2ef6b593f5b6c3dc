/*
 * Starts a second JVM running this class's main as a child of a master core and checks how the
 * child is served and how it ends. startInfo builds the java command and the single variable
 * ARMI_TEST_RESULT that tells the child where to write. main runs the child's core with an
 * ISlaveProcess that activates and registers a HelloServer, then writes the value ICore.run
 * returned. The first test calls the child's server and, after close, waits for the file to read
 * 0; the second gives the child too little time to register and expects no handle and no child
 * process left.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Child processes. The child runs ChildProcessTest.main and writes the result of ICore.run
 * into the file that ARMI_TEST_RESULT names.
 */
public class ChildProcessTest extends ArmiTestBase {

    public static void main(String[] args) throws Exception {
        // more output than a pipe holds, which nobody may have to read
        System.out.print("x".repeat(1 << 17));
        System.out.flush();
        // A default instance, not one from ArmiTestBase, so none of the test settings or cleanup
        // apply in the child.
        ICore core = ARMI.createInstance();
        // run blocks for the child's whole life; the callback registers the server under the name
        // the master looks up.
        int result = core.run(new ISlaveProcess() {
            public void onActivateServices(ICore callDispatcher) {
                HelloServer hello = new HelloServer();
                callDispatcher.activate(hello);
                callDispatcher.getObjectRegistrar().registerObject("hello", hello);
            }
            public void onDeactivateServices(ICore callDispatcher) { }
            public void onMasterHeartbeat() { }
            public void onMasterHeartbeatFail() { }
        });
        // Written before shutdown, once run has returned. The master waits for a non-empty file
        // rather than an existing one, since Files.write creates the file before writing its
        // bytes.
        Files.write(Path.of(System.getenv("ARMI_TEST_RESULT")), Integer.toString(result).getBytes(StandardCharsets.UTF_8));
        core.shutdown();
    }

    private static IProcessStartInfo startInfo(Path result) {
        // The same java binary and class path as the test JVM, so the child finds this class and
        // the library.
        String[] command = { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), ChildProcessTest.class.getName() };
        return new IProcessStartInfo() {
            public int getNumberOfArguments() { return command.length; }
            public String getArgument(int index) { return command[index]; }
            // The parent's environment is merged in, with ARMI_TEST_RESULT the only variable set;
            // every index answers the same key and value because there is just one.
            public boolean getMergeEnvironment() { return true; }
            public int getNumberOfEnvVars() { return 1; }
            public String getEnvVarsKey(int index) { return "ARMI_TEST_RESULT"; }
            public String getEnvVarsVal(int index) { return result.toString(); }
            public int getEnvVarsMode(int index) { return Env_Set; }
        };
    }

    @Test
    void childRegistersServesAndEnds(@TempDir Path dir) throws Exception {
        // A long register timeout leaves room for a fresh JVM to start.
        ICore master = core(config -> config.setSlaveRegisterTimeout(30000));
        Path result = dir.resolve("result");
        IChildProcess child = master.getChildProcessFactory().createProcess(startInfo(result));
        assertNotNull(child);
        assertEquals("Hello c", IHelloServer.Factory.getInstance().create(child.getObjectRegister().lookupRemoteObject("hello")).hello("c"));
        child.close();
        await(() -> Files.exists(result) && result.toFile().length() > 0);
        // 0 is the value run returned in the child after the master closed it.
        assertEquals("0", Files.readString(result));
    }

    @Test
    void lateChildIsEnded(@TempDir Path dir) throws Exception {
        ICore master = core(config -> config.setSlaveRegisterTimeout(100));
        // With a timeout of 100 the child cannot register in time, so createProcess returns null;
        // the await then checks that the started process does not stay running as a child of this
        // JVM.
        assertNull(master.getChildProcessFactory().createProcess(startInfo(dir.resolve("result"))));
        await(() -> ProcessHandle.current().children().count() == 0);
    }
}
