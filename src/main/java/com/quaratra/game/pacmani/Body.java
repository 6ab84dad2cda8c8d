/*
 * Holds a moving object's position, rotation, velocity, speed and a list of Vec3 history points.
 * copyFrom mirrors another Body, and writeMatrix writes the pose into a float matrix.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class Body
{
	
	public Vec3 position = new Vec3();
	public Quaternion rotation = new Quaternion();
	public Vec3 velocity = new Vec3();
	public float speed;
	public ArrayList<Vec3> history = new ArrayList<Vec3>();
	public float angle;
	private static Vec3 tmpColor;
	
	public Body()
	{
		tmpColor = new Vec3(0, 0 ,1);
		speed = 0.0f;
		angle = 0.0f;
	}
	
	
	
	/**
	 * history receives the same Vec3 references, not copies.
	 */
	protected void copyFrom(Body body)
	{
		position.copyFrom(body.position);
		velocity.copyFrom(body.velocity);
		speed = body.speed;
		rotation.set(body.rotation);
		
		history.clear();
		history.addAll(body.history);
	}
	
	
	
	/**
	 * A null matrix is ignored. Otherwise toMatrix fills the rotation first, and then indices 12,
	 * 13 and 14 receive position x, y and z as the translation.
	 */
	protected void writeMatrix(float[] matrix)
	{
		if (matrix!=null)
		{
			rotation.toMatrix(matrix);
			
			matrix[12] = position.x;
			matrix[13] = position.y;
			matrix[14] = position.z;
		}
	}
}
