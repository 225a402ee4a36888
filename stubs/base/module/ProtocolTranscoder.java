/* Stand-in for the chat client that loads this module: makes protocol messages. */
package base.module;

public class ProtocolTranscoder {
	public Protocol newProtocol(String type) {
		return new Protocol(type);
	}
}
