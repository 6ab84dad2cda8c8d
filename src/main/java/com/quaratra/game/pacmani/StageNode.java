package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class StageNode
	extends Actor {
		
	public StageNode(GameLoop g){
		game = g;
	}
	
	@Override
	public void init(){
		super.init();
		position.speed = 0.1f;
		// Fixed type 29 and animation 58, drawn without face culling.
		type = 29;
		sprite.setAnimation(58);
		sprite.staticBuffers = true;
		sprite.cullFace = false;
	}
	
	@Override
	public void onTick(long systemTime){
		super.onTick(systemTime);
		updateTarget();
		// caught only ever sets removed; nothing here clears it.
		if (caught){
			removed = true;
		}
	}
	
	@Override
	public void collectSprites(ArrayList<AnimatedSprite> sprites, ArrayList<AnimatedSprite> tileSprites){
		// Always added to the foreground list; tileSprites is not used.
		sprite.transform.copyFrom(position);
		sprites.add(sprite);
	}
}
