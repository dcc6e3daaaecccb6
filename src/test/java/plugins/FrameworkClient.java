package plugins;

import KernelNetwork.RAIDSocket;

import Services.NetworkDataPacket;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

/** Sends one command to the framework on this machine, as a client does, and answers the reply's data. */
public class FrameworkClient
{
    public static int status;
    
    public static byte[] send(int command, String sourceWWN, String destinationWWN, byte[] data) throws Exception
    {
        // Command at 0, source WWN at 4, destination WWN at 28, data length at 56.
        byte[] header = new byte[60];
        NetworkToJavaConverter.intToByteArray(command, header, 0);
        System.arraycopy(NetworkPacket.convertWWNStringToByteArray(sourceWWN), 0, header, 4, 24);
        System.arraycopy(NetworkPacket.convertWWNStringToByteArray(destinationWWN), 0, header, 28, 24);
        NetworkToJavaConverter.intToByteArray(data.length, header, 56);
        NetworkDataPacket packet = new NetworkDataPacket(data);
        RAIDSocket socket = new RAIDSocket(3071);
        socket.setServerIP("127.0.0.1");
        status = socket.processCommand(header, packet);
        return packet.getDataBuffer();
    }
}
