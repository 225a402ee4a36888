package unnamed;

/**
 * Operations a SolbeVan display offers, with tabs addressed by their name and smileys by their code.
 */
public interface SolbeVanView
{
	public void showTab(String tabId);
	public void refresh();
	public void setSmileyDetails(String smiley, String details);
	public void setSmileyFavorite(String smiley, boolean favorite);
}
