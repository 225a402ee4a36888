/* Stand-in for the chat client that loads this module: a chat window, a Frame with a text panel and an input line. */
package base;

import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class ChatFrame extends Frame implements ChatWindow {
	private static final long serialVersionUID = 1L;

	public final TextField input = new TextField();
	protected final Server server;
	private final TextPanel textPanel = new TextPanel();

	protected ChatFrame(Server server, String title) {
		super(title);
		this.server = server;
		add(textPanel, BorderLayout.CENTER);
		add(input, BorderLayout.SOUTH);
		addNotify();
		setSize(640, 480);
		validate();
		server.setActiveWindow(this);
		input.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				send();
			}
		});
	}

	/** Sends the input line, as pressing Enter in it does. */
	public void send() {
		String line = input.getText();
		input.setText("");
		server.setActiveWindow(this);
		server.sendWithAppletCommands(line, this);
	}

	public TextPanel getTextPanel() {
		return textPanel;
	}

	public Server getServer() {
		return server;
	}

	public void pasteTextInTextField(String text, boolean leftSpace, boolean rightSpace, boolean send) {
		String line = input.getText();
		if (leftSpace && !line.isEmpty() && !line.endsWith(" ")) {
			line += " ";
		}
		input.setText(line + text + (rightSpace ? " " : ""));
		if (send) {
			send();
		}
	}
}
