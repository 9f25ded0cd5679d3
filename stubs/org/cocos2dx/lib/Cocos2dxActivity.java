// Stand-in for the Cocos2d-x engine's activity (not rebuilt here): loads the engine's native
// library when created; GL-thread work runs at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2djs");
    }

    public void runOnGLThread(Runnable runnable) {
        // This runs at once on the caller's thread, whereas Cocos2d-x queues the runnable for its
        // GL thread.
        runnable.run();
    }
}
