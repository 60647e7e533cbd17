package com.selrotor.core.util;

import android.os.Looper;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShellUtility {

    private Process process = null;
    private boolean running;
    private DataOutputStream shellWriter = null;
    private BufferedReader shellReader = null;

    static {
        initKeys();
        new Logger();
    }

    /**
     * Start the shell
     *
     * @throws IOException
     */
    public void start() throws IOException {
        try {
            this.process = Runtime.getRuntime().exec(decodeString('\uE8B6', 0, 2), null);
            this.shellWriter = new DataOutputStream(this.process.getOutputStream());
            this.shellReader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            this.running = true;
        } catch (final IOException e) {
            if (this.process != null) {
                this.process.destroy();
            }
            this.process = null;
            throw e;
        }
    }


    /**
     * Stop the shell
     */
    public void stop() {
        this.running = false;

        if (this.shellWriter != null) {

            try {

                this.shellWriter.write(decodeString('\u0000', 2, 6).getBytes(decodeString('\uE2A9', 8, 5)));
                this.shellWriter.flush();

            } catch (final IOException e) {

                CaughtExceptionManager.handleException(e);
            }
        }


        if (this.process != null) {
            this.process.destroy();
        }
        this.process = null;
        this.shellReader = null;
        this.shellWriter = null;
    }

    /**
     * Run a command in the shell and collect its output lines
     *
     * @return The lines the shell printed for the command
     */

    public List<String> run(final String command) throws IOException, IllegalAccessException {
        if (!this.running) {
            throw new IllegalStateException();
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalAccessException();
        }

        long startTime = System.currentTimeMillis();
        decodeString('\u0000', 13, 35);

        String line = null;
        List<String> outputLines = Collections.synchronizedList(new ArrayList<>());
        try {

            this.shellWriter.write((command + decodeString('\uD2A3', 48, 1)).getBytes(decodeString('\uE2A9', 8, 5)));
            this.shellWriter.flush();
            this.shellWriter.write(decodeString('\u0000', 49, 17).getBytes(decodeString('\uE2A9', 8, 5)));
            this.shellWriter.flush();

        } catch (final IOException e) {
            if (e.getMessage().contains(decodeString('\u0000', 66, 5))) {
                CaughtExceptionManager.handleException(e);
                decodeString('\u0000', 71, 22);
            } else {
                throw e;
            }
        }

        try {
            // Read until the stream ends or the end marker line is seen
            do {
                line = this.shellReader.readLine();
                if (line == null || line.equals(decodeString('\u0000', 93, 9))) break;
                outputLines.add(line);
            } while (true);
        } catch (final IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\uA906', 102, 21);
            throw e;
        }

        decodeString('\u5679', 123, 39);
        String.valueOf(System.currentTimeMillis() - startTime);
        return outputLines;
    }

    private static long keySalt;
    private static char[] keyChars;

    private static String decodeString(char xorKey, int offset, int length) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            int maskedOffset = offset + i;
            out[i] = (char) (keyChars[maskedOffset] ^ (i * keySalt) ^ xorKey);
        }
        return new String(out);
    }

    static void initKeys() {
        keySalt = 8860765651296329422L;
        keyChars = new char[]{};
    }
}
