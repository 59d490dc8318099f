/*
 * Serializes a public key, a string and an assertion into one little-endian byte array made of
 * fields. Each field is a two-byte code and a two-byte length, followed by the value bytes.
 * buildMessage fills a BinaryBuilder, whose list of boxed bytes grows with each append, and copies
 * that list into a plain array at the end. The builder's byte order is only a setting that
 * buildMessage reads back when ordering its two-byte buffers; appendBytes copies bytes exactly as
 * given.
 */
package jp.norvemex.asm_stdfp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.ArrayList;

final class UVTCreator {

    static String tag = "UVTCreator";

    public static byte[] buildMessage(byte[] publicKey, String atc, byte[] assertion) throws UnsupportedEncodingException {
        BinaryBuilder builder = new BinaryBuilder();
        // Every two-byte buffer below copies this order, so 0x6206 is written as the bytes 06 62.
        builder.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) 0x6206);
        builder.appendBytes(bb.array());
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) 0x01);
        builder.appendBytes(bb.array());
        builder.appendBytes((byte) 0x00);
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) 0x620A);
        builder.appendBytes(bb.array());
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        // The length is cast to short, so only its low 16 bits are stored.
        bb.putShort((short) publicKey.length);
        builder.appendBytes(bb.array());
        builder.appendBytes(publicKey);
        // The length written is the UTF-8 byte count, not the character count. Each non-ASCII
        // character adds two or more bytes.
        byte[] atcBytes = atc.getBytes("UTF-8");
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) 0x6205);
        builder.appendBytes(bb.array());
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) atcBytes.length);
        builder.appendBytes(bb.array());
        builder.appendBytes(atcBytes);
        // The assertion field is always 32 bytes. A shorter assertion is padded with trailing
        // zeros, and one longer than 32 bytes makes arraycopy throw.
        byte[] assertionSortableBytes = new byte[32];
        System.arraycopy(assertion, 0, assertionSortableBytes, 0, assertion.length);
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        bb.putShort((short) 0x6207);
        builder.appendBytes(bb.array());
        bb = ByteBuffer.allocate(2);
        bb.order(builder.byteOrder);
        // 0x20 is the fixed 32-byte length of the padded assertion.
        bb.putShort((short) 0x20);
        builder.appendBytes(bb.array());
        builder.appendBytes(assertionSortableBytes);
        List<Byte> resultBytes = builder.getByteArray();
        // Example: a 65-byte key and the string "ABC" give 5 + (4+65) + (4+3) + (4+32) = 117
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(resultBytes.size());
        for (Byte byteVal : resultBytes) {
            byteBuffer.put(byteVal);
        }
        return byteBuffer.array();
    }

    public static class BinaryBuilder {
        List<Byte> bytes;
        ByteOrder byteOrder;

        public BinaryBuilder() {
            // Stays big-endian until setByteOrder changes it.
            byteOrder = ByteOrder.BIG_ENDIAN;
            bytes = new ArrayList<>();
        }

        /**
         * バイナリデータの追加
         */
        final void appendBytes(byte... values) {
            for (byte b : values) {
                bytes.add(b);
            }
        }

        /**
         * Returns the builder's own list rather than a copy, so appends made after this call also
         * show up in it.
         */
        public List<Byte> getByteArray() {
            return bytes;
        }

        public void setByteOrder(ByteOrder order) {
            byteOrder = order;
        }
    }
}
