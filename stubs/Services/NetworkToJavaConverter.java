// Stand-in for the framework's Services.NetworkToJavaConverter: ints as 4 big-endian bytes.
package Services;

import java.nio.ByteBuffer;

public class NetworkToJavaConverter
{
    public static void intToByteArray(int value, byte[] buffer)
    {
        intToByteArray(value, buffer, 0);
    }
    
    public static void intToByteArray(int value, byte[] buffer, int offset)
    {
        ByteBuffer.wrap(buffer).putInt(offset, value);
    }
    
    public static int byteArrayToInt(byte[] buffer)
    {
        return ByteBuffer.wrap(buffer).getInt(0);
    }
}
