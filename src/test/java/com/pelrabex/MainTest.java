/*
 * Runs Main end to end against local servers started by Stubs.main and compares its printed report
 * with a fixed text. It then calls Main's private pingServer by reflection, against a refused port
 * and against one-shot loopback servers, to check its error replies.
 */
package com.pelrabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;
import stubs.Stubs;

class MainTest {
    @Test
    void reportsEveryHostGood() throws Exception {
        // Stubs.main binds fixed ports, including 80 and 443, and reads stubs/ files relative to
        // the working directory. It never closes its servers, so a second call in the same JVM
        // fails to bind.
        Stubs.main(new String[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The finally block restores the console even when main throws, so later tests print
        // normally.
        System.setOut(new PrintStream(bytes, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Timings such as "(35ms)" change from run to run and are stripped; the substring drops
        // anything printed before the first section.
        String report = bytes.toString().replaceAll("\\(\\d+ms\\)", "");
        assertEquals("""
                Resolving test
                   site.example... 127.0.0.1
                   forum.site.example... 127.0.0.1
                   f1.net.example... 127.0.0.1
                   n1.net.example... 127.0.0.1
                   n2.net.example... 127.0.0.1
                   n3.net.example... 127.0.0.1
                   n4.net.example... 127.0.0.1

                HTTP test
                   https://site.example... ok
                   https://forum.site.example... ok
                   https://map.site.example... ok
                   https://i.net.example/... ok
                   http://f1.net.example/mclient/version.md5... ok
                   http://f2.net.example/mclient/version.md5... ok
                   http://f3.net.example/mclient/version.md5... ok

                Connection test
                   n1.net.example:25565... 12
                   n2.net.example:124... 3
                   n3.net.example:25569... 0
                   n4.net.example:1136... 41
                """, report.substring(report.indexOf("Resolving test")));
    }

    private static String ping(int port) throws Exception {
        // pingServer is private and static, so it is found by name and parameter types, opened
        // with setAccessible and invoked with a null receiver.
        Method ping = Main.class.getDeclaredMethod("pingServer", String.class, int.class);
        ping.setAccessible(true);
        return (String) ping.invoke(null, "127.0.0.1", port);
    }

    private static String pingAnsweredBy(byte[] reply) throws Exception {
        // Port 0 picks a free port. The thread reads the one request byte before replying, and
        // closing the socket after the write ends the ping's stream.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read();
                    socket.getOutputStream().write(reply);
                } catch (IOException e) {
                    // The ping reports what it got.
                }
            }).start();
            return ping(server.getLocalPort());
        }
    }

    @Test
    void pingServerReportsErrors() throws Exception {
        int freePort;
        // A port just released by a closed socket most likely has no listener, so connecting to it
        // is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            freePort = server.getLocalPort();
        }
        assertEquals("Can't reach server", ping(freePort));
        assertEquals("Bad message", pingAnsweredBy(new byte[] {0}));
        assertTrue(pingAnsweredBy(new byte[] {(byte) 0xFF, 0, 1, 0, 'A'}).startsWith("ERROR:"));
    }
}
