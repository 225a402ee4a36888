package unnamed;

public class SideBarEntry {

	public String name;

	public String code;

	public byte count;

	public boolean favorite;

	public String section;

	public String feature;

	public String featureName;

	private String path;

	private long startTime;

	private long duration;

	public SideBarEntry(String name, String path, String code, byte count, boolean favorite) {
		this.name = name;
		this.path = path;
		this.code = code;
		this.count = count;
		this.favorite = favorite;
	}

	@Override
	public String toString() {
		return code;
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
	 * The hash covers code, duration and feature, and adds count only when withCount is set. A null
	 * feature hashes as the string "null".
	 */
	public int computeHash(boolean withCount) {
		final int prime = 31;
		int result = 1;
		result = prime * result + code.hashCode();
		result = prime * result + new Long(duration).hashCode();
		result = prime * result + String.valueOf(feature).hashCode();
		if (withCount) {
			result = prime * result + count;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	/**
	 * Identity and hashCode depend only on code, so entries with the same code under different
	 * sections are equal here.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SideBarEntry)) {
			return false;
		}

		return code.equals(((SideBarEntry) o).code);
	}

	public void copyFrom(SideBarEntry entry) {
		count = entry.count;
		favorite = entry.favorite;
		// Only the duration is taken from the other entry. The start time is reset to now, so the
		// countdown restarts.
		start(entry.duration);
		path = entry.path;
		feature = entry.feature;
		if (entry.featureName != null) {
			featureName = entry.featureName;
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
