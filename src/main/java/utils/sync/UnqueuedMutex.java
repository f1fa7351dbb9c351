package utils.sync;

/**
 * A lock object handed out per substream by the multiplexer streams (getLock); callers
 * synchronize on it. It has no members of its own.
 */
public class UnqueuedMutex {
}
