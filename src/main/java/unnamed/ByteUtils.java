/*
 * Converts between Java integers and byte arrays and formats bytes as hex; readShort and
 * shortToBytes are little-endian inverses of each other.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteUtils {
    public static String toHex(byte[] bytes){
        StringBuilder stringBuilder=new StringBuilder();
        for (int i = 0; i <bytes.length; i++) {
            // Masking makes a negative byte print as two digits, so -1 prints as ff.
            stringBuilder.append(String.format("%02x",bytes[i]&0xff));
        }
        return stringBuilder.toString();
    }
    // Reads a little-endian 16-bit value.
    public static short readShort(byte[] data, int offset) {
        if (offset < 0 || offset > data.length - 2) {
            throw new IllegalArgumentException("Cannot read 2 bytes at offset " + offset
                    + " from " + data.length + " bytes");
        }
        short b0 = data[offset];
        short b1 = data[offset + 1];
        b0&=0xff;
        // Example: {0x34, 0x12} reads as 0x1234; a set top bit in the second byte yields a
        // negative short.
        return (short) ((b1 & 0xFF) << 8 | (b0 & 0xFF));
    }
    // Returns the int's bytes in reverse of the given order.
    public static byte[] intToBytes(int num, ByteOrder byteOrder){
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(byteOrder);
        byte[] intBytes=buffer.putInt(num).array();
        byte[]result= new byte[4];
        for (int i = 0; i <4; i++) {
            // Example: 1 with BIG_ENDIAN yields {01, 00, 00, 00}.
            result[i]=intBytes[3-i];
        }

        return result;
    }
    // Writes a 16-bit value little-endian.
    public static byte[] shortToBytes(short s){
        byte[] shortBuf=new byte[2];
        shortBuf[1]=(byte)((s>>8)&0xff);
        shortBuf[0]=(byte)(s&0xff);
        return shortBuf;
    }
}
