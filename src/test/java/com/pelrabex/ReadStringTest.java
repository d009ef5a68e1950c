/*
 * Checks Main.readString on streams from reply, which writes the length apart from the characters
 * so a test can send a length that does not match them.
 */
package com.pelrabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class ReadStringTest {
    /**
     * Each stream is a big-endian 16-bit length, then two bytes per char: length 6 with "A§5§20"
     * gives 14 bytes.
     */
    private static DataInputStream reply(int length, String chars) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(length);
        out.writeChars(chars);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void readsWholeString() throws IOException {
        assertEquals("A§5§20", Main.readString(reply(6, "A§5§20"), 256));
    }

    @Test
    void rejectsLengthOutOfRange() {
        assertThrows(IOException.class, () -> Main.readString(reply(257, ""), 256));
        // -1 is written as 0xFFFF, which is outside 0 to 256 whether it is read signed or
        // unsigned.
        assertThrows(IOException.class, () -> Main.readString(reply(-1, ""), 256));
    }
}
