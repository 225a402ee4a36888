/*
 * Shows the sidebar in a standalone resizable window. The window builds its own SolbeVanSprite on
 * its content pane from the controller's shared manager, server and params, and routes closing
 * back through the controller so the controller's frame reference is cleared.
 */
package unnamed;

import base.GroupChat;

import solbevan.SolbeVanFrameException;

public final class SolbeVanFrame extends BaseFrame
{
	private final SolbeVanController controller;
	private final SolbeVanSprite sprite;
	
	public SolbeVanFrame(SolbeVanController controller)
	{
		super("SolbeVan");
		this.controller = controller;
		
		sprite = new SolbeVanSprite(controller.manager, null, controller.server, this.getContentPane(), controller.params);
		sprite.setWindow(this);
		
		// The window is undecorated only when the manager is still loading at construction time.
		setUndecorated(controller.manager.isLoading());		
		setResizable(true);
		setVisible(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		GroupChat.setInnerMinSize(this, 326, 282);
	}
	
	/**
	 * Closing goes through controller.closeFrame, which calls closeWindow; that uses the base
	 * dispose, so this override is not entered twice.
	 */
	@Override
	public void dispose() {
	  try {
		controller.closeFrame();
	  } catch (SolbeVanFrameException e) { }
	}
	
	public void closeWindow() {
	  try {
		super.dispose();
		
		sprite.kill();
	  } catch (SolbeVanFrameException e) { }
	}
	
	public SolbeVanSprite getSprite() {
		return sprite;
	}
	
	private static final long serialVersionUID = 6031359164640342513L;
}
