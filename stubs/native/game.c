/* Stand-in for the engine's native library "game": empty, built into libgame.so so System.loadLibrary("game") succeeds. */
