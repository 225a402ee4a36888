/*
 * Caches sidebar tabs and their entries for one server connection and asks the server for whatever
 * is missing. getTabNames and getTab return what is cached and, when nothing is cached, send a
 * request at most once per second per tab. The replies arrive through setTabs and putTab, which
 * store the data and notify every registered SolbeVanView. putTab merges entries into a cache
 * keyed by section and code, so an entry seen again keeps its object and only takes over the new
 * values.
 */
package unnamed;

import base.GroupChat;
import base.module.Protocol;
import base.module.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class SideBarManager {

	/**
	 * Shared fallback that getEntry returns for any unknown key; it is never put into
	 * entriesByKey, so setEntryFlag never changes it.
	 */
	public static final SideBarEntry errorEntry = new SideBarEntry("FEHLER", "", "trans_1x1...label_FEHLER.gif",
			(byte) 0, false);

	public static final String favsTab = "Favs";

	public static final String presTab = "Pres";

	public static final String featuresTab = "Features";

	private final Set<String> freeTabs = new HashSet<String>();

	{
		freeTabs.add("Gratis");
	}

	private Map<String, String> aliases = new CaseInsensitiveMap();

	/** Section separators in tabs have this code */
	public static final String sectionMarker = "sec";

	/** Section separators in tabs used to have this code */
	@Deprecated
	public static final String sectionKey = "section";

	/** minimum time between two requests for the same sidebar item */
	private static final long refreshIntervalMs = 1000;

	/**
	 * Keyed by tab name; the null key stands for the request for the list of tab names.
	 */
	private Map<String, AtomicLong> lastRequestTimes = new HashMap();

	private List<String> tabNames = null;

	private final Map<String, SideBarEntry[]> entriesByTab = Collections.synchronizedMap(new HashMap());

	private final Map<String, String> advertsByTab = Collections.synchronizedMap(new HashMap());

	private final Map<String, SideBarEntry> entriesByKey = Collections.synchronizedMap(new HashMap());

	/**
	 * A copy-on-write set, so listeners may be added or removed while a notification loop is
	 * running.
	 */
	private final Set<SolbeVanView> listeners = new CopyOnWriteArraySet();

	private Server server;

	private String nick;

	private boolean tabsLoaded = false;

	private boolean openOnLoad = false;

	private boolean closeOnSmileyClick = false;

	private boolean loading = false;

	private boolean useTransparency = true;

	private boolean useAnimations = true;

	private byte boxPosition = 0;

	/** are there features set for any of the SideBarEntries */
	private boolean hasFeatures = false;

	public SideBarManager(Server server) {
		this.server = server;
		this.nick = server.getNick();
	}

	/**
	 * Order matters here: listeners first see the tabs cleared, then the reset settings, and only
	 * then is the tab list requested again. entriesByKey is not cleared, so entries cached under
	 * the old nick are merged with new ones. The request is skipped if a tab-list request went out
	 * in the last second.
	 */
	public void setNick(String nick) {
		if (this.nick != null && this.nick.equals(nick)) {
			return;
		}

		this.nick = nick;

		clearCache();

		resetState();

		notifyTabsChanged();

		getTabNames();
	}

	/**
	 * Leaves loading and all caches untouched; only settings from setTabs and the features flag go
	 * back to their defaults.
	 */
	private void resetState() {
		tabsLoaded = false;
		openOnLoad = false;
		closeOnSmileyClick = false;
		useTransparency = true;
		useAnimations = true;
		boxPosition = 0;
		tabNames = null;
		hasFeatures = false;
	}

	/**
	 * The key has the form "section:code", as built in putTab.
	 */
	public SideBarEntry getEntry(String key) {
		SideBarEntry entry = entriesByKey.get(key);
		return entry != null ? entry : SideBarManager.errorEntry;
	}

	public void addListener(SolbeVanView listener) {
		listeners.add(listener);
	}

	public void removeListener(SolbeVanView listener) {
		listeners.remove(listener);
	}

	public void fireEntryChanged(String code, String val) {
		for (SolbeVanView listener : listeners) {
			listener.setSmileyDetails(code, val);
		}
	}

	/**
	 * Only entries whose plain code matches are changed. The section prefix used in the cache key
	 * is not compared.
	 */
	public void setEntryFlag(String code, boolean flag) {
		for (SideBarEntry entry : entriesByKey.values()) {
			if (code.equals(entry.code)) {
				entry.favorite = flag;
			}
		}

		for (SolbeVanView listener : listeners) {
			listener.setSmileyFavorite(code, flag);
		}
	}

	/**
	 * Stores the list as given, without copying it; getTabNames returns this same list.
	 */
	public void setTabs(List<String> names, boolean openOnLoad, boolean closeOnSmileyClick, byte boxPosition,
			boolean useTransparency, boolean useAnimations) {
		tabNames = names;
		this.openOnLoad = openOnLoad;
		this.closeOnSmileyClick = closeOnSmileyClick;
		this.boxPosition = boxPosition;
		this.useTransparency = useTransparency;
		this.useAnimations = useAnimations;
		tabsLoaded = true;

		notifyTabsChanged();
	}

	private void notifyTabsChanged() {
		for (SolbeVanView listener : listeners) {
			listener.refresh();
		}
	}

	public void putTab(String tab, SideBarEntry[] entries, String advert) {
		String currentSection = "?";
		for (int i = 0; i < entries.length; ++i) {
			SideBarEntry entry = entries[i];
			// Both the current and the older section-marker code start a new section. The marker
			// row itself is kept in the tab array but never enters entriesByKey.
			if (sectionMarker.equals(entry.code) || sectionKey.equals(entry.code)) {
				currentSection = entry.name;
			} else {
				// The first entry that has a feature command flips hasFeatures and triggers a full
				// refresh. The flag is only cleared again by resetState.
				if (!hasFeatures && entry.feature != null) {
					hasFeatures = true;
					notifyTabsChanged();
				}

				entry.section = currentSection;
				// Entries are cached under "section:code", so the same code under two sections gives
				// two separate entries. Entries before the first section marker fall under section
				// "?".
				String key = currentSection + ":" + entry.code;
				SideBarEntry oldEntry = this.entriesByKey.get(key);
				// The cached object takes the new values and replaces the incoming one in the
				// array. For example, if two tabs both list code "x" under section "A", both
				// arrays end up holding one shared object.
				if (oldEntry != null) {
					oldEntry.copyFrom(entry);
					entries[i] = oldEntry;
				} else {
					entriesByKey.put(key, entry);
				}
			}
		}

		entriesByTab.put(tab, entries);
		advertsByTab.put(tab, advert);

		// Listeners are told about the tab later, through GuiUtil.invokeLater, not on the calling
		// thread.
		GuiUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (SolbeVanView listener : listeners) {
					listener.showTab(tab);
				}
			}
		});
	}

	public void requestDetail(String smiley) {
		GroupChat.debug("Sending REQUEST_SB_DETAIL for " + smiley);
		Protocol protocol = server.getProtocolTranscoder().newProtocol("REQUEST_SB_DETAIL");
		protocol.setString("REPLACEMENT", smiley);
		server.put(protocol);
	}

	public List<String> getTabNames() {
		if (tabNames == null && shouldRequest(null)) {
			GroupChat.debug("Sending REQUEST_SB_TABS");
			Protocol protocol = server.getProtocolTranscoder().newProtocol("REQUEST_SB_TABS");
			protocol.setString("TAB_NAME", null);
			server.put(protocol);
		}

		// A fresh empty list is returned each time until setTabs has run.
		return tabNames != null ? tabNames : new ArrayList();
	}

	/**
	 * A null array gives 0 and an empty one gives 1. Each int element hash is widened to long, so
	 * for a negative hash the fold inverts the low bits: -1 folds to 0 and -2 to 1.
	 */
	public long computeHash(SideBarEntry[] entries, boolean withCount) {
		if (entries == null) {
			return 0;
		}

		long result = 1;
		for (SideBarEntry element : entries) {
			long elementHash = element.computeHash(withCount);
			result = 31 * result + (int) (elementHash ^ (elementHash >>> 32));
		}

		return result;
	}

	/**
	 * Returns null until putTab has stored the tab, so callers must handle null while the request
	 * is pending.
	 */
	public SideBarEntry[] getTab(String tabname) {
		SideBarEntry[] entries = entriesByTab.get(tabname);

		if (entries == null && shouldRequest(tabname)) {
			GroupChat.debug("Sending REQUEST_SB_TAB " + tabname);
			Protocol protocol = server.getProtocolTranscoder().newProtocol("REQUEST_SB_TAB");
			protocol.setString("TAB_NAME", tabname);
			server.put(protocol);
		}

		return entries;
	}

	public String getAdvert(String tab) {
		return advertsByTab.get(tab);
	}

	/**
	 * The interval must be strictly exceeded: after a request at time 0, a call at 1000 is refused
	 * and one at 1001 is allowed. The timestamp is only updated when a request is allowed.
	 */
	private final boolean shouldRequest(String tab) {
		AtomicLong lastRequest = lastRequestTimes.get(tab);
		boolean shouldRequest = lastRequest == null || lastRequest.longValue() + refreshIntervalMs < System
				.currentTimeMillis();

		if (shouldRequest) {
			lastRequestTimes.put(tab, new AtomicLong(System.currentTimeMillis()));
		}

		return shouldRequest;
	}

	public void clearCache() {
		this.clearTab(null);
	}

	/**
	 * A null tab clears every tab, and listeners then receive showTab(null).
	 */
	public void clearTab(String tab) {
		if (tab == null) {
			advertsByTab.clear();
			entriesByTab.clear();
		} else {
			advertsByTab.remove(tab);
			entriesByTab.remove(tab);
		}

		for (SolbeVanView listener : listeners) {
			listener.showTab(tab);
		}
	}

	public boolean isCloseOnSmileyClick() {
		return closeOnSmileyClick;
	}

	public boolean isOpenOnLoad() {
		return openOnLoad;
	}

	public byte getBoxPosition() {
		return boxPosition;
	}

	public boolean isTabsLoaded() {
		return tabsLoaded;
	}

	public boolean hasFeatures() {
		return hasFeatures;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Codes are sent in list order, which carries the new order to the server.
	 */
	public void reorderFavorites(List<SideBarEntry> entries, String targetTab) {
		GroupChat.debug("Sending REORDER_FAVORITES " + entries + "  to  " + targetTab);
		Protocol protocol = server.getProtocolTranscoder().newProtocol("REORDER_FAVORITES");
		for (SideBarEntry entry : entries) {
			protocol.addToArray("REPLACEMENT", entry.code);
		}
		protocol.setString("TARGET_REPLACEMENT", targetTab);
		server.put(protocol);
	}

	public boolean useTransparency() {
		return useTransparency;
	}

	public boolean useAnimations() {
		return useAnimations;
	}

	public boolean isFree(String tabname) {
		return freeTabs.contains(tabname);
	}

	/**
	 * Events are dropped while handler is null.
	 */
	public void forwardToHandler(String event) {
		if (handler != null) {
			handler.handle(event);
		}
	}

	public void refresh() {
		notifyTabsChanged();
	}

	public void setAlias(String sectionName, String tabName) {
		aliases.put(sectionName, tabName);
	}

	/**
	 * Falls back to the section name itself when no alias is stored.
	 */
	public String getAlias(String sectionName) {
		String n = aliases.get(sectionName);
		return n == null ? sectionName : n;
	}

	private SideBarHandler handler;
}
