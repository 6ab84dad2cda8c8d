/*
 * A type-25 actor that spins its body about AXIS at 0.05° per ms. After 3600° (ten full turns) it
 * resets its base time so the angle stays bounded without a visible jump, and it copies its body
 * into the sprite before drawing.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class Spinner2 extends Actor
{
	private long lastTime = System.currentTimeMillis();

	public Spinner2(GameLoop game)
	{
		this.game = game;
	}

	@Override
	public void init()
	{
		super.init();
		type = 25;
		sprite.setAnimation(49);
		sprite.shaderIndex = 3;
	}

	@Override
	public void onTick(long time)
	{
		super.onTick(time);
		float offset = ((time - lastTime)) * (0.05f);

		if (offset > 360 * 10)
		{
			lastTime = time;
		}

		position.rotation.setAxisAngle(Directions.AXIS, offset);
	}

	@Override
	public void collectSprites(ArrayList<AnimatedSprite> r, ArrayList<AnimatedSprite> r2)
	{
		sprite.transform.copyFrom(position);

		r.add(0, sprite);
	}
}
