// Stand-in for the framework's exception: the framework answered a command with status -1.
package Framework.Network;

public class VivaldiFrameworkProtocolErrorException extends Exception
{
    public VivaldiFrameworkProtocolErrorException(String message)
    {
        super(message);
    }
}
