/*
 * A smiley sprite built from a directory and path segments. The constructor asks the server for
 * one picture per segment that does not start with "|", in segment order. The first of those
 * pictures gives the content size, and all of them are reported as in use. Adding a step sets the
 * end time that isAnimationRunning compares with the clock. Opacity from setOpacity is scaled into
 * the steps' opacity whenever it is read.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A smiley: the pictures of its path segments, loaded through the server, drawn over each other. Segments
 * that start with "|" are no pictures. Its animation runs until the duration of its last step has passed.
 */
public class AnimatedSprite extends Sprite {
	private final String directory;
	private final String[] rawSegments;
	private final String[] pathSegments;
	private final List<KImage> images = new ArrayList<KImage>();
	private KImage loadingImage;
	private long delay;
	private long interval;
	private long animationEnd;
	/** Applied on top of the opacity that the steps give. */
	private int ownOpacity = 255;

	public AnimatedSprite(int z, String id, String directory, String[] rawSegments, String[] pathSegments, Server server) {
		super(z, id);
		this.directory = directory;
		this.rawSegments = rawSegments;
		this.pathSegments = pathSegments;
		// Joins directory and segment with exactly one slash, so "img" and "img/" both give
		// "img/a.gif".
		String dir = directory.endsWith("/") ? directory : directory + "/";
		for (String segment : pathSegments) {
			// Skipped segments add no picture, so images can be shorter than pathSegments and its
			// indices need not line up with them.
			if (!segment.startsWith("|")) {
				images.add(server.getImageFromCacheOrInitAsyncLoading(dir + segment, null));
			}
		}
	}

	@Override
	public void addAnimationStep(AnimationStep step) {
		// The end is now plus this step's duration alone, so each added step replaces the end set
		// before and earlier durations are not added in.
		animationEnd = System.currentTimeMillis() + step.duration;
		super.addAnimationStep(step);
	}

	public boolean isAnimationRunning() {
		return System.currentTimeMillis() < animationEnd;
	}

	public boolean isAnimated() {
		for (KImage image : images) {
			// One picture with more than one frame is enough; with no pictures the result is
			// false.
			if (image.getFrames() > 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Dimension getContentSize() {
		// Only the first picture counts; with none, or one without an image yet, the size is 0 by
		// 0.
		return GuiUtil.sizeOf(images.isEmpty() ? null : images.get(0));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getAllImagesInUse(Set set) {
		set.addAll(images);
	}

	public void setClip(Rectangle clip) {
		this.clip = clip;
	}

	public void setLayer(int layer) {
		z = layer;
	}

	public void setOpacity(int opacity) {
		ownOpacity = opacity;
	}

	@Override
	public int getOpacity() {
		// Multiplies before dividing so the integer division loses little: step opacity 200 with
		// own 128 gives 25600 / 255 = 100.
		return super.getOpacity() * ownOpacity / 255;
	}

	public void setLoadingImage(KImage loadingImage) {
		this.loadingImage = loadingImage;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public String getDirectory() {
		return directory;
	}

	public String[] getRawSegments() {
		return rawSegments;
	}

	public String[] getPathSegments() {
		return pathSegments;
	}
}
