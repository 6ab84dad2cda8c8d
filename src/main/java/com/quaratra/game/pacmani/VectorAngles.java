package com.quaratra.game.pacmani;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class VectorAngles {
	
	public static final Vec3 UNIT_Z = new Vec3(0.0f, 0.0f, 1.0f);
	public static final Vec3 NEG_Z  = new Vec3(0.0f, 0.0f, -1.0f);
	public static final Vec3 UNIT_Y = new Vec3(0.0f, 1.0f, 0.0f);
	public static final Vec3 NEG_Y  = new Vec3(0.0f, -1.0f, 0.0f);
	public static final Vec3 UNIT_X = new Vec3(1.0f, 0.0f, 0.0f);
	
	private static final Vec3 scratchVec = new Vec3();
	private static final Quaternion scratchA = new Quaternion();
	private static final Quaternion scratchB = new Quaternion();
	
	/**
	 * Returns the angle in degrees between v and x, in [-180..180],
	 * negative when v points away from y.
	 * Falls back to UNIT_X and NEG_Y when x or y is null.
	 */
	public static synchronized float angleDegrees(Vec3 v, Vec3 x, Vec3 y){
		
		if (x == null || y == null)
			return signedAngle(v, UNIT_X, NEG_Y);
		else
		    return signedAngle(v, x, y);
	}
	
	/**
	 * Like angleDegrees, but returns the angle in [0..360].
	 */
	public static synchronized float angleDegrees360(Vec3 v, Vec3 x, Vec3 y){
		
		if (x == null || y == null)
			return signedAngle360(v, UNIT_X, NEG_Y);
		else
		    return signedAngle360(v, x, y);
	}
	
	/**
	 * The magnitude is the angle between reference and v1. The sign depends on whether reference
	 * lies within 90 degrees of v2, and exactly 90 counts as positive. With v1 = UNIT_X and v2 =
	 * NEG_Y, (0,-1,0) gives 90 and (0,1,0) gives -90.
	 */
	private static float signedAngle(Vec3 reference, Vec3 v1, Vec3 v2){
		// A zero-length reference gets cosine 0 and so reads as 90 degrees.
		float CosAlpha = Vec3.cosAngle(reference, v1);
		
		float CosBeta =  Vec3.cosAngle(reference, v2);
		
		if (CosBeta >= 0.0f){
			return  (float) Math.toDegrees(Math.acos(CosAlpha));
		} else {
			return 	-(float) Math.toDegrees(Math.acos(CosAlpha));
		}
	}
	
	private static float signedAngle360(Vec3 reference, Vec3 v1, Vec3 v2){
		float CosAlpha = Vec3.cosAngle(reference, v1);
		
		float CosBeta =  Vec3.cosAngle(reference, v2);
		
		if (CosBeta >= 0.0f){
			return  (float) Math.toDegrees(Math.acos(CosAlpha));
		} else {
			// Negative angles are mapped into the upper half, so the -90 case above becomes 270.
			return 	360.0f-(float) Math.toDegrees(Math.acos(CosAlpha));
		}
	}
}
