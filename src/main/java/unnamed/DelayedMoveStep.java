package unnamed;

import ani.AnimationStep;

/**
 * A step that waits its delay, then sets the opacity where the sprite stands, or moves it.
 */
public class DelayedMoveStep extends AnimationStep {

	/**
	 * Only duration, opacity and remove are set. The position stays as the implicit super() call
	 * leaves it.
	 */
	public DelayedMoveStep(int delay, int opacity, boolean remove) {
		this.duration = delay;
		this.opacity = opacity;
		this.remove = remove;
	}

	public DelayedMoveStep(int delay, int x, int y) {
		super(delay, x, y);
	}
}
