/* Stand-in for the game engine's native library libcocos2d: the game loads it; nothing here is called. */
