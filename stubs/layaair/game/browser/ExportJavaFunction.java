package layaair.game.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's native-to-script channel (not rebuilt here): keeps, in order, each
 * callback sent to script as "name value".
 */
public class ExportJavaFunction {
    public static final List<String> sent = new ArrayList<>();

    public static void CallBackToJS(Class<?> cls, String name, Object value) {
        sent.add(name + " " + value);
    }
}
