package unnamed;

/**
 * Told of what the user does in the smiley box ("open", "smiley", "tab:NAME", ...).
 */
public interface SideBarHandler {
	/**
	 * Receives one string per user action.
	 */
	void handle(String event);
}
