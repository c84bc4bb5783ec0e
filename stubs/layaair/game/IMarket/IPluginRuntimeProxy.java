package layaair.game.IMarket;

/**
 * Stand-in for the engine's runtime proxy type, which the host hands to the engine. The stand-in
 * engine only keeps it and calls nothing on it.
 */
public interface IPluginRuntimeProxy {
}
