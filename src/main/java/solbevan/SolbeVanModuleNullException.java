/*
 * Unchecked exception type in package solbevan with no members of its own.
 */
package solbevan;

public class SolbeVanModuleNullException extends RuntimeException
{
}
