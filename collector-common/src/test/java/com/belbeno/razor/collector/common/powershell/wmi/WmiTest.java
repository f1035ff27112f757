/*
 * Drives the WMI wrapper classes through a fake PowerShellSession that records every command and
 * replies from a table of canned answers. The tests check the exact PowerShell text built for
 * credentials, shares, trustees and security descriptors, including quoting and escaping. They
 * also check how answers and errors are read back into values and exceptions. Variable numbers
 * come from one counter shared by all prefixes, so the creation order fixes names such as
 * $credential0 and $ace3.
 */
package com.belbeno.razor.collector.common.powershell.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.razor.collector.common.OperatingSystemUtils;
import com.belbeno.razor.collector.common.powershell.Credential;
import com.belbeno.razor.collector.common.powershell.LocalPowerShellSession;
import com.belbeno.razor.collector.common.powershell.PowerShellCommandException;
import com.belbeno.razor.collector.common.powershell.PowerShellResultException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The WMI objects through a session that records the commands it is sent and answers as
 * PowerShell would for them.
 */
class WmiTest {

    /**
     * Assignments give no output, "$x -eq $null" gives False, and a command with an answer set
     * in {@link #answers} (by its ending) gives that answer.
     */
    private static final class RecordingSession implements PowerShellSession {
        /**
         * Every command sent, in order; tests search it or read its last element.
         */
        final List<String> commands = new ArrayList<>();
        /**
         * Maps a command ending to its reply; a reply starting with "ERROR " is returned as error
         * output instead.
         */
        final Map<String, String> answers = new HashMap<>();
        /**
         * Each setLogCommands argument, in call order.
         */
        final List<Boolean> logging = new ArrayList<>();
        /**
         * One counter for all prefixes: credential, share, trustee, ACE and descriptor get 0 to 4
         * in the order they are created.
         */
        private int variables;

        @Override
        public CommandResults executeCommands(boolean outputExpected, String... commands) {
            return executeCommands(outputExpected, List.of(commands));
        }

        @Override
        public CommandResults executeCommands(boolean outputExpected, List<String> commands) {
            List<String> output = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (String command : commands) {
                this.commands.add(command);
                // Null checks always answer False, so every instantiated object appears non-null.
                if (command.endsWith("-eq $null")) {
                    output.add("False");
                } else {
                    // Every matching ending contributes an answer, so overlapping endings would
                    // give more than one line.
                    answers.forEach((ending, answer) -> {
                        if (command.endsWith(ending)) {
                            (answer.startsWith("ERROR ") ? errors : output).add(answer);
                        }
                    });
                }
            }
            return new CommandResults(output, errors);
        }

        @Override
        public String createVariableReference(String variablePrefix) {
            return "$" + variablePrefix + variables++;
        }

        @Override
        public boolean setLogCommands(boolean logCommands) {
            logging.add(logCommands);
            return true;
        }

        @Override
        public void close() {
        }
    }

    private final RecordingSession session = new RecordingSession();

    private RemoteParams remote() throws Exception {
        // The password has a "$" and a double quote, so the test can check that both are escaped.
        Credential credential = Credential.create(session, "bob", "CORP", "p$ss\"word");
        return new RemoteParams(credential, "host1");
    }

    @Test
    void credentialIsCreatedWithoutLoggingItsPassword() throws Exception {
        Credential credential = Credential.create(session, "bob", "CORP", "p$ss\"word");
        // Both special characters are escaped with PowerShell's backtick inside the double-quoted
        // string.
        assertEquals("$credential0 = New-Object -Type System.Management.Automation.PSCredential -ArgumentList "
            + "\"CORP\\bob\", (ConvertTo-SecureString -String \"p`$ss`\"word\" -AsPlainText -Force)", session.commands.get(0));
        // Logging is switched off for the credential command and back on afterwards, so the
        // password is not logged.
        assertEquals(List.of(false, true), session.logging);
        assertEquals("$credential0", credential.getVariable());
    }

