/*
 * Measures distances between points, segments and triangle planes for collision tests. Vec3
 * supplies the vector arithmetic, either in place or into a new Vec3. Segment and Triangle cache
 * derived values (direction, length and unit direction; unit plane normal and edge cross products)
 * that the distance routines read instead of recomputing. segmentSegmentDistance falls back to
 * pointSegmentDistance and pointPointDistance for zero-length or out-of-range cases. Several
 * methods write into shared static scratch vectors, and the outer class's static synchronized
 * methods and the block in segmentTriangleDistance all lock on CollisionMath.class.
 */
package com.quaratra.game.pacmani;

public class CollisionMath {

	/**
	 * Mutable float vector; the in-place methods overwrite their first argument, while add,
	 * subtract, scaled and cross return a new Vec3.
	 */
	public static class Vec3 {
		public float x,y,z;
		
		public Vec3(){
			this.x = 0.0f;
			this.y = 0.0f;
			this.z = 0.0f;
		}
		
		public Vec3(float x, float y, float z) {
			this.x = x; this.y = y; this.z = z;
		}
		
		public static synchronized void scaleInPlace(Vec3 v, float scalar){
			v.x *= scalar;
			v.y *= scalar;
			v.z *= scalar;
		}
		
		/**
		 * Replaces target with target × other, copying the old components first so each line reads
		 * the original inputs. Example: (1,0,0) × (0,1,0) gives (0,0,1).
		 */
		public static synchronized void crossInPlace(Vec3 target, Vec3 other){
			float x =  target.x;  float y =  target.y; float z = target.z;
			
			target.x = other.z * y - other.y * z;
			// target.z is not written until the next line, so here it still equals z.
			target.y = target.z * other.x - other.z * x;
			target.z = x * other.y - y * other.x;
		}
		
