/*
 * Stand-in for the sprite engine of the chat client that loads this module: a lightweight component laid
 * over its parent that keeps sprites by id. Mouse input goes to the sprite under the pointer: a click becomes
 * an ActionEvent with the sprite as source and its click function as command; presses, moves, enter and exit
 * go to its mouse event listener, drags and the release to the sprite that was pressed, the wheel to the
 * topmost sprite that the wheel filter takes. It draws no sprite.
 */
package ani;

import base.Filter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stage extends Component implements MouseListener, MouseMotionListener, MouseWheelListener {
	private static final long serialVersionUID = 1L;

	/** Takes the sprites whose mouse event listener is a MouseWheelListener. */
	public static class ScrollableFilter implements Filter {
		public boolean matchesFilter(Object o) {
			return o instanceof Sprite && ((Sprite) o).getMouseEventListener() instanceof MouseWheelListener;
		}
	}

	private final List<Sprite> sprites = new CopyOnWriteArrayList<Sprite>();
	private final List<Sprite> delayed = new Vector<Sprite>();
	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
	private final List<SpriteListener> spriteListeners = new CopyOnWriteArrayList<SpriteListener>();
	private final List<ImageObserver> imageObservers = new Vector<ImageObserver>();
	private Filter wheelFilter;
	private boolean firstActionTargetOnly, debug, clipOffscreenSprites;
	private int zIndex;
	private Sprite pressed, hovered;

	public Stage() {
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	public void addSprite(Sprite sprite) {
		Sprite old = sprite.getID() == null ? null : getSprite(sprite.getID());
		if (old != null) {
			removeSprite(old);
		}
		sprite.stage = this;
		sprites.add(sprite);
		for (SpriteListener l : spriteListeners) {
			l.spriteAdded(sprite);
		}
	}

	public void addSpriteDelayed(Sprite sprite) {
		delayed.add(sprite);
	}

	public void addAllDelayedSprites() {
		List<Sprite> list = new ArrayList<Sprite>(delayed);
		delayed.clear();
		for (Sprite s : list) {
			addSprite(s);
		}
	}

	public Sprite addGroup(String id) {
		return addGroup(id, null);
	}

	public Sprite addGroup(String id, String parentGroupId) {
		Sprite group = new Sprite(0, id);
		group.setGroupID(parentGroupId);
		addSprite(group);
		return group;
	}

	public Sprite getSprite(String id) {
		for (Sprite s : sprites) {
			if (id.equals(s.getID())) {
				return s;
			}
		}
		return null;
	}

	public void removeSprite(Sprite sprite) {
		if (sprites.remove(sprite)) {
			sprite.stage = null;
			for (SpriteListener l : spriteListeners) {
				l.spriteRemoved(sprite);
			}
		}
	}

	public void removeSpritesOfGroup(String group) {
		for (Sprite s : sprites) {
			if (group.equals(s.getGroupID())) {
				removeSprite(s);
			}
		}
	}

	public void removeSpritesOfGroupRecursive(String group) {
		for (Sprite s : sprites) {
			if (group.equals(s.getGroupID())) {
				if (s.getID() != null) {
					removeSpritesOfGroupRecursive(s.getID());
				}
				removeSprite(s);
			}
		}
	}

	/** The visible sprites (opacity above 0) whose bounds hold the point, topmost first. */
	@SuppressWarnings("rawtypes")
	public Vector getSpritesAt(int x, int y, Filter filter) {
		Vector<Sprite> found = new Vector<Sprite>();
		for (Sprite s : sprites) {
			if (s.getVisibleOpacity() > 0 && s.getBounds().contains(x, y) && (filter == null || filter.matchesFilter(s))) {
				found.add(0, s);
			}
		}
		Collections.sort(found, new Comparator<Sprite>() {
			@Override
			public int compare(Sprite a, Sprite b) {
				return b.z - a.z;
			}
		});
		return found;
	}

	private Sprite spriteAt(MouseEvent e, Filter filter) {
		Vector<?> found = getSpritesAt(e.getX(), e.getY(), filter);
		return found.isEmpty() ? null : (Sprite) found.get(0);
	}

	/** Hands the event to the sprite's mouse event listener, with the sprite as its source. */
	private void send(Sprite sprite, MouseEvent e, int id) {
		EventListener l = sprite == null ? null : sprite.getMouseEventListener();
		if (l == null) {
			return;
		}
		MouseEvent me = e instanceof MouseWheelEvent ? new MouseWheelEvent(this, id, e.getWhen(), e.getModifiers(),
				e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), false,
				((MouseWheelEvent) e).getScrollType(), ((MouseWheelEvent) e).getScrollAmount(),
				((MouseWheelEvent) e).getWheelRotation()) : new MouseEvent(this, id, e.getWhen(), e.getModifiers(),
				e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), false, e.getButton());
		me.setSource(sprite);
		if (me instanceof MouseWheelEvent) {
			if (l instanceof MouseWheelListener) {
				((MouseWheelListener) l).mouseWheelMoved((MouseWheelEvent) me);
			}
		} else if (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED) {
			if (l instanceof MouseMotionListener) {
				if (id == MouseEvent.MOUSE_DRAGGED) {
					((MouseMotionListener) l).mouseDragged(me);
				} else {
					((MouseMotionListener) l).mouseMoved(me);
				}
			}
		} else if (l instanceof MouseListener) {
			MouseListener ml = (MouseListener) l;
			if (id == MouseEvent.MOUSE_PRESSED) {
				ml.mousePressed(me);
			} else if (id == MouseEvent.MOUSE_RELEASED) {
				ml.mouseReleased(me);
			} else if (id == MouseEvent.MOUSE_ENTERED) {
				ml.mouseEntered(me);
			} else if (id == MouseEvent.MOUSE_EXITED) {
				ml.mouseExited(me);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		for (Object o : getSpritesAt(e.getX(), e.getY(), null)) {
			Sprite s = (Sprite) o;
			if (s.getClickFunction() != null) {
				ActionEvent ae = new ActionEvent(s, ActionEvent.ACTION_PERFORMED, s.getClickFunction(), e.getWhen(),
						e.getModifiers());
				for (ActionListener l : actionListeners) {
					l.actionPerformed(ae);
				}
				if (firstActionTargetOnly) {
					return;
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pressed = spriteAt(e, null);
		if (pressed != null) {
			pressed.dragging = false;
		}
		send(pressed, e, MouseEvent.MOUSE_PRESSED);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Sprite s = pressed;
		pressed = null;
		send(s, e, MouseEvent.MOUSE_RELEASED);
		if (s != null) {
			s.dragging = false;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (pressed != null) {
			pressed.dragging = true;
			send(pressed, e, MouseEvent.MOUSE_DRAGGED);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Sprite s = spriteAt(e, null);
		if (s != hovered) {
			send(hovered, e, MouseEvent.MOUSE_EXITED);
			hovered = s;
			send(s, e, MouseEvent.MOUSE_ENTERED);
		}
		send(s, e, MouseEvent.MOUSE_MOVED);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		send(hovered, e, MouseEvent.MOUSE_EXITED);
		hovered = null;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		send(spriteAt(e, wheelFilter), e, MouseEvent.MOUSE_WHEEL);
	}

	public void setMouseWheelHandlingSpriteFilter(Filter filter) {
		wheelFilter = filter;
	}

	public void setFirstActionTargetOnly(boolean b) {
		firstActionTargetOnly = b;
	}

	public void addImageObserver(ImageObserver o) {
		imageObservers.add(o);
	}

	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}

	public void addSpriteListener(SpriteListener l) {
		spriteListeners.add(l);
	}

	public void setClipOffscreenSpritesEnabled(boolean b) {
		clipOffscreenSprites = b;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public Component getRepaintComponent() {
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Where the stage's coordinates start; mouse events are given in stage coordinates. */
	public Point getLocationOffset() {
		return new Point();
	}
}
