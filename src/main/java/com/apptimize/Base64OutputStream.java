package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Stream wrapper that Base64-encodes or -decodes the bytes written to it.
public class Base64OutputStream extends FilterOutputStream {
    private boolean breakLines;
    private int options;
    private byte[] buffer;
    private int bufferPos;
    private int lineLength;
    private boolean encode;
    private boolean pass;
    private byte[] outputBuffer;
    private byte[] decodabet;
    private int blockSize;
    
    private static final String[] messages;
    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Bit 1 of the options selects encoding, bit 8 breaks encoded output into lines.
     * 
     * @param out                           the <tt>OutputStream</tt> to which data is written.
     */
    public Base64OutputStream(OutputStream out, int options) {
        super( out );
        int guard = GuardCounter.value;
        
        this.breakLines = (options & Base64.DO_BREAK_LINES) != 0;
        this.encode = (options & Base64.ENCODE) != 0;
        this.blockSize = encode ? 3 : 4;
        this.buffer = new byte[ blockSize ];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.pass = false;
        this.outputBuffer = new byte[ 4 ];
        this.options = options;
        this.decodabet = Base64.getDecodeTable( options );
        if (Counter.count != 0) {
            guard++;
            GuardCounter.value = guard;
        }
        }                                                                        // end constructor

    
    
    
    /**
     * Writes the byte to the output stream after
     * converting to/from Base64 notation.
     * When encoding, bytes are buffered three
     * at a time before the output stream actually
     * gets a write() call.
     * When decoding, bytes are buffered four
     * at a time.
     * 
     * @param theByte the byte to write
     */
    @Override
    public void write(int theByte) throws IOException {
        int guard = GuardCounter.value;
        // Encoding suspended?
        if( pass )
            {
            this.out.write( theByte );
            return;
            }   // end if: suspended

        // Encode?
        if( encode ) {
            buffer[ bufferPos++ ] = (byte) theByte;
            if( bufferPos < blockSize )
                return;
            // Enough to encode.
            this.out.write( Base64.encode3to4( outputBuffer, buffer, blockSize, options ));
            lineLength += 4;
            if( breakLines && lineLength >= 76 )
                {
                this.out.write( '\n' );
                lineLength = 0;
                }   // end if: end of line

            bufferPos = 0;
            if( guard == 0 )
                return;
            }   // end if: encode

        // Meaningful Base64 character?
        if( decodabet[ theByte & 0x7f ] > Base64.WHITE_SPACE )
            {
            buffer[ bufferPos++ ] = (byte) theByte;
            if( bufferPos < blockSize )
                return;
            // Enough to decode.
            int len = Base64.decodeBlock( buffer, 0, outputBuffer, 0, options );
            out.write( outputBuffer, 0, len );
            bufferPos = 0;
            if( guard == 0 )
                return;
            }   // end if: meaningful base64 character

        // Anything but white space is invalid here.
        if( decodabet[ theByte & 0x7f ] != Base64.WHITE_SPACE )
            {
            throw new IOException(messages[0]);
            }
        } // write



    /**
         * Calls {@link #write(int)} repeatedly until <var>len</var> 
         * bytes are written.
         * 
         * @param theBytes array from which to read bytes
         * @param off          offset for array
         * @param len          max number of bytes to read into array
         */
    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        int guard = GuardCounter.value;
        // Encoding suspended?
        if( pass )
            {
            this.out.write( theBytes, off, len );
            return;
            }   // end if: suspended

        for( int i = 0; i < len; i++ )
            {
            write( theBytes[ off + i ]);
            if( guard != 0 )
                break;
            }   // end for: each byte written

        }   // end write



    /** 
      * Pads the buffer without closing the stream. 
      */ 
    public void finish() throws IOException { 
        // Write out any remaining bytes before closing stream. 
        if( bufferPos > 0 ) {
            if( encode ) {
                out.write( Base64.encode3to4( outputBuffer,  buffer, bufferPos, options ));
                bufferPos = 0;
                if( GuardCounter.value == 0 )
                    return;
                }
            throw new IOException(messages[1] );

        }   // end if: base64 character in buffer
    }   // end finish

    /**
         * Writes pending characters and closes the stream.
         * 
         */
    @Override
    public void close() throws IOException {
        try {
            // 1. Ensure that pending characters are written
            finish();
        } finally {
            // 2. Actually close the stream
            super.close();
        }

        buffer = null;
        out    = null;
        }   // end close


}
