package unnamed;

/**
 * The module's own resources. It ships none: its pictures come from the server, which the controller asks
 * to load them right after this.
 */
public class SmileyResources {
	/**
	 * Does nothing, so it may be called any number of times.
	 */
	public static void load() {
	}
}
