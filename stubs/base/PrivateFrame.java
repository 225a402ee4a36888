/* Stand-in for the chat client that loads this module: a private chat window. Opening one fires PRIVATEFRAME_CREATED. */
package base;

import base.module.Server;

import java.util.Vector;

public class PrivateFrame extends ChatFrame {
	private static final long serialVersionUID = 1L;

	private static final Vector<PrivateFrame> instances = new Vector<PrivateFrame>();

	public PrivateFrame(Server server, String nick) {
		super(server, nick);
		instances.add(this);
		GroupChat.propertySupport.firePropertyChange("PRIVATEFRAME_CREATED", null, this);
	}

	public static Vector<PrivateFrame> getInstances() {
		return instances;
	}

	@Override
	public void dispose() {
		instances.remove(this);
		super.dispose();
	}
}
