/*
 * Unchecked exception with no members; SolbeVanController catches and drops it around most steps.
 */
package solbevan;

public class SolbeVanModuleInternException extends RuntimeException
{
}
