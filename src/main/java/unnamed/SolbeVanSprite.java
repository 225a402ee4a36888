/*
 * Builds and lays out a sprite-based box on a stage. The box shows tabs of smiley entries supplied
 * by a SideBarManager, a scrollable grid of animated smileys with section headers and feature text
 * panels, a details view, an advert text area and a row of action buttons. The constructor creates
 * the fixed sprites once and registers for manager, keyboard, image and property events. Later
 * work runs through loadTabs (tab sprites), loadTab (content sprites for one tab), layoutContent
 * (grid positions and scroll ranges) and updateLayout (box size, dock corner, decoration), with
 * layoutSignature set to 0 whenever the next updateLayout must reposition everything. Clicks reach
 * actionPerformed as sprite command strings such as "tab:" or "smi:" prefixed ids and mostly end
 * in manager calls, chat commands or text pasted into the chat input, while inner listeners handle
 * window dragging, dock-corner dragging, resizing and smiley drag and drop.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.SpriteListener;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.ChatWindow;
import base.Filter;
import base.GraphicalButton;
import base.GroupChat;
import base.GroupFrameStage;
import base.ITextPanelSprite;
import base.ImageBox;
import base.KImage;
import base.PrivateFrame;
import base.TextPanel;
import base.VoteBox;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JScrollBar;

import solbevan.TextPanelSolbeVanSpriteException;

/**
 * Smiley box module drawn on its own stage: tab bar, smiley grid, details view,
 * advert text and favorite handling.
 */
