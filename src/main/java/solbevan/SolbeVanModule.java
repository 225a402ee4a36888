package solbevan;

import unnamed.SolbeVanController;

/**
 * Adds nothing to SolbeVanController; exists only as a type in this package.
 */
public class SolbeVanModule extends SolbeVanController
{
}
