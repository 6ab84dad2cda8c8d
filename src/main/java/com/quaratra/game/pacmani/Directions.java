package com.quaratra.game.pacmani;

/**
 * Shared unit vectors with y up. AXIS is the rotation axis of the actors' setAxisAngle
 * calls.
 */
public interface Directions
{
	public static CollisionMath.Vec3 UP = new CollisionMath.Vec3(0, 1, 0);
	public static CollisionMath.Vec3 RIGHT = new CollisionMath.Vec3(1, 0, 0);
	public static CollisionMath.Vec3 DOWN = new CollisionMath.Vec3(0, -1, 0);
	public static CollisionMath.Vec3 LEFT = new CollisionMath.Vec3(-1, 0, 0);
	public static CollisionMath.Vec3 AXIS = new CollisionMath.Vec3(0, 0, 1);
}
