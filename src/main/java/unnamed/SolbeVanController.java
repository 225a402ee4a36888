/*
 * Runs a smiley sidebar for a chat server, with at most one active controller per Server, tracked
 * in a static map. The first controller registered for a server owns a SideBarManager. It
 * subscribes to GroupChat property events, applet commands and module-load notices, and attaches a
 * SolbeVanSprite to that server's channel and private windows. Protocol packets passed to treat
 * fill the shared manager with tabs, favorites and details, which the sprites and the optional
 * standalone SolbeVanFrame then display. Sprite changes are queued through GuiUtil.invokeLater,
 * and SolbeVanModuleInternException is caught and dropped around most steps.
 */
package unnamed;

import base.AppletCommandObserver;
import base.ChatWindow;
import base.GroupChat;
import base.GroupFrame;
import base.ITextPanelSprite;
import base.ModuleListener;
import base.PrivateFrame;
import base.channelButtons.ChannelButtonData;
import base.channelButtons.ChannelButtonDisplay;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import solbevan.SolbeVanModuleInternException;

public class SolbeVanController implements Module, ModuleLifecycle, PropertyChangeListener, AppletCommandObserver, ModuleListener
{	
	/**
	 * Set in init only on the registered instance and read by SolbeVanFrame's constructor; manager
	 * is created only when this instance is the first for its server.
	 */
	public Server server;
	public SideBarManager manager;
	public Hashtable<String, Object> params;
	
	private String moduleId;
	/**
	 * Keyed by Server; every read and write synchronizes on the map itself, so the
	 * check-and-insert in init is atomic.
	 */
	private static Map<Server, SolbeVanController> modulesByServer;
	/**
	 * Standalone window, or null when none is open; changed only inside the synchronized openFrame
	 * and closeFrame.
	 */
	private SolbeVanFrame frame;
	
	static {
	try {
		modulesByServer = new HashMap<Server, SolbeVanController>();
	  } catch (SolbeVanModuleInternException e) { }
	}
	

	/**
	 * @see Module#init(String, Server, Channel, Protocol, Hashtable)
	 */
	public boolean init(String moduleId, Server server, Channel channel, Protocol connectParams, @SuppressWarnings("unchecked") Hashtable parameters)
	{
		// only one instance of module SolbeVan is possible per server
		SolbeVanController firstModule = null;
		// The lookup and the put share one lock, so two controllers initialising for the same
		// server cannot both register. The manager is built before the lock is released, so
		// openForServer never sees an entry without one.
		synchronized (modulesByServer) 
		{
			firstModule = modulesByServer.get(server);
			if (firstModule == null) {
				modulesByServer.put(server, this);
				manager = new SideBarManager(server);
			}
		}		
		// A second controller for an already-registered server only refreshes the nick on the
		// first one's manager and returns false, without subscribing to anything.
		if (firstModule != null) {
			firstModule.manager.setNick(server.getNick());
			return false;
		}
		
		server.addModuleListeners(this);
		
		this.moduleId = moduleId;

		this.server = server;
		this.params = parameters;

		// propertyChange acts only on JOIN_GROUP, PRIVATEFRAME_CREATED and CLOSE_ALL_WINDOWS;
		// ENTER_GROUP and CLOSE_GROUP_FRAME match none of its branches.
		GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP", this);
		GroupChat.propertySupport.addPropertyChangeListener("ENTER_GROUP", this);
		GroupChat.propertySupport.addPropertyChangeListener("CLOSE_GROUP_FRAME", this);
		GroupChat.propertySupport.addPropertyChangeListener("PRIVATEFRAME_CREATED", this);
		GroupChat.propertySupport.addPropertyChangeListener("CLOSE_ALL_WINDOWS", this);
		
		// Each of these command names is dispatched in handle; any other command name makes handle
		// return false.
		server.addAppletCommandObserver("sb-show-details", this);
		server.addAppletCommandObserver("sb-open-tab", this);
		server.addAppletCommandObserver("sb-open-tab-sa", this);
		server.addAppletCommandObserver("sb-open", this);
		server.addAppletCommandObserver("sb-on", this);
		server.addAppletCommandObserver("sb-off", this);
		server.addAppletCommandObserver("sb-show", this);
		server.addAppletCommandObserver("sb-hide", this);
		server.addAppletCommandObserver("sb-toggle", this);
		
		// Resources are loaded before any sprite is created below; a failure in loadResources is
		// printed and init carries on.
		SmileyResources.load();
		try {
			server.loadResources(getClass());
		} catch (Exception e) { e.printStackTrace(); }
		
		// Windows that were already open before this module loaded get their sprite here. Private
		// frames are checked against this server, because PrivateFrame.getInstances is not limited
		// to it.
		Enumeration enu = server.getAllChannels();
		while (enu.hasMoreElements()) 
			onWindowOpened((Channel) enu.nextElement());
		
		enu = PrivateFrame.getInstances().elements();
		while (enu.hasMoreElements())
		{
			PrivateFrame pf = (PrivateFrame) enu.nextElement();
			if (pf.getServer() == server) onWindowOpened(pf);
		}
		
		// Registers a channel button shown only on game channels, carrying the command string
		// /sb-open and a 37 by 23 size.
		ChannelButtonData buttonData = new ChannelButtonData((byte)6, "SolbeVanButton", "/sb-open", "solbevan/sb_button_open_sa.png", "solbevan/sb_button_open_sa-hover.png", 37, 23, EnumSet.of(ChannelButtonDisplay.GAME_CHANNEL) );
		server.getChannelButtonManager().addChannelButton(buttonData);
		return true;
	}
	
