/*
 * Checks how ChildProcessFactory.ProcessStarter builds a child's environment, and when MasterImpl
 * refuses slave registrations. The first test starts /bin/sh with a start info whose variables
 * each carry a mode, then reads back what the shell wrote. The second drives MasterImpl directly,
 * holding its m_Lock around awaitSlaveRegistered.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IProcessStartInfo;
import com.ixvovex.armi.TimeOutException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules behind child processes: how their environment is built and which registrations the
 * master refuses.
 */
public class ChildProcessRulesTest {

    @Test
    void environmentIsPrependedSetAndAppended(@TempDir Path dir) throws Exception {
        // The third column is the mode: 1 prepends, 2 sets, 3 appends. With PATH=/usr/bin the
        // expected value is /pre:/usr/bin:/post, and ARMI_NEW, which is not set beforehand,
        // becomes just n.
        String[][] vars = { { "PATH", "/pre:", "1" }, { "PATH", ":/post", "3" }, { "ARMI_SET", "v", "2" }, { "ARMI_NEW", "n", "3" } };
        Path out = dir.resolve("env");
        // The shell writes its values into a file in the temp directory; PDT_PROCID should carry
        // id-1, the last argument given to startNewProcess.
        String[] command = { "/bin/sh", "-c", "printf '%s|%s|%s|%s' \"$PATH\" \"$ARMI_SET\" \"$ARMI_NEW\" \"$PDT_PROCID\" > '" + out + "'" };
        Process process = new ChildProcessFactory.ProcessStarter().startNewProcess(new IProcessStartInfo() {
            public int getNumberOfArguments() { return command.length; }
            public String getArgument(int index) { return command[index]; }
            public boolean getMergeEnvironment() { return true; }
            public int getNumberOfEnvVars() { return vars.length; }
            public String getEnvVarsKey(int index) { return vars[index][0]; }
            public String getEnvVarsVal(int index) { return vars[index][1]; }
            public int getEnvVarsMode(int index) { return Integer.parseInt(vars[index][2]); }
        }, "tcp://localhost:1/", "master", "id-1");
        // Waiting for the shell to exit ensures the file is complete before it is read.
        process.waitFor();
        String output = Files.readString(out);
        assertEquals("/pre:" + System.getenv("PATH") + ":/post|v|n|id-1", output);
    }

    @Test
    void masterRefusesLateAndDuplicateRegistrations() throws Exception {
        MasterImpl master = new MasterImpl();
        master.m_Lock.lock();
        try {
            // No slave registers "late" within the wait of 10, so the wait ends with
            // TimeOutException.
            assertThrows(TimeOutException.class, () -> master.awaitSlaveRegistered("late", 10));
        } finally {
            master.m_Lock.unlock();
        }
        // The first registration of the id whose wait timed out is refused, the next one is
        // accepted, and a repeat of an accepted id is refused as a duplicate.
        assertThrows(InternalException.class, () -> master.registerSlave(null, "late"));
        master.registerSlave(null, "late");
        assertThrows(InternalException.class, () -> master.registerSlave(null, "late"));
    }
}
