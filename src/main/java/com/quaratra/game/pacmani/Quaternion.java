/*
 * Quaternion rotations: builds one from an axis and angle or from Euler angles in degrees,
 * combines quaternions by Hamilton product, rotates Vec3 values and writes a 4x4 rotation matrix.
 * Each instance has a lazily created tmpResult that the static multiplyInto writes through. An
 * instance must therefore have gone through set, setAxisAngle, setIdentity or setEulerAngles
 * before it is the left operand there. The static scratch vector is shared by every instance.
 */
package com.quaratra.game.pacmani;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class Quaternion {
    /**
     * Static scratch objects shared by all instances and threads; setAxisAngle writes
     * scratchVector without taking any lock.
     */
    private static Quaternion scratch1 = new Quaternion();
    private static Quaternion scratch2 = new Quaternion();
    private static Quaternion scratch3 = new Quaternion();
    private static Quaternion scratch4 = new Quaternion();
    private static Quaternion scratch5 = new Quaternion();
    private static Vec3 scratchVector = new Vec3();

     protected float[] matrix = null;
    protected float x,y,z,w;

    private Quaternion tmpResult = null;

    // Hamilton product left * right, stored back into left
    public static synchronized void multiplyInto(Quaternion left, Quaternion right) {

        // Results go to tmpResult first because each formula still reads the old components of
        // left. The static lock serialises these calls across all quaternions.
        left.tmpResult.w = left.w * right.w - left.x * right.x - left.y  * right.y - left.z  * right.z;
        left.tmpResult.x = left.w * right.x + left.x * right.w + left.y  * right.z - left.z  * right.y;
        left.tmpResult.y = left.w * right.y - left.x * right.z + left.y  * right.w + left.z  * right.x;
        left.tmpResult.z = left.w * right.z + left.x * right.y - left.y  * right.x + left.z  * right.w;

        left.set(left.tmpResult);

    }

    /**
     * Allocates three new quaternions per call and uses the conjugate as the inverse, which equals
     * it only for a unit quaternion.
     */
    public Vec3 transformVector(Vec3 v) {
        // Convert Vec3 to quaternion (w = 0)
        Quaternion vectorQ = new Quaternion();
        vectorQ.x = v.x;
        vectorQ.y = v.y;
        vectorQ.z = v.z;
        vectorQ.w = 0;

        // conjugate(qrot) (Invert Rotation)
        Quaternion r2 = conjugate();
        // V' = q * v * q^-1
        Quaternion result = multiply(vectorQ).multiply(r2);

        return new Vec3(result.x, result.y, result.z);
    }
    
    
    public void normalize() {
        float mag2 = w * w + x * x + y * y + z * z;

        // At or below 1e-6 the quaternion is left unchanged, so a zero quaternion is never divided
        // by zero.
        if (mag2 > 1e-6f)
        {
            float mag = (float)Math.sqrt(mag2);
            w /= mag;
            x /= mag;
            y /= mag;
            z /= mag;
        }
    }
    
    //---------------- Rotacion ----------------- 

    private Quaternion tmpRotation = null;
    private Quaternion tmpProduct = null;

    public void setAxisAngle(Vec3 axis, float angle) {

        //Lazy initialization
        if (tmpResult == null) {
            tmpResult = new Quaternion();
        }

        // The angle is in degrees and halved. Axis (0,0,2) with 90 gives a half angle of 45 and a
        // unit axis of (0,0,1), so x,y,z = (0,0,0.7071) and w = 0.7071. The caller's axis is
        // copied into scratchVector and is not changed.
        float rads = (float)Math.toRadians(angle * 0.5f);
        scratchVector.copyFrom(axis);
        scratchVector.normalize();
        Vec3.scaleInPlace(scratchVector, (float) Math.sin(rads));

        x = scratchVector.x;
        y = scratchVector.y;
        z = scratchVector.z;

        w = (float)Math.cos(rads);
    }


    public void set( Quaternion value)
    {

        //Lazy initialization
        if (tmpResult == null) {
            tmpResult = new Quaternion();
        }

        x = value.x;
        y = value.y;
        z= value.z;
        w = value.w;
    }
    
    /**
     * Writes 16 floats, so mdv needs at least 16 elements. For (x,y,z,w) = (0,0,0.7071,0.7071) it
     * gives mdv[0] = 0, mdv[1] = -1, mdv[4] = 1, mdv[5] = 0 and mdv[10] = 1. Indices 3, 7 and 11
     * to 14 are 0 and index 15 is 1.
     */
    public void toMatrix(float[] mdv)
    {
        float x = this.x;
        float y = this.y;
        float z = this.z;
        float w = this.w;
        
        float xx = x * x;
        float yy = y * y;        
        float zz = z * z;

        float xy = x * y;
        float xz = x * z;
        float yz = y * z;

        float wx = w * x;
        float wy = w * y;
        float wz = w * z;
        
        mdv[0] = 1.0f - 2.0f * (yy + zz);
        mdv[1] = 2.0f * (xy - wz);
        mdv[2] = 2.0f * (xz + wy);
        mdv[3] = 0;

        mdv[4] = 2.0f * (xy + wz);
        mdv[5] = 1.0f - 2.0f * (zz + xx);
        mdv[6] = 2.0f * (yz - wx);
        mdv[7] = 0;

        mdv[8] = 2.0f * (xz - wy);
        mdv[9] = 2.0f * (yz + wx);
        mdv[10] = 1.0f - 2.0f * (xx + yy);
        mdv[11] = 0;

        mdv[12] = 0;
        mdv[13] = 0;
        mdv[14] = 0;
        mdv[15] = 1;
    }

    public Quaternion conjugate()
    {
        Quaternion quaternion = new Quaternion();
        quaternion.x = 0f - x;
        quaternion.y = 0f - y ;
        quaternion.z = 0f - z ;
        quaternion.w = w;

        return  quaternion;
    }

    /**
     * Returns a new quaternion equal to this * quaternion and changes neither operand; operand
     * order matters because the product is not commutative.
     */
    public Quaternion multiply(Quaternion quaternion) {


        Quaternion result = new Quaternion();
        result.w = w * quaternion.w - x * quaternion.x - y  * quaternion.y - z  * quaternion.z;
        result.x = w * quaternion.x + x * quaternion.w + y  * quaternion.z - z  * quaternion.y;
        result.y = w * quaternion.y - x * quaternion.z + y  * quaternion.w + z  * quaternion.x;
        result.z = w * quaternion.z + x * quaternion.y - y  * quaternion.x + z  * quaternion.w;

        return  result;
    }
    
    // Rota un vector utilizando el cuaternion
    public void rotateVector(Vec3 vec)
    {
        //Lazy initialization
        if (tmpRotation == null) {
            tmpRotation = new Quaternion();
            tmpProduct = new Quaternion();
        }

        tmpRotation.x = vec.x;
        tmpRotation.y = vec.y;
        tmpRotation.z = vec.z;
        tmpRotation.w = 0;

        // These set calls also create tmpResult on tmpProduct and then on tmpRotation, and
        // multiplyInto needs it on its left operand.
        tmpProduct.set(this);
        Quaternion.multiplyInto(tmpProduct, tmpRotation);
        tmpRotation.set(tmpProduct);

        //(r)*P*conjugate(r)

        tmpProduct = conjugate();

        // tmpProduct now holds a newly built conjugate in place of the object made at first use;
        // the rotated result overwrites vec in place.
        Quaternion.multiplyInto(tmpRotation, tmpProduct);

        vec.x = tmpRotation.x;
        vec.y = tmpRotation.y;
        vec.z = tmpRotation.z;


    }
 
    // Resetea el cuaternion
    protected void setIdentity()
    {
        //Lazy initialization
        if (tmpResult == null) {
            tmpResult = new Quaternion();
        }

        w = 1;
        x = y = z = 0;
    }

    public void setEulerAngles(Vec3 angles) {
        //Lazy initialization
        if (tmpResult == null) {
            tmpResult = new Quaternion();
        }

        double fPitch;
        double fYaw;
        double fRoll;
        float fSinPitch;
        float fCosPitch;
        float fSinYaw;
        float fCosYaw;
        float fSinRoll;
        float fCosRoll;

        // Degrees halved, with x as pitch, y as yaw and z as roll. For angles (0,90,0) the result
        // is w = 0.7071, x = 0, y = 0.7071, z = 0.
        fPitch = (float)Math.toRadians(angles.x * 0.5f);

        fYaw = (float)Math.toRadians(angles.y * 0.5f);

        fRoll = (float)Math.toRadians(angles.z * 0.5f);

        fSinPitch = (float)Math.sin(fPitch);
        fCosPitch = (float)Math.cos(fPitch);
        fSinYaw = (float)Math.sin(fYaw);
        fCosYaw = (float)Math.cos(fYaw);
        fSinRoll = (float)Math.sin(fRoll);
        fCosRoll = (float)Math.cos(fRoll);
        float mcCrSp = fCosRoll * fSinPitch;
        float mSrCp = fSinRoll * fCosPitch;
        float mcCrCp = fCosRoll * fCosPitch;
        float mSrSp = fSinRoll * fSinPitch;

        this.w = (mcCrCp * fCosYaw) + (mSrSp * fSinYaw);
        this.x = (mcCrSp * fCosYaw) - (mSrCp * fSinYaw);
        this.y = (mcCrCp * fSinYaw) + (mSrSp * fCosYaw);
        this.z = (mSrCp * fCosYaw) - (mcCrSp * fSinYaw);

        // Normalising keeps the result at unit length despite float rounding.
        normalize();
    }
 
}
