package unnamed;

/**
 * Operations a SolbeVan display offers, with tabs addressed by their id.
 */
public interface SolbeVanView
{
	public void showTab(String tabId);
	public void refresh();
	public void setTabDisplayName(String tabId, String displayName);
	public void setTabVisible(String tabId, boolean visible);
}
