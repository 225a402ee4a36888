/*
 * Stand-in for the sprite engine of the chat client that loads this module: a thing on a Stage. Its position
 * is relative to its group, which is a sprite too; it is hidden until a step shows it, holds what is set on
 * it and draws nothing.
 */
package ani;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Point2D;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Sprite {
	private static final Component NO_COMPONENT = new Container();

	Stage stage;
	boolean dragging;
	protected int z;
	/** A sprite shows once a step gives it an opacity. */
	protected int opacity = 0;
	protected Rectangle clip;
	private final String id;
	private String groupID;
	private int x, y, width = -1, height = -1;
	private AlignmentPoint alignment;
	private AnimationStep currentStep;
	private EventListener mouseEventListener;
	private String clickFunction;
	private Cursor mouseCursor, dragCursor;
	private long fadeTime;
	private final Map<String, Object> userData = new HashMap<String, Object>();
	private final List<ComponentListener> componentListeners = new Vector<ComponentListener>();

	public Sprite(int z, String id) {
		this.z = z;
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public int getOpacity() {
		return opacity;
	}

	/** Applies the step at once: position, opacity, clip, and removal where the step says so. */
	public void addAnimationStep(AnimationStep step) {
		currentStep = step;
		if (step.position != null) {
			x = step.position.x;
			y = step.position.y;
		}
		opacity = step.opacity;
		if (step.clip != null) {
			clip = step.clip;
		}
		if (step.remove && stage != null) {
			stage.removeSprite(this);
		}
	}

	/** Steps apply at once, so none are pending. */
	public void cancelAnimationSteps() {
	}

	public AnimationStep getCurrentAnimationStep() {
		return currentStep;
	}

	public int getWidth() {
		return width >= 0 ? width : getContentSize().width;
	}

	public int getHeight() {
		return height >= 0 ? height : getContentSize().height;
	}

	/** The size that the sprite's pictures or text take, where no size is set. */
	protected Dimension getContentSize() {
		return new Dimension();
	}

	/** -1 keeps that side. */
	public void setSize(int w, int h) {
		Dimension old = new Dimension(getWidth(), getHeight());
		if (w >= 0) {
			width = w;
		}
		if (h >= 0) {
			height = h;
		}
		if (!old.equals(new Dimension(getWidth(), getHeight()))) {
			ComponentEvent e = new ComponentEvent(NO_COMPONENT, ComponentEvent.COMPONENT_RESIZED);
			e.setSource(this);
			for (ComponentListener l : componentListeners) {
				l.componentResized(e);
			}
		}
	}

	public void addComponentListener(ComponentListener l) {
		componentListeners.add(l);
	}

	public void setAlignmentPoint(AlignmentPoint alignment) {
		this.alignment = alignment;
	}

	private Sprite group() {
		return stage == null || groupID == null ? null : stage.getSprite(groupID);
	}

	/** The position of the alignment point on the stage. */
	public Point getLocationOnStage() {
		Sprite group = group();
		Point p = group == null ? new Point() : group.getLocationOnStage();
		p.translate(x, y);
		return p;
	}

	/** The opacity with that of its groups applied. */
	public int getVisibleOpacity() {
		Sprite group = group();
		return group == null ? getOpacity() : getOpacity() * group.getVisibleOpacity() / 255;
	}

	/** The bounds on the stage; the alignment point is the centre unless set. */
	public Rectangle getBounds() {
		Point p = getLocationOnStage();
		int w = getWidth(), h = getHeight();
		if (alignment == null) {
			p.translate(-w / 2, -h / 2);
		} else if (alignment == AlignmentPoint.BOTTOM_LEFT) {
			p.translate(0, -h);
		} else if (alignment == AlignmentPoint.BOTTOM_RIGHT) {
			p.translate(-w, -h);
		}
		return new Rectangle(p.x, p.y, w, h);
	}

	public Point2D getCenterOnScreen() {
		Rectangle r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	@SuppressWarnings("rawtypes")
	public void getAllImagesInUse(Set images) {
	}

	public boolean isDragging() {
		return dragging;
	}

	public EventListener getMouseEventListener() {
		return mouseEventListener;
	}

	public void setMouseEventListener(EventListener l) {
		mouseEventListener = l;
	}

	public String getClickFunction() {
		return clickFunction;
	}

	public void setClickFunction(String clickFunction) {
		this.clickFunction = clickFunction;
	}

	public Cursor getMouseCursor() {
		return mouseCursor;
	}

	public void setMouseCursor(Cursor c) {
		mouseCursor = c;
	}

	public Cursor getDragCursor() {
		return dragCursor;
	}

	public void setDragCursor(Cursor c) {
		dragCursor = c;
	}

	public void setFadeTime(long fadeTime) {
		this.fadeTime = fadeTime;
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	public void setUserData(String key, Object value) {
		userData.put(key, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + id;
	}
}
