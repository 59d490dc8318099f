/*
 * Parses a message whose first four bytes are a little-endian code and length, keeps the following
 * length bytes as payload, and lets one of the read methods walk the TLV entries of an array,
 * logging recognized tags with their length and value as hex. The read methods share the offset,
 * end, length and bodyLength fields: offset starts at zero and advances past each entry until it
 * reaches end, the header's length. Some tags hold their own TLV lists, walked with local offsets
 * over the copied value. Unknown tags are skipped without logging, and a malformed entry throws
 * IllegalArgumentException from readShort or copyRange.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteOrder;

// Each TLV entry is a 2-byte little-endian tag, a 2-byte little-endian length and the value bytes.
public final class TlvMessage {
    /**
     * Read from the first two bytes of the message; also becomes the tag of outgoing.
     */
    public short code;
    /**
     * The array given to the constructor, stored as passed.
     */
    byte[] data;
    /**
     * The bytes after the four-byte header, exactly as many as the header's length.
     */
    public byte[] payload;


    ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Entry built with code as its tag and no value yet.
     */
    TlvField outgoing;
    /**
     * Holds the header's length after construction, but each read method overwrites it with the
     * length of the last entry it read.
     */
    short length;

    /**
     * Shared read position for the read methods; zero after construction and left at or past end
     * once a read method finishes its walk.
     */
    int offset;
    /**
     * Set to the length of the nested block being walked; the inner loops use it only as a bound.
     */
    int bodyLength;
    /**
     * Stop position for the outer loops of the read methods, equal to the header's length.
     */
    int end;

    public TlvMessage(byte[] message) {
        this.data = message;
        // offset is still zero here, so the code comes from bytes 0 and 1 and the length from
        // bytes 2 and 3.
        this.code = ByteUtils.readShort(message, offset);
        offset += 2;
        this.length = ByteUtils.readShort(message, offset);
        offset += 2;
        // Example: {01, 00, 03, 00, a, b, c, d} gives code 1, length 3 and payload {a, b, c}; the
        // trailing d is not copied. A length larger than the bytes after the header throws.
        this.payload = copyRange(message, offset, this.length);
        offset+=this.length;
        // end counts from index 0 of whatever array a read method receives, which matches the size
        // of payload.
        end=this.length;

        outgoing = new TlvField(this.code);
        // Reset so the read methods start at index 0 of the array they receive rather than after
        // the header.
        offset = 0;
    }

    /**
     * Returns a new array of length bytes starting at offset after checking the range lies within
     * original. Example: with 10 bytes, offset 6 and length 4 passes because 6 is not above 10 -
     * 4, while length 5 throws; length 0 gives an empty array. A negative length, which readShort
     * returns for 0x8000 and above, always throws.
     */
    private static byte[] copyRange(byte[] original, int offset, short length) {
        if (length < 0 || offset < 0 || offset > original.length - length) {
            throw new IllegalArgumentException("TLV length " + length + " at offset " + offset
                    + " exceeds available data of " + original.length + " bytes");
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = original[offset + i];
        }
        return result;
    }

    /**
     * Walks entries from offset up to end and logs only tag 10248. Because offset is shared and
     * never reset here, a second call on the same instance, or a call after another read method,
     * finds offset already at end and reads nothing.
     */
    public final void readDeregistrationStatus(byte[] message){
        while(offset<end){
      // Example: entry {08, 28, 02, 00, 00, 00} at offset 0 gives tag 10248, length 2, value {00,
      // 00}, and leaves offset at 6.
      short tag=ByteUtils.readShort(message, offset);
            offset += 2;
        length=ByteUtils.readShort(message, offset);
        offset += 2;
        // The range check uses the size of message, not end, so a last entry may reach past end
        // when the array is long enough; the loop then simply stops.
        byte[] value=copyRange(message, offset, length);
            // offset moves past every entry whether or not its tag matches a case, so unknown
            // entries are skipped rather than stopping the walk.
            offset += length;
        // Tags are signed shorts, so only tags below 0x8000 can equal these positive case values.
        switch ( tag) {
            case 10248: {
                // The tag is logged at error level and its length and value at info level. Since
                // 10248 is 0x2808 and shortToBytes writes it little-endian, the tag shows as 0828,
                // and a length of 5 shows as 0500.
                Log.e("TAG_STATUS_CODE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                Log.i("TAG_STATUS_CODE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                Log.i("TAG_STATUS_CODE_Value", ByteUtils.toHex(value));
                break;
            }
        }
    }
    }


    /**
     * Same walk and logging as readDeregistrationStatus over the same shared offset, so after one
     * full walk later calls on this instance log nothing.
     */
    public final void readRegistrationStatus(byte[] message){
        while(offset<end){
            short tag=ByteUtils.readShort(message, offset);
            offset += 2;
            length=ByteUtils.readShort(message, offset);
            offset += 2;
            byte[] value=copyRange(message, offset, length);
            offset += length;
            switch ( tag) {
                case 10248: {
                    Log.e("TAG_STATUS_CODE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_STATUS_CODE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_STATUS_CODE_Value", ByteUtils.toHex(value));
                    break;
                }
            }
        }
    }
    /**
     * Logs tags 10248 and 10254 and opens tag 14353, whose value is itself a TLV list; inner tags
     * 10253, 11787, 10247, 10250, 10249, 10258, 10251 and 10252 are logged and any other inner tag
     * is skipped.
     */
    public final void readAuthenticatorInfo(byte[] message){
        while(offset<end){
            short tag=ByteUtils.readShort(message, offset);
            offset += 2;
            length=ByteUtils.readShort(message, offset);
            offset += 2;
            byte[] value=copyRange(message, offset, length);
            offset += length;
            switch ( tag) {
                case 10248: {
                    Log.e("TAG_STATUS_CODE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_STATUS_CODE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_STATUS_CODE_Value", ByteUtils.toHex(value));
                    break;
                }
                case 10254: {
                    Log.e("TAG_API_VERSION", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_API_VERSION_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_API_VERSION_Value", ByteUtils.toHex(value));
                    break;
                }
                case 14353: {
                    // 14353 is 0x3811, so this line logs 1138.
                    Log.e("TAG_AUTHENTICATOR_INFO", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_AUTHENTICATOR_INFO_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    // bodyLength equals value.length here, because copyRange returned exactly
                    // length bytes, so the inner loop covers the whole value.
                    bodyLength=length;
                    int offset2=0;
                    // offset2 is local, so the inner walk leaves offset alone; an inner length
                    // that overruns value throws and abandons the outer walk with offset already
                    // past this entry.
                    while(offset2<bodyLength){
                        short tag2=ByteUtils.readShort(value, offset2);
                        offset2 += 2;
                        short length2=ByteUtils.readShort(value, offset2);
                        offset2+=2;
                        byte[] value2=copyRange(value, offset2, length2);
                        offset2+=length2;
                        switch (tag2) {
                            case 10253: {
                                Log.e("TAG_AUTHENTICATOR_INDEX", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_AUTHENTICATOR_INDEX_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_AUTHENTICATOR_INDEX_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 11787: {
                                Log.e("TAG_AAID", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_AAID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_AAID_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10247: {
                                Log.e("TAG_ATTESTATION_TYPE", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_ATTESTATION_TYPE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_ATTESTATION_TYPE_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10250: {
                                Log.e("TAG_ASSERTION_SCHEME", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_ASSERTION_SCHEME_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_ASSERTION_SCHEME_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10249: {
                                Log.e("TAG_AUTHENTICATOR_METADATA", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_AUTHENTICATOR_METADATA_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_AUTHENTICATOR_METADATA_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10258: {
                                Log.e("TAG_SUPPORTED_EXTENSION_ID", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_SUPPORTED_EXTENSION_ID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_SUPPORTED_EXTENSION_ID_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10251: {
                                Log.e("TAG_TC_DISPLAY_PNG_CHARACTERISTICS", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_TC_DISPLAY_PNG_CHARACTERISTICS_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_TC_DISPLAY_PNG_CHARACTERISTICS_Value", ByteUtils.toHex(value2));
                                break;
                            }
                            case 10252: {
                                Log.e("TAG_TC_DISPLAY_CONTENT_TYPE", ByteUtils.toHex(ByteUtils.shortToBytes( tag2)));
                                Log.i("TAG_TC_DISPLAY_CONTENT_TYPE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length2)));
                                Log.i("TAG_TC_DISPLAY_CONTENT_TYPE_Value", ByteUtils.toHex(value2));
                                break;
                            }
                        }
                    }
                    // Leaves only the outer switch; the outer loop goes on with the next entry.
                    break;
                }
            }
        }
    }

    /**
     * Logs tags 10241 and 10248 and unpacks tag 10255 through up to three more levels: a single
     * inner block inside its value, that block's entries 15879, 15880 and 15875, and the entries
     * inside those.
     */
    public final void readAssertion(byte[] message){
        while(offset<end){
            short tag=ByteUtils.readShort(message, offset);
            offset += 2;
            length=ByteUtils.readShort(message, offset);
            offset += 2;
            byte[] value=copyRange(message, offset, length);
            offset += length;
            switch ( tag) {
                case 10241: {
                    Log.e("TAG_KEYHANDLE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_KEYHANDLE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_KEYHANDLE_Value", ByteUtils.toHex(value));
                    break;
                }
                case 10248: {
                    Log.e("TAG_STATUS_CODE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_STATUS_CODE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_STATUS_CODE_Value", ByteUtils.toHex(value));
                    break;
                }
                case 10255: {
                    Log.e("TAG_AUTHENTICATOR_ASSERTION", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_AUTHENTICATOR_ASSERTION_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    bodyLength=length;
                    int  offset2=0;
                    // The inner tag is skipped; only its length is read.
                    offset2 += 2;
                   // Example: a value starting {t0, t1, 10, 00} gives length2 16, so value2 is
                   // value bytes 4 to 19; any bytes of value after that block are not examined.
                   short length2=ByteUtils.readShort(value, offset2);
                    byte[] value2=copyRange(value, offset2+2, length2);
                    // offset2 restarts at zero as the position inside value2, and bodyLength now
                    // bounds that walk instead of the outer entry's length.
                    offset2=0;
                    bodyLength=length2;
                    while(offset2<bodyLength){
                        short tag3=ByteUtils.readShort(value2, offset2);
                        offset2 += 2;
                        short length3=ByteUtils.readShort(value2, offset2);
                        offset2+=2;
                        byte[] value3=copyRange(value2, offset2, length3);
                        offset2+= length3;
                        switch (tag3) {
                            // Value of 15879 is a list whose entries 11781 and 11782 are logged,
                            // walked with offset3 against length3, which equals value3.length.
                            case 15879: {
                                Log.e("TAG_ATTESTATION_BASIC_FULL", ByteUtils.toHex(ByteUtils.shortToBytes( tag3)));
                                Log.i("TAG_ATTESTATION_BASIC_FULL_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length3)));
                              int  offset3=0;
                                while(offset3<length3){
                                    short tag4=ByteUtils.readShort(value3, offset3);
                                    offset3 += 2;
                                    short length4=ByteUtils.readShort(value3, offset3);
                                    offset3+=2;
                                    byte[] value4=copyRange(value3, offset3, length4);
                                    offset3+=length4;
                                    switch (tag4) {
                                        case 11781: {
                                            Log.e("TAG_ATTESTATION_CERT", ByteUtils.toHex(ByteUtils.shortToBytes( tag4)));
                                            Log.i("TAG_ATTESTATION_CERT_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length4)));
                                            Log.i("TAG_ATTESTATION_CERT_Value", ByteUtils.toHex(value4));
                                            break;
                                        }
                                        case 11782: {
                                            Log.e("TAG_SIGNATURE", ByteUtils.toHex(ByteUtils.shortToBytes( tag4)));
                                            Log.i("TAG_SIGNATURE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length4)));
                                            Log.i("TAG_SIGNATURE_Value", ByteUtils.toHex(value4));
                                            break;
                                        }
                                    }

                                }
                                break;
                            }
                            // Value of 15880 is walked the same way, but only entry 11782 is
                            // logged.
                            case 15880: {
                                Log.e("TAG_ATTESTATION_BASIC_SURROGATE", ByteUtils.toHex(ByteUtils.shortToBytes( tag3)));
                                Log.i("TTAG_ATTESTATION_BASIC_SURROGATE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length3)));
                              // Each case body has its own braces, so offset3 can be declared
                              // again in this case.
                              int  offset3=0;
                                while(offset3<length3){
                                    short tag4=ByteUtils.readShort(value3, offset3);
                                    offset3 += 2;
                                    short length4=ByteUtils.readShort(value3, offset3);
                                    offset3+=2;
                                    byte[] value4=copyRange(value3, offset3, length4);
                                    offset3+=length4;
                                    switch (tag4) {
                                        case 11782: {
                                            Log.e("TAG_SIGNATURE", ByteUtils.toHex(ByteUtils.shortToBytes( tag4)));
                                            Log.i("TAG_SIGNATURE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length4)));
                                            Log.i("TAG_SIGNATURE_Value", ByteUtils.toHex(value4));
                                            break;
                                        }
                                    }

                                }
                                break;
                            }

                            // Value of 15875 is walked with offset4; entries 11787, 11786, 11785,
                            // 11788 and 11789 are logged and others skipped.
                            case 15875: {
                                Log.e("TAG_UAFV1_KRD", ByteUtils.toHex(ByteUtils.shortToBytes( tag3)));
                                Log.i("TAG_UAFV1_KRD_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length3)));
                                int  offset4=0;
                                while(offset4<length3){
                                    short tag5=ByteUtils.readShort(value3, offset4);
                                    offset4 += 2;
                                    short length5=ByteUtils.readShort(value3, offset4);
                                    offset4+=2;
                                    // Each inner copy is checked against value3, so an entry
                                    // running past the end of this block throws rather than
                                    // reading into the next one.
                                    byte[] value5=copyRange(value3, offset4, length5);
                                    offset4+=length5;
                                    switch (tag5) {
                                        case 11787: {
                                            Log.e("TAG_AAID", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_AAID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_AAID_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11786: {
                                            Log.e("AG_FINAL_CHALLENGE", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("AG_FINAL_CHALLENGE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("AG_FINAL_CHALLENGE_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11785: {
                                            Log.e("TAG_KEYID", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_KEYID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_KEYID_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11788: {
                                            Log.e("TAG_PUB_KEY_KRD", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_PUB_KEY_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_PUB_KEY_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11789: {
                                            Log.e("TAG_COUNTERS", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_COUNTERS_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_COUNTERS_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                    }

                                }
                                // Ends this inner case; the loop over value2 continues with its
                                // next entry.
                                break;
                            }
                        }
                    }
                    // Ends the 10255 case after its whole nested block has been walked; offset was
                    // advanced before the unpacking began.
                    break;
                }
            }
        }
    }
    /**
     * Logs tags 14338 and 10248 and unpacks tag 10255 the way readAssertion does, but inside the
     * block it logs entry 11782 directly and opens 15876, whose entries 11787, 11790, 11791,
     * 11786, 11785, 11789 and 11792 are logged.
     */
    public final void readSignedData(byte[] message){
        while(offset<end){
            short tag=ByteUtils.readShort(message, offset);
            offset += 2;
            length=ByteUtils.readShort(message, offset);
            offset += 2;
            byte[] value=copyRange(message, offset, length);
            offset += length;
            switch ( tag) {
                case 14338: {
                    Log.e("TAG_USERNAME_AND_KEYHANDLE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_USERNAME_AND_KEYHANDLE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_USERNAME_AND_KEYHANDLE_Value", ByteUtils.toHex(value));
                    break;
                }
                case 10248: {
                    Log.e("TAG_STATUS_CODE", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_STATUS_CODE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    Log.i("TAG_STATUS_CODE_Value", ByteUtils.toHex(value));
                    break;
                }
                case 10255: {
                    Log.e("TAG_AUTHENTICATOR_ASSERTION", ByteUtils.toHex(ByteUtils.shortToBytes( tag)));
                    Log.i("TAG_AUTHENTICATOR_ASSERTION_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length)));
                    bodyLength=length;
                    int  offset2=0;
                    // The inner tag is skipped; only its length is read.
                    offset2 += 2;
                    // As in readAssertion, the block length sits at value bytes 2 and 3 and the
                    // block starts at byte 4; a length2 larger than value.length - 4 throws.
                    short length2=ByteUtils.readShort(value, offset2);
                    byte[] value2=copyRange(value, offset2+2, length2);
                    offset2=0;
                    bodyLength=length2;
                    while(offset2<bodyLength){
                        short tag3=ByteUtils.readShort(value2, offset2);
                        offset2 += 2;
                        short length3=ByteUtils.readShort(value2, offset2);
                        offset2+=2;
                        byte[] value3=copyRange(value2, offset2, length3);
                        offset2+= length3;
                        switch (tag3) {
                            // Here 11782 is logged as a leaf, whereas readAssertion meets the same
                            // tag one level deeper, inside 15879 and 15880.
                            case 11782: {
                                Log.e("TAG_SIGNATURE_DATA", ByteUtils.toHex(ByteUtils.shortToBytes( tag3)));
                                Log.i("TAG_SIGNATURE_DATA_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length3)));
                                Log.i("TAG_SIGNATURE_Value", ByteUtils.toHex(value3));
                                break;
                            }

                            case 15876: {
                                Log.e("TAG_UAFV1_SIGNED_DATA", ByteUtils.toHex(ByteUtils.shortToBytes( tag3)));
                                Log.i("TAG_UAFV1_SIGNED_DATA_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length3)));

                                // offset4 is bounded by length3, which equals value3.length, so
                                // each entry must lie fully within value3 or readShort or
                                // copyRange throws.
                                int  offset4=0;
                                while(offset4<length3){
                                    short tag5=ByteUtils.readShort(value3, offset4);
                                    offset4 += 2;
                                    short length5=ByteUtils.readShort(value3, offset4);
                                    offset4+=2;
                                    byte[] value5=copyRange(value3, offset4, length5);
                                    // offset4 grows by 4 plus length5 for every entry, logged or
                                    // not; a zero length5 still moves it by 4, so the loop always
                                    // ends.
                                    offset4+=length5;
                                    switch (tag5) {
                                        case 11787: {
                                            Log.e("TAG_AAID", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_AAID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_AAID_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11790: {
                                            Log.e("TAG_ASSERTION_INFO", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_ASSERTION_INFO_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_ASSERTION_INFO_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11791: {
                                            Log.e("TAG_AUTHENTICATOR_NONCE", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_AUTHENTICATOR_NONCE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_AUTHENTICATOR_NONCE_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11786: {
                                            Log.e("TAG_FINAL_CHALLENGE", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_FINAL_CHALLENGE_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_FINAL_CHALLENGE_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11785: {
                                            Log.e("TAG_KEYID", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_KEYID_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_KEYID_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11789: {
                                            Log.e("TAG_COUNTERS", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_COUNTERS_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_COUNTERS_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                        case 11792: {
                                            Log.e("TAG_TRANSACTION_CONTENT_HASH", ByteUtils.toHex(ByteUtils.shortToBytes( tag5)));
                                            Log.i("TAG_TRANSACTION_CONTENT_HASH_Length", ByteUtils.toHex(ByteUtils.shortToBytes( length5)));
                                            Log.i("TAG_TRANSACTION_CONTENT_HASH_Value", ByteUtils.toHex(value5));
                                            break;
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    }
                    // Ends the 10255 case; control returns to the outer loop, which stops once
                    // offset reaches end.
                    break;
                }
            }
        }
    }
}
