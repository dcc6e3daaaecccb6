// Stand-in for the framework's Framework.Network.NetworkManager: its port, and free ports.
package Framework.Network;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkManager
{
    public static int getPort()
    {
        return 3071;
    }
    
    public static int getAFreePort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
