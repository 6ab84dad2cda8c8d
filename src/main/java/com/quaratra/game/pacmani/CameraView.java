/*
 * Holds look-at camera parameters and turns a touch point into a world-space picking ray.
 * setCamera stores eye, target and up; updateView writes a look-at matrix into matrixA or matrixB
 * and flips activeMatrix, so copyMatrix always reads the matrix written most recently. When
 * needsPick is set, updatePick copies that matrix, unprojects the touch through it and the
 * screen's projection, stores pickedPoint and clears the flag. consumeResult then returns that
 * point once and null afterwards, so calls are expected in the order setCamera, updateView,
 * updatePick, consumeResult.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

// Camera and screen picking

public class CameraView
{

    public GLSurfaceHolder screen = null;
    /**
     * Starts as (-1, -1, -1) and is replaced on each pick.
     */
    public CollisionMath.Vec3 pickedPoint;

    // Camera / orbit state
    protected float targetX, targetY, targetZ;
    protected float orbitRadius = 100f;
    protected float maxRadius   = 200f;
    protected float minRadius   = 50f;

    private Activity activity;
    private Game listener;

    /**
     * Only read by isUpdatePending and cleared by consumeResult; nothing here sets it to true.
     */
    private boolean updatePending = false;

    // Screen-to-world mapping

    private CollisionMath.Vec3 hitPoint;
    private float[] tmpMatrix;
    private int[] viewport;
    private float[] viewportInfo;
    private CollisionMath.Segment lastRay = new CollisionMath.Segment();
    /**
     * 0 means the next updateView writes matrixA and copyMatrix reads matrixB; 1 means the
     * reverse.
     */
    private int activeMatrix = 0;

    // Touch / interaction
    private boolean resultTaken = true;

    private int pointerId = -1;

    private float touchX  = 0f;
    private float touchY  = 0f;
    private float dragX   = 0f;
    private float dragY   = 0f;
    private float dragZ   = 0f;

    private float pitch   = 0f;
    private float yaw     = 0f;

    private boolean needsPick = false;

    private CollisionMath.Segment workRay       = new CollisionMath.Segment();
    /**
     * Defaults to +Z until setCamera supplies another up vector.
     */
    private CollisionMath.Vec3 upVector = new CollisionMath.Vec3(0f, 0f, 1f);
    private CollisionMath.Segment workRay2      = new CollisionMath.Segment();
    private CollisionMath.Vec3 workVector = new CollisionMath.Vec3();
    private IntBuffer viewportBuffer;
    private FloatBuffer projectionBufferA;
    private FloatBuffer projectionBufferB;
    private boolean touchDown = false;
    private boolean moved     = false;

    public float[] matrixA;
    public float[] matrixB;
    public float[] projectionMatrix;
    private CollisionMath.Vec3 tmpVec;

    private CollisionMath.Vec3 tmpPoint = new CollisionMath.Vec3();
    private CollisionMath.Vec3 tmpVector= new CollisionMath.Vec3();
    private Quaternion rotationPos;
    private Quaternion rotationNeg;

    public CameraView(Activity activity, Game listener)
    {
        this.activity = activity;
        this.listener = listener;
        matrixA           = new float[16];
        matrixB           = new float[16];
        projectionMatrix    = new float[16];
        pickedPoint       = new CollisionMath.Vec3(-1f, -1f, -1f);
        hitPoint          = new CollisionMath.Vec3();
        tmpMatrix         = new float[16];
        viewport          = new int[4];
        viewportInfo      = new float[4];
        rotationPos = new Quaternion();
        rotationNeg = new Quaternion();
        rotationNeg.setAxisAngle(new CollisionMath.Vec3(0f,0f,1f),45f);
        rotationPos.setAxisAngle(new CollisionMath.Vec3(0f,0f,1f),-45f);
        viewportBuffer      = Buffers.intBuffer(viewport);
        projectionBufferA     = Buffers.floatBuffer(projectionMatrix);
        projectionBufferB     = Buffers.floatBuffer(projectionMatrix);
        tmpVec      = new CollisionMath.Vec3();
    }

    /**
     * Maps a pixel to normalized device coordinates, flipping Y because screen rows grow downward;
     * on an 800x600 screen, (0, 0) gives (-1, 1) and (400, 300) gives (0, 0). The near (z = -1)
     * and far (z = 1) points of that pixel go through the inverse of projection times view, giving
     * a segment from the near plane to the far plane.
     */
    private CollisionMath.Segment unprojectRay(float touchX, float touchY, float width, float height,
                                  float[] view, float[] projection)
    {
        float ndcX = (2f * touchX / width) - 1f;
        float ndcY = 1f - (2f * touchY / height);

        float[] nearPoint = {ndcX, ndcY, -1f, 1f};
        float[] farPoint  = {ndcX, ndcY,  1f, 1f};

        // Fresh arrays are allocated on each call, so nothing is shared between picks.
        float[] invPV = new float[16];
        float[] pv    = new float[16];
        Matrix.multiplyMM(pv, 0, projection, 0, view, 0);
        Matrix.invertM(invPV, 0, pv, 0);

        float[] nearWorld = new float[4];
        Matrix.multiplyMV(nearWorld, 0, invPV, 0, nearPoint, 0);

        float[] farWorld = new float[4];
        Matrix.multiplyMV(farWorld, 0, invPV, 0, farPoint, 0);

        // Divides by w to leave homogeneous coordinates; if either w is zero, both points keep
        // their raw x, y, z.
        if (nearWorld[3] != 0f && farWorld[3] != 0f)
        {
            nearWorld[0] /= nearWorld[3];
            nearWorld[1] /= nearWorld[3];
            nearWorld[2] /= nearWorld[3];
            nearWorld[3]  = 1f;

            farWorld[0] /= farWorld[3];
            farWorld[1] /= farWorld[3];
            farWorld[2] /= farWorld[3];
            farWorld[3]  = 1f;
        }

        CollisionMath.Vec3 start     = new CollisionMath.Vec3(nearWorld[0], nearWorld[1], nearWorld[2]);
        CollisionMath.Vec3 end       = new CollisionMath.Vec3(farWorld[0],  farWorld[1],  farWorld[2]);
        return new CollisionMath.Segment(start, end);
    }

    /**
     * Does nothing unless needsPick is set; afterwards resultTaken is false, so the next
     * consumeResult returns the new point.
     */
    protected void updatePick(GLSurfaceHolder screen)
    {
        if (needsPick)
        {
            // Fills matrixA with the latest view matrix; when activeMatrix is 1 the source is
            // matrixA itself.
            copyMatrix(matrixA);
            pickRay = unprojectRay(
                    touchX, touchY,
                    screen.textureState.width, screen.textureState.height,
                    matrixA,    screen.textureState.projectionMatrix
            );
            // pickedPoint is the ray start plus its direction at scale 1, and the same sum is
            // written into the segment's end before recompute.
            hitPoint = pickRay.direction.scaled(1f);
            pickedPoint = CollisionMath.Vec3.add(pickRay.start, hitPoint);
            pickRay.end.copyFrom(pickRay.direction);

            CollisionMath.Vec3.scaleInPlace(pickRay.end, 1f);
            CollisionMath.Vec3.addInPlace(pickRay.end, pickRay.start);
            pickRay.recompute();

            resultTaken = false;
            needsPick   = false;
        }
    }
    public void setCamera(CollisionMath.Vec3 target, CollisionMath.Vec3 cameraPos, CollisionMath.Vec3 up)
    {
        targetX        = target.x;
        targetY        = target.y;
        targetZ        = target.z;
        eyeX       = cameraPos.x;
        eyeY       = cameraPos.y;
        eyeZ       = cameraPos.z;
        upVector.copyFrom(up);
    }

    /**
     * Copies all 16 entries one by one, so target needs at least 16 slots.
     */
    public void copyMatrix(float[] target)
    {
        float[] source;
        if (activeMatrix == 0)
        {
            source = matrixB;
        }
        else
        {
            source = matrixA;
        }
        for (int i = 0; i < source.length; i++)
        {
            target[i] = source[i];
        }
    }

    protected boolean isUpdatePending()
    {
        return updatePending;
    }
    protected CollisionMath.Segment pickRay;
    private float eyeX;
    private float eyeY;
    private float eyeZ;

    /**
     * Hands out each pick once: the first call after updatePick returns pickedPoint and sets
     * resultTaken, and later calls return null until another pick. Before any pick resultTaken is
     * true, so it returns null.
     */
    public CollisionMath.Vec3 consumeResult()
    {
        if (!resultTaken)
        {
            updatePending = false;
            resultTaken = true;
            return pickedPoint;
        }
        else
        {
            return null;
        }
    }

    public void updateView() {
        // Build view matrix
        Matrix.setLookAtM(
                activeMatrix == 0 ? matrixA : matrixB,
                0, // offset
                eyeX, eyeY, eyeZ, // eye
                targetX, targetY, targetZ, // center
                upVector.x, upVector.y, upVector.z // up
        );

        // Flipping after the write makes the matrix just built the one copyMatrix reads next.
        activeMatrix = (activeMatrix == 0 ? 1 : 0);
    }
}
