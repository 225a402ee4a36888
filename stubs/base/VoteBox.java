/* Stand-in for the chat client that loads this module: a channel's vote box, laid over the chat window's text. */
package base;

import java.awt.Component;

public class VoteBox extends Component {
	private static final long serialVersionUID = 1L;
}
