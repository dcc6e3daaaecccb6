// Stand-in for the framework server (kernel): a plain program. It listens on NetworkManager.getPort(),
// keeps the registered clients in memory, and loads the plugin classes named on its command line:
// the n-th gets the WWN <local address>:<port>:n and the commands whose destination WWN ends in :n.
package SASKernel;

import Framework.FrameworkInterface;
import Framework.Network.NetworkManager;
import Framework.PluginManagers.PluginDataInfo;
import Framework.PluginManagers.PluginInterface;

import Services.FrameworkUtilities;
import Services.NetworkDataPacket;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class SASKernel_2 implements FrameworkInterface, Runnable
{
    private ServerSocket serverSocket;
    private PluginInterface[] plugins;
    private ArrayList clients = new ArrayList();
    private int nextClientNumber = 1;
    
    public SASKernel_2(String[] pluginClassNames) throws Exception
    {
        serverSocket = new ServerSocket(NetworkManager.getPort());
        plugins = new PluginInterface[pluginClassNames.length];
        for(int i = 0; i < plugins.length; i++)
        {
            String wwn = FrameworkUtilities.getLocalHostAddress() + ":" + NetworkManager.getPort() + ":" + (i + 1);
            PluginInterface plugin = (PluginInterface)Class.forName(pluginClassNames[i]).getDeclaredConstructor().newInstance();
            if(plugin.init(wwn, this))
            {
                plugins[i] = plugin;
                System.out.println("Plugin " + pluginClassNames[i] + " WWN: " + wwn);
            }
            else
            {
                System.out.println("Plugin " + pluginClassNames[i] + " left out: its init answered false");
            }
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        final SASKernel_2 kernel = new SASKernel_2(args);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                kernel.stop();
            }
        });
        System.out.println("Framework listening on port " + NetworkManager.getPort());
        kernel.run();
    }
    
    public void run()
    {
        while(!serverSocket.isClosed())
        {
            try {
                serve(serverSocket.accept());
            } catch(IOException ex) {
                // closed by stop()
            }
        }
    }
    
    public void stop()
    {
        try {
            serverSocket.close();
        } catch(IOException ex) {
        }
        for(int i = 0; i < plugins.length; i++)
        {
            if(plugins[i] != null)
            {
                plugins[i].shutdown();
            }
        }
    }
    
    private void serve(Socket socket)
    {
        try {
            DataInputStream is = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[60];
            is.readFully(header);
            byte[] data = new byte[ByteBuffer.wrap(header).getInt(56)];
            is.readFully(data);
            
            NetworkDataPacket answer = new NetworkDataPacket(new byte[0]);
            int status;
            try {
                status = processCommand(header, data, answer);
            } catch(RuntimeException ex) {
                ex.printStackTrace();
                status = -1;
            }
            byte[] reply = new byte[60];
            NetworkToJavaConverter.intToByteArray(status, reply, 0);
            NetworkToJavaConverter.intToByteArray(answer.getDataBuffer().length, reply, 56);
            OutputStream os = socket.getOutputStream();
            os.write(reply);
            os.write(answer.getDataBuffer());
            os.flush();
        } catch(IOException ex) {
            System.out.println("SASKernel_2.serve() :" + ex.getMessage());
        } finally {
            try {
                socket.close();
            } catch(IOException ex) {
            }
        }
    }
    
    private int processCommand(byte[] header, byte[] data, NetworkDataPacket answer)
    {
        String destination = NetworkPacket.convertByteArrayToWWNString(Arrays.copyOfRange(header, 28, 52));
        int target = Integer.parseInt(destination.substring(destination.lastIndexOf(':') + 1));
        if(target > 0)
        {
            if(target > plugins.length || plugins[target - 1] == null)
            {
                return -1;
            }
            PluginDataInfo pluginDataInfo = new PluginDataInfo();
            byte[] buffer = Arrays.copyOf(header, 60 + data.length);
            System.arraycopy(data, 0, buffer, 60, data.length);
            pluginDataInfo.setBuffer(buffer);
            boolean done = plugins[target - 1].processCommand(pluginDataInfo);
            answer.setDataBuffer(pluginDataInfo.getBuffer());
            return done ? 0 : 1;
        }
        
        switch(NetworkToJavaConverter.byteArrayToInt(header))
        {
            case 257: // register
            case 268: // register from another machine
            {
                ClientInfo client = new ClientInfo(data, 0);
                String source = NetworkPacket.convertByteArrayToWWNString(Arrays.copyOfRange(header, 4, 28));
                client.setWWN(source.split(":")[0] + ":" + ByteBuffer.wrap(data).getInt(24) + ":" + nextClientNumber++);
                clients.add(client);
                answer.setDataBuffer(NetworkPacket.convertWWNStringToByteArray(client.getWWN()));
                return 0;
            }
            case 258: // unregister
            {
                String wwn = NetworkPacket.convertByteArrayToWWNString(data);
                for(Iterator itr = clients.iterator(); itr.hasNext();)
                {
                    if(((ClientInfo)itr.next()).getWWN().equals(wwn))
                    {
                        itr.remove();
                    }
                }
                return 0;
            }
            case 260: // client list
            {
                byte[] list = new byte[4 + 512 * clients.size()];
                NetworkToJavaConverter.intToByteArray(clients.size(), list);
                for(int i = 0; i < clients.size(); i++)
                {
                    System.arraycopy(((ClientInfo)clients.get(i)).getBytes(), 0, list, 4 + 512 * i, 512);
                }
                answer.setDataBuffer(list);
                return 0;
            }
            default:
                return -1;
        }
    }
}