public class SolbeVanSprite extends ChatModuleBase implements ImageObserver, AdjustmentListener, SolbeVanView,
		KeyEventPostProcessor, SpriteListener, Module, PropertyChangeListener, LayoutItem {

	/** Configuration flags coming from solbevan preferences. */
	private boolean clickEffectEnabled = true;
    /**
     * Gates the flying copy of a smiley that setFavorites animates; loadSettings overwrites it
     * from manager.useAnimations().
     */
    private boolean favEffectEnabled = true;
    /**
     * When false, an open box jumps to its new size instead of taking ANIMATION_DURATION;
     * updateLayout forces it off in a separate window.
     */
    private boolean animateResize = true;
    /**
     * When true, layoutContent gives each smiley that has no animation step yet a starting point
     * above the grid, so it slides down into its cell.
     */
    private boolean entryAnimationEnabled = false;
    /**
     * Picks the AnimatedSprite frame interval: 2500 ms when true, 150 ms when false.
     */
    private boolean slowAnimations = true;
    /**
     * When false, layoutContent moves smileys to their cells with a duration of 0 instead of the
     * requested one.
     */
    private boolean scrollToTopEnabled = true;
    /**
     * When false, closing the box moves it to its dock offset instantly rather than over
     * ANIMATION_DURATION.
     */
    private boolean animateMove = true;

    /** Layout sizing and docking state. */
    private int contentMoveDuration = 80;
    /**
     * One of DOCK_BOTTOM_RIGHT, DOCK_TOP_RIGHT or DOCK_TOP_LEFT (0, 1, 2); the toggle button
     * cycles it with (dockSide + 1) % 3.
     */
    private int dockSide = DOCK_BOTTOM_RIGHT;
    /**
     * Starts at -1, a value dockSide never takes, so the first updateLayout always sees a dock
     * change and shows the info text.
     */
    private int lastDockSide = -1;
    /**
     * Current box width after updateLayout has snapped it to whole smiley columns and clamped it
     * to the stage.
     */
    private int contentWidth = MIN_WIDTH;
    /**
     * Current box height, snapped to whole smiley rows by updateLayout; 282 is only the start
     * value.
     */
    private int contentHeight = 282;
    /**
     * Stage width seen by the previous updateLayout; a different stage width counts as a layout
     * change there.
     */
    private int lastStageWidth;
    /**
     * Stage height seen by the previous updateLayout, compared the same way as lastStageWidth.
     */
    private int lastStageHeight;
    /**
     * Base width for column snapping: widths are measured from here in steps of SMILEY_WIDTH +
     * SMALL_GAP.
     */
    private final int initialWidth = MIN_WIDTH;
    /**
     * Selects which of the two background image boxes getBackgroundBox returns.
     */
    private boolean alternateBackground = false;
    /**
     * When true, updateLayout rounds width and height to whole smiley columns and rows; a separate
     * window turns it off.
     */
    private boolean snapToGrid = true;
    /**
     * Whether the box is shown; updateLayout, the activator click, setOpen, reload and the vote
     * box overlap check all change it.
     */
    private boolean open = false;
    /**
     * Set after the box closed itself once because it covered the vote box; while set, a repeated
     * overlap hides the vote box instead.
     */
    private boolean overlapHandled = false;
    /**
     * Sum of box size, dock side and stage size from the last full layout; 0 makes the next
     * updateLayout or beforePaint redo every position.
     */
    private int layoutSignature = 0;
    /**
     * Name of the shown tab without the "tab:" prefix; may be null before tabs exist.
     */
    private String selectedTab;
    /**
     * True once loadTabs built a non-empty tab list; false makes the next open layout or showTab
     * rebuild the tabs.
     */
    private boolean tabsReady = false;
    /**
     * When true, a plain smiley click closes the box after inserting the code.
     */
    private boolean closeOnSmileyClick = false;
    /**
     * False until the manager reports its tabs loaded; reload uses the first true transition to
     * apply open-on-load and dock position.
     */
    private boolean initialized = false;
    /**
     * While true, the details panel replaces the smiley grid, layoutContent does nothing and the
     * trade buttons act on detailSmiley.
     */
    private boolean detailsVisible = false;
    /**
     * Hash of the shown tab's entries from manager.computeHash; loadTab rebuilds the content
     * sprites only when the new hash differs, and 0 forces a rebuild.
     */
    private long contentSignature;
    /**
     * Scroll position kept while the content scroll bar is disabled, restored by layoutContent the
     * next time the content overflows.
     */
    private int savedScrollValue;
    /**
     * Index of the drop target used by the last reorder step; -2 means no reorder step ran in the
     * current drag.
     */
    private int selectedIndex = -2;
    /**
     * True while the "Favs" tab is shown; only then can smileys be dragged to reorder.
     */
    private boolean favoritesSelected = false;
    /**
     * Replaced as a whole by loadTabs rather than edited, so readers on other threads see either
     * the old or the new list.
     */
    private volatile List<String> tabNames = new ArrayList<String>();
    /**
     * Tab sprites in tab order; updateLayout decides from these which tabs fit and which are
     * hidden behind the expander.
     */
    private volatile List<TabSprite> tabSprites = new ArrayList<TabSprite>();
    /**
     * Sprites of the current tab in layout order (smileys, text panels, dividers); layoutContent
     * walks this list to place them.
     */
    private volatile List<Sprite> contentSprites = new ArrayList<Sprite>();
    /**
     * Swing scroll bar shown through a ScrollbarSprite; its value drives the vertical offset of
     * the content group in adjustmentValueChanged.
     */
    private JScrollBar contentScrollBar = new JScrollBar();
    /**
     * Shared by every smiley sprite for hover text and drag and drop.
     */
    private SmileyMouseListener smileyMouseListener = new SmileyMouseListener();
    /**
     * Source of tabs, entries, settings and adverts, and the target of most click notifications
     * via forwardToHandler.
     */
    final private SideBarManager manager;
    /**
     * Smiley code whose details were requested last; setSmileyDetails ignores answers for any
     * other code.
     */
    private String detailSmiley;
    /**
     * Keys of selected smileys in "section:code" form; entries whose sprite no longer exists are
     * dropped by refreshSelection.
     */
    private Set<String> selectedSmileys = new HashSet<String>();
    /**
     * Marker sprites drawn behind selected smileys; refreshSelection keeps this list in step with
     * selectedSmileys.
     */
    private List<Sprite> selectionSprites = new LinkedList<Sprite>();
    /**
     * Entries of the shown tab, reordered in place by updateSmileyOrder and filtered by
     * setFavorites on the favorites tab.
     */
    private SideBarEntry[] smileyEntries;
    /**
     * Advert text of the shown tab from the manager; printedAdvertText records what was last
     * printed so it is not printed twice.
     */
    private String advertText;
    private String printedAdvertText;
    /**
     * Images whose size was still unknown when their sprite was added; held weakly so unloaded
     * images do not stay in memory.
     */
    private Set<Image> pendingImages = Collections.newSetFromMap(new WeakHashMap<Image, Boolean>());
    /**
     * Y below the last content row, computed by layoutContent; layoutAdvert places the advert text
     * between this and the bottom reserve.
     */
    private int contentBottom;
    /**
     * Target for inserted smiley codes when set, before falling back to the channel.
     */
    private ChatWindow chatWindow;
    private boolean isGroupChat;
    /**
     * Activator offset used for the last activator placement; beforePaint repositions the
     * activator when computeActivatorOffset returns another value.
     */
    private int channelButtonOffset;
    private volatile boolean tabsBuilt;
    /**
     * Entry order at the start of the current favorites drag, compared on release to decide
     * whether the server is told of a new order.
     */
    private SideBarEntry[] previousSmileyEntries;
    /**
     * Smiley under the pointer; key events use it to refresh the status text when modifier keys
     * change.
     */
    private AnimatedSprite hoveredSmiley;
    /**
     * Frame holding the box when it runs in its own window; non-null means windowed for the whole
     * class.
     */
    private Frame windowFrame;
    /**
     * Only created for an undecorated window, otherwise null; sprites get it as their mouse
     * listener so dragging them moves the window.
     */
    private WindowDragListener windowDragListener;
    /**
     * Wheel handler of the background box, kept so setWindow can give it to WindowDragListener or
     * restore it on the box.
     */
    private ContentWheelHandler contentMouseWheel;

    /**
     * Default hint shown by the info text sprite; reload switches to HINT_TEXT_WITH_FEATURE when
     * the manager reports features.
     */
    final static private String HINT_TEXT = "Klick = Smiley verwenden#Strg+Klick = Auswählen#Rechtsklick = Smiley-Info";

    final static private String PICS_DIR = "pics/";

    final static private String SOLBEVAN_PICS_DIR = PICS_DIR + "solbevan/";

    final static private String FAV_STAR_ON_PATH = SOLBEVAN_PICS_DIR + "fav-star_on_cc.png";

    final static private String FAV_STAR_ON_HOVER_PATH = SOLBEVAN_PICS_DIR + "hoverfav-star_on_cc.png";

    final static private String FAV_STAR_OFF_PATH = SOLBEVAN_PICS_DIR + "fav-star_off_cc.png";

    final static private String FAV_STAR_OFF_HOVER_PATH = SOLBEVAN_PICS_DIR + "hoverfav-star_off_cc.png";

    /**
     * Image shown by smiley sprites while their own images load, and by a hidden sprite added in
     * the constructor.
     */
    final static private String LOAD_INDICATOR_PATH = SOLBEVAN_PICS_DIR + "load-indicator3...mx_20.my_6.gif";

    private static final String ACTIVATOR_ID = "activator";

    private static final String ALL_GROUP = "all";

    private static final String BOX_ID = "box";

    private static final String TABS_GROUP = "tabs";

    private static final String TAB_PREFIX = "tab:";

    private static final String RESIZER_ID = "resizer";

    private static final String RESIZER_LEFT_ID = "resizerL";

    private static final String RESIZER_TOP_ID = "resizerT";

    private static final String RESIZER_BOTTOM_ID = "resizerB";

    private static final String RESIZER_RIGHT_ID = "resizerR";

    private static final String OPTIONS_ID = "options";

    private static final String TOGGLE_POS_ID = "togglePos";

    private static final String CLOSE_BOX_ID = "closeBox";

    private static final String TAB_LINE_ID = "tabLine";

    private static final String TAB_EXPANDER_ID = "tabExpander";

    private static final String CONTENT_GROUP = "content";

    private static final String SCROLLBOX_GROUP = "scrollbox";

    private static final String SCROLLBAR_ID = "scrollbar";

    private static final String BUTTONS_GROUP = "buttons";

    private static final String STATUS_BAR_ID = "statusbar";

    private static final String INFO_TEXT_ID = "infotext";

    private static final String DETAILS_ID = "details";

    private static final String DETAIL_SCROLLBAR_ID = "detailScrollbar";

    private static final String DETAILS_CLOSE_ID = "detailsClose";

    private static final String DETAIL_BOX_ID = "detailBox";

    private static final String CLEAR_SELECTION_ID = "clearSelection";

    private static final String FAVORITE_ID = "favorite";

    private static final String FAVORITE_ON_ID = "favoriteOn";

    private static final String FAVORITE_OFF_ID = "favoriteOff";

    private static final String ADVERTISEMENT_ID = "advertisement";

    private static final String ADVERT_SCROLLBAR_ID = "advertScrollbar";

    private static final String MOUSE_INDICATOR_ID = "mouseIndicator";

    /**
     * Smiley sprite ids and click commands are this prefix plus a "section:code" key.
     */
    private static final String SMILEY_PREFIX = "smi:";

    /**
     * Selection marker ids are this prefix plus the smiley's "section:code" key, so the key is
     * recovered with substring.
     */
    private static final String SELECTION_PREFIX = "sel:";

    private static final String FEATURE_PREFIX = "feat:";

    private static final String SECTION_PREFIX = "sec:";

    /**
     * Keys are section + ":" + code; the code is taken as everything after the first colon.
     */
    private static final String ID_SEPARATOR = ":";

    /**
     * Layer order from back to front: base controls, smileys, overlay controls, then the activator
     * on top.
     */
    static final private int Z_BASE = 1000;

    static final private int Z_SMILEY = 2000;

    static final private int Z_CONTROL = 10000;

    static final private int Z_ACTIVATOR = 15000;

    /**
     * Each grid cell is SMILEY_WIDTH + SMALL_GAP = 74 px wide and SMILEY_HEIGHT + SMALL_GAP = 46
     * px high.
     */
    private static final int SMILEY_WIDTH = 70;

    private static final int SMILEY_HEIGHT = 42;

    /**
     * Dock corners; the order matters because the toggle button cycles through them by adding 1
     * modulo 3.
     */
    private static final int DOCK_BOTTOM_RIGHT = 0;

    private static final int DOCK_TOP_RIGHT = 1;

    private static final int DOCK_TOP_LEFT = 2;

    private static final int SMALL_GAP = 4;

    /**
     * Smallest box width, also the base for column snapping and the double-click reset of a
     * resizer.
     */
    private static final int MIN_WIDTH = 326;

    /**
     * Smallest box height, also the base for row snapping and the double-click reset.
     */
    private static final int MIN_HEIGHT = 236;

    private static final int TAB_HEIGHT = 29;

    private static final int FAV_TAB_WIDTH = 64;

    private static final int TAB_START_X = 6;

    /**
     * Top of the scroll box inside the box, below the tab row.
     */
    private static final int CONTENT_TOP = 42;

    /**
     * Width kept free on the right of text and smiley rows for the content scroll bar.
     */
    private static final int SCROLL_INSET = 34;

    /**
     * Height kept free under the scroll box for the button row, status text and info text.
     */
    private static final int BOTTOM_RESERVE = 100;

    private static final int DETAIL_TOP = 38;

    private static final int DETAIL_LEFT_INSET = 12;

    private static final int DETAIL_BOTTOM_RESERVE = 92;

    private static final int STATUS_INSET = 12;

    private static final int RESIZE_HANDLE = 14;

    /**
     * A size at most this far past a whole column or row is rounded down; anything further is
     * rounded up to the next one.
     */
    private static final int SNAP_THRESHOLD = 10;

    private static final int OPTIONS_Y = 18;

    private static final int BUTTONS_Y = 26;

    private static final int HALF_BORDER = 2;

    private static final int ANIMATION_DURATION = 250;

    /**
     * Height of the activator button bar; docked at the bottom right outside a group chat, the box
     * sits this far higher.
     */
    private static final int BAR_HEIGHT = 21;

    private static final String HINT_TEXT_WITH_FEATURE = HINT_TEXT + "#Shift+Klick = Feature verwenden";

    /**
     * Image box names swapped onto star buttons in the details panel by setSmileyFavorite.
     */
    private static final String FAV_STAR_ON_BOX = "fav-star_on...loadimages_16.path_solbevan.repeat.my_3.hover";

    private static final String FAV_STAR_OFF_BOX = "fav-star_off...loadimages_16.path_solbevan.repeat.my_3.hover";

    private static final String UNDERSCORE = "_";

    private static final String TAB_IMAGE_BASE = "tab";

    /**
     * Tab names whose middle image uses another base name; such tabs show no text label and get
     * the fixed FAV_TAB_WIDTH.
     */
    private static final Map<String, String> TAB_IMAGE_OVERRIDES = new HashMap<String, String>();

    private static final String ACTIVE_STATE = "aktiv";

    private static final String INACTIVE_STATE = "inaktiv";

    private static final String INACTIVE_HOVER_STATE = "inaktiv-hover";

    private static final String LEFT_SUFFIX = "l.png";

    private static final String CENTER_SUFFIX = "c.png";

    private static final String RIGHT_SUFFIX = "r.png";

    static {
        try {
            // Only these two tab names get custom middle images; every other tab uses
            // TAB_IMAGE_BASE.
            TAB_IMAGE_OVERRIDES.put("Favs", "tab_fav-stern");
            TAB_IMAGE_OVERRIDES.put("Pres", "tab_geschenk");
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Creates every fixed sprite once and registers the listeners. Sprites are queued with
     * addSpriteDelayed and committed in batches by addAllDelayedSprites; later code finds them
     * only by id, so each id must stay unique. Settings, open state and dock side come from the
     * manager after the sprites exist, because loadSettings looks up the background box.
     */
    public SolbeVanSprite(SideBarManager manager, Channel ch, Server s, Container parent, Hashtable params) {
    	super(ch, s, parent, params, 5000);
        this.manager = manager;

        // A GroupFrameStage channel changes several sizes: no activator, no bar height subtracted,
        // and getWidth/getHeight report 0.
        isGroupChat = ch instanceof GroupFrameStage;

        TextButtonSprite.attach(s);

        Cursor FINGER_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        final Cursor GRABBING_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

        // register for manager and keyboard updates
        manager.addListener(this);
        // Modifier key presses and releases anywhere in the application reach postProcessKeyEvent,
        // so the hover text changes without moving the mouse; kill removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(this);

        super.stage.setMouseWheelHandlingSpriteFilter(new Stage.ScrollableFilter());
        super.stage.setFirstActionTargetOnly(true);
        super.stage.addImageObserver(this);

        // Sprite click commands arrive in actionPerformed, sprite additions in spriteAdded, and
        // image size reports in imageUpdate.
        super.stage.addActionListener(this);
        super.stage.addSpriteListener(this);
        super.stage.setFocusable(false);
        super.stage.setClipOffscreenSpritesEnabled(true);

        // Sprites in the activator, tab and box groups rely on these z values only inside this
        // stage; the stage's own z index comes from the superclass.
        super.stage.setZIndex(getZIndex());

        // Starting values for the stage-size comparison in updateLayout.
        lastStageWidth = super.stage.getWidth();
        lastStageHeight = super.stage.getHeight();

        // Activator sprite: the bar button that opens and closes the box; updateActivator sets its
        // images and position.
        ButtonSprite activatorSprite = new ButtonSprite(Z_ACTIVATOR, ACTIVATOR_ID, null, null, null, ACTIVATOR_ID);
        activatorSprite.setMouseCursor(FINGER_CURSOR);
        activatorSprite.setSize(37, BAR_HEIGHT);
        // Bottom-right alignment lets updateActivator place it by its lower right corner near the
        // stage's bottom edge.
        activatorSprite.setAlignmentPoint(AlignmentPoint.BOTTOM_RIGHT);
        super.stage.addSpriteDelayed(activatorSprite);
        // create groups
        super.stage.addGroup(ALL_GROUP);
        // Everything hangs below ALL_GROUP, so moving or fading that one group moves or fades the
        // whole box.
        super.stage.addGroup(TABS_GROUP, ALL_GROUP);

        // create background box behind the smileys
        BoxSprite bs = new BoxSprite(0, BOX_ID, contentWidth, contentHeight, new Color(166, 170, 205), new Color(92, 117,
                175));
        // Background box under the grid; a click on it clears the selection unless Ctrl is held.
        bs.setGroupID(ALL_GROUP);
        bs.setSize(contentWidth, contentHeight);
        // Starting step so the box has a position before the first layout.
        bs.addAnimationStep(new AnimationStep(0, 0));
        bs.setClickCommand(CLEAR_SELECTION_ID);
        super.stage.addSpriteDelayed(bs);

        // create toggle button
        ButtonSprite toggleButton = new ButtonSprite(Z_CONTROL, TOGGLE_POS_ID, null, null, null, TOGGLE_POS_ID);
        // The toggle button doubles as a drag handle: QuadrantTracker changes the dock corner
        // while it is dragged.
        toggleButton.setMouseCursor(FINGER_CURSOR);
        toggleButton.setDragCursor(GRABBING_CURSOR);
        toggleButton.setGroupID(ALL_GROUP);
        toggleButton.setSize(15, 15);
        toggleButton.setMouseEventListener(new QuadrantTracker());
        super.stage.addSpriteDelayed(toggleButton);

        // create close button
        ButtonSprite closeButton = new ButtonSprite(Z_CONTROL, CLOSE_BOX_ID, loadImage(SOLBEVAN_PICS_DIR + "close-button.png"),
                loadImage(SOLBEVAN_PICS_DIR + "close-button_hover.png"), null, CLOSE_BOX_ID);
        // Close button; actionPerformed only disposes windowFrame, and updateLayout makes it
        // visible only in an undecorated window.
        closeButton.setMouseCursor(FINGER_CURSOR);
        closeButton.setGroupID(ALL_GROUP);
        super.stage.addSpriteDelayed(closeButton);

        // create resize buttons
        ButtonSprite resizer = new ButtonSprite(Z_CONTROL + HALF_BORDER, RESIZER_ID, null, null, null, RESIZER_ID);
        // Corner resizer; updateLayout moves it to the corner opposite the dock side and sets the
        // matching diagonal cursor.
        resizer.setGroupID(ALL_GROUP);
        resizer.setSize(RESIZE_HANDLE, RESIZE_HANDLE);
        resizer.setMouseEventListener(new ResizerListener());
        super.stage.addSpriteDelayed(resizer);

        // Edge resizers; updateLayout shows only the edges that face away from the docked corner
        // and hides the others.
        ResizerSprite ls = new ResizerSprite(Z_CONTROL, RESIZER_LEFT_ID, null, null, true, RESIZER_LEFT_ID);
        ls.setGroupID(ALL_GROUP);
        ls.setMouseCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        ls.setMouseEventListener(new ResizerListener());
        super.stage.addSpriteDelayed(ls);
        ResizerSprite rts = new ResizerSprite(Z_CONTROL, RESIZER_TOP_ID, null, null, true, RESIZER_TOP_ID);
        rts.setGroupID(ALL_GROUP);
        rts.setMouseCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        rts.setMouseEventListener(new ResizerListener());
        super.stage.addSpriteDelayed(rts);
        ResizerSprite rbs = new ResizerSprite(Z_CONTROL, RESIZER_BOTTOM_ID, null, null, true, RESIZER_BOTTOM_ID);
        rbs.setGroupID(ALL_GROUP);
        rbs.setMouseCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        rbs.setMouseEventListener(new ResizerListener());
        super.stage.addSpriteDelayed(rbs);
        ResizerSprite rrs = new ResizerSprite(Z_CONTROL, RESIZER_RIGHT_ID, null, null, true, RESIZER_RIGHT_ID);
        rrs.setGroupID(ALL_GROUP);
        rrs.setMouseCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        rrs.setMouseEventListener(new ResizerListener());
        super.stage.addSpriteDelayed(rrs);

        // create scroll box group
        super.stage.addGroup(SCROLLBOX_GROUP, ALL_GROUP);
        // CONTENT_GROUP sits inside SCROLLBOX_GROUP; scrolling moves CONTENT_GROUP by the scroll
        // value while the scroll box stays put.
        super.stage.addGroup(CONTENT_GROUP, SCROLLBOX_GROUP).addAnimationStep(new AnimationStep(0, 0));

        // create options button
        ButtonSprite optionsButton = new ButtonSprite(Z_BASE, OPTIONS_ID, loadImage(SOLBEVAN_PICS_DIR + OPTIONS_ID + ".png"),
                loadImage(SOLBEVAN_PICS_DIR + OPTIONS_ID + "_hover.png"), null, OPTIONS_ID);
        optionsButton.setMouseCursor(FINGER_CURSOR);
        optionsButton.setGroupID(ALL_GROUP);
        super.stage.addSpriteDelayed(optionsButton);

        // create content scroll bar
        contentScrollBar.setEnabled(false);
        // The same handler is kept in contentMouseWheel so setWindow can reuse it.
        bs.setMouseEventListener(contentMouseWheel = new ContentWheelHandler(contentScrollBar, super.stage));
        contentScrollBar.addAdjustmentListener(this);
        contentScrollBar.setOpaque(true);
        // Content scroll bar sprite wrapping contentScrollBar; layoutContent sizes it and hides it
        // when nothing overflows.
        ScrollbarSprite contentScroll = new ScrollbarSprite(Z_CONTROL, super.stage, SCROLLBAR_ID, 20, contentHeight - BOTTOM_RESERVE,
                contentScrollBar);
        contentScroll.setHorizontal(false);
        contentScroll.setGroupID(SCROLLBOX_GROUP);
        super.stage.addSpriteDelayed(contentScroll);

        // set up small status text area below main box
        TextPanelSprite statusBar = new TextPanelSprite(Z_SMILEY, s, STATUS_BAR_ID, contentWidth, 18, false, 5, 50, true);
        // Text panels need a parent window; getParentFrame returns windowFrame when the box is
        // windowed.
        statusBar.getPanel().setParentWindow(getParentFrame());
        statusBar.setGroupID(ALL_GROUP);
        statusBar.setDragging(false);
        statusBar.setScrolling(false);
        super.stage.addSpriteDelayed(statusBar);

        // Advert text panel inside the scroll box, positioned below the smiley grid by
        // layoutAdvert.
        TextPanelSprite tp = new TextPanelSprite(Z_SMILEY, s, ADVERTISEMENT_ID, contentWidth, contentHeight, false,
                10, 100, true);
        tp.getPanel().setParentWindow(getParentFrame());
        tp.setGroupID(SCROLLBOX_GROUP);
        // Keeps the advert at its first line instead of jumping to the end after printing.
        tp.getPanel().setBottomFollowingEnabled(false);
        // Swallowing wheel events on the advert stops them from scrolling it; the stage's
        // scrollable filter decides where wheel events go otherwise.
        tp.setMouseEventListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // disable scrolling through mouse wheel
            }
        });
        super.stage.addSpriteDelayed(tp);

        // The advert panel's own scroll bar, shown as a separate sprite so layoutAdvert can place
        // it next to the text.
        JScrollBar scrollBar = (JScrollBar) tp.getPanel().schieber.getComponent();
        ScrollbarSprite scroll = new ScrollbarSprite(Z_CONTROL, super.stage, ADVERT_SCROLLBAR_ID, 20, 20, scrollBar);
        scroll.setGroupID(SCROLLBOX_GROUP);
        // A change of this scroll bar's block increment re-runs layoutAdvert, which reads the
        // bar's maximum to decide whether the bar is shown.
        scrollBar.addPropertyChangeListener("blockIncrement", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (open) {
                    layoutAdvert();
                }
            }
        });
        super.stage.addSpriteDelayed(scroll);

        // Hint text at the bottom right; it shows for 5000 ms and fades over 1000 ms, and
        // setInfoTextVisible moves it.
        InfoTextSprite its = new InfoTextSprite(INFO_TEXT_ID, Z_SMILEY, HINT_TEXT, null, 12, 0, Color.BLACK, null, 500, 0);
        its.setPadding(4);
        its.setDisplayTime(5000);
        its.setFadeTime(1000);
        its.setMaxLines(3);
        its.setGroupID(ALL_GROUP);
        // Added at once rather than queued, since the next call fetches it by id from the stage.
        super.stage.addSprite(its);
        setInfoTextVisible(true);

        // Details text, sized later by updateDetailLayout; its width leaves room for its scroll
        // bar.
        TextPanelSprite detailText = new TextPanelSprite(Z_CONTROL, s, DETAILS_ID, contentWidth - SCROLL_INSET, contentHeight
                - BOTTOM_RESERVE, false, 20, 200, true);
        detailText.setGroupID(ALL_GROUP);
        // required for images
        TextPanel detailPanel = detailText.getPanel();
        detailPanel.inhalt.setRepaintComponent(super.stage.getRepaintComponent());
        detailPanel.setBottomFollowingEnabled(false);
        detailPanel.setParentWindow(getParentFrame());
        // Swallows wheel events so the details text does not scroll by wheel.
        detailText.setMouseEventListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // disable scrolling through mouse wheel
            }
        });
        super.stage.addSpriteDelayed(detailText);

        // The details panel's scroll bar; its block increment changes trigger updateDetailLayout,
        // which uses its maximum to show or hide it.
        Component bar2 = detailText.getPanel().schieber.getComponent();
        bar2.addPropertyChangeListener("blockIncrement", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (open) {
                    updateDetailLayout();
                }
            }
        });
        // Sprite for the details scroll bar, shown by updateDetailLayout only when the details
        // text is taller than the view.
        ScrollbarSprite scroll2 = new ScrollbarSprite(Z_CONTROL, super.stage, DETAIL_SCROLLBAR_ID, 20, 20, bar2);
        scroll2.setGroupID(ALL_GROUP);
        super.stage.addSpriteDelayed(scroll2);

        // Close button of the details view, sitting 10 layers above other controls so it stays
        // above the details box.
        ButtonSprite detailsCloseButton = new ButtonSprite(Z_CONTROL + 10, DETAILS_CLOSE_ID, loadImage(SOLBEVAN_PICS_DIR
                + "close-button.png"), loadImage(SOLBEVAN_PICS_DIR + "close-button_hover.png"), null, DETAILS_CLOSE_ID);
        detailsCloseButton.setGroupID(ALL_GROUP);
        detailsCloseButton.setMouseCursor(FINGER_CURSOR);
        super.stage.addSpriteDelayed(detailsCloseButton);

        // create background box of the details view
        BoxSprite db = new BoxSprite(Z_SMILEY, DETAIL_BOX_ID, contentWidth, contentHeight, ImageBox.getInstance("detail-box.repeat",
                511, "solbevan"));
        // Framed box drawn behind the details text.
        db.setGroupID(ALL_GROUP);
        super.stage.addSpriteDelayed(db);

        // Indicator drawn next to the pointer while a smiley is dragged over a tab; it has no
        // click command.
        ButtonSprite movingHand = new ButtonSprite(Z_CONTROL + 10, MOUSE_INDICATOR_ID, null, null, null, null);
        movingHand.setMouseCursor(FINGER_CURSOR);
        movingHand.setSize(24, 24);
        super.stage.addSpriteDelayed(movingHand);

        // Commits all queued sprites; everything above is reachable by id only after this.
        super.stage.addAllDelayedSprites();

        // Extra sprite with the load indicator image, placed 10000 px above the origin and
        // committed in its own batch.
        ButtonSprite loadIndicator = new ButtonSprite(0, loadImage(LOAD_INDICATOR_PATH), null, null, null);
        loadIndicator.setGroupID(ALL_GROUP);
        loadIndicator.addAnimationStep(new AnimationStep(0, -10000));
        super.stage.addSpriteDelayed(loadIndicator);

        super.stage.addAllDelayedSprites();

        // If tabs are already loaded, reload later skips the open-on-load step.
        initialized = manager.isTabsLoaded();

        // Needs BOX_ID on the stage, so it runs after the batches above.
        loadSettings();

        dockSide = manager.getBoxPosition();

        open = manager.isOpenOnLoad();

        manager.getTabNames();

        // Vote box and auction changes reach propertyChange; kill removes both registrations.
        GroupChat.propertySupport.addPropertyChangeListener("VOTEBOX", this);
        GroupChat.propertySupport.addPropertyChangeListener("AUCTION_ENABLED", this);

        // First call creates the buttons group and its layout.
        buildButtons();

        if (ch instanceof GroupFrameStage) {
            ((GroupFrameStage) ch).addSolbeVanButton();
        }
    }

	/**
	 * Rebuilds the action button row. The first call creates the group with a MultiLayout stored
	 * in the group's user data; later calls fetch that layout, remove the group's sprites and
	 * empty the layout before adding new buttons. Each text button gets the id "button:" plus a
	 * running number and the command "button:" plus its label, which actionPerformed matches by
	 * label. The auction button appears first and only while ctos.isAuctionEnabled() returns true.
	 */
	private final void buildButtons() {
        MultiLayout layout;
        Sprite group = super.stage.getSprite(BUTTONS_GROUP);
        if (group == null) {
            group = super.stage.addGroup(BUTTONS_GROUP, ALL_GROUP);
            group.setSize(MIN_WIDTH, BUTTONS_Y);
            layout = new MultiLayout(MIN_WIDTH, BUTTONS_Y);
            group.addComponentListener(layout);
            group.setUserData("layoutManager", layout);
        } else {
            layout = (MultiLayout) group.getUserData("layoutManager");
        }
        // Removes the old buttons before layout.removeAll, so no stale sprite stays on the stage
        // after an auction toggle.
        super.stage.removeSpritesOfGroupRecursive(BUTTONS_GROUP);

        layout.removeAll();

        // Half of SMALL_GAP, 2 px, passed to each text button.
        int margin = SMALL_GAP / 2;

        Cursor FINGER_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        List<String> buttonLabels = new ArrayList<String>();
        if (ctos.isAuctionEnabled()) {
            buttonLabels.add("Tauschbörse");
        }
        buttonLabels.add("Tauschen");
        buttonLabels.add("Verleihen");
        buttonLabels.add("Liste");

        int cnt = 0;
        for (String mycaption : buttonLabels) {
            TextButtonSprite b = new TextButtonSprite(Z_BASE, "button:" + (++cnt), "../solbevan/blue-bn", "../solbevan/blue-bn_hover",
                    26, margin, mycaption, 12, Color.WHITE, null, "button:" + mycaption);
            b.setGroupID(BUTTONS_GROUP);
            super.stage.addSprite(b);
            // Buttons are laid out left to right at their preferred sizes.
            layout.add(b, new Object[] { Orientation.Horizontal, "RELATIVE", "FIX_PREFERRED_SIZE" });
        }

        // create favorite button
        ButtonSprite favoriteButton = new ButtonSprite(Z_BASE, FAVORITE_ID, null, null, null, FAVORITE_ID);
        favoriteButton.setGroupID(BUTTONS_GROUP);
        favoriteButton.setMouseCursor(FINGER_CURSOR);
        favoriteButton.setPreferredSize(24, 24);
        super.stage.addSprite(favoriteButton);
        layout.add(favoriteButton, new Object[] { Orientation.Horizontal, "RELATIVE", "FIX_PREFERRED_SIZE" });
        // Lays out before updateFavoriteButton, which decides from the selection whether the star
        // button is visible.
        layout.doLayout();
        updateFavoriteButton();
    }

    /**
     * Rebuilds all tab sprites from the manager's tab names. A null list marks tabs as not ready
     * and leaves the old sprites in place; otherwise the old tab group sprites are removed and a
     * tab, the "..." expander and the tab line are created. The shown tab falls back to the first
     * name when the old one disappeared, and its content is loaded unless the details view is
     * open.
     */
    private final void loadTabs() {
        tabNames = manager.getTabNames();
        // Null means the manager has no tab list yet; tabsReady stays false so updateLayout or
        // showTab try again later.
        if (tabNames == null) {
            tabsReady = false;
            return;
        }

        // An empty list keeps selectedTab as it was; loadTab then gets that old name.
        if (!tabNames.contains(selectedTab) && !tabNames.isEmpty()) {
            selectedTab = tabNames.get(0);
        }

        // Old tabs, expander and tab line are all in TABS_GROUP, so one call clears them.
        super.stage.removeSpritesOfGroup(TABS_GROUP);
        final Color c = Color.BLUE;

        List<TabSprite> tabSprites2 = new ArrayList<TabSprite>();
        Cursor FINGER_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        // create tabs
        for (String tabName : tabNames) {
            KImage[] images = createTabImages(tabName, INACTIVE_STATE);
            KImage[] activeImages = createTabImages(tabName, ACTIVE_STATE);
            KImage[] hoverImages = createTabImages(tabName, INACTIVE_HOVER_STATE);

            // Selection compares case-insensitively, while selectTab later compares exact ids.
            boolean selected = tabName.equalsIgnoreCase(selectedTab);
            // Tabs with an override image show an empty label and use FAV_TAB_WIDTH; the others
            // show manager.getAlias(tabName).
            final boolean customImage = TAB_IMAGE_OVERRIDES.containsKey(tabName);
            TabSprite ts = new TabSprite(Z_BASE, TAB_PREFIX + tabName, customImage ? "" : manager.getAlias(tabName), TAB_HEIGHT,
                    11, selected, 30, c, null, images, activeImages, hoverImages, tabName);
            ts.setHoverCursor(FINGER_CURSOR);
            ts.setGroupID(TABS_GROUP);
            ts.setRemovable(true);
            ts.setSelected(selected);
            if (customImage) {
                ts.setSize(FAV_TAB_WIDTH, -1);
            }
            ts.setScale(.5);
            ts.setTextColor(c);
            // windowDragListener is null unless the box sits in an undecorated window.
            ts.setMouseEventListener(windowDragListener);
            super.stage.addSprite(ts);
            tabSprites2.add(ts);
        }

        // Expander tab shown in place of the first hidden tab; both its id and a "tab:..." command
        // lead to expandTabs in actionPerformed.
        String x = "...";
        KImage[] images = createTabImages(x, INACTIVE_STATE);
        KImage[] activeImages = createTabImages(x, ACTIVE_STATE);
        KImage[] hoverImages = createTabImages(x, INACTIVE_HOVER_STATE);

        TabSprite cts = new TabSprite(Z_BASE, TAB_EXPANDER_ID, x, TAB_HEIGHT, 11, false, 40, c, null, images, activeImages,
                hoverImages, x);
        cts.setHoverCursor(FINGER_CURSOR);
        cts.setGroupID(TABS_GROUP);
        cts.setRemovable(true);
        cts.setSize(30, -1);
        cts.setScale(.5);
        cts.setTextColor(c);
        cts.setMouseEventListener(windowDragListener);
        super.stage.addSprite(cts);

        KImage line = loadImage(SOLBEVAN_PICS_DIR + "tab-linie.png");

        // Line drawn to the right of the tabs; updateLayout stretches it over the remaining width.
        LineSprite divider = new LineSprite(Z_BASE, TAB_LINE_ID, new KImage[] { line, line, line }, 0, TAB_HEIGHT);
        divider.setGroupID(TABS_GROUP);
        super.stage.addSprite(divider);

        // Published only after all sprites exist, so layout code never sees a half-built list.
        tabSprites = tabSprites2;

        // Forces the next updateLayout to place the new tabs even if the box size is unchanged.
        layoutSignature = 0;
        tabsBuilt = true;
        // An empty tab list leaves tabsReady false, so loading is tried again on the next open
        // layout.
        tabsReady = !tabNames.isEmpty();
        // While details are shown, the grid stays empty; closing details reloads the tab.
        if (!detailsVisible) {
            loadTab(selectedTab);
        }
    }

    /**
     * resetSignature true forces a full relayout; false only relays out when size, dock or stage
     * changed.
     */
    private final void refreshLayout(boolean resetSignature) {
        if (resetSignature) {
            layoutSignature = 0;
        }
        updateLayout(contentWidth, contentHeight);
    }

    /**
     * Snaps the requested size and applies it to the whole box. Width is rounded to whole columns
     * from MIN_WIDTH and height to whole rows from MIN_HEIGHT, both are shrunk to fit the stage
     * when docked, and neither drops below the minimum. The full reposition only runs when the
     * signature of size, dock side and stage size differs from the last one, so repeated calls are
     * cheap. It is synchronized, and calls itself again through refreshLayout on a vote box
     * overlap, which Java's reentrant locks allow on the same thread.
     */
    private final synchronized void updateLayout(int width, int height) {
        boolean floating = isWindowed();
        boolean undecl = false;

        // In a separate window the frame decides the size: the box is always open, uses the stage
        // size, skips snapping, and docks top left when undecorated.
        if (floating) {
            undecl = windowFrame.isUndecorated();
            open = true;
            dockSide = undecl ? DOCK_TOP_LEFT : DOCK_BOTTOM_RIGHT;
            closeOnSmileyClick = false;
            clickEffectEnabled = false;
            animateResize = false;
            width = super.stage.getWidth();
            height = super.stage.getHeight();
            snapToGrid = false;
            alternateBackground = false;
        }

        // Read before lastDockSide is updated so a corner change shows the info text again at the
        // end.
        boolean dockChanged = lastDockSide != dockSide;

        lastDockSide = dockSide;

        int diff;

        // fit width to whole smiley columns
        if (snapToGrid) {
            // Example: width 370 gives (370 - 326) % 74 = 44, above 10, so diff becomes -30 and
            // width 400; width 335 gives 9 and rounds down to 326. A width below 326 gives a
            // negative remainder that is added back.
            diff = (width - initialWidth) % (SMILEY_WIDTH + SMALL_GAP);
            if (diff > SNAP_THRESHOLD) {
                diff -= SMILEY_WIDTH + SMALL_GAP;
            }

            width -= diff;
        }

        // Docked, whole columns are removed until the box fits the stage width; the minimum below
        // can still exceed a narrow stage.
        while (!floating && width > super.stage.getWidth()) {
            width -= SMILEY_WIDTH + SMALL_GAP;
        }

        if (width < initialWidth) {
            width = initialWidth;
        }

        // fit height to whole smiley rows
        if (snapToGrid) {
            // Example: height 300 gives (300 - 236) % 46 = 18, above 10, so diff is -28 and height
            // 328; height 290 gives 8 and rounds down to 282.
            diff = (height - MIN_HEIGHT) % (SMILEY_HEIGHT + SMALL_GAP);
            if (diff > SNAP_THRESHOLD) {
                diff -= SMILEY_HEIGHT + SMALL_GAP;
            }

            height -= diff;
        }

        // Outside group chats the activator bar occupies BAR_HEIGHT at the bottom, so the box may
        // use less height.
        int maxHeight = super.stage.getHeight() - (isGroupChat ? 0 : BAR_HEIGHT);

        while (!floating && height > maxHeight) {
            height -= SMILEY_HEIGHT + SMALL_GAP;
        }

        if (height < MIN_HEIGHT) {
            height = MIN_HEIGHT;
        }

        int oldStageWidth = super.stage.getWidth();
        int oldStageHeight = super.stage.getHeight();
        // A change of box size or stage size since the last call means content and details must be
        // relaid out at the end.
        boolean layoutChanged = contentWidth != width || contentHeight != height || oldStageWidth != lastStageWidth
                || oldStageHeight != lastStageHeight;
        contentWidth = width;
        contentHeight = height;
        lastStageWidth = oldStageWidth;
        lastStageHeight = oldStageHeight;
        // Keeps the window's inner size equal to the snapped box size.
        if (windowFrame != null) {
            GroupChat.setInnerSize(windowFrame, this.contentWidth, contentHeight);
        }

        // The vote box is checked for overlap only when docked; in a window vb stays null.
        VoteBox vb = null;
        final Channel ch = getChannel();
        if (!floating && ch != null) {
            vb = ch.getVoteBox();
        }

        int ww = super.stage.getWidth();
        int wh = super.stage.getHeight();
        // Example: 400 + 282 + 0 + 800 + 600 = 2082; the same values give the same sum and skip
        // the layout below.
        int signature = contentWidth + contentHeight + dockSide + ww + wh;
        // if not changed, cancel
        if (layoutSignature != signature) {
            layoutSignature = signature;

            // Runs on every full layout, because the activator image depends on open and its place
            // on the stage size.
            updateActivator();

            // ALL_GROUP may be missing during construction; nothing can be positioned then.
            Sprite sprite = super.stage.getSprite(ALL_GROUP);
            if (sprite == null) {
                return;
            }

            AnimationStep cur = sprite.getCurrentAnimationStep();
            Point offset = getDockOffset();
            // The first layout gives the group an immediate starting step at the dock offset, so
            // later animations have a point to start from.
            if (cur == null) {
                sprite.addAnimationStep(new AnimationStep(0, offset.x, offset.y, 0));
            }
            sprite.cancelAnimationSteps();
            // Closed: the group moves to its offset with a final value of 0, the same
            // four-argument form used to hide the activator, and the vote box is shown again.
            if (!open) {
                sprite.addAnimationStep(new AnimationStep(animateMove ? ANIMATION_DURATION : 0, offset.x, offset.y, 0));
                if (vb != null) {
                    vb.setVisible(true);
                }
            } else {
                // A real size change moves the group at once; otherwise, as after a dock change,
                // it animates when animateResize is on.
                if (layoutChanged) {
                    sprite.addAnimationStep(new AnimationStep(offset.x, offset.y));
                } else {
                    sprite.addAnimationStep(new AnimationStep(animateResize ? ANIMATION_DURATION : 0, offset.x, offset.y));
                }
                Sprite tabsGroup = super.stage.getSprite(TABS_GROUP);
                // Tabs sit 14 px into the box relative to ALL_GROUP.
                tabsGroup.addAnimationStep(new AnimationStep(0, 14));
                // Tabs are built lazily the first time the box opens with a tab list available.
                if (!tabsReady) {
                    loadTabs();
                }
                // update size and position of boxes and decoration elements
                BoxSprite bs = (BoxSprite) super.stage.getSprite(BOX_ID);
                // Refreshes the background in case settings changed the chosen image.
                bs.setBackground(getBackgroundBox());
                bs.setSize(contentWidth, contentHeight);
                bs.addAnimationStep(new AnimationStep(contentWidth / 2, contentHeight / 2));

                ButtonSprite closeButton = (ButtonSprite) super.stage.getSprite(CLOSE_BOX_ID);
                // Top right corner, 7 px in and 6 px down; the last value is 255 only for an
                // undecorated window and 0 otherwise.
                closeButton.addAnimationStep(new AnimationStep(0, contentWidth - closeButton.getWidth() / 2 - 7, closeButton.getHeight()
                        / 2 + 6, floating && undecl ? 255 : 0));

                ButtonSprite toggleButton = (ButtonSprite) super.stage.getSprite(TOGGLE_POS_ID);
                // Image names carry the dock side, for example "togglePos1.png" when docked top
                // right.
                toggleButton.setImage(loadImage(SOLBEVAN_PICS_DIR + TOGGLE_POS_ID + dockSide + ".png"));
                toggleButton.setHoverImage(loadImage(SOLBEVAN_PICS_DIR + TOGGLE_POS_ID + dockSide + "_hover.png"));
                // The last value is 0 in a window and 255 when docked, matching whether dock
                // corners make sense.
                toggleButton.addAnimationStep(new AnimationStep(0, contentWidth - toggleButton.getWidth() / 2 - 5, toggleButton.getHeight() / 2 + 5,
                        floating ? 0 : 255));
                ButtonSprite resizer = (ButtonSprite) super.stage.getSprite(RESIZER_ID);
                ResizerSprite resizerLeft = (ResizerSprite) super.stage.getSprite(RESIZER_LEFT_ID);
                ResizerSprite resizerTop = (ResizerSprite) super.stage.getSprite(RESIZER_TOP_ID);
                ResizerSprite resizerBottom = (ResizerSprite) super.stage.getSprite(RESIZER_BOTTOM_ID);
                ResizerSprite resizerRight = (ResizerSprite) super.stage.getSprite(RESIZER_RIGHT_ID);
                // A decorated window is resized by its frame, so all resizer sprites are hidden
                // except the right edge, which is left as it was.
                if (floating && !undecl) {
                    resizer.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    resizerLeft.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    resizerTop.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    resizerBottom.addAnimationStep(new DelayedMoveStep(0, 0, false));
                } else {
                    resizer.setImage(loadImage(SOLBEVAN_PICS_DIR + RESIZER_ID + dockSide + ".png"));
                    resizer.setHoverImage(loadImage(SOLBEVAN_PICS_DIR + RESIZER_ID + dockSide + "_hover.png"));
                    int oX = 0, oY = 0;
                    int r = 1;
                    int eX = 0;
                    int eY = 0;
                    // The corner handle goes to the corner opposite the dock: with width 400 and
                    // height 282 docked top left it sits at (399, 281), aligned by its bottom
                    // right; eX and eY stay 0.
                    if (dockSide == DOCK_BOTTOM_RIGHT) {
                        oX = r;
                        oY = r;
                        resizer.setMouseCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                        resizer.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                    } else if (dockSide == DOCK_TOP_RIGHT) {
                        oX = r;
                        oY = contentHeight - r - eY;
                        resizer.setMouseCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                        resizer.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
                    } else if (dockSide == DOCK_TOP_LEFT) {
                        oX = contentWidth - r - eX;
                        oY = contentHeight - r - eY;
                        resizer.setMouseCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                        resizer.setAlignmentPoint(AlignmentPoint.BOTTOM_RIGHT);
                    }
                    resizer.addAnimationStep(new AnimationStep(oX, oY));

                    // Edge handles are shown only on edges that are free to move: bottom when
                    // docked at the top, left when docked right, top when docked bottom right,
                    // right when docked top left.
                    if (dockSide == DOCK_TOP_LEFT || dockSide == DOCK_TOP_RIGHT) {
                        resizerBottom.setSize(contentWidth, 5);
                        resizerBottom.addAnimationStep(new AnimationStep(contentWidth / 2, contentHeight - HALF_BORDER));
                    } else {
                        resizerBottom.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    }

                    if (dockSide == DOCK_BOTTOM_RIGHT || dockSide == DOCK_TOP_RIGHT) {
                        resizerLeft.setSize(5, contentHeight);
                        resizerLeft.addAnimationStep(new AnimationStep(HALF_BORDER, contentHeight / 2));
                    } else {
                        resizerLeft.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    }

                    if (dockSide == DOCK_BOTTOM_RIGHT) {
                        resizerTop.setSize(contentWidth, 5);
                        resizerTop.addAnimationStep(new AnimationStep(contentWidth / 2, HALF_BORDER));
                    } else {
                        resizerTop.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    }

                    if (dockSide == DOCK_TOP_LEFT) {
                        resizerRight.setSize(5, contentHeight);
                        resizerRight.addAnimationStep(new AnimationStep(contentWidth - HALF_BORDER, contentHeight / 2));
                    } else {
                        resizerRight.addAnimationStep(new DelayedMoveStep(0, 0, false));
                    }

                    // The first overlap with the vote box closes the box and reruns the layout; a
                    // later overlap, after the user reopens it, hides the vote box instead, and a
                    // layout without a vote box clears the flag.
                    if (vb != null) {
                        Rectangle cr = new Rectangle(offset.x, offset.y, contentWidth, contentHeight);
                        Rectangle vr = new Rectangle(vb.getX(), vb.getY(), vb.getWidth(), vb.getHeight());
                        if (cr.intersects(vr)) {
                            if (overlapHandled == false) {
                                open = false;
                                overlapHandled = true;
                                sprite.cancelAnimationSteps();
                                sprite.addAnimationStep(new AnimationStep(0, offset.x, offset.y, 0));
                                refreshLayout(true);
                                return;
                            } else {
                                vb.setVisible(false);
                            }
                        } else {
                            vb.setVisible(true);
                        }
                    } else {
                        overlapHandled = false;
                    }
                }

                // update tab size and position
                int tabLeft = TAB_START_X;
                // x accumulates the width of placed tabs so the expander, tab line and options
                // button can follow them.
                int tabTop = 3;
                int x = 0;
                if (!tabSprites.isEmpty()) {
                    List<TabSprite> visibleTabs = new ArrayList<TabSprite>(tabSprites);
                    boolean removedTabs = false;
                    // drop tabs from the end until the remaining ones fit into the box
                    while (true) {
                        // Example: box 326 docked with four 100 px tabs: after the third tab 300 +
                        // 40 + 10 > 326, so the last unselected tab is dropped; then 300 + 40 + 30
                        // + 10 fails again and another is dropped; two tabs with 200 + 80 fit. If
                        // no tab can be dropped, ok stays true and the tabs overflow.
                        boolean ok = true;
                        int sum = 0;
                        fit: for (int i = 0; i < visibleTabs.size(); i++) {
                            sum += visibleTabs.get(i).getWidth();
                            // Room needed besides the tabs: 40 px for the options button, 30 px
                            // for the expander once tabs were dropped, and 10 px when docked. The
                            // inner loop drops the last tab that is not selected and is not the
                            // "Pres" tab; index 0 is never dropped.
                            if (sum + 40 + (removedTabs ? 30 : 0) + (floating ? 0 : 10) > contentWidth) {
                                for (int y = visibleTabs.size() - 1; y > 0; y--) {
                                    TabSprite ts = visibleTabs.get(y);
                                    if (!ts.isSelected() && !"tab:Pres".equals(ts.getID())) {
                                        visibleTabs.remove(y);
                                        removedTabs = true;
                                        ok = false;
                                        break fit;
                                    }
                                }
                            }
                        }
                        // Tabs are placed in original order; every hidden tab gets a zero step,
                        // and the expander takes the place of the first hidden one.
                        if (ok) {
                            boolean added = false;
                            for (int i = 0; i < tabSprites.size(); i++) {
                                TabSprite tab = tabSprites.get(i);
                                if (visibleTabs.contains(tab)) {
                                    tab.addAnimationStep(new AnimationStep(tabLeft + x + tab.getWidth() / 2, tabTop));
                                    x += tab.getWidth();
                                } else {
                                    // Same four-argument zero step that updateActivator uses when
                                    // the activator is not shown.
                                    tab.addAnimationStep(new AnimationStep(0, 0, 0, 0));
                                    if (!added) {
                                        added = true;
                                        TabSprite expander = (TabSprite) super.stage.getSprite(TAB_EXPANDER_ID);
                                        expander.addAnimationStep(new AnimationStep(tabLeft + x + expander.getWidth() / 2, tabTop));
                                        x += expander.getWidth();
                                    }
                                }
                            }
                            // With every tab visible the expander is hidden.
                            if (!added) {
                                ((TabSprite) super.stage.getSprite(TAB_EXPANDER_ID)).addAnimationStep(new DelayedMoveStep(0, 0, false));
                            }
                            break;
                        }
                    }
                }
                // The tab line only exists after loadTabs, so early layouts stop here before
                // placing controls that follow it.
                LineSprite tabLine = (LineSprite) super.stage.getSprite(TAB_LINE_ID);
                if (tabLine == null) {
                    // might be null while initializing
                    return;
                }
                // Stretches the line from the last tab to 10 px before the right edge.
                tabLine.setSize(contentWidth - x - 10, -1);
                tabLine.addAnimationStep(new AnimationStep(tabLeft + x + tabLine.getWidth() / 2, tabTop));

                // update options position
                super.stage.getSprite(OPTIONS_ID).addAnimationStep(new AnimationStep(x + 20, OPTIONS_Y));

                // update buttons position
                super.stage.getSprite(BUTTONS_GROUP).addAnimationStep(new AnimationStep(4, contentHeight - 50));

                // update status text; shifted to the right when docked top right
                TextPanelSprite statusText = (TextPanelSprite) super.stage.getSprite(STATUS_BAR_ID);
                // When docked top right, the resize corner sits at the bottom left, so the status
                // text starts 12 px in instead of 4.
                int adx = dockSide == DOCK_TOP_RIGHT ? STATUS_INSET : SMALL_GAP;

                // Status text fills the bottom row 10 px above the box bottom, starting adx px in.
                statusText.setSize(contentWidth - adx, 18);
                statusText.addAnimationStep(new AnimationStep(statusText.getWidth() / 2 + adx, contentHeight - 10));
                // Shows the hint again whenever the box was resized or moved to another corner.
                if (layoutChanged || dockChanged) {
                    setInfoTextVisible(true);
                }
                // Only real size changes relay the grid and details; contentMoveDuration is 80 ms.
                if (layoutChanged) {
                    updateDetailLayout();
                    layoutContent(contentMoveDuration);
                }
            }
        }
    }

	/**
	 * Sets the activator image for the open state and places it at the bottom right of the stage,
	 * shifted left by the channel button offset. In a window or group chat it gets the zero step
	 * that hides it.
	 */
	private final void updateActivator() {
        try {
            ButtonSprite butt = (ButtonSprite) super.stage.getSprite(ACTIVATOR_ID);
            if (!isWindowed() && !isGroupChat) {
                butt.setImage(loadImage(open ? SOLBEVAN_PICS_DIR + "sb_button_open.gif" : SOLBEVAN_PICS_DIR + "sb_button_closed.gif"));
                butt.setHoverImage(loadImage(open ? SOLBEVAN_PICS_DIR + "sb_button_open-hover.gif"
                        : SOLBEVAN_PICS_DIR + "sb_button_closed-hover.gif"));
                channelButtonOffset = computeActivatorOffset();
                butt.addAnimationStep(new AnimationStep(super.stage.getWidth() - HALF_BORDER - channelButtonOffset,
                        super.stage.getHeight() - 1));
            } else {
                butt.addAnimationStep(new AnimationStep(0, 0, 0, 0));
            }
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Computes the channel button offset for the activator.
     */
    private final int computeActivatorOffset() {
        try {
            // Outside a TextPanel display there are no channel buttons to avoid, so the offset is
            // 0.
            return super.display instanceof TextPanel ? ctos.getChannelButtonManager().getChannelButtonOffset(getClientLevel(),
                    Orientation.Horizontal, (TextPanel) super.display) : 0;
        } catch (TextPanelSolbeVanSpriteException e) {
            return 0;
        }
    }

    /**
     * Widens the box so every tab fits. In a window the width is the tab total plus 40 and the
     * frame is resized; docked, the total plus 50 is rounded up to the next column. Example: tabs
     * of 300 px give 350, (350 - 326) % 74 = 24, so 350 + 50 = 400 is requested; a width already
     * on a column boundary still gains a full 74 px.
     */
    public void expandTabs() {
        try {
            int w = 0;
            for (int i = 0; i < tabSprites.size(); i++) {
                w += tabSprites.get(i).getWidth();
            }
            if (isWindowed()) {
                int width = w + 40;
                contentWidth = width;
                refreshLayout(true);
                GroupChat.setInnerSize(windowFrame, width, contentHeight);
            } else {
                int width = w + 50;
                // round up to whole smiley columns
                updateLayout(width + (SMILEY_WIDTH + SMALL_GAP - (width - initialWidth) % (SMILEY_WIDTH + SMALL_GAP)), contentHeight);
            }
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

	/**
	 * Both choices use 511 and "solbevan" as the other ImageBox arguments; only the image name
	 * differs.
	 */
	private final ImageBox getBackgroundBox() {
        return ImageBox.getInstance(alternateBackground ? "solbevan_bg-box.repeat" : "solbevan_bg-box2.repeat", 511,
                "solbevan");
    }

    /**
     * Shows or hides the hint sprite. When shown while it sits at opacity 0, it first waits 200
     * ms; it is then placed 8 px from the right edge, 16 px when docked top left, and 10 px above
     * the bottom.
     */
    private final void setInfoTextVisible(boolean b) {
        InfoTextSprite its = (InfoTextSprite) super.stage.getSprite(INFO_TEXT_ID);
        its.cancelAnimationSteps();
        if (b) {
            AnimationStep as = its.getCurrentAnimationStep();
            if (as != null && as.opacity == 0) {
                its.addAnimationStep(new DelayedMoveStep(200, 0, false));
            }
            its.addAnimationStep(new AnimationStep(0, contentWidth - its.getWidth() / 2 - 8
                    - (dockSide == DOCK_TOP_LEFT ? 8 : 0), contentHeight - 10));
        } else {
            its.addAnimationStep(new DelayedMoveStep(0, 0, false));
        }
    }

    /**
     * Top-left position of the box on the stage for the dock side. Example: stage 800 x 600 and
     * box 400 x 282 docked bottom right gives (400, 318), lifted to 297 when the activator bar
     * applies; top right gives (400, 0) and top left (0, 0).
     */
    private final Point getDockOffset() {
        int x = 0, y = 0;
        if (dockSide == DOCK_BOTTOM_RIGHT) {
            x = super.stage.getWidth() - contentWidth;
            y = super.stage.getHeight() - contentHeight;
            if (!isWindowed()) {
                // Outside group chats the bar always applies; inside one, only a LayoutItem sprite
                // with positive height in the channel's text panel shifts the box up.
                boolean shift = !isGroupChat;
                // in group chats, leave room only if a layout item is shown in the text panel
                scan: if (!shift) {
                    for (Object object : getChannel().getTextPanel().getSprites()) {
                        ITextPanelSprite s = (ITextPanelSprite) object;
                        if (s instanceof LayoutItem && s.getHeight() > 0) {
                            shift = true;
                            break scan;
                        }
                    }
                }

                if (shift) {
                    y -= BAR_HEIGHT;
                }
            }
        } else if (dockSide == DOCK_TOP_RIGHT) {
            x = super.stage.getWidth() - contentWidth;
        }

        return new Point(x, y);
    }

    /**
     * Positions every content sprite in rows of smiley cells and sets up the content scroll bar.
     * Smileys fill rows left to right and wrap when the next cell would reach the scroll bar;
     * section headers start a new row; text panels are placed at the current row and push the next
     * row below their height. It then records contentBottom, places the advert and updates the
     * favorite button.
     */
    private final void layoutContent(int moveDuration) {
        // The details view replaces the grid, and before the first tab build there is nothing to
        // place.
        if (detailsVisible || !tabsBuilt) {
            return;
        }

        if (!scrollToTopEnabled) {
            moveDuration = 0;
        }

        contentBottom = 0;

        int tmpX = 0;
        int tmpY = 0;

        List<Sprite> contentSprites2 = contentSprites;
        // Example: width 400 gives 400 / 74 = 5 columns; 12 sprites give ceil(12 / 5) = 3 rows, so
        // maxVisYPos is 138, the start height for entry animations.
        int columns = contentWidth / (SMILEY_WIDTH + SMALL_GAP);
        int maxVisYPos = (int) Math.ceil((double) contentSprites2.size() / columns) * (SMILEY_HEIGHT + SMALL_GAP);
        for (Sprite sprite : contentSprites2) {
            if (sprite instanceof TextPanelSprite) {
                TextPanelSprite ts = (TextPanelSprite) sprite;
                ts.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                ts.getPanel().setTranslutientModeEnabled(true, super.stage.isDebug());
                String id = ts.getID();
                // The single feature panel of a compact section is placed at the current y without
                // ending the row.
                if (id.startsWith(SECTION_PREFIX + FEATURE_PREFIX)) {
                    ts.setSize(contentWidth - SCROLL_INSET, -1);
                    ts.cancelAnimationSteps();
                    ts.addAnimationStep(new AnimationStep(0, 0, tmpY));
                } else if (id.startsWith(SECTION_PREFIX)) {
                    // A header after a partly filled row first moves to the next row.
                    if (tmpX > 0) {
                        tmpY += SMILEY_HEIGHT + SMALL_GAP;
                    }
                    ts.setSize(contentWidth - SCROLL_INSET, -1);
                    sprite.cancelAnimationSteps();
                    ts.addAnimationStep(new AnimationStep(0, 0, tmpY));
                } else if (id.startsWith(FEATURE_PREFIX)) {
                    // A feature text after a smiley starts where tmpX stands and takes the
                    // remaining width less 35 px.
                    ts.setSize(contentWidth - tmpX - 35, -1);
                    ts.getPanel().setTranslutientModeEnabled(true, super.stage.isDebug());
                    ts.cancelAnimationSteps();
                    ts.addAnimationStep(new AnimationStep(0, tmpX, tmpY));
                }

                // Any text panel ends the row; the next sprite starts at the left below the
                // panel's height.
                tmpX = 0;
                tmpY += ts.getHeight() + SMALL_GAP;
            } else if (sprite instanceof LineSprite) {
                LineSprite ls = (LineSprite) sprite;
                // without the scroller
                ls.setSize(contentWidth - SCROLL_INSET, -1);
                sprite.cancelAnimationSteps();
                sprite.addAnimationStep(new AnimationStep(0, sprite.getWidth() / 2, tmpY - 1));
            } else {
                // wrap
                if (tmpX + SMILEY_WIDTH + SCROLL_INSET > contentWidth) {
                    tmpX = 0;
                    tmpY += SMILEY_HEIGHT + SMALL_GAP;
                }

                sprite.cancelAnimationSteps();
                // A new sprite with entry animation first jumps above the grid and then moves to
                // its cell, so it slides in; the cell x is tmpX + 35, half a smiley width in, and
                // y is shifted down by BAR_HEIGHT.
                if (entryAnimationEnabled && sprite.getCurrentAnimationStep() == null) {
                    sprite.addAnimationStep(new AnimationStep(0, tmpX + 35, -maxVisYPos - BOTTOM_RESERVE + tmpY + BAR_HEIGHT));
                }
                // The move duration is forced to 0 when scroll-to-top is off.
                sprite.addAnimationStep(new AnimationStep(moveDuration, tmpX + 35, tmpY + BAR_HEIGHT));

                tmpX += SMILEY_WIDTH + SMALL_GAP;
            }

            // Applies the current animation speed to every animated sprite, including ones reused
            // from the previous layout.
            if (sprite instanceof AnimatedSprite) {
                AnimatedSprite as = (AnimatedSprite) sprite;
                as.setInterval(slowAnimations ? 2500L : 150L);
            }
        }

        // visHeight is the scroll box height; totalHeight adds CONTENT_TOP to the last row's y.
        int visHeight = contentHeight - BOTTOM_RESERVE;
        int totalHeight = tmpY + CONTENT_TOP;

        ScrollbarSprite scroll = (ScrollbarSprite) super.stage.getSprite(SCROLLBAR_ID);
        // Only content taller than the scroll box enables and shows the scroll bar.
        if (totalHeight > visHeight) {
            scroll.setSize(-1, visHeight);
            scroll.addAnimationStep(new AnimationStep(contentWidth - 20, visHeight / 2));

            contentScrollBar.setEnabled(true);
            // Minimum 1 rather than 0.
            contentScrollBar.setMinimum(1);

            // restore the previously scrolled-to position, if any
            if (savedScrollValue > 0) {
                // A value saved while the bar was disabled is restored once the content overflows
                // again, then forgotten.
                contentScrollBar.setValue(savedScrollValue);
            }
            savedScrollValue = 0;

            // Example: visHeight 182 and totalHeight 1000 give max(182, 274) = 274 visible and
            // maximum 1092, so the value runs up to 818 = 1000 - 182; the thumb grows with long
            // content while the scroll range stays total minus visible height.
            int visibleAmount = Math.max(visHeight, totalHeight * 50 / visHeight);

            contentScrollBar.setMaximum(totalHeight + visibleAmount - visHeight);
            contentScrollBar.setVisibleAmount(visibleAmount);
            // One wheel or arrow step scrolls one smiley row; a block step scrolls one view.
            contentScrollBar.setUnitIncrement(SMILEY_HEIGHT + SMALL_GAP);
            contentScrollBar.setBlockIncrement(visHeight);

            contentScrollBar.doLayout();
        } else {
            // Content that fits is shown from the top, keeping the old position for later.
            savedScrollValue = contentScrollBar.getValue();
            contentScrollBar.setValue(0);
            scroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
            contentScrollBar.setEnabled(false);
        }

        super.stage.getSprite(SCROLLBOX_GROUP).addAnimationStep(
                new AnimationStep(TAB_START_X, CONTENT_TOP, new Rectangle(contentWidth - SCROLL_INSET + 30, visHeight)));

        // set bottom y - the position where the advert text can start
        contentBottom = contentSprites2.isEmpty() ? 0 : tmpY + CONTENT_TOP + SMALL_GAP;

        // The advert depends on contentBottom, so it is placed only after the rows are known.
        layoutAdvert();

        updateFavoriteButton();
    }

    /**
     * Shows the advert text in the space between the content and the bottom reserve. It is shown
     * only when content leaves room and the text is not blank; text is printed again only when it
     * changed. The advert scroll bar is shown when its maximum reaches the available height and
     * then takes 20 px from the text width.
     */
    private final void layoutAdvert() {
        int top = contentHeight - BOTTOM_RESERVE;
        TextPanelSprite ts = (TextPanelSprite) super.stage.getSprite(ADVERTISEMENT_ID);
        ScrollbarSprite scroll = (ScrollbarSprite) super.stage.getSprite(ADVERT_SCROLLBAR_ID);

        // empty or no advert?
        if (contentBottom + CONTENT_TOP < top && advertText != null && !"".equals(advertText.trim())) {
            // printedAdvertText makes repeated layouts skip reprinting the same text.
            TextPanel tp = ts.getPanel();
            if (printedAdvertText == null || !printedAdvertText.equals(advertText)) {
                tp.clear(true, false);
                tp.print(advertText, false, false);
                printedAdvertText = advertText;
            }
            // adjust scroll and text size
            int width = contentWidth - SCROLL_INSET + 22;
            int scrollWidth = 20;
            // get scroll max value to determine whether we need to show the scrollbar
            if (((JScrollBar) scroll.getScrollBar()).getMaximum() >= top - contentBottom) {
                // Example: top 182 and contentBottom 100 leave 82 px; a bar maximum of 82 or more
                // shows the bar at that height and narrows the text by 20 px.
                scroll.setSize(scrollWidth, top - contentBottom);
                width -= scrollWidth;
                scroll.addAnimationStep(new AnimationStep(width + scroll.getWidth() / 2 + 2, scroll.getHeight() / 2
                        + contentBottom));
            } else {
                // hide it immediately
                scroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
            }

            // The panel fills the gap below the content, centred in it.
            ts.setSize(width, top - contentBottom);
            ts.addAnimationStep(new AnimationStep(ts.getWidth() / 2, ts.getHeight() / 2 + contentBottom));
        } else {
            // Hides both sprites and forgets the printed text so the next show prints it again.
            ts.addAnimationStep(new DelayedMoveStep(0, 0, false));

            scroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
            printedAdvertText = null;
        }
    }

    /**
     * Shows the star button while anything is selected and picks its action. on stays true only
     * while every selected entry is a favorite; error entries are skipped, so an all-error
     * selection counts as favorite. Example: two selected, one not a favorite: on is false, the
     * off-star images show and a click sends FAVORITE_ON_ID, marking both as favorites.
     */
    private final void updateFavoriteButton() {
        final ButtonSprite button = (ButtonSprite) super.stage.getSprite(FAVORITE_ID);
        // The button does not exist until buildButtons has run.
        if (button == null) {
            return;
        }

        button.cancelAnimationSteps();
        if (!selectedSmileys.isEmpty()) {
            // determine whether to star or unstar
            boolean on = true;
            for (String id : selectedSmileys) {
                SideBarEntry entry = manager.getEntry(id);
                if (entry == SideBarManager.errorEntry) {
                    continue;
                }
                on = entry.favorite;
                if (!on) {
                    break;
                }
            }

            // switch image
            button.setImage(on ? loadImage(FAV_STAR_ON_PATH) : loadImage(FAV_STAR_OFF_PATH));
            button.setHoverImage(on ? loadImage(FAV_STAR_ON_HOVER_PATH) : loadImage(FAV_STAR_OFF_HOVER_PATH));

            // change function
            button.setClickFunction(on ? FAVORITE_OFF_ID : FAVORITE_ON_ID);

            // Fades the button in over 100 ms; with no selection the same step with 0 fades it
            // out.
            button.addAnimationStep(new DelayedMoveStep(100, 255, false));
            return;
        }
        button.addAnimationStep(new DelayedMoveStep(100, 0, false));
    }

    /**
     * Set.remove returns false when the key was absent, so one call both adds and removes.
     */
    private final void toggleSelection(final String id) {
        if (!selectedSmileys.remove(id)) {
            selectedSmileys.add(id);
        }
        refreshSelection();
    }

    /**
     * Empties the selection and lets refreshSelection remove the markers and dim the smileys.
     */
    private final void clearSelection() {
        try {
            selectedSmileys.clear();
            refreshSelection();
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Brings marker sprites and smiley opacity in line with selectedSmileys. Keys whose smiley
     * sprite is gone are dropped from the selection. Each selected smiley gets full opacity and
     * one marker in its own group at layer 1990, just below the smiley's layer, so the marker
     * moves with it.
     */
    private final void refreshSelection() {
        try {
            KImage selectBox = loadImage(SOLBEVAN_PICS_DIR + "select-box.png");
            Iterator<String> it = selectedSmileys.iterator();
            while (it.hasNext()) {
                String id = it.next();

                // determine whether sprite is still present; if not, remove quietly
                AnimatedSprite as = (AnimatedSprite) super.stage.getSprite(SMILEY_PREFIX + id);
                // Present: full opacity marks it as selected, against the 128 given to every
                // smiley in loadTab.
                if (as != null) {
                    // add 'selected' marker, if not yet added
                    as.setOpacity(255);
                    // A marker already on the stage is not added twice.
                    if (super.stage.getSprite(SELECTION_PREFIX + id) == null) {
                        Sprite select = new ButtonSprite(1990, SELECTION_PREFIX + id, selectBox, null, null, null);
                        select.setGroupID(SMILEY_PREFIX + id);
                        select.addAnimationStep(new AnimationStep(0, 0));
                        selectionSprites.add(select);
                        super.stage.addSpriteDelayed(select);
                    }
                    continue;
                }
                // sprite doesn't exist (anymore), therefore don't display as selected
                it.remove();
            }

            // Commits the markers queued above before the stale ones are removed.
            super.stage.addAllDelayedSprites();

            // remove selection sprites for sprites that have been unselected in the meantime
            Iterator<Sprite> selectIt = selectionSprites.iterator();
            // Markers whose key left the selection are removed, and their smiley goes back to half
            // opacity if it still exists.
            while (selectIt.hasNext()) {
                Sprite select = selectIt.next();
                String id = select.getID().substring(SELECTION_PREFIX.length());
                if (!selectedSmileys.contains(id)) {
                    super.stage.removeSprite(select);
                    selectIt.remove();

                    AnimatedSprite as = (AnimatedSprite) super.stage.getSprite(SMILEY_PREFIX + id);
                    if (as != null) {
                        as.setOpacity(128);
                    }
                }
            }

            updateFavoriteButton();
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Handles every click command from the stage. Commands are ids or click functions of sprites:
     * controls by fixed id, tabs by "tab:" prefix, smileys by "smi:" prefix, text buttons by
     * "button:" plus label; anything else goes to the superclass. Clicks that end a drag are
     * ignored. Smiley clicks branch on modifiers: Ctrl+left selects, Shift+left inserts the
     * feature, left inserts the code, middle toggles favorite, right requests details.
     */
    @Override
	public void actionPerformed(ActionEvent ae) {
        try {
            // Modifier and mouse-button bits are read from the action event's modifiers.
            boolean ctrl = (ae.getModifiers() & ActionEvent.CTRL_MASK) != 0;
            boolean shift = (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
            boolean left = (ae.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
            boolean middle = (ae.getModifiers() & InputEvent.BUTTON2_MASK) != 0;
            boolean right = (ae.getModifiers() & InputEvent.BUTTON3_MASK) != 0;

            // ignore clicks that ended a drag
            boolean dragging = ((Sprite) ae.getSource()).isDragging();

            String command = ae.getActionCommand();
            // The source is cast to Sprite; a drag that ends over a sprite would otherwise count
            // as a click.
            if (!dragging) {
                if (TOGGLE_POS_ID.equals(command)) {
                    // Cycles 0 -> 1 -> 2 -> 0 through the three dock corners.
                    dockSide = (dockSide + 1) % 3;
                    refreshLayout(false);
                } else if (CLOSE_BOX_ID.equals(command)) {
                    if (windowFrame != null) {
                        windowFrame.dispose();
                    }
                } else if (TAB_EXPANDER_ID.equals(command)) {
                    expandTabs();
                } else if (OPTIONS_ID.equals(command)) {
                    // Ctrl+click on the options button toggles stage debug only when
                    // GuiUtil.debugMode is on; otherwise the chat command is sent.
                    if (GuiUtil.debugMode && (ae.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                        toggleDebug();
                    } else {
                        sendShowCommand();
                    }
                } else if (FAVORITE_ON_ID.equals(command)) {
                    // Star button with the off image: marks the whole selection as favorites.
                    if (!selectedSmileys.isEmpty()) {
                        setFavorites(true, selectedSmileys);
                    }
                } else if (FAVORITE_OFF_ID.equals(command)) {
                    if (!selectedSmileys.isEmpty()) {
                        setFavorites(false, selectedSmileys);
                    }
                } else if (RESIZER_ID.equals(command)) {
                    // resizing is handled by the resizer's mouse listener
                } else if (DETAILS_CLOSE_ID.equals(command)) {
                    // Reloads the tab because showDetails removed the grid's sprites.
                    hideDetails();
                    loadTab(selectedTab);
                } else if (CLEAR_SELECTION_ID.equals(command) && !ctrl) {
                    clearSelection();
                } else if (ACTIVATOR_ID.equals(command)) {
                    // Right-click opens a separate box only for a stand-alone setup; otherwise the
                    // handler is told "hide" or "show" for the state being left, then the box
                    // toggles.
                    if (right && ctos.isStandAloneSBox()) {
                        SolbeVanController.openForServer(ctos);
                    } else {
                        manager.forwardToHandler(open ? "hide" : "show");
                        open = !open;
                        refreshLayout(true);
                    }
                } else if (command.equals(TAB_PREFIX + "...")) {
                    expandTabs();
                } else if (command.startsWith(TAB_PREFIX)) {
                    if (ctrl && GuiUtil.debugMode) {
                        manager.clearTab(command.substring(TAB_PREFIX.length()));
                        selectedTab = null;
                        contentSignature = 0;
                        loadTab(command.substring(TAB_PREFIX.length()));
                    }

                    selectTab(command);
                } else if (command.startsWith(SMILEY_PREFIX)) {
                    // Example: command "smi:S:x" gives key "S:x" and id "x"; the manager is asked
                    // by key, the chat gets the id.
                    String key = command.substring(SMILEY_PREFIX.length());
                    String id = key.substring(key.indexOf(ID_SEPARATOR) + 1);
                    SideBarEntry entry = manager.getEntry(key);
                    // Debug output: prints all frames of every image segment of the smiley into
                    // the display panel.
                    if (ctrl && right && super.display instanceof TextPanel && GuiUtil.debugMode) {
                        // print all frames of the smiley's images
                        String[] segments = entry.getPathSegments();
                        StringBuilder sb = new StringBuilder();
                        sb.append("#");
                        int freezes = 0;
                        int maxHeight = 0;
                        Map<String, Boolean> animatedMap = new HashMap<String, Boolean>();
                        for (String seg : segments) {
                            if (!seg.startsWith("|")) {
                                KImage ki = loadImage(PICS_DIR + seg);

                                // freezes is the running maximum of frame counts, and each segment
                                // is marked animated when that maximum exceeds 1 at its turn.
                                freezes = Math.max(freezes, ki.getFrames());
                                maxHeight = Math.max(maxHeight, ki.getHeight(null));
                                animatedMap.put(seg, freezes > 1);
                            }
                        }
                        sb.append("  ");
                        for (String seg : segments) {
                            if (!seg.startsWith("|")) {
                                sb.append("°>");
                                sb.append(seg);
                                sb.append("<°");
                            }
                        }
                        sb.append(" = ");

                        // print freeze rows
                        maxHeight += 10;
                        for (int x = 0; x < freezes; x++) {
                            sb.append(x + 1 + ": ");
                            for (String seg : segments) {
                                if (!seg.startsWith("|")) {
                                    sb.append("°>");
                                    if (animatedMap.get(seg)) {
                                        if (!seg.contains("...")) {
                                            // Example: "a/b.gif" first becomes "a/b...gif", then
                                            // "a/b...freeze_0.gif" for row 0; the regex matches
                                            // the last dot and everything after it.
                                            seg = seg.replaceFirst("[.](?!.*[.].*)(.*)", "...$1");
                                        }
                                        seg = seg.replaceFirst("[.](?!.*[.].*)(.*)", ".freeze_" + x + ".$1");
                                    }
                                    sb.append(seg);
                                    sb.append("<°");
                                }
                            }
                            // Each frame row ends with a spacer image whose name carries
                            // maxHeight, 10 px over the tallest image.
                            sb.append("°>trans_1x1...h_" + maxHeight + ".gif<°");
                            sb.append(" ");
                        }

                        sb.append("#");
                        TextPanel tp = (TextPanel) super.display;
                        tp.print(sb.toString());
                    } else if (ctrl & left) {
                        toggleSelection(key);

                        manager.forwardToHandler("select");
                    } else if (shift && left) {
                        // add feature
                        if (entry.feature != null) {
                            // Shift+left sends the entry's feature text, when it has one, through
                            // insertText with send set.
                            insertText(" " + entry.feature, true, true, true);
                        }

                        manager.forwardToHandler("feature");
                    } else if (left) {
                        // A plain click drops the selection and pastes the code with a leading
                        // space, without sending.
                        clearSelection();

                        insertText(" " + id, false, false, false);

                        // Click effect: a copy of the smiley starts on its screen centre and moves
                        // over 700 ms to one third across and just below the stage.
                        if (clickEffectEnabled) {
                            AnimatedSprite parent = (AnimatedSprite) ae.getSource();
                            AnimatedSprite as = new AnimatedSprite(Z_CONTROL, "effectSmiley", parent.getDirectory(),
                                    parent.getRawSegments(), parent.getPathSegments(), ctos);
                            as.setSize(SMILEY_WIDTH, SMILEY_HEIGHT);
                            super.stage.addSprite(as);

                            Point2D pivot = parent.getCenterOnScreen();
                            as.addAnimationStep(new AnimationStep((int) pivot.getX(), (int) pivot.getY()));
                            as.addAnimationStep(new AnimationStep(700, super.stage.getWidth() / 3, super.stage.getHeight()
                                    + SMILEY_HEIGHT, 255, true));
                        }

                        manager.forwardToHandler("smiley");

                        // With close-on-click the box closes after each inserted smiley.
                        if (closeOnSmileyClick) {
                            open = false;
                            refreshLayout(true);
                        }
                    } else if (middle) {
                        // change favorite status
                        setFavorite(!entry.favorite, key);
                    } else if (right) {
                        // Only records the code and asks the manager; the details appear when
                        // setSmileyDetails answers with that code.
                        setDetailSmiley(id);
                    }
                } else if (command.equals("button:Tauschen")) {
                    // The trade, lend and list buttons send "/code" commands with the selected
                    // codes, or with the detail smiley while details show.
                    getChannel().sendMsg("/code trade" + buildSelectedCodes(), false, true);
                    manager.forwardToHandler("trade");
                } else if (command.equals("button:Verleihen")) {
                    getChannel().sendMsg("/code lend" + buildSelectedCodes(), false, true);
                    manager.forwardToHandler("lend");
                } else if (command.equals("button:Liste")) {
                    getChannel().sendMsg("/code ?" + buildSelectedCodes(), false, true);
                    manager.forwardToHandler("overview");
                } else if (command.equals("button:Tauschbörse")) {
                    String codes = buildSelectedCodes();
                    // show a single selected smiley directly
                    if (!detailsVisible && codes.lastIndexOf(' ') == 0) {
                        ctos.sendWithAppletCommands("/tb-show sid~sbox:" + codes, null);
                    } else {
                        ctos.sendWithAppletCommands("/tb sid~sbox", null);
                    }

                    manager.forwardToHandler("tauschbörse");
                } else {
                    super.actionPerformed(ae);
                }
            }
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Returns a cached image or starts loading it for the stage; the stage is also passed to the
     * call, and null is returned when the call throws.
     */
    private final KImage loadImage(final String url) {
        try {
            return ctos.getImageFromCacheOrInitAsyncLoading(url, super.stage);
        } catch (TextPanelSolbeVanSpriteException e) {
            return null;
        }
    }

    /**
     * Pastes into the active text field of the application when windowed, otherwise into
     * chatWindow if set, else into the channel.
     */
    public void insertText(final String val, final boolean leftSpace, final boolean rightSpace, final boolean send) {
        try {
            if (isWindowed()) {
                ctos.insertWordInActiveTextField(val, false, send, true);
            } else if (chatWindow != null) {
                chatWindow.pasteTextInTextField(val, leftSpace, rightSpace, send);
            } else {
                getChannel().pasteTextInTextField(val, leftSpace, rightSpace, send);
            }
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Builds " code code ..." from the detail smiley while details show, else from each selected
     * key's part after the first colon; with nothing selected it is empty.
     */
    private final String buildSelectedCodes() {
        String command = "";
        if (detailsVisible) {
            if (detailSmiley != null) {
                command += " " + detailSmiley;
            }
        } else {
            for (String key : selectedSmileys) {
                // extract id from sprite's id/key
                String id = key.substring(key.indexOf(ID_SEPARATOR) + 1);
                command += " " + id;
            }
        }
        return command;
    }

    /**
     * Relays content with duration 0, since debug mode changes the text panels' translucent mode.
     */
    private final void toggleDebug() {
        try {
            super.stage.setDebug(!super.stage.isDebug());
            layoutContent(0);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Wraps a single key in a set for setFavorites.
     */
    private final void setFavorite(boolean on, String id) {
        try {
            Set<String> selection = new HashSet<String>();
            selection.add(id);
            setFavorites(on, selection);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Sends "/code +SB" or "/code -SB" with the codes of the keys and sets each entry's favorite
     * flag locally. On the favorites tab the smileys fly off to the right and their entries are
     * removed from the tab, matched by code, before storing it with putTab. On other tabs the
     * flying copies move between the smiley and the favorites tab.
     */
    private final void setFavorites(boolean on, Set<String> selection) {
        String command = "/code " + (on ? "+SB" : "-SB");
        for (String key : selection) {
            // extract id from sprite's id/key
            String id = key.substring(key.indexOf(ID_SEPARATOR) + 1);

            command += " " + id;

            // Local flags change before the server answers, so star button and hover text reflect
            // the change at once.
            SideBarEntry entry = manager.getEntry(key);
            if (entry != null) {
                entry.favorite = on;
            }
        }

        // send command
        getChannel().sendMsg(command, false, true);

        if ("Favs".equals(selectedTab)) {
            if (favEffectEnabled) {
                for (String key : selection) {
                    AnimatedSprite as = (AnimatedSprite) super.stage.getSprite(SMILEY_PREFIX + key);
                    if (as != null) {
                        AnimatedSprite fs = new AnimatedSprite(Z_CONTROL, "favEffectSmiley", as.getDirectory(), as.getRawSegments(),
                                as.getPathSegments(), ctos);
                        fs.setSize(SMILEY_WIDTH, SMILEY_HEIGHT);
                        super.stage.addSprite(fs);

                        Point2D pivot = as.getCenterOnScreen();
                        fs.addAnimationStep(new AnimationStep((int) pivot.getX(), (int) pivot.getY()));
                        fs.addAnimationStep(new AnimationStep(700, super.stage.getWidth() + 100,
                                (int) pivot.getY(), 255, true));
                    }
                }
            }

            // remove the entries from the favorites tab
            List<SideBarEntry> tmps = new ArrayList<SideBarEntry>();
            // Copies the tab's entries; any entry with a selected code is removed, then the tab is
            // stored under "Favs" with the current advert.
            Collections.addAll(tmps, smileyEntries);
            for (String key : selection) {
                String id = key.substring(key.indexOf(ID_SEPARATOR) + 1);
                for (Iterator<SideBarEntry> it = tmps.iterator(); it.hasNext();) {
                    SideBarEntry entry = it.next();
                    if (id.equals(entry.code)) {
                        it.remove();
                    }
                }
            }

            manager.putTab("Favs", tmps.toArray(new SideBarEntry[tmps.size()]), advertText);
        } else if (favEffectEnabled) {
            // Without a favorites tab sprite on screen no effect is shown.
            Sprite tabSprite = super.stage.getSprite(TAB_PREFIX + "Favs");
            if (tabSprite != null) {
                Point2D tabCenter = tabSprite.getCenterOnScreen();

                for (String key : selection) {
                    AnimatedSprite as = (AnimatedSprite) super.stage.getSprite(SMILEY_PREFIX + key);
                    if (as != null) {
                        AnimatedSprite fs = new AnimatedSprite(Z_CONTROL, "favEffectSmiley", as.getDirectory(), as.getRawSegments(),
                                as.getPathSegments(), ctos);
                        fs.setSize(SMILEY_WIDTH, SMILEY_HEIGHT);
                        super.stage.addSprite(fs);

                        Point2D pivot = as.getCenterOnScreen();
                        // Adding flies the copy from the smiley into the tab; removing flies it
                        // from the tab back to the smiley.
                        if (on) {
                            fs.addAnimationStep(new AnimationStep((int) pivot.getX(), (int) pivot.getY()));
                            fs.addAnimationStep(new AnimationStep(700, (int) tabCenter.getX(), (int) tabCenter.getY(),
                                    255, true));
                            continue;
                        }
                        fs.addAnimationStep(new AnimationStep((int) tabCenter.getX(), (int) tabCenter.getY()));
                        fs.addAnimationStep(new AnimationStep(700, (int) pivot.getX(), (int) pivot.getY(), 255,
                                true));
                    }
                }
            }
        }

        // The favorite flags changed, so the star button's image and action must follow.
        updateFavoriteButton();
    }

    /**
     * The options button sends this chat command.
     */
    private final void sendShowCommand() {
        try {
            getChannel().sendMsg("/code #sb", false, true);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Places or hides the details box, text, scroll bar and close button. Example: box 400 x 282
     * gives a 388 x 190 text area centred at (200, 133) inside a 396 x 198 frame; if the scroll
     * bar maximum reaches 190, the text narrows to 368, shifts to x 190, the close button moves to
     * x 360 and the bar appears at x 385.
     */
    private final void updateDetailLayout() {
        TextPanelSprite textSprite = (TextPanelSprite) super.stage.getSprite(DETAILS_ID);
        ScrollbarSprite textScroll = (ScrollbarSprite) super.stage.getSprite(DETAIL_SCROLLBAR_ID);
        JScrollBar bar = (JScrollBar) textScroll.getScrollBar();
        BoxSprite boxSprite = (BoxSprite) super.stage.getSprite(DETAIL_BOX_ID);
        ButtonSprite buttonSprite = (ButtonSprite) super.stage.getSprite(DETAILS_CLOSE_ID);

        if (detailsVisible) {
            int ww = contentWidth - DETAIL_LEFT_INSET;
            int wh = contentHeight - DETAIL_BOTTOM_RESERVE;
            int wx = ww / 2 + TAB_START_X;
            int wy = wh / 2 + DETAIL_TOP;

            boxSprite.setSize(ww + 8, wh + 8);
            boxSprite.addAnimationStep(new AnimationStep(wx, wy));

            int value = bar.getMaximum();
            if (value >= wh) {
                ww -= 20;
                wx -= 10;
            }
            textSprite.setSize(ww, wh);
            textSprite.addAnimationStep(new AnimationStep(wx, wy));
            if (value >= wh) {
                buttonSprite.addAnimationStep(new AnimationStep(contentWidth - 40, 50));

                textScroll.setSize(20, wh);
                textScroll.addAnimationStep(new AnimationStep(contentWidth - 15, textScroll.getHeight() / 2 + DETAIL_TOP));
            } else {
                buttonSprite.addAnimationStep(new AnimationStep(contentWidth - 20, 50));

                textScroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
            }
        } else {
            textSprite.addAnimationStep(new DelayedMoveStep(0, 0, false));
            boxSprite.addAnimationStep(new DelayedMoveStep(0, 0, false));

            buttonSprite.addAnimationStep(new DelayedMoveStep(0, 0, false));
            textScroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
        }
    }

    /**
     * Removes the grid's sprites, prints the details and switches to the details view.
     */
    private final void showDetails(String info) {
        try {
            clearContent();
            TextPanel detailText = ((TextPanelSprite) super.stage.getSprite(DETAILS_ID)).getPanel();
            detailText.clear();
            detailText.print(info, false, false);
            detailsVisible = true;
            updateDetailLayout();
            manager.forwardToHandler("details");
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Clears the detail code and text and hides the details sprites; callers reload the tab
     * themselves.
     */
    private final void hideDetails() {
        try {
            detailSmiley = null;
            detailsVisible = false;
            ((TextPanelSprite) super.stage.getSprite(DETAILS_ID)).getPanel().clear();
            updateDetailLayout();
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Removes the grid sprites and resets the hash so a later loadTab rebuilds; a scroll position
     * is kept only if none is saved yet.
     */
    private final void clearContent() {
        super.stage.removeSpritesOfGroup(CONTENT_GROUP);
        contentSignature = 0;
        if (savedScrollValue == 0) {
            savedScrollValue = contentScrollBar.getValue();
        }
        contentScrollBar.setValue(0);
        ScrollbarSprite contentScroll = (ScrollbarSprite) super.stage.getSprite(SCROLLBAR_ID);
        contentScroll.addAnimationStep(new DelayedMoveStep(0, 0, false));
        contentScrollBar.setEnabled(false);
    }

    /**
     * Marks only the clicked tab as selected and loads it. A click on the already selected tab
     * does nothing unless details are open or the tab sprite is missing, which are the cases where
     * a reload is needed.
     */
    private final void selectTab(String prefixedKey) {
        TabSprite ts = (TabSprite) super.stage.getSprite(prefixedKey);

        // A tab click is handled only when details are open, the sprite is missing, or the tab is
        // not selected.
        if (detailsVisible || ts == null || !ts.isSelected()) {
            for (TabSprite tabSprite : tabSprites) {
                tabSprite.setSelected(prefixedKey.equals(tabSprite.getID()));
            }

            loadTab(prefixedKey.substring(TAB_PREFIX.length()));
        }
    }

	/**
	 * Accepts a tab that exists or that the manager reports as free, then forces a full relayout.
	 */
	public void selectTabIfAvailable(String tabName) {
        try {
            if (tabNames.contains(tabName) || manager.isFree(tabName)) {
                selectTab(TAB_PREFIX + tabName);
                refreshLayout(true);
            }
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Shows the entries of one tab in the grid. Details are closed first and the tab name
     * recorded; a null name clears the grid. When the entries' hash differs from contentSignature,
     * all content sprites are rebuilt: section headers, smiley sprites, per-smiley feature texts
     * in feature sections, and a single feature panel for compact sections. It then refreshes the
     * selection and runs layoutContent.
     */
    private final synchronized void loadTab(final String tabName) {
        if (detailsVisible) {
            hideDetails();
        }
        // String.valueOf turns null into "null", so two null names count as unchanged and a null
        // never throws.
        boolean change = !String.valueOf(selectedTab).equals(String.valueOf(tabName));

        selectedTab = tabName;

        favoritesSelected = "Favs".equals(selectedTab);

        // No tab: no entries and an empty grid.
        if (tabName == null) {
            smileyEntries = null;
            super.stage.removeSpritesOfGroup(CONTENT_GROUP);
            return;
        }

        manager.forwardToHandler(TAB_PREFIX + tabName);

        List<Sprite> list = new ArrayList<Sprite>();

        final SideBarEntry[] entries = manager.getTab(tabName);
        advertText = manager.getAdvert(tabName);
        // The hash also depends on whether the tab is "Features", so the same entries in that tab
        // count as different content.
        long newSignature = manager.computeHash(entries, "Features".equals(selectedTab));

        // if tab was already loaded and there are no updates, skip rebuilding the sprites
        if (entries != null && contentSignature != newSignature) {
            // Same hash: the existing sprites stay and only selection and layout are refreshed
            // below.
            contentSignature = newSignature;

            // Painting is paused while sprites are removed and added, and resumed at the end.
            pausePainting(500);

            // Every content sprite is in CONTENT_GROUP, so one call clears the old tab.
            super.stage.removeSpritesOfGroup(CONTENT_GROUP);

            Cursor FINGER_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            final Cursor MOVING_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            KImage loadingIndicator = loadImage(LOAD_INDICATOR_PATH);

            // Key section for entries before the first header.
            String lastSection = "?";
            boolean featureSection = false;
            boolean compactFeatures = false;
            int textWidth = contentWidth - SCROLL_INSET;
            TextPanelSprite featureSprite = null;

            for (SideBarEntry entry : entries) {
                if (!"sec".equals(entry.code) && !"section".equals(entry.code)) {
                    // Compact feature sections list every entry as text in one panel; the first
                    // entry creates it, later ones are separated with "##".
                    if (featureSection && compactFeatures) {
                        // all features of this section are listed in one text panel
                        StringBuilder sb = new StringBuilder();
                        if (featureSprite == null) {
                            featureSprite = new TextPanelSprite(Z_SMILEY, ctos, SECTION_PREFIX + FEATURE_PREFIX + lastSection,
                                    textWidth, 20, false, 5, 25, true);

                            TextPanel tp = featureSprite.getPanel();
                            featureSprite.setClickFunction(CLEAR_SELECTION_ID);
                            featureSprite.setGroupID(CONTENT_GROUP);
                            featureSprite.setMouseEventListener(windowDragListener);
                            featureSprite.setAutoAdjustHeight(true);
                            featureSprite.setAlignmentPoint(AlignmentPoint.TOP_LEFT);

                            tp.setParentWindow(getParentFrame());
                            tp.setScrolling(false);
                            tp.setDragging(false);
                            tp.setBackgroundColor(Color.YELLOW);
                            tp.inhalt.setRepaintComponent(super.stage.getRepaintComponent());
                            super.stage.addSpriteDelayed(featureSprite);
                            list.add(featureSprite);
                            // The panel adjusts its height to its text, so each resize reruns
                            // layoutContent with duration 0 to push later rows down.
                            featureSprite.addComponentListener(new ComponentAdapter() {

                                @Override
                                public void componentResized(ComponentEvent e) {
                                    try {
                                        layoutContent(0);
                                    } catch (TextPanelSolbeVanSpriteException e1) {
                                    }
                                }
                            });
                        } else {
                            sb.append("##");
                        }

                        // Markup per entry: bullet image, encoded feature name with its feature
                        // and a details command, a countdown when getRemainingMillis is positive,
                        // and the count.
                        sb.append("°+0010>bullet2.png<°  ");
                        sb.append("°B>_h").append(DurationFormatter.encode(entry.featureName));
                        sb.append("|/tf-overrides ").append(DurationFormatter.encode(entry.feature));
                        sb.append("|/sb-show-details Feature:").append(DurationFormatter.encode(entry.featureName));
                        sb.append("<K°");

                        long remaining = entry.getRemainingMillis();
                        if (remaining > 0L) {
                            sb.append(" (°>{countdown}time=" + remaining + "|format=DE|timeUpText=bereit<°)");
                        }
                        sb.append(" °[198,198,230]°_(").append(entry.count).append("x)_");

                        featureSprite.getPanel().print(sb.toString(), false, false);
                    } else {
                        // The key ties sprite id, click command and selection entry to the current
                        // section and the entry code.
                        String key = lastSection + ID_SEPARATOR + entry.code;

                        AnimatedSprite sprite = new AnimatedSprite(Z_SMILEY, SMILEY_PREFIX + key, PICS_DIR, entry.getRawSegments(),
                                entry.getPathSegments(), ctos);
                        sprite.setGroupID(CONTENT_GROUP);
                        // Clipping and fixed size keep larger images inside one cell.
                        sprite.setClip(new Rectangle(SMILEY_WIDTH, SMILEY_HEIGHT));
                        sprite.setSize(SMILEY_WIDTH, SMILEY_HEIGHT);
                        sprite.setLayer(Z_SMILEY + 1);
                        // half opacity; full opacity marks the selection
                        sprite.setOpacity(128);
                        // shown while the smiley image is loading
                        sprite.setLoadingImage(loadingIndicator);
                        // Delay, frame interval and fade time for the animation; interval follows
                        // slowAnimations.
                        sprite.setDelay(100L);
                        sprite.setInterval(slowAnimations ? 2500L : 150L);
                        sprite.setFadeTime(150L);

                        sprite.setMouseCursor(FINGER_CURSOR);
                        // The move cursor is shown only where dragging reorders, in the favorites
                        // tab.
                        if (favoritesSelected) {
                            // smileys can only be reordered in the favorites tab
                            sprite.setDragCursor(MOVING_CURSOR);
                        }

                        // Clicking sends "smi:" plus the key to actionPerformed.
                        sprite.setClickFunction(SMILEY_PREFIX + key);
                        sprite.setMouseEventListener(smileyMouseListener);

                        super.stage.addSpriteDelayed(sprite);
                        list.add(sprite);

                        // In a feature section each smiley gets a text panel beside it with its
                        // feature, count and optional countdown, followed by a divider.
                        if (featureSection) {
                            TextPanelSprite infoText = new TextPanelSprite(Z_SMILEY, ctos, FEATURE_PREFIX + key, 100, SMILEY_HEIGHT,
                                    false, 2, 20, true);
                            infoText.setClickFunction(CLEAR_SELECTION_ID);
                            infoText.setGroupID(CONTENT_GROUP);
                            infoText.setMouseEventListener(windowDragListener);
                            TextPanel tp = infoText.getPanel();
                            tp.setParentWindow(getParentFrame());
                            tp.setScrolling(false);
                            tp.setDragging(false);
                            tp.setBackgroundColor(Color.YELLOW);
                            tp.inhalt.setRepaintComponent(super.stage.getRepaintComponent());
                            if (entry.feature != null && entry.featureName != null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("°+9006>{table|0|middle,w1}<>transparent1x1...w_1.h_42.gif<>{tc}<°");
                                sb.append("°B>_h").append(DurationFormatter.encode(entry.featureName));
                                sb.append("|/tf-overrides ").append(DurationFormatter.encode(entry.feature));
                                sb.append("|/sb-show-details ").append(DurationFormatter.encode(entry.code));
                                sb.append("<K°");
                                sb.append(" °[198,198,230]°_(").append(entry.count).append("x)_");
                                long remaining = entry.getRemainingMillis();
                                if (remaining > 0L) {
                                    sb.append("#°K°Wieder verwendbar in ");
                                    sb.append("°>{countdown}time=" + remaining + "|format=DE|timeUpText=bereit<°");
                                }
                                sb.append("°>{endtable}<°");
                                tp.print(sb.toString(), false, false);
                            }
                            // Text panels and dividers join the list in reading order so
                            // layoutContent places them after their smiley.
                            super.stage.addSpriteDelayed(infoText);
                            list.add(infoText);
                            addDivider(list);
                        }
                    }
                } else {
                    // new section header
                    if (featureSprite != null) {
                        // A header ends the current compact feature panel and adds a divider under
                        // it.
                        featureSprite = null;
                        addDivider(list);
                    }
                    // Every entry up to the next header uses this name as its key section.
                    lastSection = entry.name;
                    compactFeatures = "F".equals(lastSection);
                    // The header entry's count field gives the header's height; 0 or less means no
                    // header sprite.
                    byte headerHeight = entry.count;
                    // The header's path "Features" makes the following smileys get feature texts.
                    featureSection = "Features".equals(entry.getPath());
                    if (headerHeight > 0) {
                        TextPanelSprite sectionSprite = new TextPanelSprite(Z_SMILEY, ctos, SECTION_PREFIX + entry.name, textWidth,
                                headerHeight, false, 5, 25, true);
                        sectionSprite.setClickFunction(CLEAR_SELECTION_ID);
                        sectionSprite.setGroupID(CONTENT_GROUP);
                        sectionSprite.setMouseEventListener(windowDragListener);

                        TextPanel tp = sectionSprite.getPanel();
                        tp.setParentWindow(getParentFrame());
                        tp.setScrolling(false);
                        tp.setDragging(false);
                        tp.print(entry.getPath(), false, false);
                        tp.setBackgroundColor(Color.YELLOW);
                        tp.inhalt.setRepaintComponent(super.stage.getRepaintComponent());
                        super.stage.addSpriteDelayed(sectionSprite);
                        list.add(sectionSprite);
                    }
                }
            }

            // Commits the queued sprites before they are published as the layout list.
            super.stage.addAllDelayedSprites();

            contentSprites = list;
        }
        // Set even when the sprites were kept, so favorites and reorder code see the current
        // entries.
        smileyEntries = entries;

        // Switching tabs drops the selection; reloading the same tab keeps it and re-adds markers
        // for new sprites.
        if (change) {
            clearSelection();
        } else {
            refreshSelection();
        }
        // Moves cells over 100 ms, then resumes painting paused during the rebuild.
        layoutContent(100);
        resumePainting();
    }

    /**
     * Adds a 2 px divider line to the grid list; clicking it clears the selection.
     */
    private final void addDivider(List<Sprite> sprites) {
        try {
            KImage line = loadResourceImage("solbevan/line2.png");
            // width is set later by layoutContent
            LineSprite divider = new LineSprite(Z_SMILEY, null, line, line, line, 100, 2);
            divider.setClickFunction(CLEAR_SELECTION_ID);
            divider.setGroupID(CONTENT_GROUP);
            super.stage.addSpriteDelayed(divider);
            sprites.add(divider);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

	/**
	 * Any viewport change reruns the layout later through GuiUtil.runLater; the size is read from
	 * the stage, not from the arguments.
	 */
	public void onViewportChanged(int x, final int y, final int width, int height) {
        try {
            GuiUtil.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        refreshLayout(false);
                    } catch (TextPanelSolbeVanSpriteException e) {
                    }
                }
            });
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    public void drawOverlay(Graphics g, int x, int y, ImageObserver observer) {

    }

    /**
     * Before painting, runs a pending full layout, or moves the activator when the channel buttons
     * shifted.
     */
    public void beforePaint(Graphics g, int x, int y, ImageObserver observer) {
        if (layoutSignature == 0) {
            refreshLayout(false);
        } else if (!isWindowed() && this.channelButtonOffset != computeActivatorOffset()) {
            updateActivator();
        }
    }

    public void afterPaint(Graphics g, int x, int y, ImageObserver observer) {

    }

    /**
     * Manager callback for changed tab content. Work is deferred with GuiUtil.runLater; a null
     * name or the shown tab's name triggers a reload while open and not showing details, and a
     * name of another tab does nothing.
     */
    @Override
	public void showTab(final String name) {
        try {
            GuiUtil.runLater(new Runnable() {

                @Override
                public void run() {
                    if (open == true && detailsVisible == false) {
                        if (name == null || name.equals(selectedTab)) {
                            if (!tabsReady) {
                                loadTabs();
                            } else {
                                loadTab(selectedTab);
                            }
                        }
                    } else {
                        // Closed or showing details: marks tabs stale so the next open layout
                        // rebuilds them.
                        tabsReady = false;
                    }
                }
            });
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * The request's answer comes back through setSmileyDetails.
     */
    public void setDetailSmiley(String smiley) {
        try {
            this.detailSmiley = smiley;

            manager.requestDetail(smiley);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Only the answer for the last requested code is shown; earlier answers are dropped.
     */
    @Override
	public void setSmileyDetails(String smiley, String details) {
        if (detailSmiley != null && detailSmiley.equals(smiley)) {
            showDetails(details);
        }
    }

    /**
     * Updates star buttons in the details panel after a favorite change. Buttons are read by index
     * from 0 until getButton returns null; each button whose URL-decoded meta tag equals the code
     * gets the on or off star image box, its hover variant, and the same box again.
     */
    @Override
	public void setSmileyFavorite(String smiley, boolean favorite) {
        try {
            TextPanelSprite detailText = (TextPanelSprite) super.stage.getSprite(DETAILS_ID);

            // get buttons with the respective id
            TextPanel detailPanel = detailText.getPanel();
            int cnt = 0;
            GraphicalButton button = null;
            while ((button = detailPanel.getButton(cnt++)) != null) {
                String target = button.getMetaTag();
                // Button meta tags are URL-encoded, so they are decoded with UTF-8 before being
                // compared with the smiley's code.
                if (target != null && URLDecoder.decode(target, "UTF-8").equals(smiley)) {
                    // update image
                    ImageBox box = null;
                    if (favorite) {
                        box = ImageBox.getInstance(FAV_STAR_ON_BOX);
                    } else {
                        box = ImageBox.getInstance(FAV_STAR_OFF_BOX);
                    }

                    button.setImageBoxes(box, box.getHoveredImageBox(), box);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deferred through GuiUtil.runLater so reload runs later on the GuiUtil queue.
     */
    @Override
	public void refresh() {
        try {
            GuiUtil.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        reload();
                    } catch (TextPanelSolbeVanSpriteException e) {
                    }
                }
            });
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Rebuilds state after settings or data changed. Without loaded tabs the box closes, loses its
     * tab and only resizes. The first call with tabs applies open-on-load and the manager's dock
     * position; later calls mark tabs stale and rebuild them if open. Both paths then widen for
     * tabs, update the hint text, rebuild the buttons and force a full layout.
     */
    public synchronized void reload() {

        // re-load settings for background prefs
        loadSettings();

        // data not loaded yet
        if (manager.isTabsLoaded() == false) {
            // Leaves initialized false so the call that finds tabs loaded applies open-on-load.
            initialized = false;
            open = false;
            selectedTab = null;
            expandTabs();
            return;
        }

        if (!initialized) {
            initialized = true;

            // Private frames never open on load.
            open = manager.isOpenOnLoad() && !(chatWindow instanceof PrivateFrame);
            dockSide = manager.getBoxPosition();
            if (open) {
                // Opening needs a full layout, which also builds tabs lazily.
                layoutSignature = 0;
            }
        } else {
            // Stale tabs are rebuilt now when open, else on the next open layout.
            tabsReady = false;
            if (open) {
                loadTabs();
            }
        }

        expandTabs();

        // update info text
        InfoTextSprite its = (InfoTextSprite) super.stage.getSprite(INFO_TEXT_ID);
        // Features change the hint by one extra line about Shift+click.
        its.setText(manager.hasFeatures() ? HINT_TEXT_WITH_FEATURE : HINT_TEXT);
        setInfoTextVisible(true);

        buildButtons();

        refreshLayout(true);
    }

    private final void loadSettings() {
        try {
            closeOnSmileyClick = manager.isCloseOnSmileyClick();
            alternateBackground = manager.isCloseOnSmileyClick();

            // This one manager flag switches all effects and animation speeds together.
            boolean useAnimations = manager.useAnimations();
            // One manager flag drives every effect and speed, so they cannot be set apart.
            clickEffectEnabled = useAnimations;
            slowAnimations = useAnimations;
            animateResize = useAnimations;
            scrollToTopEnabled = useAnimations;
            animateMove = useAnimations;
            favEffectEnabled = useAnimations;
            // Applies the background choice at once; the constructor's first call relies on the
            // box sprite already existing.
            BoxSprite bs = (BoxSprite) super.stage.getSprite(BOX_ID);
            bs.setBackground(getBackgroundBox());
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * The hint is shown only when there is no status text, so they never overlap.
     */
    private final void setStatusText(String string) {
        TextPanelSprite statusText = (TextPanelSprite) super.stage.getSprite(STATUS_BAR_ID);
        statusText.clearTextPanel();
        if (string != null) {
            statusText.print(string);
        }

        setInfoTextVisible(string == null);
    }

    /**
     * Reorders favorites while a smiley is dragged over another one. The entries of the dragged
     * keys are collected, then placed before the entry at the focused position; if that index is
     * never reached they go to the end. Sprites are reordered to match and laid out over 100 ms.
     * On release, the server hears the new order only when it differs from the order at drag
     * start.
     */
    private final void updateSmileyOrder(Collection<String> smileys, String smileyInFocus, boolean allowServerSending) {
        // reordering is only possible in the favorites tab
        if (!favoritesSelected) {
            return;
        }

        SideBarEntry[] backup = smileyEntries;

        // The first call of a drag keeps the order at drag start; the finally block clears it on
        // release.
        if (previousSmileyEntries == null) {
            previousSmileyEntries = backup;
        }

        List<SideBarEntry> reorderedSmileys = new ArrayList<SideBarEntry>(smileys.size());

        try {
            if (backup == null) {
                return;
            }
            List<SideBarEntry> collected = new ArrayList<SideBarEntry>(smileyEntries.length);

            // Index of the smiley under the pointer in the current order, or -1 if none matches.
            int i = -1;
            for (int j = 0; j < backup.length; j++) {
                SideBarEntry entry = backup[j];
                String path = entry.section + ID_SEPARATOR + entry.code;

                // collect the moved entries
                if (smileys.contains(path)) {
                    reorderedSmileys.add(entry);
                }

                // determine at what position the focused sprite is
                if (path.equals(smileyInFocus)) {
                    i = j;
                }
            }

            // Only a new target index reorders, so moving within one smiley does no work.
            if (selectedIndex != i) {
                selectedIndex = i;
                boolean added = false;
                for (int j = 0; j < backup.length; j++) {
                    SideBarEntry entry = backup[j];
                    String path = entry.section + ID_SEPARATOR + entry.code;

                    // insert at position
                    if (i == collected.size()) {
                        // Example: [A, B, C, D] moving B with focus index 1: A is added, then at
                        // size 1 B is inserted, then C and D follow, giving [A, B, C, D]; moving C
                        // instead gives [A, C, B, D].
                        collected.addAll(reorderedSmileys);
                        added = true;
                    }

                    // Moved entries are skipped in their old place, so each appears once.
                    if (!smileys.contains(path)) {
                        collected.add(entry);
                    }
                }
                if (!added) {
                    collected.addAll(reorderedSmileys);
                }

                smileyEntries = collected.toArray(new SideBarEntry[collected.size()]);

                // The hash matches the new order, so a later loadTab with these entries keeps the
                // sprites.
                contentSignature = manager.computeHash(smileyEntries, "Features".equals(selectedTab));

                List<Sprite> reorderedSprites = new ArrayList<Sprite>();
                for (SideBarEntry entry : collected) {
                    if ("sec".equals(entry.code) || "section".equals(entry.code)) {
                        continue;
                    }
                    String path = SMILEY_PREFIX + entry.section + ID_SEPARATOR + entry.code;
                    Sprite sprite = super.stage.getSprite(path);
                    // Section entries have no sprite; a missing or repeated sprite is logged and
                    // skipped.
                    if (sprite == null) {
                        GroupChat.debug("sprite is null: " + path);
                    } else if (reorderedSprites.contains(sprite)) {
                        GroupChat.debug("sprite already in there: " + path);
                    } else {
                        reorderedSprites.add(sprite);
                    }
                }

                contentSprites = reorderedSprites;
                layoutContent(100);

                // Stores the new order in the manager under the shown tab.
                manager.putTab(selectedTab, smileyEntries, advertText);
            }
        } finally {
            // Runs even when the early return above fires, so the baseline is always cleared on
            // release.
            if (allowServerSending) {
                // The server is told only on release, only with a valid index, and only if the
                // order differs from the one before the drag. The baseline is cleared at every
                // release.
                if (previousSmileyEntries != null && previousSmileyEntries.length > selectedIndex
                        && selectedIndex >= 0 && !Arrays.equals(previousSmileyEntries, smileyEntries)) {
                    // The server gets the moved entries and the code that stood at the drop index
                    // in the drag-start order.
                    manager.reorderFavorites(reorderedSmileys, previousSmileyEntries[selectedIndex].code);
                }

                // reset
                previousSmileyEntries = null;
            }
        }
    }

    /**
     * Cancels pending steps first so an earlier show step cannot bring it back.
     */
    private final void hideMouseIndicator() {
        try {
            ButtonSprite mouseIndicator = (ButtonSprite) super.stage.getSprite(MOUSE_INDICATOR_ID);

            mouseIndicator.cancelAnimationSteps();
            mouseIndicator.addAnimationStep(new DelayedMoveStep(0, 0, false));
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Places the indicator at the given stage point with the given image, with 255 as the last
     * value.
     */
    private final void showMouseIndicator(final int wx, final int wy, final String img) {
        try {
            ButtonSprite mouseIndicator = (ButtonSprite) super.stage.getSprite(MOUSE_INDICATOR_ID);
            mouseIndicator.setImage(loadImage(img));
            mouseIndicator.addAnimationStep(new AnimationStep(0, wx, wy, 255));
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Any pending image that reports its width or height forces a full relayout; returning false
     * tells AWT no further updates are needed for this image.
     */
    @Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0 && pendingImages.remove(img)) {
            layoutSignature = 0;
        }

        return false;
    }

    /**
     * Left and right ends always use TAB_IMAGE_BASE; only the middle may use an override. Example:
     * "Favs" inactive uses "tab_inaktiv_l.png", "tab_fav-stern_inaktiv_c.png" and
     * "tab_inaktiv_r.png" under the solbevan directory.
     */
    private final KImage[] createTabImages(final String tabName, final String type) {
        try {
            String tName = TAB_IMAGE_OVERRIDES.get(tabName);
            final String centerBase = tName != null ? tName : TAB_IMAGE_BASE;

            return new KImage[] {
                    loadImage(SOLBEVAN_PICS_DIR + TAB_IMAGE_BASE + UNDERSCORE + type + UNDERSCORE + LEFT_SUFFIX),
                    loadImage(SOLBEVAN_PICS_DIR + centerBase + UNDERSCORE + type + UNDERSCORE + CENTER_SUFFIX),
                    loadImage(SOLBEVAN_PICS_DIR + TAB_IMAGE_BASE + UNDERSCORE + type + UNDERSCORE + RIGHT_SUFFIX) };
        } catch (TextPanelSolbeVanSpriteException e) {
            return null;
        }
    }

    /**
     * Moves the content group up by the scroll value; the scroll box clip keeps the rest hidden.
     */
    @Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
        try {
            super.stage.getSprite(CONTENT_GROUP).addAnimationStep(new AnimationStep(0, -contentScrollBar.getValue()));

            // for updating the visibility of thumb
            Component scrollBar = ((ScrollbarSprite) super.stage.getSprite(SCROLLBAR_ID)).getScrollBar();
            // Revalidates and repaints the Swing bar so its thumb matches the new value.
            scrollBar.invalidate();
            scrollBar.repaint();
        } catch (TextPanelSolbeVanSpriteException e2) {
        }
    }

    /**
     * Writes status text for the hovered smiley depending on held modifiers: image names (debug,
     * Shift+Ctrl), source segments (debug, Ctrl), feature (Shift), or name and count by default,
     * with frame and size figures added in debug mode. Nothing happens without a hovered smiley.
     */
    public void updateHoverInfo(boolean shift, boolean alt, boolean ctrl) {
        try {
            AnimatedSprite as = hoveredSmiley;
            if (as == null) {
                return;
            }

            // The id without "smi:" is the "section:code" key the manager resolves.
            String id = as.getID().substring(SMILEY_PREFIX.length());

            SideBarEntry entry = manager.getEntry(id);

            StringBuilder sb = new StringBuilder();
            if (super.stage.isDebug() && shift && ctrl) {
                // names of the loaded images
                Set<KImage> s = new LinkedHashSet<KImage>();
                as.getAllImagesInUse(s);
                sb.append("Loaded");
                for (KImage ki : s) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    // Every "_" is doubled before the text goes to the status panel.
                    sb.append(ki.getName().replace(UNDERSCORE, UNDERSCORE + UNDERSCORE));
                }
            } else if (super.stage.isDebug() && ctrl) {
                // source strings of the smiley
                Set<String> s = new LinkedHashSet<String>();
                Collections.addAll(s, as.getRawSegments());
                Collections.addAll(s, as.getPathSegments());
                sb.append("Source");
                for (String g : s) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(g.replace(UNDERSCORE, UNDERSCORE + UNDERSCORE));
                }
            } else if (shift) {
                if (entry.feature == null) {
                    sb.append("°O°_Kein Feature ...");
                } else {
                    sb.append("°K°_Feature: ");
                    sb.append("°B°");
                    sb.append(entry.feature);
                }
            } else {
                // truncate description
                String descr = DurationFormatter.truncate(entry.name.replace("\"", "\"\""), contentWidth - 30,
                        GuiUtil.getFont(true, false, 13), "...");
                // The name has quotes doubled and is cut with "..." to fit contentWidth - 30.
                sb.append("_");
                sb.append(descr);
                sb.append("°[96,96,96]° (" + entry.count + "x)");
                if (super.stage.isDebug()) {
                    // frames and size of each image
                    Set<KImage> s = new LinkedHashSet<KImage>();
                    as.getAllImagesInUse(s);
                    for (KImage ki : s) {
                        sb.append(" °K°(°Y°");
                        if (ki.hasProperty("freeze")) {
                            sb.append("f");
                        }
                        sb.append(ki.getFrames());
                        byte[] d = ki.getData();
                        sb.append(" °B°");
                        // Size in kilobytes rounded up: 1500 bytes gives ceil(1.46) = 2, shown as
                        // "2k"; no data gives "?".
                        sb.append(d == null ? "?" : "" + (int) Math.ceil(d.length / 1024f));
                        sb.append("k");
                        sb.append("°K°)");
                    }

                    if (as.isAnimated()) {
                        sb.append(" °R°_L: ");
                        sb.append(DebugInfo.describe());
                    }
                }
            }

            setStatusText(sb.toString());
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Only Ctrl, Alt and Shift keys update the hover text; returning false leaves the event to
     * other processors.
     */
    @Override
    public boolean postProcessKeyEvent(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_CONTROL || ke.getKeyCode() == KeyEvent.VK_ALT || ke.getKeyCode() == KeyEvent.VK_SHIFT) {
            updateHoverInfo(ke.isShiftDown(), ke.isAltDown(), ke.isControlDown());
        }
        return false;
    }

    /**
     * Room the activator needs as a layout item: 39 x BAR_HEIGHT when docked outside group chats,
     * 0 otherwise.
     */
    public int getWidth() {
        return !isWindowed() && !isGroupChat ? 39 : 0;
    }

    @Override
    public int getHeight() {
        return !isWindowed() && !isGroupChat ? BAR_HEIGHT : 0;
    }

    /**
     * Moves the box into or out of a frame; an undecorated frame gets a drag listener on box,
     * status bar, tabs and text panels.
     */
    public void setWindow(Frame holder) {
        try {
            this.windowFrame = holder;

            // undecorated windows are moved by dragging the box or the status bar
            windowDragListener = holder != null && holder.isUndecorated() ? new WindowDragListener(contentMouseWheel) : null;
            // The box keeps wheel scrolling either way, since WindowDragListener forwards wheel
            // events to contentMouseWheel.
            super.stage.getSprite(BOX_ID).setMouseEventListener(windowDragListener != null ? windowDragListener : contentMouseWheel);
            super.stage.getSprite(STATUS_BAR_ID).setMouseEventListener(windowDragListener);

            // Tabs are rebuilt so they pick up the new drag listener.
            loadTabs();
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    public boolean isWindowed() {
        return windowFrame != null;
    }

	/**
	 * Records images of non-animated, non-text sprites whose width or height is 0, so imageUpdate
	 * can relayout when their sizes arrive.
	 */
	public void spriteAdded(Sprite sprite) {
        if (sprite instanceof AnimatedSprite || sprite instanceof TextPanelSprite) {
            return;
        }

        Set<Object> set = new HashSet<Object>();
        sprite.getAllImagesInUse(set);

        for (Object o : set) {
            if (o == null) {
                continue;
            }

            Image img = null;
            if (o instanceof Image) {
                img = (Image) o;
            } else if (o instanceof KImage) {
                img = ((KImage) o).getImage();
            } else {
                System.err.println("Unknown type: " + o.getClass());
            }

            if (img == null) {
                continue;
            }

            int w = img.getWidth(null);
            int h = img.getHeight(null);
            if (w != 0 && h != 0) {
                // size already known, no need to wait for the callback
                continue;
            }

            // Weakly held, so the entry disappears if the image is no longer used.
            pendingImages.add(img);
        }
    }

	public void spriteRemoved(Sprite sprite) {
    }

	/**
	 * Returns false and only logs the raw string.
	 */
	public boolean init(String raw, Server s, Channel c, Protocol p, Hashtable ht) {
        try {
            GroupChat.debug("INIT ?!?!?!" + raw);
            return false;
        } catch (TextPanelSolbeVanSpriteException e) {
            return false;
        }
    }

	public void treat(Protocol p) {
        try {
            GroupChat.debug("TREAT ?!?!?!" + p);
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    /**
     * Announces "close" only for a windowed box, then removes the property, manager and keyboard
     * registrations made in the constructor.
     */
    @Override
	public void kill() {
        if (isWindowed()) {
            manager.forwardToHandler("close");
        }

        GroupChat.debug("Killing SBox-Sprite: " + this);

        GroupChat.propertySupport.removePropertyChangeListener("VOTEBOX", this);
        GroupChat.propertySupport.removePropertyChangeListener("AUCTION_ENABLED", this);

        super.kill();

        manager.removeListener(this);

        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(this);

        manager.removeListener(this);
    }

    @Override
	public String getModuleID() {
        return "SolbeVan";
    }

    /**
     * A windowed box uses its own frame as parent for text panels.
     */
    @Override
    public Frame getParentFrame() {
        try {
            if (windowFrame != null) {
                return windowFrame;
            }

            return super.getParentFrame();
        } catch (TextPanelSolbeVanSpriteException e) {
            return null;
        }
    }

    /**
     * Auction changes rebuild the buttons at once; vote box changes relayout after 500 ms, only
     * when docked, since overlap is checked only then.
     */
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
        if ("AUCTION_ENABLED".equals(evt.getPropertyName())) {
            buildButtons();
            refreshLayout(true);
        } else if ("VOTEBOX".equals(evt.getPropertyName()) && !isWindowed()) {
            ctos.addTimeoutable(new DelayedTask(500L, new Runnable() {

                @Override
                public void run() {
                    try {
                        refreshLayout(true);
                    } catch (TextPanelSolbeVanSpriteException e) {
                    }
                }
            }));
        }
    }

	public boolean ignoreForReuseWindowCount() {
        return false;
    }

	public boolean makesLayoutChanges() {
        return true;
    }

	/**
	 * Reports ClientState.current's name, or null if that call throws.
	 */
	public String getName() {
        try {
            return ClientState.current.name();
        } catch (TextPanelSolbeVanSpriteException e) {
            return null;
        }
    }

	/**
	 * Relayout only on a real change.
	 */
	public void setOpen(boolean open) {
        if (this.open != open) {
            this.open = open;
            refreshLayout(true);
        }
    }

	public boolean isOpen() {
        return open;
    }

	/**
	 * Later smiley clicks paste into this window.
	 */
	public void setChatWindow(ChatWindow chatWindow) {
        try {
            this.chatWindow = chatWindow;
        } catch (TextPanelSolbeVanSpriteException e) {
        }
    }

    public ChatWindow getChatWindow() {
        return chatWindow;
    }

	public void setConnected(boolean connected) {
    }

	/**
	 * Level passed to the channel button manager in computeActivatorOffset.
	 */
	public byte getClientLevel() {
        try {
            return ClientState.current.getLevel();
        } catch (TextPanelSolbeVanSpriteException e) {
            return 0;
        }
    }

    /** Moves an undecorated window by dragging and forwards wheel events. */
    private final class WindowDragListener implements MouseListener, MouseMotionListener, MouseWheelListener {
        /**
         * Pointer position relative to the frame origin at press time, kept for the whole drag.
         */
        private int offsetX;
        private int offsetY;
        /**
         * Cursors of the pressed sprite, restored on release after the move cursor.
         */
        private Cursor previousCursor;
        private Cursor previousDragCursor;
        private MouseWheelListener wheelListener;

        public WindowDragListener(MouseWheelListener wheelListener) {
            this.wheelListener = wheelListener;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // Only a windowed box can be dragged; the offset keeps the frame fixed under the
            // pointer.
            if (windowFrame != null) {
                Point locationOnScreen = GroupChat.getLocationOnScreen(event);
                Point frameLocation = windowFrame.getLocationOnScreen();
                offsetX = locationOnScreen.x - frameLocation.x;
                offsetY = locationOnScreen.y - frameLocation.y;
                Sprite source = (Sprite) event.getSource();
                previousCursor = source.getMouseCursor();
                previousDragCursor = source.getDragCursor();
                Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                source.setMouseCursor(moveCursor);
                source.setDragCursor(moveCursor);
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (windowFrame != null) {
                Point locationOnScreen = GroupChat.getLocationOnScreen(event);
                int x = locationOnScreen.x;
                int y = locationOnScreen.y;
                Point frameLocation = windowFrame.getLocationOnScreen();
                // Example: offset (10, 5) and pointer at (300, 200) move the frame to (290, 195);
                // an unchanged position skips setLocation.
                int newX = x - offsetX;
                int newY = y - offsetY;
                if (frameLocation.x != newX || frameLocation.y != newY) {
                    windowFrame.setLocation(newX, newY);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // Restores the cursors saved on press.
            try {
                Sprite source = (Sprite) event.getSource();
                source.setMouseCursor(previousCursor);
                source.setDragCursor(previousDragCursor);
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            // Wheel events on sprites that got this listener still scroll the content.
            if (wheelListener != null) {
                wheelListener.mouseWheelMoved(event);
            }
        }
    }

    /** Changes the docking corner depending on the quadrant the toggle button is dragged to. */
    private final class QuadrantTracker implements MouseListener, MouseMotionListener {
        private QuadrantTracker() {
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            int x = event.getX();
            int y = event.getY();
            // Example: stage at offset (0, 0) and 800 x 600 gives centre (400, 300); dragging to
            // (500, 100) selects top right. The bottom-left quadrant and points on a centre line
            // keep the current side.
            Point locationOffset = stage.getLocationOffset();
            int centerX = locationOffset.x + stage.getWidth() / 2;
            int centerY = locationOffset.y + stage.getHeight() / 2;
            int side = dockSide;
            if (x > centerX && y > centerY) {
                side = DOCK_BOTTOM_RIGHT;
            } else if (x > centerX && y < centerY) {
                side = DOCK_TOP_RIGHT;
            } else if (x < centerX && y < centerY) {
                side = DOCK_TOP_LEFT;
            }
            // Relays only when the corner actually changes.
            if (dockSide != side) {
                dockSide = side;
                refreshLayout(false);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }
    }

    /** Resizes the box by dragging a resizer; a double click resets the size. */
    private final class ResizerListener implements MouseListener, MouseMotionListener {
        /**
         * Box size when the drag started; every drag step resizes relative to it.
         */
        private int startWidth = -1;
        private int startHeight = -1;
        private int pressX = -1;
        private int pressY = -1;
        /**
         * Last pointer position handled, so repeated events at the same spot do nothing.
         */
        private int lastX = -1;
        private int lastY = -1;

        private ResizerListener() {
        }

        @Override
        public void mousePressed(MouseEvent event) {
            try {
                // Stores the press point and current box size as the start of the resize.
                pressX = event.getX();
                pressY = event.getY();
                startWidth = contentWidth;
                startHeight = contentHeight;
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            Sprite source = (Sprite) event.getSource();
            // The corner resizes both ways; left and right edges only width, top and bottom edges
            // only height.
            boolean horizontal = RESIZER_ID.equals(source.getID()) || RESIZER_LEFT_ID.equals(source.getID())
                    || RESIZER_RIGHT_ID.equals(source.getID());
            boolean vertical = RESIZER_ID.equals(source.getID()) || RESIZER_BOTTOM_ID.equals(source.getID())
                    || RESIZER_TOP_ID.equals(source.getID());
            int x = event.getX();
            int y = event.getY();
            if (lastX != x || lastY != y) {
                // Dragging up or left (press minus current) enlarges the box. Docked top right the
                // vertical sense flips; docked top left both senses flip.
                int dx = horizontal ? pressX - x : 0;
                int dy = vertical ? pressY - y : 0;
                if (dockSide != DOCK_BOTTOM_RIGHT) {
                    if (dockSide == DOCK_TOP_RIGHT) {
                        dy = -dy;
                    } else if (dockSide == DOCK_TOP_LEFT) {
                        dx = -dx;
                        dy = -dy;
                    }
                }
                // Example docked bottom right: start 326 x 282, press x 5, drag to x -69 gives dx
                // 74 and a request of 400 x 282, which updateLayout keeps as a whole column.
                updateLayout(startWidth + dx, startHeight + dy);
                lastX = x;
                lastY = y;
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // A double click resets the resizer's axes to the minimum size.
            if (event.getClickCount() == 2) {
                Sprite source = (Sprite) event.getSource();
                boolean horizontal = RESIZER_ID.equals(source.getID()) || RESIZER_LEFT_ID.equals(source.getID())
                        || RESIZER_RIGHT_ID.equals(source.getID());
                boolean vertical = RESIZER_ID.equals(source.getID()) || RESIZER_BOTTOM_ID.equals(source.getID())
                        || RESIZER_TOP_ID.equals(source.getID());
                updateLayout(horizontal ? MIN_WIDTH : contentWidth, vertical ? MIN_HEIGHT : contentHeight);
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }
    }

    /** Matches tab sprites. */
    private final class TabFilter implements Filter {
        private TabFilter() {
        }

        /**
         * Matches tab sprites whose id starts with "tab:"; the expander's id "tabExpander" has no
         * colon and never matches.
         */
        public boolean matchesFilter(Object o) {
            if (o instanceof TabSprite) {
                String id = ((TabSprite) o).getID();
                return id != null && id.startsWith(TAB_PREFIX);
            }
            return false;
        }
    }

    /** Matches smiley sprites. */
    private final class SmileyFilter implements Filter {
        private SmileyFilter() {
        }

        /**
         * Matches only grid smileys; effect copies are created with ids without "smi:".
         */
        public boolean matchesFilter(Object o) {
            try {
                if (o instanceof AnimatedSprite) {
                    String id = ((AnimatedSprite) o).getID();
                    return id != null && id.startsWith(SMILEY_PREFIX);
                }
                return false;
            } catch (TextPanelSolbeVanSpriteException e) {
                return false;
            }
        }
    }

    /** Hover info and drag and drop of smileys onto the favorites tab or within the favorites. */
    private final class SmileyMouseListener implements MouseListener, MouseMotionListener {
        /**
         * Filters for finding tabs and smileys under the pointer during a drag.
         */
        private final Filter smileyFilter = new SmileyFilter();
        private final Filter tabFilter = new TabFilter();

        private SmileyMouseListener() {
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            try {
                boolean alt = (event.getModifiers() & InputEvent.ALT_MASK) != 0;
                boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
                boolean shift = (event.getModifiers() & InputEvent.SHIFT_MASK) != 0;
                // Stored so later modifier-key events can refresh the hover text.
                hoveredSmiley = (AnimatedSprite) event.getSource();
                updateHoverInfo(shift, alt, ctrl);
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseExited(MouseEvent event) {
            try {
                // Leaving a smiley clears the status text, which brings back the hint, and hides
                // the drag indicator.
                hoveredSmiley = null;
                setStatusText(null);
                hideMouseIndicator();
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            try {
                // A release ends the drag; -2 marks that no reorder step ran for the next drag.
                handleDrag(event, true);
                selectedIndex = -2;
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            try {
                handleDrag(event, false);
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        /**
         * Handles a smiley drag step or release. Over a tab other than the shown one, dropping on
         * "Favs" adds favorites and dropping from the favorites tab onto another tab removes them,
         * with an indicator image during the drag. Inside the favorites tab, hovering over another
         * smiley reorders.
         */
        private final void handleDrag(MouseEvent event, boolean released) {
            try {
                // Without a connection nothing is changed.
                if (!ctos.isConnected()) {
                    return;
                }
                boolean hideIndicator = true;
                Vector tabsAt = stage.getSpritesAt(event.getX(), event.getY(), tabFilter);
                if (!tabsAt.isEmpty()) {
                    TabSprite tab = (TabSprite) tabsAt.get(0);
                    // Dropping on the tab already shown does nothing.
                    if (!tab.getID().equals(TAB_PREFIX + selectedTab)) {
                        String key = ((Sprite) event.getSource()).getID().substring(SMILEY_PREFIX.length());
                        if (tab.getID().equals(TAB_PREFIX + "Favs")) {
                            // dragged onto the favorites tab
                            if (released) {
                                // Without a selection only the dragged smiley is changed;
                                // otherwise the whole selection is.
                                if (selectedSmileys.isEmpty()) {
                                    setFavorite(true, key);
                                } else {
                                    setFavorites(true, selectedSmileys);
                                }
                            } else {
                                // The indicator sits 30 px left of and 5 px above the pointer; the
                                // removal indicator uses 15 px instead.
                                showMouseIndicator(event.getX() - 30, event.getY() - 5, SOLBEVAN_PICS_DIR + "move-star_0.png");
                                hideIndicator = false;
                            }
                        } else if ("Favs".equals(selectedTab)) {
                            // dragged out of the favorites tab
                            if (released) {
                                if (selectedSmileys.isEmpty()) {
                                    setFavorite(false, key);
                                } else {
                                    setFavorites(false, selectedSmileys);
                                }
                            } else {
                                showMouseIndicator(event.getX() - 30, event.getY() - 15, SOLBEVAN_PICS_DIR + "move-star_1.png");
                                hideIndicator = false;
                            }
                        }
                    }
                }
                // Any other position hides the indicator.
                if (hideIndicator) {
                    hideMouseIndicator();
                }
                // Reordering runs on every drag step in the favorites tab; on release only if a
                // step during this drag set selectedIndex.
                if (favoritesSelected && (!released || selectedIndex > -2)) {
                    Vector smileysAt = stage.getSpritesAt(event.getX(), event.getY(), smileyFilter);
                    if (!smileysAt.isEmpty()) {
                        AnimatedSprite target = (AnimatedSprite) smileysAt.get(0);
                        // A smiley still moving to its new cell is not taken as the target.
                        if (!target.isAnimationRunning()) {
                            String key = ((Sprite) event.getSource()).getID().substring(SMILEY_PREFIX.length());
                            String targetKey = target.getID().substring(SMILEY_PREFIX.length());
                            // Dragging an unselected smiley drops the selection, so only that
                            // smiley moves.
                            if (!selectedSmileys.isEmpty() && !selectedSmileys.contains(key)) {
                                clearSelection();
                            }
                            if (!selectedSmileys.isEmpty()) {
                                updateSmileyOrder(selectedSmileys, targetKey, released);
                            } else {
                                Set<String> set = new HashSet<String>();
                                set.add(key);
                                updateSmileyOrder(set, targetKey, released);
                            }
                        }
                    }
                }
            } catch (TextPanelSolbeVanSpriteException e) {
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }
    }
}
