import SASKernel.ClientInfo;
import SASKernel.SASKernel_2;

import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import plugins.FrameworkClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class VivaldiHeartbeatTest
{
    /**
     * The destination WWN ends in :0, so the kernel handles the command itself rather than passing
     * it to a plugin.
     */
    private static final String FRAMEWORK = "127.0.0.1:3071:0";
    
    @Test
    public void heartbeatWritesTheClientsOfOtherMachinesToTheControlFile() throws Exception
    {
        File control = File.createTempFile("control", ".txt");
        String[] args = { control.getPath() };
        SASKernel_2 kernel = new SASKernel_2(new String[0]);
        new Thread(kernel).start();
        try {
            FrameworkClient.send(268, "127.0.0.2:0:0", FRAMEWORK, new ClientInfo().getBytes());
            VivaldiHeartbeat.main(args);
            assertEquals("127.0.0.2\r\n", new String(Files.readAllBytes(control.toPath())));
            
            // the heartbeat unregistered: only the other machine's client is left
            byte[] list = FrameworkClient.send(260, "", FRAMEWORK, new byte[0]);
            assertEquals(1, NetworkToJavaConverter.byteArrayToInt(list));
            assertEquals("127.0.0.2:0:1", new ClientInfo(list, 4).getWWN());
            
            // Command 258 unregisters that client, leaving none from another machine.
            FrameworkClient.send(258, "", FRAMEWORK, NetworkPacket.convertWWNStringToByteArray("127.0.0.2:0:1"));
            VivaldiHeartbeat.main(args);
            assertEquals("00.00.00.00\r\n", new String(Files.readAllBytes(control.toPath())));
        } finally {
            // Closing the kernel's server socket makes the later runs find the framework down.
            kernel.stop();
        }
        
        // the framework is down: the file is left alone, unless the installation is local-only
        control.delete();
        VivaldiHeartbeat.main(args);
        assertFalse(control.exists());
        
        File properties = new File("installationmode.properties");
        FileWriter writer = new FileWriter(properties);
        writer.write("INSTALLATION_MODE=1\n");
        writer.close();
        try {
            VivaldiHeartbeat.main(args);
            assertEquals("00.00.00.00\r\n", new String(Files.readAllBytes(control.toPath())));
        } finally {
            properties.delete();
            control.delete();
        }
    }
}
