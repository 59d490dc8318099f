/*
 * Builds one tag-length-value entry: setters replace value and append methods grow it, each
 * recomputing length, and toBytes writes tag and length as little-endian shorts followed by the
 * value. The tag is fixed at construction.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TlvField {
    short tag;
    public short length;
    public byte[] value;
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    byte[] serialized;

    public TlvField(short t){
        tag=t;
    }

    public final void setByteValue(byte b){
        value=new byte[1];
        value[0]=b;
        length=(short)value.length;
    }
    public final void setStringValue(String s){
        // getBytes uses the platform default charset, so length counts encoded bytes, not
        // characters.
        ByteBuffer  buffer1 = ByteBuffer.allocate(s.getBytes().length);
        buffer1.order(byteOrder);
        value=buffer1.put(s.getBytes()).array();
        length=(short)value.length;
    }
    public final void setShortValue(short s){
        value=ByteUtils.shortToBytes(s);
        length=(short)value.length;
    }
    public final void setValue(byte[] b){
        value=b;
        length=(short)value.length;
    }
    public final byte[] toBytes(){
        // Example: tag 0x2808 with value {v0, v1} serializes to {08, 28, 02, 00, v0, v1}.
        ByteBuffer buffer = ByteBuffer.allocate(length + 4);
        buffer.order(byteOrder);
        byte[] tagBytes = ByteUtils.shortToBytes(tag);
        byte[] lengthBytes = ByteUtils.shortToBytes(length);
        buffer.put(tagBytes);
        buffer.put(lengthBytes);
        if(length>0){
            buffer.put(value);
        }
        // Kept in serialized; later changes to value leave it unchanged until toBytes runs again.
        serialized= buffer.array();
        return serialized;
    }

    public final void appendByte(byte b){
        // Appends copy value into a larger array, so a setter must have set value first.
        ByteBuffer buffer1 = ByteBuffer.allocate(value.length +1);
        buffer1.order(byteOrder);
        buffer1.put(value);
        buffer1.put(b);
        value=buffer1.array();
        length=(short)value.length;
    }
    public final void appendShort(short s){
        ByteBuffer  buffer2 = ByteBuffer.allocate(value.length +2);
        buffer2.order(byteOrder);
        buffer2.put(value);
        buffer2.put(ByteUtils.shortToBytes(s));
        value=buffer2.array();
        length=(short)value.length;
    }
    public final void appendBytes(byte[] b){
        ByteBuffer  buffer3 = ByteBuffer.allocate(value.length +b.length);
        buffer3.order(byteOrder);
        buffer3.put(value);
        buffer3.put(b);
        value=buffer3.array();
        length=(short)value.length;
    }
}
