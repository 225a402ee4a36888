package unnamed;

public class SideBarEntry {

	public String name;

	public String key;

	public byte kind;

	public boolean active;

	public String section;

	public String image;

	public String caption;

	private String path;

	private long startTime;

	private long duration;

	public SideBarEntry(String name, String path, String key, byte kind, boolean active) {
		this.name = name;
		this.path = path;
		this.key = key;
		this.kind = kind;
		this.active = active;
	}

	@Override
	public String toString() {
		return key;
	}

	public synchronized void start(long duration) {
		this.startTime = System.currentTimeMillis();
		this.duration = duration;
	}

	public long getRemainingMillis() {
		long now = System.currentTimeMillis();
		// Returns 0 once the time is over, and also before start is ever called, since both fields
		// then default to 0.
		long remaining = (startTime + duration) - now;
		return remaining > 0 ? remaining : 0;
	}

	public String getRemainingText() {
		long now = System.currentTimeMillis();
		long remaining = (startTime + duration) - now;
		return remaining > 0 ? DurationFormatter.format(remaining, false, false, false) : null;
	}

	/**
	 * The hash covers key, duration and image, and adds kind only when checkActive is set. Despite
	 * the flag's name, active is never part of the hash. A null image hashes as the string "null".
	 */
	public int computeHash(boolean checkActive) {
		final int prime = 31;
		int result = 1;
		result = prime * result + key.hashCode();
		result = prime * result + new Long(duration).hashCode();
		result = prime * result + String.valueOf(image).hashCode();
		if (checkActive) {
			result = prime * result + kind;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/**
	 * Identity and hashCode depend only on key, so entries with the same key under different
	 * sections are equal here.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SideBarEntry)) {
			return false;
		}

		return key.equals(((SideBarEntry) o).key);
	}

	public void copyFrom(SideBarEntry entry) {
		kind = entry.kind;
		active = entry.active;
		// Only the duration is taken from the other entry. The start time is reset to now, so the
		// countdown restarts.
		start(entry.duration);
		path = entry.path;
		image = entry.image;
		if (entry.caption != null) {
			caption = entry.caption;
		}
	}

	/**
	 * Path parts split by "<>", with ".freeze..." segments removed from the path.
	 * (See {@link #getRawSegments()})
	 */
	public String[] getPathSegments() {
		// Example: "a.freezeX.gif<>b" becomes "a.gif" and "b". Each ".freeze" up to the next dot
		// collapses to a single dot.
		return path.replaceAll("[.]freeze[^.]*[.]", ".").split("<>");
	}

	/**
	 * Array of path parts split by "<>".
	 */
	public String[] getRawSegments() {
		return path.split("<>");
	}

	public String getPath() {
		return path;
	}

}
