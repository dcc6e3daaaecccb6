// Stand-in for the framework's client side: one TCP connection a command. It sends the 60-byte header
// and the data, and reads the reply's header and data into the packet.
package KernelNetwork;

import Framework.Network.VivaldiFrameworkProtocolErrorException;

import Services.NetworkDataPacket;
import Services.NetworkToJavaConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class RAIDSocket
{
    private int port;
    private String serverIP;
    
    public RAIDSocket(int port)
    {
        this.port = port;
    }
    
    public void setServerIP(String serverIP)
    {
        this.serverIP = serverIP;
    }
    
    public int processCommand(byte[] commandBuffer, NetworkDataPacket dataPacket) throws IOException, VivaldiFrameworkProtocolErrorException
    {
        Socket socket = new Socket(serverIP, port);
        try {
            OutputStream os = socket.getOutputStream();
            os.write(commandBuffer, 0, 60);
            int length = ByteBuffer.wrap(commandBuffer).getInt(56);
            if(length > 0)
            {
                os.write(dataPacket.getDataBuffer(), 0, length);
            }
            os.flush();
            
            DataInputStream is = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[60];
            is.readFully(reply);
            byte[] data = new byte[ByteBuffer.wrap(reply).getInt(56)];
            is.readFully(data);
            dataPacket.setDataBuffer(data);
            
            int status = NetworkToJavaConverter.byteArrayToInt(reply);
            if(status == -1)
            {
                throw new VivaldiFrameworkProtocolErrorException("The framework refused command " + NetworkToJavaConverter.byteArrayToInt(commandBuffer));
            }
            return status;
        } finally {
            socket.close();
        }
    }
}
