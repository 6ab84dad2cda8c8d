/*
 * A scene node that holds a sprite type, a transform and attached Actor behaviors, and feeds their
 * sprites into the render lists. createSprite must run before collectRenderables, because it
 * creates the AnimatedSprite that collectRenderables positions and files. Each collection copies
 * the node's transform into its sprite, then places the sprite in the tile or sprite list
 * according to inFront, and then lets each behavior add its own sprites.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

/** 
 * Represents an arbitrary sprite that can be rendered 
 * at a position and with a certain sprite type in 
 * the scene graph. 
 */
public class SpriteNode {
	
		public ArrayList<SpriteNode> children = new ArrayList<SpriteNode>();
		public ArrayList<SpriteNode> siblings = new ArrayList<SpriteNode>();
		protected AnimatedSprite sprite;
		public ArrayList<Actor> behaviors = new ArrayList<Actor>();
		public boolean active = false;
        public boolean paused = false;
        public boolean inFront = false;
        public int spriteType = 0;
        public int homeDirection = -1;
        /**
         * Copied into the sprite on each collectRenderables call, so changes show on the next
         * collection.
         */
        protected Body transform = new Body();
        
		public void createSprite(GameLoop g){
				
				sprite = new AnimatedSprite(g.game);
					
				// map the sprite type to its animation
				switch (spriteType){
				case 0:
				case 24:
                        sprite.setAnimation(1);
                        break;
                case 1:
                    
                        sprite.setAnimation(2);
                        break;
                case 2:
                
                        sprite.setAnimation(3);
                        break;
                case 3:
                    
                        sprite.setAnimation(4);
                        break;
                case 4:
                    
                        sprite.setAnimation(5);
                        break;
                case 6:
                    
                        sprite.setAnimation(6);
                        break;
                case 7:
                    
                        sprite.setAnimation(7);
                        break;
                case 8:
                    
                        sprite.setAnimation(8);
                        break;
                case 9:
                    
                        sprite.setAnimation(9);
                        break;
                case 10:
                    
                        sprite.setAnimation(10);
                        break;
                case 11:
                    
                        sprite.setAnimation(11);
                        break;
                case 12:
                    
                        sprite.setAnimation(12);
                        break;
                case 13:
                    
                        sprite.setAnimation(13);
                        break;
                case 14:
                    
                        sprite.setAnimation(14);
                        break;
                case 15:
                    
                        sprite.setAnimation(15);
                        break;
                case 18:
                        sprite.setAnimation(18);
                    break;
                case 22:
                        sprite.setAnimation(22);
                    break;
                case 23:
                        sprite.setAnimation(23);
                    break;
                case 27:
                        sprite.setAnimation(55);
                        break;
                case 28:
                        sprite.setAnimation(56);
                        break;
                default:
                        sprite.setAnimation(7);
                }
                
                sprite.staticBuffers = true;
	}
	
	public void collectRenderables(ArrayList<AnimatedSprite> sprites,
			ArrayList<AnimatedSprite> tileSprites) {

		sprite.transform.copyFrom(transform);
		
		/**
		 * background sprites go to the front of the tile list,
		 * foreground sprites to the sprite list
		 */
		if (!inFront)
            tileSprites.add(0, sprite);
		else
			sprites.add(sprite);
		
		// Behaviors are collected after the node's own sprite; StageNode, for example, always
		// appends its sprite to the foreground list.
		for (Actor b : behaviors){
			b.collectSprites(sprites, tileSprites);
		}
	}

}
