/*
 * Static helpers that build unsigned 8- and 16-bit values from a byte array in either byte order,
 * and a 32-bit little-endian int from a stream. Each byte is masked with 0xFF, so a negative byte
 * never sign-extends into higher bits.
 */
import java.io.IOException;
import java.io.InputStream;

final class ByteReader
{
  static short readUnsignedByte(byte[] src, int offset)
  {
    return (short)(src[offset] & 0xFF);
  }
  
  static int readUnsignedShortBE(byte[] src, int offset)
  {
    return ((src[offset] & 0xFF) << 8) + (src[(offset + 1)] & 0xFF) & 0xFFFF;
  }
  
  static int readUnsignedShortLE(byte[] src, int offset)
  {
    return (src[offset] & 0xFF) + ((src[(offset + 1)] & 0xFF) << 8);
  }
  
  static int readIntLE(InputStream in)
  {
    try
    {
      // The first byte read lands in the low 8 bits. For example, bytes 0x01 0x02 0x00 0x00 give
      // 0x0201 = 513.
      return in.read() & 0xFF | (in.read() & 0xFF) << 8 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 24;
    }
    catch (IOException e)
    {
      return 0;
    }
  }
}
