/*
 * Runs shell commands by starting an su or sh process and writing each non-null command to its
 * standard input as a line, then "exit". It collects standard output, standard error and the exit
 * code into a CommandResult. Standard error is read on a thread of its own while the calling
 * thread reads standard output, so a full pipe on either side cannot stall the shell.
 */
package com.zenridex.tps550.api.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    /**
     * The command is wrapped in a one-element array; if it is null it is skipped and only "exit"
     * reaches the shell.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot);
    }

    /**
     * Runs the commands in {@code su} (isRoot) or {@code sh}. The result is the exit code, -1
     * when the shell could not be run; the messages are the output lines joined without
     * separators, never null.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        CommandResult result = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                }
            }
            os.writeBytes("exit\n");
            os.flush();
            // Closing standard input after "exit" lets the shell end, so both readers reach end of
            // stream.
            os.close();
            Thread errorReader = new Thread(() -> result.errorMsg = readAll(process.getErrorStream()));
            errorReader.start();
            result.successMsg = readAll(process.getInputStream());
            result.result = process.waitFor();
            // The join makes sure errorMsg has been assigned before the result is returned.
            errorReader.join();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception after the reads began can leave partial output in the messages; only
            // the -1 code marks the failure.
            result.result = -1;
        }
        return result;
    }

    private static String readAll(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static class CommandResult {
        public int result;
        public String successMsg = "";
        public String errorMsg = "";
    }
}