    @Test
    void shareIsCreatedWithASecurityDescriptorForATrustee() throws Exception {
        RemoteParams remote = remote();
        Win32Share share = Win32Share.getRemoteShare(remote);
        Win32Trustee trustee = Win32Trustee.createRemoteInstance(remote, "alice", "CORP");
        Win32SecurityDescriptor descriptor = Win32SecurityDescriptor.createRemoteInstance(remote, trustee,
            List.of(Win32SecurityDescriptor.Access.READ, Win32SecurityDescriptor.Access.CHANGE));
        // A ReturnValue of 0 lets create succeed.
        session.answers.put(".ReturnValue", "0");
        share.create("C:\\logs", "logs", Win32Share.Type.DISK_DRIVE, null, descriptor);

        assertTrue(session.commands.contains("$win32Share1 = Get-WmiObject -Class 'Win32_Share' -Namespace 'ROOT\\CIMV2' "
            + "-ComputerName 'host1' -Credential $credential0 -List"));
        assertTrue(session.commands.contains("$trustee2.Name = 'alice'"));
        assertTrue(session.commands.contains("$ace3 = (Get-WmiObject -Class 'Win32_ACE' -Namespace 'ROOT\\CIMV2' "
            + "-ComputerName 'host1' -Credential $credential0 -List).CreateInstance()"));
        // READ and CHANGE are ORed into one mask.
        assertTrue(session.commands.contains("$ace3.AccessMask = " + (0x1200A9L | 0x1301BFL)));
        assertTrue(session.commands.contains("$ace3.Trustee = $trustee2"));
        assertTrue(session.commands.contains("$securityDescriptor4.DACL = $ace3"));
        // A null description becomes $null, and the descriptor variable is passed as the last
        // argument.
        assertEquals("$win32Share1.Create('C:\\logs', 'logs', 0, $null, $null, $null, $securityDescriptor4).ReturnValue",
            session.commands.get(session.commands.size() - 1));

        // Return value 22 must raise PowerShellResultException with a message ending in "Duplicate
        // Share".
        session.answers.put(".ReturnValue", "22");
        PowerShellResultException thrown = assertThrows(PowerShellResultException.class,
            () -> share.create("C:\\logs", "logs", Win32Share.Type.DISK_DRIVE, "it's", descriptor));
        assertTrue(thrown.getMessage().endsWith("Duplicate Share"), thrown.getMessage());
    }

    @Test
    void queriesReadTheirAnswers() throws Exception {
        RemoteParams remote = remote();
        Win32Share share = Win32Share.queryForRemoteShare(remote, "it's");
        // The apostrophe in the share name is escaped inside the single-quoted WQL query.
        assertTrue(session.commands.get(session.commands.size() - 1).contains(
            "-query 'SELECT * FROM Win32_Share WHERE Name = `'it\\`'s`'' -ComputerName 'host1'"), session.commands.toString());
        session.answers.put(".Path", "C:\\logs");
        assertEquals("C:\\logs", share.getPath());

        Win32TimeZone timeZone = Win32TimeZone.queryForRemoteTimeZone(remote);
        session.answers.put(".Bias", "-300");
        // "-300" is parsed into the int -300.
        assertEquals(-300, timeZone.getBias());

        session.answers.put(".DaylightBias", "ERROR access denied");
        // An "ERROR " reply is returned as error output, which the getter turns into
        // PowerShellCommandException.
        assertThrows(PowerShellCommandException.class, timeZone::getDaylightBias);
    }

    @Test
    void localSessionRefusesToStartOffWindows() {
        // Runs only off Windows, where building a local session must fail with
        // IllegalStateException.
        Assumptions.assumeFalse(OperatingSystemUtils.isWindows());
        assertThrows(IllegalStateException.class, LocalPowerShellSession::new);
    }
}
