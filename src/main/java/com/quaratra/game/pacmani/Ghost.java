/*
 * An actor that sets itself to type 17, spins about Directions.AXIS from its first tick, and marks
 * itself removed once caught so GameLoop drops it.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class Ghost extends Actor {
	
	private long startTime = 0;
	
	public Ghost(GameLoop game) {
		this.game = game;
	}
	
	@Override
	public void init() {
		super.init();
		position.speed = 0.15f;
		type = 17;
		sprite.shaderIndex = 3;
		sprite.setAnimation(17);
		sprite.staticBuffers = true;
	}
	
	@Override
	public void onTick(long time) {
		super.onTick(time);
		
		// The first tick's clock value becomes the spin's zero point, and alive is set at the same
		// time.
		if (startTime == 0) {
			startTime = time;
			alive = true;
		}
		
		if (alive) {
			float ang = (time - startTime) * 0.15f;
			
			// ang passes 3600 after 24000 ms (3600 / 0.15), and resetting the start keeps the
			// angle small.
			if (ang > 3600) startTime = time;
			
			position.rotation.setAxisAngle(Directions.AXIS, -ang);
		}
		
		onPath = false;
		updateTarget();
		// Once caught, removed makes GameLoop remove it and lower enemyCount.
		if (caught) removed = true;
		
	}
	
	@Override
	public void collectSprites(ArrayList<AnimatedSprite> sprites, ArrayList<AnimatedSprite> groups) {

		sprite.transform.copyFrom(position);
		// Inserting at index 0 puts this sprite ahead of those already collected.
		sprites.add(0, sprite);

	}
	

}
