package unnamed;

/**
 * The state of the client that runs the module; its level decides the channel buttons.
 */
public enum ClientState {
	ONLINE;

	public static ClientState current = ONLINE;

	public byte getLevel() {
		// The level is the ordinal, so ONLINE gives 0. New constants placed before it would shift
		// every level.
		return (byte) ordinal();
	}
}
