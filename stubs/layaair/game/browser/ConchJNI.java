package layaair.game.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's script runner (not rebuilt here): keeps, in order, each script it is
 * asked to run.
 */
public class ConchJNI {
    public static final List<String> scripts = new ArrayList<>();

    public static void RunJS(String js) {
        scripts.add(js);
    }
}
