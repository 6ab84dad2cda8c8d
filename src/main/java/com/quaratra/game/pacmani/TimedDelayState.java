/*
 * Shows animation 48 as an actor spinning about Directions.AXIS, with each tick setting the angle
 * to 0.05 per millisecond since startTime.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class TimedDelayState extends Actor {

    private long startTime = System.currentTimeMillis();


    public TimedDelayState(GameLoop gs) {
        this.game = gs;
    }

    @Override
    public void init() {
        super.init();
        type = 24;
        sprite.setAnimation(48);
        sprite.shaderIndex = 3;
    }

    @Override
    public void onTick(long millisElapsed) {
        super.onTick(millisElapsed);
        float angle = ((float)(millisElapsed - startTime))*0.05f;
        // Once the angle passes 3600, after 72000 ms, the start time moves to now so the angle
        // restarts near zero and stays bounded.
        if (angle>3600.0f) {
            startTime = millisElapsed;
        }
        position.rotation.setAxisAngle(Directions.AXIS, angle);
    }

    @Override
    public void collectSprites(ArrayList<AnimatedSprite> sprites, ArrayList<AnimatedSprite> sprites2) {
        sprite.transform.copyFrom(position);
        sprites.add(0, sprite);
    }
}
