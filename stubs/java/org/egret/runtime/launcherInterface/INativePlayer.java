// Stand-in for the Egret runtime's native-player interface (a game engine not available here):
// only the callback type that the app registers for the game's native calls.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native call the game can make by name; the value is the game's one string argument. */
    interface INativeInterface {
        void callback(String value);
    }
}
