/*
 * Stand-in for the game's native library libhelloworld.so (the Cocos2d-x game built with the NDK),
 * which Hero loads with System.loadLibrary("helloworld"). The game's native code isn't here: the
 * library is empty, so the load succeeds; the launcher plays the native side's calls into Java.
 */
