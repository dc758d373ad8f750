/*
 * Base64 filter stream: in encode mode it gathers raw bytes into groups of three and writes four
 * encoded characters for each. In decode mode it gathers four accepted characters and writes the
 * bytes StringCodec.decodeGroup returns. Both directions share one buffer, the bufferPos cursor
 * and one output scratch array. Callers must call flushBuffer or close so a partial group is
 * written, or so an error is raised when decoding.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;

public class Base64OutputStream extends FilterOutputStream {

    private boolean	breakLines;			// Break lines at 76 characters
    /**
     * True when option bit 1 is set. It selects the encode branch, a group size of 3 and the
     * encode handling in flushBuffer.
     */
    private boolean	encode;
    private int			bufferSize;	// Bytes per group
    private int			bufferPos;		// Buffer position
    private int			lineLength;
    private boolean	passThrough;		// Flag to decide if we're encoding the stream or not

    /**
     * Four bytes hold either one encoded group or the decoded bytes of one four-character group.
     */
    private byte[] outBuffer;
    private int                 options;

    private byte[] buffer;					// Temporary buffer.


    /**
     * Indexed by the low seven bits of each input byte, so it needs at least 128 entries.
     */
    private byte[] decodeTable;

    public Base64OutputStream( java.io.OutputStream out, int options ) {
        super( out );
        boolean flag = DebugFlags.state;
        // Bit 8 turns on line breaking and bit 1 selects encoding. For example, options 9 gives an
        // encoder that breaks lines.
        this.breakLines  = (options & 8) != 0;
        this.encode      = (options & 1) != 0;
        this.bufferSize  = this.encode ? 3 : 4;

        this.buffer = new byte[this.bufferSize];
        this.bufferPos  = 0;
        this.lineLength = 0;
        this.passThrough     = false;

        this.outBuffer =  new byte[4];
        this.options   =  options;

        this.decodeTable = StringCodec.getDecodeTable(options);
        if (Log2.debugFlag != 0)
            DebugFlags.state = !flag;
    }

    @Override
    public void write(int theByte) throws IOException {
        boolean firstFlag = DebugFlags.state;
        if (this.passThrough) {
            this.out.write(theByte);
        } else
        {
            // Bytes are only buffered until a full group is ready. Writing 0x41, 0x42 and 0x43
            // fills three slots, and then one four-character group is emitted.
            if (this.encode) {
                this.buffer[this.bufferPos++] = (byte) theByte;
                if (this.bufferPos < this.bufferSize)
                    return;

                this.out.write(StringCodec.encodeGroup(
                        this.outBuffer, this.buffer, this.bufferSize, this.options));
                // Each group adds four characters to the line, so after 19 groups the count
                // reaches 76 and a newline is written.
                this.lineLength += 4;
                if (this.breakLines && this.lineLength >= 76) {
                    this.out.write((byte) '\n');
                    this.lineLength = 0;
                }   // end if: end of line
                this.bufferPos = 0;
                if (!firstFlag)
                    return;
            }
            // Table values above -5 are collected, -5 is skipped, anything lower is rejected
            if (this.decodeTable[theByte & 127] > StringCodec.WHITE_SPACE) {
                this.buffer[this.bufferPos++] = (byte) theByte;
                if (this.bufferPos < this.bufferSize)
                    return;

                // decodeGroup reports how many bytes it placed in outBuffer, and only that many
                // are written next.
                int written = StringCodec.decodeGroup(
                        this.buffer, 0,
                        this.outBuffer, 0, this.options);

                this.out.write(this.outBuffer, 0, written);
                this.bufferPos = 0;
                if (!firstFlag)
                    return;
            }
            // Reached for table values at or below WHITE_SPACE. Whitespace is dropped silently,
            // and any lower value throws with the first message.
            if (this.decodeTable[theByte & 127] != StringCodec.WHITE_SPACE)
                throw new IOException(messages[0] );
        }
    }

    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        boolean b = DebugFlags.state;
        if (this.passThrough) {
            this.out.write(theBytes, off, len);
            return;
        }
        // Each byte goes through write(int) so that grouping, line breaks and character checks
        // apply. If DebugFlags.state was set on entry, only the first byte is processed.
        int i = 0;
        while (i < len) {
            this.write(theBytes[off + i]);
            i++;
            if (b)
                break;
        }
    }

    public void flushBuffer() throws IOException {
        // Only a partial group needs handling. In encode mode the one or two leftover bytes are
        // encoded using bufferPos as the length. In decode mode an incomplete group throws with
        // the second message.
        if (this.bufferPos > 0) {
            if (this.encode) {
                this.out.write(StringCodec.encodeGroup(
                        this.outBuffer, this.buffer, this.bufferPos, this.options));
                this.bufferPos = 0;
                if (!DebugFlags.state)
                    return;
            }
            throw new IOException(messages[1]);
        }
    }

    @Override
    public void close() throws IOException {
        // The leftover group is flushed before the wrapped stream closes. The finally block closes
        // that stream even when the flush throws.
        try {
            this.flushBuffer();
        } finally {
            super.close();
        }

        // Reached only when both the flush and the close succeed.
        this.buffer = null;
        this.out = null;
    }

    /**
     * Index 0 is the message for an unaccepted character in write; index 1 is the message for a
     * leftover group in flushBuffer.
     */
    private static final String[] messages;
    static {
        String[] strings = { "", "" };
        // Each character is XORed with a key picked by its position modulo five, and each result
        // is interned.
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            int j = 0;
            while (j < chars.length) {
                char c;
                switch (j % 5) {
                    case 0: c = 'R'; break;
                    case 1: c = '='; break;
                    case 2: c = '\t'; break;
                    case 3: c = '7'; break;
                    default: c = 'w';
                }
                chars[j] = (char)(chars[j] ^ c);
                j = j + 1;
            }
            strings[n] = new String(chars).intern();
        }
        messages = strings;
    }
}
