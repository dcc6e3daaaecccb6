/*
 * Starts a kernel whose only plugin is CIMPlugin and drives it through FrameworkClient: listing
 * the configured CIMOMs, connecting with a right and a wrong password, passing a request through,
 * and answering a command it does not handle.
 */
package plugins;

import SASKernel.SASKernel_2;

import Services.FrameworkUtilities;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The framework's test run sets CIMOM_URLS, CIMOM_USER (admin) and CIMOM_PASSWORD (secret): see pom.xml. */
public class CIMPluginTest
{
    /**
     * CIMPlugin is the first class given to the kernel, so its WWN ends in :1.
     */
    private static final String PLUGIN = FrameworkUtilities.getLocalHostAddress() + ":3071:1";
    
    private static int connect(String user, String password) throws Exception
    {
        // Data offsets are packet offsets minus the 60-byte header: the CIMOM WWN at 60 is data 0,
        // the user at 84 is data 24, the password at 340 is data 280, in 536 bytes of data.
        byte[] data = new byte[596 - 60];
        System.arraycopy(NetworkPacket.convertWWNStringToByteArray("127.0.0.1:5988:2"), 0, data, 0, 24);
        System.arraycopy(user.getBytes(), 0, data, 84 - 60, user.length());
        System.arraycopy(password.getBytes(), 0, data, 340 - 60, password.length());
        return NetworkToJavaConverter.byteArrayToInt(FrameworkClient.send(270, "", PLUGIN, data));
    }
    
    @Test
    public void cimomsAreListedConnectedToAndPassedThrough() throws Exception
    {
        SASKernel_2 kernel = new SASKernel_2(new String[] { "plugins.CIMPlugin" });
        new Thread(kernel).start();
        try {
            byte[] list = FrameworkClient.send(269, "", PLUGIN, new byte[0]);
            assertEquals(2, NetworkToJavaConverter.byteArrayToInt(list));
            assertEquals("127.0.0.1:5988:2", NetworkPacket.convertByteArrayToWWNString(Arrays.copyOfRange(list, 4, 28)));
            assertEquals("127.0.0.1:5989:2", NetworkPacket.convertByteArrayToWWNString(Arrays.copyOfRange(list, 28, 52)));
            
            // The reply's first int is 0 and the status 0; the kernel answers status 0 when the
            // plugin's processCommand returns true and 1 when it returns false.
            assertEquals(0, connect("admin", "secret"));
            assertEquals(0, FrameworkClient.status);
            assertTrue(connect("admin", "secrets") != 0);
            assertEquals(1, FrameworkClient.status);
            
            byte[] request = new byte[552 - 60 + 10];
            System.arraycopy("EnumerateInstances".getBytes(), 0, request, 84 - 60, 18);
            assertEquals("EnumerateI", new String(FrameworkClient.send(271, "", PLUGIN, request)));
            
            FrameworkClient.send(262, "", PLUGIN, new byte[0]);
            assertEquals(1, FrameworkClient.status);
        } finally {
            kernel.stop();
        }
    }
}
