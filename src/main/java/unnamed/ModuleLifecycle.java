package unnamed;

/**
 * A module that is loaded, fed and unloaded by the chat client.
 */
public interface ModuleLifecycle {
}
