package layaair.game.Market;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * Stand-in for the game engine (not rebuilt here). It keeps what it is given, shows a plain
 * coloured view in place of the game, and records the lifecycle calls it gets. The view's tag is
 * the engine, so a caller can reach it from the content view.
 */
public class GameEngine implements IPlugin {
    public final Map<String, String> options = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    public IPluginRuntimeProxy proxy;
    private final View view;

    public GameEngine(Context context) {
        view = new View(context);
        view.setBackgroundColor(0xFF1E4D78);
        view.setTag(this);
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
    }

    @Override
    public void game_plugin_init(int type) {
        events.add("init " + type);
    }

    @Override
    public View game_plugin_get_view() {
        return view;
    }

    @Override
    public void game_plugin_onPause() {
        events.add("pause");
    }

    @Override
    public void game_plugin_onResume() {
        events.add("resume");
    }

    @Override
    public void game_plugin_onDestory() {
        events.add("destroy");
    }
}