	/**
	 * attaches or removes the SolbeVan sprite of a chat window depending on its modules
	 */
	public void onWindowOpened(ChatWindow cw)
	  {
		try {
		// canOpenIn is evaluated now, on the calling thread, while the sprite change itself is
		// deferred.
		updateWindowSprite(cw, canOpenIn(cw));
	  } catch (SolbeVanModuleInternException e) { }
	}
	
	private final void updateWindowSprite(final ChatWindow cw, final boolean show)
	{
	  try {
		// The Runnable reads the window's sprite list when it runs, not when this is called, so
		// several queued calls each see the result of the ones before them.
		GuiUtil.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
			  try {
				SolbeVanSprite box = null;
				// If several SolbeVan sprites are present, the last one wins.
				for (ITextPanelSprite sprite : (List<ITextPanelSprite>) (List) cw.getTextPanel().getSprites()) 
				{
					if (sprite instanceof SolbeVanSprite)
						box = (SolbeVanSprite)sprite;
				}
				
				// Even when show is true, a group frame running Poker or MauMau gets no sprite.
				// For example, a channel with Poker and show true has any existing box killed and
				// no new one added.
				boolean hide = false;
				if (show && !hide && (cw instanceof GroupFrame)) 
				{
					for (Module mod : ((GroupFrame) cw).getModules()) 
					{
						String modID = mod.getModuleID();
						if ("Poker".equals(modID) || "MauMau".equals(modID))
						{
							hide = true;
							break;
						}
					}		
				}
				
				if (show) {
					if (hide) {
						if (box != null)
						{
							box.kill();
							box = null;
						}
					}
					else if (box == null)
					{
						manager.setNick(server.getNick());
						Channel channel = (cw instanceof GroupFrame) ? (Channel)cw : null;
						box = new SolbeVanSprite(manager, channel, server, cw.getTextPanel(), params);
						// Only private frames get the chat window set, and they start with the box
						// closed; channel sprites receive the Channel instead.
						if (cw instanceof PrivateFrame) { 
							box.setChatWindow(cw);
							box.setOpen(false);
						} 
						cw.getTextPanel().addSprite(box);
					}
				} else {
					// When show is false, an existing sprite is killed and nothing else happens.
					if (box != null) box.kill();
				}
			  } catch (SolbeVanModuleInternException e) { }
			}
		});
	  } catch (SolbeVanModuleInternException e) { }
	}
	
	/**
	 * displays a SolbeVan in an extra GUI that is not attached to a given channel window
	 */
	public static void openForServer(Server server)
	{
		// Read under the map's lock; does nothing for a server with no registered module.
		SolbeVanController ctl;
		// Does nothing when no controller is registered for the server, because ctl stays null.
		synchronized (modulesByServer) {
			ctl = modulesByServer.get(server);
		}
		if (ctl != null) {
			ctl.openFrame();
		}
	}
	
	/**
	 * displays a SolbeVan in an extra GUI that is not attached to a given channel window
	 */
	public synchronized void openFrame() {
	  try {
		manager.setNick(server.getNick());
		if (frame == null)
		{
			frame = new SolbeVanFrame(this);
			FrameManager.addFrame(frame);
		} else {
			frame.toFront();
		}
		
		manager.forwardToHandler("open");
	  } catch (SolbeVanModuleInternException e) { }
	}
	
	/**
	 * closes the extra GUI for a SolbeVan
	 */
	public synchronized void closeFrame()
	{
		// Clearing the field lets the next openFrame build a fresh window. closeWindow uses the
		// base dispose, so SolbeVanFrame's dispose override, which calls back into this method, is
		// not entered again.
		if (frame != null) 
		{
			frame.closeWindow();
			frame = null;
		}
	}
	
	/**
	 * @see Module#treat(Protocol)
	 */
	public void treat(Protocol data)
	{
	  try {
		// Dispatches on packet type; any other type is only logged.
		GroupChat.debug("SBox received " + data.getTypeName());
		if (data.isType("SB_INVALIDATE")) {
			manager.clearTab(data.getString("TAB_NAME"));
		} else if (data.isType("SB_TABS")) {
			// Display names are paired with tab names by index, so TAB_DISPLAY_NAME needs at least
			// as many entries as TAB_NAME. For example, names [a, b] and display names [A, B] give
			// setAlias(a, A) and setAlias(b, B).
			List<String> tabNames = new ArrayList<String>(data.getArray("TAB_NAME"));
			if (data.contains("TAB_DISPLAY_NAME"))
			{
				List<String> tabDisplayNames = new ArrayList<String>(data.getArray("TAB_DISPLAY_NAME"));
				for (int i = 0; i < tabNames.size(); i++) {
					manager.setAlias(tabNames.get(i), tabDisplayNames.get(i));
				}
			}
			
			boolean open = data.getBoolean("OPEN_ON_LOAD"), insertClose = data.getBoolean("CLOSE_ON_INSERT");
			byte pos = data.getByte("BOX_POSITION");
			// Transparency and animations default to true when the packet omits them; the other
			// three fields are read unconditionally.
			boolean useTransparency = true;
			if (data.contains("USE_TRANSPARENCY")) {
				useTransparency = data.getBoolean("USE_TRANSPARENCY");
			}
			boolean useAnimations = true;
			if (data.contains("USE_ANIMATIONS")) {
				useAnimations = data.getBoolean("USE_ANIMATIONS");
			}
			manager.setTabs(tabNames, open, insertClose, pos, useTransparency, useAnimations);
		} else if (data.isType("SB_FAVORITE")) {
			String replacement = data.getString("REPLACEMENT");
			boolean favorite = data.getBoolean("FAVORITE");
			manager.setEntryFlag(replacement, favorite);
		} else if (data.isType("SB_TAB")) {
			String tabName = data.getString("TAB_NAME");
			String tabDisplayName = data.getString("TAB_DISPLAY_NAME");
			// An alias is set only when the packet carries a display name.
			if(tabDisplayName != null)
			{
				manager.setAlias(tabName, tabDisplayName);
			}
			
			Vector smileysData = data.getArray("SMILEY");
			// The array is sized to the SMILEY count and filled in packet order, so array
			// positions match the order in which the smileys arrived.
			SideBarEntry[] smileys = new SideBarEntry[smileysData.size()];
			int pos = 0;
			for(Object smileyData: smileysData)
			{
				String img = ((Protocol)smileyData).getString("IMAGE"), caption = ((Protocol)smileyData).getString("NAME"), replacement = ((Protocol)smileyData).getString("REPLACEMENT");
				byte amount = ((Protocol)smileyData).getByte("AMOUNT");
				boolean favorite = (((Protocol)smileyData).getBoolean("FAVORITE"));
				
				SideBarEntry entry = new SideBarEntry(caption, img, replacement, amount, favorite);
				smileys[pos++] = entry;
			}
			Vector smileysSpecialData = data.getArray("SMILEY_SPECIAL");
			// Special entries address that array by SMILEY_INDEX, so the index must lie between 0
			// and the smiley count minus one. For example, index 2 in a tab of three smileys sets
			// the third entry's feature command and name and starts its cooldown.
			for(Object smileyData: smileysSpecialData)
			{
				short index = ((Protocol)smileyData).getShort("SMILEY_INDEX");
				smileys[index].feature = ((Protocol)smileyData).getString("FEATURE_CMD");
				smileys[index].featureName = ((Protocol)smileyData).getString("FEATURE_NAME");
				smileys[index].start(((Protocol)smileyData).getLong("FEATURE_COOLDOWN"));
			}
			String advertisement = data.getString("ADVERTISEMENT");
			manager.putTab(tabName, smileys, advertisement);
		} else if (data.isType("SB_DETAILS")) {
			String replacement = data.getString("REPLACEMENT");
			String text = data.getString("TEXT");
			manager.fireEntryChanged(replacement, text);
		}	
	  } catch (SolbeVanModuleInternException e) { }
	}
	
	public void onLoad()
	{
	}
	
	public void onUnload()
	{
	}

	public void onProtocol(Protocol data)
	{
	}

	public void onDestroy()
	{
	}
	
	/**
	 * Only writes a warning line to standard error.
	 */
	public void kill()
	{
	  try {
		System.err.println("MODULE KILLED - WARNING !! NOT IMPLEMENTED !! " + SolbeVanController.class.getName());
	  } catch (SolbeVanModuleInternException e) { }
	}
	
	/**
	 * @see Module#getModuleID()
	 */
	@Override
	public String getModuleID()
	{
		return moduleId;
	}
	
	public boolean ignoreForReuseWindowCount()
	{
		return false;
	}

	public void setConnected(boolean connected) {
	}

	public boolean makesLayoutChanges()
	{
		return false;
	}

	/**
	 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent pce)
	{
		// Windows are matched to this controller by server identity, so events from other servers'
		// windows are ignored. CLOSE_ALL_WINDOWS closes only the standalone frame.
		if ("JOIN_GROUP".equals(pce.getPropertyName()) && (pce.getNewValue() instanceof Channel))
		{
			Channel channel = (Channel) pce.getNewValue();
			if (server == channel.getServer())
				onWindowOpened(channel);
		} else if ("PRIVATEFRAME_CREATED".equals(pce.getPropertyName()) && (pce.getNewValue() instanceof PrivateFrame))
		{
			PrivateFrame pf = (PrivateFrame) pce.getNewValue();
			if (server == pf.getServer())
				onWindowOpened(pf);
		} else if ("CLOSE_ALL_WINDOWS".equals(pce.getPropertyName())) {
			closeFrame();
		}
	}
	
	/**
	 * @see AppletCommandObserver#handle(String, String, String, Frame, String)
	 */
	public boolean handle(String command, String argument, String target, java.awt.Frame receivingFrame, String params)
	{
	  try {		
		// Returns true when the command matched one of the names below, and false for any other
		// name or when the internal exception was caught.
		if ("sb-open".equals(command)) {
			openFrame();
		} else if ("sb-open-tab".equals(command)) {
			SolbeVanSprite sbm = findSprite(receivingFrame);
			if (sbm != null) sbm.selectTabIfAvailable(argument); 
		} else if ("sb-open-tab-sa".equals(command)) {
				// openFrame runs first so that frame is set before its sprite is used.
				openFrame();
				frame.getSprite().selectTabIfAvailable(argument);
		} else if ("sb-on".equals(command)) {			
			// sb-on and sb-off skip canOpenIn and act only on group frames. Even so, the Poker and
			// MauMau check inside updateWindowSprite still suppresses the sprite.
			if (receivingFrame instanceof GroupFrame) {
				updateWindowSprite((Channel) receivingFrame, true);
			}
		} else if ("sb-off".equals(command)) {
			if (receivingFrame instanceof GroupFrame) {
				updateWindowSprite((Channel) receivingFrame, false);
			}
		} else if ("sb-show-details".equals(command)) {
			SolbeVanSprite sbm = findSprite(receivingFrame);
			if (sbm != null) sbm.setDetailSmiley(argument);
		} else if ("sb-show".equals(command)) {
			SolbeVanSprite sbm = findSprite(receivingFrame);
			if (sbm != null) sbm.setOpen(true);
		} else if ("sb-hide".equals(command)) {
			SolbeVanSprite sbm = findSprite(receivingFrame);
			if (sbm != null) sbm.setOpen(false);
		} else if ("sb-toggle".equals(command)) {
			SolbeVanSprite sbm = findSprite(receivingFrame);
			if (sbm != null) sbm.setOpen(!sbm.isOpen());
		} else {
			return false;
		}
	   } catch (SolbeVanModuleInternException e) { return false; }
		
		return true;
	}
	
	/**
	 * The standalone frame is checked first; in a group frame the last SolbeVanSprite found wins.
	 * Any other frame, including a private frame, gives null, so commands routed through this
	 * method do nothing there.
	 */
	private final SolbeVanSprite findSprite(java.awt.Frame f) 
	{
		SolbeVanSprite sbm = null;
		
		if (f == frame) {
			sbm = frame.getSprite();
		} else if (f instanceof GroupFrame) {
			GroupFrame gf = (GroupFrame) f;
			for (ITextPanelSprite sprite: (List<ITextPanelSprite>) (List) gf.getTextPanel().getSprites()) 
			{
				if (sprite instanceof SolbeVanSprite) 
				{
					sbm = (SolbeVanSprite)sprite;
				}
			}
		}
		
		return sbm;
	}
	
	/**
	 * re-evaluates the SolbeVan sprite of a channel when another module was loaded there
	 */
	public void moduleLoaded(Channel channel, Module module)
	{
		// Loads with a null channel are ignored, and an Auction load refreshes the manager instead
		// of the sprite. FotoMeet loads change nothing; any other load re-evaluates the window, so
		// loading SmileyWars removes the sprite.
		if (channel != null) {
			if ("Auction".equals(module.getModuleID())) { 
				this.manager.refresh();
			} else if (!"FotoMeet".equals(module.getModuleID())) {
				onWindowOpened(channel);
			}
		}
	}
	
	/**
	 * @param cw chat window
	 * @return whether SolbeVan could be launched from this window
	 */
	private final boolean canOpenIn(ChatWindow cw)
	{
		// Private frames always qualify, a group frame qualifies only if every one of its modules
		// is compatible, and any other window qualifies.
		if (cw instanceof PrivateFrame)
			return true;
		
		if (cw instanceof GroupFrame) 
		{
			Module[] modules = ((GroupFrame) cw).getModules();
			for (Module module : modules)
			{
				if (!isCompatible(module)) return false;
			}
		}
		
		return true;
	}
	
	/**
	 * checks against incompatible modules
	 */
	private final boolean isCompatible(Module module)
	{
		// SmileyWars is the only module ID treated as incompatible.
		try {
				return (!"SmileyWars".equals(module.getModuleID()));
	  } catch (SolbeVanModuleInternException e) {
			return false; 
	  }
	}
	
}
