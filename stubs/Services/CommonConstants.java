// Stand-in for the framework's Services.CommonConstants; the plugins use none of its constants.
package Services;

public interface CommonConstants
{
}
