// Stand-in for the framework's Services.FrameworkUtilities: this machine's addresses.
package Services;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class FrameworkUtilities
{
    public static String getLocalHostAddress()
    {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch(Exception ex) {
            return "127.0.0.1";
        }
    }
    
    public static boolean checkIfLocalAddress(String ip)
    {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch(Exception ex) {
            return false;
        }
    }
}
