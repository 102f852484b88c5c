package com.ellefen.mongodbutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes text that arrives in pieces. A character split across two pieces is left unconsumed,
 * so the caller passes its bytes again with the next piece.
 */
public class IncrementalDecoder {
    private final CharsetDecoder decoder;
    private int bytesConsumed;

    IncrementalDecoder(Charset charset) {
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    public void reset() {
        decoder.reset();
        bytesConsumed = 0;
    }

    /**
     * Decodes up to length bytes into target from targetOffset (at most targetLength characters,
     * within the array). end marks the last piece. Returns the number of characters written;
     * getBytesConsumed then tells how many bytes were used.
     */
    public int decode(byte[] source, int offset, int length, char[] target, int targetOffset, int targetLength,
            boolean end) throws BsonStringException {
        ByteBuffer in = ByteBuffer.wrap(source, offset, length);
        CharBuffer out = CharBuffer.wrap(target, targetOffset, Math.min(targetLength, target.length - targetOffset));
        CoderResult result = decoder.decode(in, out, end);
        if (!result.isError() && end) {
            result = decoder.flush(out);
        }
        if (result.isError()) {
            throw new BsonStringException(0, "Invalid " + decoder.charset().name() + " data at byte " + in.position());
        }
        bytesConsumed = in.position() - offset;
        return out.position() - targetOffset;
    }

    public int getBytesConsumed() {
        return bytesConsumed;
    }
}
