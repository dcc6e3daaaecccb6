// Stand-in for the framework's Framework.FrameworkInterface, which the framework hands to each plugin's init.
package Framework;

public interface FrameworkInterface
{
}
