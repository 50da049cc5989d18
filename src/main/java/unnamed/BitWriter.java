/*
 * Packs values into bytes least significant bit first, writing a byte to the wrapped stream
 * whenever more than eight bits are pending.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitWriter extends BitOutputStream
{
    public BitWriter(OutputStream stream)
    {
        super(stream);
    }

    public final void emitPadding(int bitCount)
    {
        // Skips bits by only advancing the pending count, so this call sets nothing in the buffer.
        pendingBits += bitCount;
    }

    
    public final void emitBits(int value, int numberOfBits)
    {
        // Example: with 3 bits pending, value 5 in 6 bits sets the buffer to 40 and makes the
        // count 9, so one byte (40) is written and 1 bit stays pending.
        bitBuffer |= value << pendingBits;
        for (pendingBits += numberOfBits; pendingBits > 8; )
            emitByte();
    }
    
    
    protected final void emitByte()
    {
        try
        {
            out.write(bitBuffer & 0xff);
            bytesWritten++;
            bitBuffer >>>= 8;
            pendingBits -= 8;
        }
        catch (IOException e)
        {
            throw rethrowUnchecked(e);
        }
    }


    // passes the I/O error on unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