		public static synchronized Vec3 add(Vec3 v1, Vec3 v2){
			return new Vec3(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
		}
		
		public static synchronized void addInPlace(Vec3 target, Vec3 other){
			target.x += other.x;
			target.y += other.y;
			target.z += other.z;
		}
		
		public static synchronized Vec3 subtract(Vec3 v1, Vec3 v2){
			return new Vec3(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
		}
		
		public static synchronized void subtractInPlace(Vec3 v1, Vec3 v2){
			v1.x -= v2.x ;
			v1.y -= v2.y;
			v1.z -= v2.z;
		}
		
		/**
		 * Cosine of the angle between two vectors, clamped to [-1..1];
		 * 0 if either vector has zero length.
		 */
		public static synchronized float cosAngle(Vec3 v1, Vec3 v2){
			// Product of the two lengths; it is 0 when either vector is zero, which leaves result
			// at 0.
			float VProduct = (float)(Math.sqrt(v1.dot(v1)) * Math.sqrt(v2.dot(v2)));
			float result = 0.0f;
			
			if ((VProduct != 0.0f)){
				result = v1.dot(v2) / VProduct;  
          				// Rounding can push the ratio slightly past ±1, and Math.acos in the angle
          				// helpers would then return NaN. Example: (1,0,0) and (1,1,0) give 1 /
          				// (1·√2) ≈ 0.707.
          				if (result > 1.0f){
           					result = 1.0f;
          				} else if (result < -1.0f){
           					result = -1.0f;
          				}
			}
			
			return result;
		}
		
		public Vec3 scaled(float scalar){
			return new Vec3(x*scalar, y*scalar, z*scalar);
		}
		
		// normalize the vector
		public void normalize(){
			float x = this.x,
					   y = this.y,
					   z = this.z;
			
			final float length = (float) Math.sqrt(x*x + y*y + z*z);
			// A zero vector is left unchanged instead of being divided by zero.
			if (length > 0.0f){
			 	this.x = (x / length);
			 	this.y = (y / length);
			 	this.z = (z / length);
			 }
		}
		
		public void set(float x, float y, float z){
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		public void copyFrom(Vec3 target){
			this.x = target.x;
			this.y = target.y;
			this.z = target.z;
		}
		
		public float length(){
			float x = this.x,
				   y = this.y,
				   z = this.z;
		
		return (float) Math.sqrt(x*x + y*y + z*z);
		}
		
		
		public Vec3 cross(Vec3 v1){
			Vec3 result = new Vec3();
			
			// cross this x v1
			final float tempX = y*v1.z - v1.y*z,
						   tempY = z*v1.x - v1.z*x,
						   tempZ = x*v1.y - y*v1.x;
		
			
			result.x = tempX; result.y = tempY; result.z = tempZ;
			
			return result;
		}
		
		/**
		 * Writes the per-axis products into the shared scratchB, so scratchB is overwritten on
		 * every dot call.
		 */
		float dot(Vec3 v2){
		    scratchB.x = this.x * v2.x;
			scratchB.y = this.y * v2.y;
			scratchB.z = this.z * v2.z;
			
			return scratchB.x + scratchB.y + scratchB.z;
		}
		
		public void negate(){
			this.x = -this.x;
			this.y = -this.y;
			this.z = -this.z;
		}	
			
		public float distanceTo(Vec3 other) {
			// Allocates a temporary vector for the difference.
			return subtract(other, this).length();
		}
	}
	
	
	/**
	 * start and end are public, but direction, length and normal change only when recompute runs.
	 * Both constructors call it, so code that moves the endpoints directly must call it again
	 * before any distance method reads the cached values.
	 */
	public static class Segment {
		public Vec3 start = new Vec3();
		public Vec3 end = new Vec3();
		
		protected Vec3 direction;
		protected Vec3 normal;
		protected float length;
		
		/**
		 * Both endpoints sit at the origin, so length is 0 and normal stays (0,0,0), because
		 * normalize skips zero vectors.
		 */
		public Segment(){
			recompute();
		}
		
		public Segment(Vec3 start, Vec3 end){
			this.start.copyFrom(start);
			this.end.copyFrom(end);
			
			recompute();
		}
		
		protected void recompute(){
			direction = Vec3.subtract(this.end, this.start);
			length = direction.length();
			// normal holds the unit direction, not a perpendicular; segmentTriangleDistance uses
			// it as the segment's unit direction.
			normal = new Vec3();
			normal.copyFrom(direction);
			normal.normalize();
		}
	}
	
	/**
	 * Vertices start at the origin. segmentTriangleDistance calls computePlane only while computed
	 * is false, so vertex changes made after the first call go unseen unless computed is cleared.
	 */
	public static class Triangle {
		public Triangle(){
			computed = false;
			vertices = new Vec3[3];
			
			for (int i = 0; i < 3; i++){
				vertices[i] = new Vec3();
			}
		}
		
		private Vec3 normal, normalA, normalB, normalC, edgeOne, edgeTwo, edgeThree;
		protected boolean computed;
		public Vec3[] vertices;
		
		public void computePlane(){
			normal = null;
			normal = new Vec3();
			
			// cross this.vertices[2] - this.vertices[0] x this.vertices[1] - this.vertices[0] 
			Vec3 cp = new Vec3();
			edgeOne = Vec3.subtract(this.vertices[2], this.vertices[0]);
			edgeTwo = Vec3.subtract(this.vertices[1], this.vertices[0]);
			// cp = (v1 − v0) × (v2 − v0), so the vertex winding fixes the normal's sign. Example:
			// (0,0,0), (1,0,0), (0,1,0) give cp = (0,0,1) and normal (0,0,1).
			cp.x = edgeTwo.y * edgeOne.z - edgeTwo.z * edgeOne.y;
			cp.y = edgeTwo.z * edgeOne.x - edgeTwo.x * edgeOne.z;
			cp.z = edgeTwo.x * edgeOne.y - edgeTwo.y * edgeOne.x;
			float d = (float) Math.sqrt(cp.x * cp.x + cp.y * cp.y + cp.z * cp.z); 
			normal.x = (float) (cp.x/ d);
			normal.y = (float) (cp.y/ d);
			normal.z = (float) (cp.z/ d);
			
			
			// side vectors
			edgeOne = Vec3.subtract(this.vertices[0], this.vertices[1]);
			Vec3 bDifference = Vec3.subtract(this.vertices[2], this.vertices[1]);
			normalB = edgeOne.cross(bDifference);
			
			edgeTwo = Vec3.subtract(this.vertices[1], this.vertices[2]);
			Vec3 cDifference = Vec3.subtract(this.vertices[0], this.vertices[2]);
			normalC = edgeTwo.cross(cDifference);
			
			edgeThree = Vec3.subtract(this.vertices[2], this.vertices[0]);
			Vec3 aDifference = Vec3.subtract(this.vertices[1], this.vertices[0]);
			normalA = edgeThree.cross(aDifference);
			
			this.computed = true;
		}
		
	}
	
	 /**
	  * Shared scratch vectors: scratchA is used by pointPointDistance, scratchB by dot, and
	  * scratchD to scratchF by segmentSegmentDistance.
	  */
	 private static Vec3 scratchA = new Vec3();
	 private static Vec3 scratchB = new Vec3();
	 private static Vec3 scratchC = new Vec3();
	 private static Vec3 scratchD = new Vec3();
	 private static Vec3 scratchE = new Vec3();
	 private static Vec3 scratchF = new Vec3();
	
	 /**
	  * Shortest distance between two segments.
	  * Uses the shared scratch vectors.
	  */
 	 public static synchronized float segmentSegmentDistance(Segment S1, Segment S2){
 		final float SMALL_NUM = 0.000001f;
 		float result = 0.f;
 		
 		// a and e are the cached segment lengths, so recompute must be current on both segments.
 		float    a = S1.length;
	    float    e = S2.length;
	    
	    if (a == 0 /*S1 is not a segment*/) {
        if (e == 0) /*S2 is not a segment*/
            result = pointPointDistance(S1.start, S2.start);      
        else
        	result = pointSegmentDistance(S1.start, S2);
        
        return result;
	    }
	     else if (e == 0) /*S2 is not a segment*/
        result = pointSegmentDistance(S2.start, S1);
	    else  {          
	    	
		    // scratchD = S2.start − S1.start, and scratchE = S2.direction × S1.direction, whose
		    // squared length D is 0 for parallel segments.
		    scratchD.copyFrom(S2.start); 
		    Vec3.subtractInPlace(scratchD, S1.start);
	      scratchE.copyFrom(S2.direction);
	      Vec3.crossInPlace(scratchE, S1.direction);             
	        float    D = scratchE.dot(scratchE);        
	        if (D == 0) {
	        	// parallel segments, avoid division by zero
	        	D = SMALL_NUM;
	        }
	        
	        // For parallel segments scratchE is zero, so scratchF, t1 and t2 are all 0, and
	        // control reaches the four-endpoint comparison in the first branch.
	        scratchF.copyFrom(scratchD);
	      Vec3.crossInPlace(scratchF, scratchE);
	      Vec3.scaleInPlace(scratchF, 1.f / D);
	        
	        // As used below, t2 places a point along S1 and t1 a point along S2, each as a
	        // fraction of the direction: 0 at the start and 1 at the end.
	        float t2 = scratchF.dot(S2.direction);
	         float t1 = scratchF.dot(S1.direction);
	    
	        // If both fractions fall outside [0,1], the answer is the smallest of the four
	        // endpoint-to-segment distances; if only t2 does, it is the distance from S1's nearer
	        // endpoint to S2.
	        if (t2 < SMALL_NUM) {
           if (t1 < SMALL_NUM || t1 > 1.0f) {
           	
             float d1 = Math.min(pointSegmentDistance (S1.start, S2), pointSegmentDistance (S2.start, S1));
             float d2 = Math.min(pointSegmentDistance (S1.end, S2), pointSegmentDistance (S2.end, S1));
           return (d2 < d1) ? d2 : d1;
           }
           else{
           	result = pointSegmentDistance (S1.start, S2);
           	   return result;
           }
          }
	        
	        else if (t2 > 1.0f) {
           if (t1 < SMALL_NUM || t1 > 1.0f) {
           	
             float d1 = Math.min(pointSegmentDistance (S1.start, S2), pointSegmentDistance (S2.start, S1));
             float d2 = Math.min(pointSegmentDistance (S1.end, S2), pointSegmentDistance (S2.end, S1));
           return (d2 < d1) ? d2 : d1;
           }
           else{
           	result = pointSegmentDistance (S1.end, S2);
           	   return result;
           }
	        }
	        
	        else {
           // t2 is inside [0,1] here: if t1 falls below the range, S2.start is measured against
           // S1, and if it falls above, S2.end is; otherwise both points lie inside their
           // segments.
           if (t1 < SMALL_NUM)   {
           	if (t2 >= SMALL_NUM && t2 <= 1.0f) {
           		
              result = pointSegmentDistance (S2.start, S1);
              return result;
              
           	}
           }
           else   if (t1 > 1.0f) {
           	result = pointSegmentDistance (S2.end, S1);
           	return result;
           	
           }
         
           // distance between the closest points on both segments
           scratchD.copyFrom(S1.direction);
         Vec3.scaleInPlace(scratchD, t2);
           Vec3.addInPlace(scratchD, S1.start);
           
           scratchE.copyFrom(S2.direction);
         Vec3.scaleInPlace(scratchE, t1);
           Vec3.addInPlace(scratchE, S2.start);
           
           
           return scratchD.distanceTo(scratchE);
        }
    }
 		// Reached only from the branch where S2 has zero length.
 		return result;
	}
 	
 	 /**
 	  * Signed distance along the segment's direction from its start
 	  * to the triangle's plane; Float.MAX_VALUE if the segment runs
 	  * parallel to the plane.
 	  */
 	 public static float segmentTriangleDistance(Segment S, Triangle T){
 		 float result;
 		 // Takes the same class lock as the static synchronized methods, so the lazy computePlane
 		 // and the dot calls do not interleave with them.
 		 synchronized (CollisionMath.class) {
 			 if (!T.computed) {
 				 T.computePlane();
 			 }
 			 // Both vectors are unit length, so this is the cosine between the segment and the
 			 // plane normal; values near 0 mean the segment runs along the plane.
 			 float denominator = S.normal.dot(T.normal);
 			 if (denominator < 0.000001f && denominator > -0.000001f) {
 				 result = Float.MAX_VALUE;
 			 } else {
 				 Vec3 toPlane = Vec3.subtract(T.vertices[0], S.start);
 				 // Example: plane z = 0 through vertex (0,0,0) with normal (0,0,1), and a segment
 				 // from (0,0,5) pointing down: the numerator is −5, the denominator −1, so the
 				 // result is 5.
 				 result = T.normal.dot(toPlane) / denominator;
 			 }
 		 }
 		 return result;
 	 }
	
	  /**
	   * Projects P onto the segment as b = (direction·w) / length². Example: segment
	   * (0,0,0)–(2,0,0) and P = (1,1,0) give b = 0.5, foot (1,0,0) and distance 1, while P =
	   * (−1,1,0) gives b = −0.5 and the distance to start, √2.
	   */
	  public static synchronized float pointSegmentDistance(Vec3 P, Segment line){
		   Vec3 w = Vec3.subtract(P, line.start);
		    
		    float c1 = line.direction.dot(w);
		    
		    // This is 0 for a zero-length segment; segmentSegmentDistance calls this only with
		    // segments of nonzero length.
		    final float c2 = line.length * line.length;
		    
		    float b = c1/c2;
		    
		    //PROJECTION BEFORE SEGMENT START
		    if ( b <= 0.000001f){
		    	return line.start.distanceTo(P);
		    }
		    
		    //PROJECTION BEYOND SEGMENT END
		    if ( b >= 1.0f){
		    	return line.end.distanceTo(P);
		    }
		    
		    //PROJECTION BETWEEN START & END
		    w.copyFrom(line.start);
		    // scaled allocates, and w is reused to hold the foot of the projection.
		    Vec3.addInPlace(w, line.direction.scaled(b));
		    
		    return P.distanceTo(w);
		    
	  }
	  
	  public static synchronized float pointPointDistance(Vec3 v, Vec3 other){
		  // A null argument yields 0 rather than an exception.
		  if (v == null || other == null) return 0.0f;
		  
		  // Computed in the shared scratchA, so the lock on this static synchronized method guards
		  // it.
		  scratchA.copyFrom(v);
		  Vec3.subtractInPlace(scratchA, other);
		  
		  return scratchA.length();
	  }
	  
	  
}
