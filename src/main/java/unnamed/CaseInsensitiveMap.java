package unnamed;

import java.util.TreeMap;

/**
 * A map whose keys are compared without regard to case.
 */
public class CaseInsensitiveMap extends TreeMap<String, String> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveMap() {
		// Keys that differ only in case share one entry, and the spelling of the first key put is
		// kept.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
