// Stand-in for the framework's Services.NetworkPacket: a WWN is its ASCII text, NUL-padded to 24 bytes.
package Services;

import java.nio.charset.StandardCharsets;

public class NetworkPacket
{
    public static byte[] convertWWNStringToByteArray(String wwn)
    {
        byte[] buffer = new byte[24];
        byte[] text = wwn.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, buffer, 0, Math.min(text.length, buffer.length));
        return buffer;
    }
    
    public static String convertByteArrayToWWNString(byte[] buffer)
    {
        int length = 0;
        while(length < 24 && length < buffer.length && buffer[length] != 0)
        {
            length++;
        }
        return new String(buffer, 0, length, StandardCharsets.US_ASCII);
    }
}
