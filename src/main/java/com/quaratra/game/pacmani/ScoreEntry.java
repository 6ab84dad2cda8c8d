/*
 * A mutable row holding a name, a difficulty and a level.
 */
package com.quaratra.game.pacmani;

/**
 * Holds the name "---" and -1 for difficulty and level until set.
 */
public class ScoreEntry {
	
	String name = "---";
	int difficulty = -1;
	int level = -1;
}
