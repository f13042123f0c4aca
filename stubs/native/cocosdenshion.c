/* Stand-in for the engine's sound library libcocosdenshion: the game loads it; nothing here is called. */
