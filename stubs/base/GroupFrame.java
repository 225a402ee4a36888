/* Stand-in for the chat client that loads this module: a group chat window. Opening one fires JOIN_GROUP. */
package base;

import base.module.Channel;
import base.module.Module;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

public class GroupFrame extends ChatFrame implements Channel, GroupFrameStage {
	private static final long serialVersionUID = 1L;

	public Button solbeVanButton;
	private final List<Module> modules = new Vector<Module>();
	private VoteBox voteBox;

	public GroupFrame(Server server, String name) {
		super(server, name);
		server.addChannel(this);
		GroupChat.propertySupport.firePropertyChange("JOIN_GROUP", null, this);
	}

	public Module[] getModules() {
		return modules.toArray(new Module[0]);
	}

	/** Loads a module into this window and tells the server's module listeners. */
	public void addModule(Module module) {
		modules.add(module);
		for (ModuleListener listener : server.moduleListeners) {
			listener.moduleLoaded(this, module);
		}
	}

	public VoteBox getVoteBox() {
		return voteBox;
	}

	public void setVoteBox(VoteBox voteBox) {
		this.voteBox = voteBox;
	}

	public void sendMsg(String text, boolean leftSpace, boolean rightSpace) {
		server.sendLine(text);
	}

	public void addSolbeVanButton() {
		solbeVanButton = new Button("SolbeVan");
		solbeVanButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				server.sendWithAppletCommands("/sb-toggle", GroupFrame.this);
			}
		});
		add(solbeVanButton, BorderLayout.NORTH);
		validate();
	}
}
