package jp.norvemex.asm_stdfp;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class UVTCreator$BinaryBuilder {
    List<Byte> bytes;
    /**
     * Defaults to big-endian. appendBytes ignores it, and callers read it to order their buffers.
     */
    ByteOrder byteOrder;

    public UVTCreator$BinaryBuilder() {
        byteOrder = ByteOrder.BIG_ENDIAN;
        bytes = new ArrayList<>();
    }

    /**
     * バイナリデータの追加
     */
    final void appendBytes(byte... arrayOfByte) {
        for (byte b : arrayOfByte) {
            bytes.add(b);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Byte> getByteArray() {
        return bytes;
    }

    public void setByteOrder(ByteOrder paramByteOrder) {
        byteOrder = paramByteOrder;
    }
}
