package unnamed;

/**
 * Debug figures for the status text.
 */
public class DebugInfo {
	/** The memory in use and in all, in MB. */
	public static String describe() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		// Integer division cuts off fractions, so 150.7 MB in use shows as 150.
		return (rt.totalMemory() - rt.freeMemory()) / mb + "/" + rt.totalMemory() / mb + "M";
	}
}
