/*
 * Runs a bonus fruit on a repeating cycle: onTick keeps it hidden for fruitDelay milliseconds
 * after a recorded start time, then shows a randomly chosen fruit that spins until fruitDuration
 * more has passed or it is caught. Setting firstFrame makes the next tick record a fresh start
 * time, which restarts the cycle.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class BonusFruitState extends Actor{

    private long startTime = 0;
    private long fruitDelay = 50000;
    private long fruitDuration = 20000;
    private boolean firstFrame = true;

    public BonusFruitState(GameLoop gs){
        this.game = gs;
    }

    @Override
    public void init() {
        super.init();
        this.position.speed = 0.3f;
        type = 20;
        alive = false;
        float sp = game.speedPlayer * 100.0f;
        // Scales the visible time by player speed, truncated to whole percent: speedPlayer 0.8
        // gives 20000*80/100 = 16000 ms, and the cap keeps it no longer than the delay.
        fruitDuration = fruitDuration * ((long)sp) / 100;
        if (fruitDuration>fruitDelay) fruitDuration = fruitDelay;

        sprite.setAnimation(-1);
        sprite.shaderIndex = 3;
    }

    @Override
    public void onTick(long millisElapsed) {
        super.onTick(millisElapsed);

        if (firstFrame) {
            startTime = millisElapsed;
            firstFrame = false;
            alive = false;
            caught = false;
            onPath = false;
            this.updateTarget();
        }

        if (!alive) {
            long diff = millisElapsed - startTime;
            if (diff>fruitDelay) {
                // Draws 0 to 49 and maps it to a fruit: under 5 gives 3 (10%), 5 to 14 gives 2
                // (20%), 15 to 29 gives 1 (30%), and 30 and up gives 0 (40%).
                variant = (int)(game.random.nextFloat()*50);
                if (variant<5) {
                    variant = 3;
                } else if (variant>=15) {
                    if (variant<30) {
                        variant = 1;
                    } else {
                        variant = 0;
                    }
                } else {
                    variant = 2;
                }
                switch (variant) {
                    case 0 : sprite.setAnimation(28); break;
                    case 1 : sprite.setAnimation(29); break;
                    case 2 : sprite.setAnimation(30); break;
                    case 3 : sprite.setAnimation(31); break;
                }
                alive = true;
            }
        } else {
            long diff = millisElapsed - startTime;
            if (diff>fruitDelay+fruitDuration) {
                sprite.setAnimation(-1);
                alive = false;
                firstFrame = true;
            }
        }

        //picked up by Pacmani, switch to next fruit
        if (caught) {
            // The eating sound is queued only if the fruit was showing; either way the cycle
            // restarts on the next tick.
            if (alive) {
                sprite.pendingIndex = R.raw.pacman_eating_cherry;
                sprite.setAnimation(-1);
            }
            firstFrame = true;
            alive = false;
        }
        
        if (alive) {
            float dt = millisElapsed - startTime;
            dt = dt*0.1f;
            position.rotation.setAxisAngle(Directions.AXIS, dt);
        } else {
            sprite.setAnimation(-1);
        }
    }

    @Override
    public void collectSprites(ArrayList<AnimatedSprite> sprites, ArrayList<AnimatedSprite> sprites2) {
        sprite.transform.copyFrom(position);
        sprites.add(0, sprite);
    }
}
