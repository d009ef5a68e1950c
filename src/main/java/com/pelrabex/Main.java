/*
 * Runs a three-stage connectivity check against fixed hosts and prints one line per check: name
 * resolution, an HTTP fetch whose body must contain a given phrase, and a raw TCP status request
 * whose reply must yield a number. Each check first calls begin() to store the start time in the
 * shared static field, then does its work and ends with test(). test() prints the elapsed time
 * from end() together with the result, or "err" when the check failed. Checks run strictly one
 * after another because they share that single timestamp.
 */
package com.pelrabex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

@SuppressWarnings("ALL")
public class Main {
    /**
     * Start timestamp written by begin() and read by end(); each begin() overwrites the previous
     * one, so only one check can be timed at a time.
     */
    private static long time;

    private static void out(String out) {
        System.out.println(out);
    }

    /**
     * Reads the whole body as text in the platform default charset, 256 chars per read. Any
     * failure, including a bad URL, a refused connection or a read error, yields the literal
     * "error" instead of an exception.
     */
    private static String url(String url) {
        try {
            URL u = new URL(url);
            InputStream in = u.openConnection().getInputStream();
            InputStreamReader isr = new InputStreamReader(in);

            int bufSize = 256;
            char[] buf = new char[bufSize];
            int len;

            StringBuilder response = new StringBuilder();

            try {
                while ((len = isr.read(buf)) != -1) {
                    response.append(buf, 0, len);
                }
            } finally {
                isr.close();
            }

            return response.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    private static void url_test(String url, String expected) {
        begin();
        String urlResult = url(url);

        // "error" from url() fails unless it contains expected.
        test(url, (urlResult.indexOf(expected) >= 0), "ok");
    }

    /**
     * Returns the address as text, or null on any lookup failure; main treats null as a failed
     * check.
     */
    private static String ip(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private static void begin() {
        time = System.currentTimeMillis();
    }

    /**
     * Time since the last begin(), e.g. begun at 1000 ms and called at 1042 ms gives "42ms".
     */
    private static String end() {
        return (System.currentTimeMillis() - time) + "ms";
    }

    private static void test(String name, boolean good, String result) {
        out("   " + name + "(" + end() + ")... " + (good ? result : "err"));
    }

    /**
     * The prefix is a signed 16-bit count followed by that many two-byte chars, so prefix 3
     * consumes 6 more bytes. A prefix with the high bit set reads as negative and is rejected, as
     * is any count above maxLength, before any chars are read.
     */
    public static String readString(DataInputStream stream, int maxLength) throws IOException {
        short length = stream.readShort();
        if (length > maxLength) {
            throw new IOException("Received string length longer than maximum allowed (" + length + " > " + maxLength + ")");
        } else if (length < 0) {
            throw new IOException("Received string length is less than zero! Weird string!");
        } else {
            StringBuilder stringbuilder = new StringBuilder();

            for (int j = 0; j < length; ++j) {
                stringbuilder.append(stream.readChar());
            }

            return stringbuilder.toString();
        }
    }

    /**
     * Never throws: every exception maps to a short message, and the finally closes streams and
     * socket while ignoring close errors. The 3000 ms limit applies to connecting and to each
     * blocking read.
     */
    private static String pingServer(String address, int port) {
        Socket socket = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        try {
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.setTcpNoDelay(true);
            socket.setTrafficClass(18);
            socket.connect(new InetSocketAddress(address, port), 3000);

            datainputstream = new DataInputStream(socket.getInputStream());
            dataoutputstream = new DataOutputStream(socket.getOutputStream());

            // Sends the single byte 0xFE, the legacy status request, as the whole request; the reply
            // must start with byte 255 before a string is read.
            dataoutputstream.write(0xFE);

            if (datainputstream.read() != 255) {
                return "Bad message";
            }

            // Caps the reply at 256 chars; a longer prefix surfaces as "Communication error".
            String s = readString(datainputstream, 256);
            // Fields are split on '§' if present, otherwise on newlines; fields[1] is the second
            // field, and a reply with no separator throws ArrayIndexOutOfBoundsException, caught
            // below as "ERROR: ...".
            String[] fields = (s.contains("§")) ? s.split("§") : s.split("\n");
            return fields[1];
        } catch (UnknownHostException e) {
            return "Can\'t resolve hostname";
        } catch (SocketTimeoutException | ConnectException e) {
            return "Can\'t reach server";
        } catch (IOException e) {
            return "Communication error";
        } catch (Exception e) {
            return "ERROR: " + e.getClass();
        } finally {
            try {
                if (datainputstream != null) {
                    datainputstream.close();
                }
            } catch (Throwable e) {
            }

            try {
                if (dataoutputstream != null) {
                    dataoutputstream.close();
                }
            } catch (Throwable e) {
            }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable e) {
            }

        }
    }

    private static void connect(String host, int port) {
        begin();
        String s = pingServer(host, port);
        // Passes only when the text is all digits, e.g. "12" passes while "Bad message" fails and
        // prints "err".
        test(host + ":" + port, s.matches("([0-9]+)"), s);
    }

    public static void main(String[] args) {
        out("MCGL connection test");
        out("\nResolving test");

        String[] mcgl_domains = {
                "site.example",
                "forum.site.example",
                "f1.net.example",
                "n1.net.example",
                "n2.net.example",
                "n3.net.example",
                "n4.net.example"
        };

        // Each lookup is timed separately, since begin() resets the shared start time.
        for (String d : mcgl_domains) {
            begin();
            String ip = ip(d);

            test(d, ip != null, ip);
        }

        out("\nHTTP test");

        url_test("https://site.example", "Minecraft Galaxy");
        url_test("https://forum.site.example", "Minecraft Galaxy");
        url_test("https://map.site.example", "Project Galaxy");
        url_test("https://i.net.example/", "Upload images");
        url_test("http://f1.net.example/mclient/version.md5", "update.lst");
        url_test("http://f2.net.example/mclient/version.md5", "update.lst");
        url_test("http://f3.net.example/mclient/version.md5", "update.lst");

        out("\nConnection test");

        connect("n1.net.example", 25565);
        connect("n2.net.example", 124);
        connect("n3.net.example", 25569);
        connect("n4.net.example", 1136);
    }
}
