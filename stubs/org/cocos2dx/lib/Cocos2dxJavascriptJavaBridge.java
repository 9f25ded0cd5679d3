// Stand-in for the Cocos2d-x engine's bridge to the script (not rebuilt here): keeps and prints each script.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = new ArrayList<String>();

    public static void evalString(String value) {
        // The script is only recorded and printed, while the engine's native evalString runs it.
        scripts.add(value);
        System.out.println("evalString: " + value);
    }
}
