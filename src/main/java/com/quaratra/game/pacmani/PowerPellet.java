/*
 * Type 16 actor that bobs in height on a sine wave offset by its position. It flags itself removed
 * once caught, and draws by putting its sprite at the front of the render list.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class PowerPellet extends Actor
{
	
	public PowerPellet(GameLoop gameState)
	{
		game = gameState;
	}
	
	
	
	public void init()
	{
		super.init();
		
		position.speed = 0.07f;
		type = 16;
		
		sprite.setAnimation(16);
		sprite.staticBuffers = true;
	}
	
	
	
	public void onTick(long now)
	{
		super.onTick(now);
		
		// Shifting the start by (x+y)*100 ms puts neighbouring pellets out of step.
		long phaseStart = spawnTime + (long)((position.position.x*100) + (position.position.y*100));
		
		float phase = (float)(lastFrame - phaseStart)/200.0f;
		
		position.position.z = 0.02f + (float)(0.02f * Math.sin(phase)); 
		
		onPath = false;
		updateTarget();
		
		if (caught)
		{
			removed = true;
		}
	}
	
	
	
	public void collectSprites(ArrayList<AnimatedSprite> renderList, ArrayList<AnimatedSprite> modelList)
	{
		sprite.transform.copyFrom(position);
		
		renderList.add(0, sprite);
	}
	

}
