package com.quaratra.game.pacmani;

/**
 * Holds the name "---" and -1 for rank and score until set.
 */
public class PlayerRecord {
	
	String name = "---";
	int rank = -1;
	int score = -1;
}
