/*
 * Draws a keyframe-animated mesh with OpenGL ES 2.0 for up to three views, keeping one slot of
 * matrices, animation timing and vertex buffers per view. updateMatrix or updateMatrices must run
 * for a slot before draw uses it. They build the model and MVP matrices, copy the sprite's live
 * animation settings into the slot and call updateAnimation, which sizes buffers through
 * allocateBuffers and passes the slot's buffers to the mesh's interpolate. draw picks the slot
 * from scene.drawSlot, then sets uniforms, GL state, texture and attribute pointers and issues one
 * indexed draw. The animation id is shared by all slots and is also reachable through a
 * synchronized accessor.
 */
package com.quaratra.game.pacmani;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class AnimatedSprite {
   private KeyframeMesh fromModel;
   /**
    * Set by draw once the slot is active and has a model; a later draw with the same state value
    * does nothing.
    */
   public int boundState;
   public int textureId;
   public int rightProgram = -1;
   public int shaderIndex = 0;
   public ShaderProgram rightProgramObj = null;
   public float rangeStart = 0.5F;
   public float rangeEnd = 1.0F;
   public boolean visible = true;
   /**
    * When zero or more, draw binds this texture through bindRaw and reads texture coordinates from
    * the sprite's own slot buffer instead of the mesh's.
    */
   public int maxTexture = -1;
   /**
    * Selects the per-mesh sizing mode of allocateBuffers; false uses the shared size from the mesh
    * cache.
    */
   public boolean staticBuffers = false;
   public boolean useTextureId = false;
   public boolean soundLoop = false;
   public boolean checkSoundDistance = false;
   /**
    * Holds view times model between the two multiplyMM calls, because Matrix.multiplyMM gives
    * undefined results when the output overlaps an input.
    */
   public float[] scratchMatrix = new float[16];
   /**
    * Per view: camera target plus camera offset in x, y, z and the camera distance in w, sent as a
    * vec4 uniform by draw for programs whose type is not 4.
    */
   public float[][] offsets;
   public boolean enabled;
   public boolean cullFace;
   public boolean blendEnabled;
   public boolean inView;
   public boolean depthTest;
   public boolean fadeOut;
   public boolean depthWrite;
   public boolean depthMaskDefault;
   public boolean dirty;
   public boolean castShadow, lit, overlay, billboard;
   public float alpha;
   public float red;
   public float green;
   public float blue;
   public float[] colorVector;
   /**
    * Light position and strength: x, y, z are overwritten from the sprite position on each update,
    * and w gates the copy into scene.lightColors.
    */
   public float[] colorVector2;
   public float[][] extraParams;
   public float rotationSpeed;
   public int animationDuration;
   public int altDuration;
   public float targetDistance;
   public int maxValue;
   public boolean paused;
   public boolean dynamicTexture;
   public float velocity;
   /**
    * Sound id queued for endFrame; -1 means nothing is queued.
    */
   public int pendingIndex;
   public boolean active;
   public long startTime;
   /**
    * Animation id a slot switches to once its duration has passed; -1 deactivates the sprite
    * instead.
    */
   protected int defaultIndex;
   private int currentFrame;
   private boolean buffersReady;
   /**
    * Shared by all three slots; written through syncAnimationId and also directly by
    * updateAnimation and draw.
    */
   private int animationId;
   private boolean updateFlag;
   /**
    * Per view, two vec4 uniforms packed in eight floats at offsets 0 and 4, used only for programs
    * of type 4.
    */
   public float[][] auxMatrices;
   private int vboIndex;
   protected Game scene;
   public ArrayList<Object> items;
   /**
    * Per view model matrix written by transform.writeMatrix.
    */
   public float[][] matrix;
   /**
    * Per view: first a copy of the view matrix, then overwritten with projection times view times
    * model.
    */
   public float[][] projectionMatrices;
   /**
    * Per view copy of the model matrix with its translation zeroed, leaving rotation and scale.
    */
   public float[][] matrix4;
   /**
    * Per view buffers handed to the mesh's interpolate; allocateBuffers replaces the whole arrays,
    * so earlier references go stale.
    */
   private FloatBuffer[] vertexBuffers;
   private FloatBuffer[] normalBuffers;
   private FloatBuffer[] texCoordBuffers;
   private ArrayList<Entry> entries;
   public CollisionMath.Vec3 scale;
   public CollisionMath.Vec3 diffuseColor;
   protected CollisionMath.Vec3 lightDirection;
   private Quaternion nullRotation;
   protected Body transform;
   protected Quaternion viewFacing;
   protected Quaternion rotationStart;
   /**
    * The arrays below hold one snapshot per view, copied from the live fields in updateMatrix or
    * updateMatrices and read for the same index by updateAnimation and draw.
    */
   private int[] animationIds;
   protected int[] poses;
   public boolean[] dirtyFlags;
   public boolean[] cullFlags;
   public int[] durations;
   public long[] startTimes;
   private KeyframeMesh[] selectedModelBuffers;

   /**
    * Every per-view array gets three slots; Array.newInstance with {3, 4} builds a zero-filled
    * float[3][4]. viewFacing and rotationStart are set to +90 and -90 degrees about the z axis.
    * dirty starts true, which keeps the timed pose switch off until something clears it.
    */
   public AnimatedSprite(Game scene) {
      int[] dimensions = new int[]{3, 4};
      this.offsets = (float[][])Array.newInstance(float.class, dimensions);
      this.enabled = false;
      this.cullFace = true;
      this.blendEnabled = true;
      this.inView = false;
      this.depthTest = true;
      this.fadeOut = true;
      this.depthWrite = true;
      this.depthMaskDefault = true;
      this.dirty = true;
      this.alpha = 1.0F;
      this.red = 1.0F;
      this.green = 1.0F;
      this.blue = 1.0F;
      this.colorVector = new float[4];
      this.colorVector2 = new float[4];
      dimensions = new int[]{3, 4};
      this.extraParams = (float[][])Array.newInstance(float.class, dimensions);
      this.rotationSpeed = 0.0F;
      this.animationDuration = 1500;
      this.altDuration = 500;
      this.targetDistance = 20.0F;
      this.maxValue = 25;
      this.paused = false;
      this.dynamicTexture = false;
      this.velocity = 1.0F;
      this.pendingIndex = -1;
      this.active = true;
      this.startTime = 0L;
      this.defaultIndex = -1;
      this.currentFrame = 0;
      this.buffersReady = false;
      this.animationId = -1;
      this.updateFlag = false;
      dimensions = new int[]{3, 8};
      this.auxMatrices = (float[][])Array.newInstance(float.class, dimensions);
      this.vboIndex = -1;
      this.scene = scene;
      this.items = new ArrayList<>();
      dimensions = new int[]{3, 16};
      this.matrix = (float[][])Array.newInstance(float.class, dimensions);
      dimensions = new int[]{3, 16};
      this.projectionMatrices = (float[][])Array.newInstance(float.class, dimensions);
      dimensions = new int[]{3, 16};
      this.matrix4 = (float[][])Array.newInstance(float.class, dimensions);
      this.vertexBuffers = new FloatBuffer[3];
      this.normalBuffers = new FloatBuffer[3];
      this.texCoordBuffers = new FloatBuffer[3];
      this.entries = new ArrayList<>();
      this.scale = new CollisionMath.Vec3(1.0F, 1.0F, 1.0F);
      this.diffuseColor = new CollisionMath.Vec3(1.0F, 1.0F, 1.0F);
      this.lightDirection = new CollisionMath.Vec3(0.0F, 0.0F, -1.0F);
      this.nullRotation = new Quaternion();
      this.transform = new Body();
      this.viewFacing = new Quaternion();
      this.viewFacing.setAxisAngle(new CollisionMath.Vec3(0.0F, 0.0F, 1.0F), 90.0F);
      this.rotationStart = new Quaternion();
      this.rotationStart.setAxisAngle(new CollisionMath.Vec3(0.0F, 0.0F, 1.0F), -90.0F);
      this.animationIds = new int[3];
      this.poses = new int[3];
      this.dirtyFlags = new boolean[3];
      this.cullFlags = new boolean[3];
      this.durations = new int[3];
      this.startTimes = new long[3];
      this.selectedModelBuffers = new KeyframeMesh[3];
   }

   /**
    * Allocates count floats as a direct buffer of count * 4 bytes in native byte order, as GL
    * attribute pointers need; 300 floats take 1200 bytes.
    */
   public static FloatBuffer allocateFloatBuffer(int count) {
      ByteBuffer bytes = ByteBuffer.allocateDirect(count * 4);
      bytes.order(ByteOrder.nativeOrder());
      FloatBuffer floats = bytes.asFloatBuffer();
      floats.position(0);
      return floats;
   }

   /**
    * Copies target.length elements, so source must be at least as long as target.
    */
   private void copyInto(float[] target, float[] source) {
      for(int index = 0; index < target.length; ++index) {
         target[index] = source[index];
      }

   }

   /**
    * Blending is enabled first and then set again from blendEnabled, so blendEnabled decides the
    * final state. Culling follows the cullFace flag captured for the current view.
    */
   private void setupGlState() {
      GLES20.glEnable(GLES20.GL_TEXTURE);
      GLES20.glEnable(GLES20.GL_TEXTURE_2D);
      if (this.cullFlags[this.scene.drawSlot]) {
         GLES20.glEnable(GLES20.GL_CULL_FACE);
      } else {
         GLES20.glDisable(GLES20.GL_CULL_FACE);
      }

      GLES20.glEnable(GLES20.GL_BLEND);
      // Standard alpha blending: the source is weighted by its alpha, the destination by one minus
      // that alpha.
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      // The mask from depthWrite can still be forced off below when depthMaskDefault is false, so
      // both must be true for depth writes.
      if (this.depthWrite) {
         GLES20.glDepthMask(true);
      } else {
         GLES20.glDepthMask(false);
      }

      if (this.blendEnabled) {
         GLES20.glEnable(GLES20.GL_BLEND);
      } else {
         GLES20.glDisable(GLES20.GL_BLEND);
      }

      if (this.depthTest) {
         GLES20.glEnable(GLES20.GL_DEPTH_TEST);
         GLES20.glDepthFunc(GLES20.GL_LEQUAL);
      } else {
         GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      }

      if (!this.depthMaskDefault) {
         GLES20.glDepthMask(false);
      }

   }

   // -111 reads the current id, any other value stores it
   private synchronized int syncAnimationId(int animationId) {
      // Because -111 is the read sentinel, an id of -111 cannot be stored through setAnimation.
      if (animationId != -111) {
         this.animationId = animationId;
         return animationId;
      }
      return this.animationId;
   }

   /**
    * Advances one slot: buffers are sized first; then, if the slot's dirty flag is clear and more
    * than its duration has passed, it restarts at the queued pose. With duration 1500, start t and
    * pose 7, a call at t+1600 sets start to now, elapsed to 0, animation 7 and dirty true. A pose
    * of -1 deactivates the sprite instead. The frame is then chosen from duration and elapsed time
    * and, unless the mesh is disabled, the mesh interpolates into this slot's vertex and normal
    * buffers.
    */
   private void updateAnimation(int index) {
      this.allocateBuffers();
      int nextAnimation = this.animationId;
      long elapsed = System.currentTimeMillis() - this.startTimes[index];
      KeyframeMesh mesh = Game.meshCache.getModel(nextAnimation);
      if (!this.dirtyFlags[index] && elapsed > this.durations[index]) {
         if (this.poses[index] != -1) {
            this.startTimes[index] = System.currentTimeMillis();
            elapsed = 0L;
            this.animationIds[index] = this.poses[index];
            if (!this.dirtyFlags[index]) {
               nextAnimation = this.poses[index];
            }

            // Setting dirty makes the next snapshot's dirty flag true, so the slot does not switch
            // again until dirty is cleared.
            this.dirty = true;
            mesh = Game.meshCache.getModel(nextAnimation);
         } else {
            this.active = false;
         }
      }

      if (mesh != null) {
         this.currentFrame = mesh.frameFor(this.durations[index], elapsed);
         // Past the last frame of a non-dirty slot, the mesh is pinned to its final frame.
         if (!this.dirtyFlags[index] && this.currentFrame >= mesh.frameCount) {
            mesh.setFrame(mesh.frameCount - 1);
         }

         if (!mesh.disabled) {
            mesh.interpolate(this.vertexBuffers[index], this.normalBuffers[index]);
         }

         // Writes the shared id directly, not through syncAnimationId.
         this.animationId = nextAnimation;
      }
   }

   public int getAnimationId() {
      return this.syncAnimationId(-111);
   }

   public void playSound(int soundId, boolean loop, boolean checkDistance, Game game) {
      // Without a distance check any non-null game gets game.playSound; with it, the sprite must
      // be closer to the camera eye than targetDistance, 20 by default.
      if (game != null && (!checkDistance || CollisionMath.pointPointDistance(this.transform.position, game.cameraEye) < this.targetDistance)) {
         game.playSound(soundId, loop, this);
      }

   }

   /**
    * Builds one view's matrices from a caller-supplied view matrix, then snapshots the live
    * settings into that slot and advances its animation. The MVP is formed as scratch = view *
    * model, then projection * scratch.
    */
   protected void updateMatrix(int index, float[] viewMatrix) {
      this.transform.writeMatrix(this.matrix[index]);
      this.copyInto(this.projectionMatrices[index], viewMatrix);

      for(int element = 0; element < this.matrix4[index].length; ++element) {
         this.matrix4[index][element] = this.matrix[index][element];
      }

      // Elements 12 to 14 hold translation in the column-major layout used by
      // android.opengl.Matrix.
      this.matrix4[index][12] = 0.0F;
      this.matrix4[index][13] = 0.0F;
      this.matrix4[index][14] = 0.0F;
      Matrix.multiplyMM(this.scratchMatrix, 0, this.projectionMatrices[index], 0, this.matrix[index], 0);
      Matrix.multiplyMM(this.projectionMatrices[index], 0, this.scene.glSurface.textureState.projectionMatrix, 0, this.scratchMatrix, 0);
      this.colorVector[0] = this.red;
      this.colorVector[1] = this.green;
      this.colorVector[2] = this.blue;
      this.colorVector[3] = this.alpha;
      this.offsets[index][0] = this.scene.cameraTarget2.x + this.scene.cameraOffset.x;
      this.offsets[index][1] = this.scene.cameraTarget2.y + this.scene.cameraOffset.y;
      this.offsets[index][2] = this.scene.cameraTarget2.z + this.scene.cameraOffset.z;
      this.offsets[index][3] = this.scene.cameraDistance;
      // colorVector2 starts at zero, so this copy runs only after w has been set to at least 0.05.
      // Each lightColors row may hold at most four floats.
      if (this.colorVector2[3] >= 0.05F) {
         this.colorVector2[0] = this.transform.position.x;
         this.colorVector2[1] = this.transform.position.y;
         this.colorVector2[2] = this.transform.position.z + 0.5F;

         for(int element = 0; element < this.scene.lightColors[index].length; ++element) {
            this.scene.lightColors[index][element] = this.colorVector2[element];
         }
      }

      // Comparing with the slot's previous id, before it is overwritten below, reactivates a
      // stopped sprite once a new id is set: stopped with 3 in the slot, setAnimation(5) makes the
      // next call set active true.
      if (!this.active && this.animationId != this.animationIds[index]) {
         this.active = true;
      }

      // These copies form the slot's snapshot; draw reads only these for the view, so changes to
      // the live fields take effect after the next update.
      this.selectedModelBuffers[index] = Game.meshCache.getModel(this.animationId);
      this.animationIds[index] = this.animationId;
      this.poses[index] = this.defaultIndex;
      this.dirtyFlags[index] = this.dirty;
      this.cullFlags[index] = this.cullFace;
      this.durations[index] = this.animationDuration;
      this.startTimes[index] = this.startTime;
      this.updateAnimation(index);
      this.vboIndex = index;
   }

   /**
    * Draws only when state differs from boundState, the sprite is active and the slot has a model;
    * a drawSlot outside 0 to 2 draws nothing.
    */
   public void draw(GLSurfaceHolder renderer, int state) {
      int view = this.scene.drawSlot;
      boolean hasModel = view < 3 && view >= 0 && this.selectedModelBuffers[view] != null;
      if (this.boundState != state && this.active && hasModel) {
         this.boundState = state;
         // The program is looked up once and cached. If shaderIndex changes, the cached program
         // stays in use.
         if (this.rightProgramObj == null) {
            this.rightProgramObj = this.scene.glSurface.getProgram(this.shaderIndex);
         }

         ShaderProgram program = this.rightProgramObj;
         if (program != null) {
            this.rightProgram = program.program;
            GLES20.glUseProgram(this.rightProgram);
            // Uniform 3 takes the full MVP and uniform 2 the model matrix; optional uniforms are
            // set only when their location is zero or more, since the program may not declare
            // them.
            GLES20.glUniformMatrix4fv(this.rightProgramObj.uniformLocations[3], 1, false, this.projectionMatrices[view], 0);
            GLES20.glUniformMatrix4fv(this.rightProgramObj.uniformLocations[2], 1, false, this.matrix[view], 0);
            if (this.rightProgramObj.type == 4) {
               if (this.rightProgramObj.uniformLocations[4] >= 0) {
                  GLES20.glUniform4fv(this.rightProgramObj.uniformLocations[4], 1, this.auxMatrices[view], 0);
               }

               if (this.rightProgramObj.uniformLocations[5] >= 0) {
                  GLES20.glUniform4fv(this.rightProgramObj.uniformLocations[5], 1, this.auxMatrices[view], 4);
               }
            } else {
               if (this.rightProgramObj.uniformLocations[4] >= 0) {
                  GLES20.glUniform4fv(this.rightProgramObj.uniformLocations[4], 1, this.offsets[view], 0);
               }

               if (this.rightProgramObj.uniformLocations[5] >= 0) {
                  GLES20.glUniform4fv(this.rightProgramObj.uniformLocations[5], 1, this.scene.lightColors[view], 0);
               }
            }

            if (this.rightProgramObj.uniformLocations[8] >= 0) {
               GLES20.glUniform4f(this.rightProgramObj.uniformLocations[8], this.scale.x, this.scale.y, this.scale.z, 1.0F);
            }

            if (this.rightProgramObj.uniformLocations[6] >= 0) {
               GLES20.glUniform1f(this.rightProgramObj.uniformLocations[6], 0.1F);
            }

            this.fromModel = this.selectedModelBuffers[view];
            this.setupGlState();
            if (this.fromModel != null) {
               GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
               // Texture priority: a raw texture from maxTexture, then textureId when useTextureId
               // is set, then the mesh's own texture; dynamicTexture picks bindDynamic over bind.
               if (this.maxTexture >= 0) {
                  renderer.textureState.bindRaw(this.maxTexture);
               } else if (this.useTextureId) {
                  if (this.dynamicTexture) {
                     renderer.textureState.bindDynamic(this.textureId);
                  } else {
                     renderer.textureState.bind(this.textureId);
                  }
               } else if (this.dynamicTexture) {
                  renderer.textureState.bindDynamic(this.fromModel.getTextureId());
               } else {
                  renderer.textureState.bind(this.fromModel.getTextureId());
               }

               // The sampler is set to unit 0 to match GL_TEXTURE0 activated above.
               GLES20.glUniform1i(this.rightProgramObj.uniformLocations[0], 0);
               GLES20.glUniform4fv(this.rightProgramObj.uniformLocations[1], 1, this.colorVector, 0);
            }

            // Repeats the timed pose switch of updateAnimation for this view without fetching the
            // new mesh, so the mesh already chosen is drawn this frame; it also clears updateFlag.
            long elapsed = System.currentTimeMillis() - this.startTimes[view];
            if (!this.dirtyFlags[view] && elapsed > this.durations[view]) {
               if (this.poses[view] != -1) {
                  this.startTimes[view] = System.currentTimeMillis();
                  this.animationIds[view] = this.poses[view];
                  if (!this.dirtyFlags[view]) {
                     this.animationId = this.poses[view];
                  }

                  this.dirty = true;
                  this.updateFlag = false;
               } else {
                  this.active = false;
               }
            }

            KeyframeMesh mesh = this.fromModel;
            if (mesh != null && this.active) {
               this.currentFrame = mesh.frameIndexFor(this.durations[view], elapsed);
               // Unlike updateAnimation, the frame index is clamped to frameCount itself.
               if (this.currentFrame > this.fromModel.frameCount) {
                  this.currentFrame = this.fromModel.frameCount;
               }

               // A disabled mesh supplies its own current vertices and normals; otherwise the
               // per-view buffers filled by interpolate are used.
               if (this.fromModel.disabled) {
                  GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[0], 3, GLES20.GL_FLOAT, false, 0, this.fromModel.getCurrentVertices());
               } else {
                  GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[0], 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffers[view]);
               }

               GLES20.glEnableVertexAttribArray(this.rightProgramObj.attribLocations[0]);
               if (this.maxTexture >= 0) {
                  GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[1], 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffers[view]);
               } else {
                  GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[1], 2, GLES20.GL_FLOAT, false, 0, this.fromModel.getTexCoords());
               }

               GLES20.glEnableVertexAttribArray(this.rightProgramObj.attribLocations[1]);
               if (this.rightProgramObj.attribLocations[2] >= 0) {
                  if (this.fromModel.disabled) {
                     GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[2], 3, GLES20.GL_FLOAT, false, 0, this.fromModel.getCurrentNormals());
                  } else {
                     GLES20.glVertexAttribPointer(this.rightProgramObj.attribLocations[2], 3, GLES20.GL_FLOAT, false, 0, this.normalBuffers[view]);
                  }

                  GLES20.glEnableVertexAttribArray(this.rightProgramObj.attribLocations[2]);
               }

               // The index count is the limit of the mesh's index buffer, read as unsigned shorts.
               GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.fromModel.getIndices().limit(), GLES20.GL_UNSIGNED_SHORT, this.fromModel.getIndices());
            }

            // Clears w of this view's extraParams row after each draw attempt that had a program.
            this.extraParams[view][3] = 0.0F;
         }
      }
   }

   /**
    * Shared mode runs until it succeeds once. Per-mesh mode checks on every call and allocates
    * again when the current mesh needs more room than the buffers have.
    */
   public void allocateBuffers() {
      if (!this.buffersReady || this.staticBuffers) {
         if (!this.staticBuffers) {
            // shared buffer size taken from the largest model
            if (Game.meshCache.maxLimit > 0) {
               this.vertexBuffers = new FloatBuffer[3];
               this.normalBuffers = new FloatBuffer[3];
               this.texCoordBuffers = new FloatBuffer[3];

               for(int index = 0; index < this.vertexBuffers.length; ++index) {
                  this.vertexBuffers[index] = allocateFloatBuffer(Game.meshCache.maxLimit);
                  this.normalBuffers[index] = allocateFloatBuffer(Game.meshCache.maxLimit);
                  // Texture coordinates use two floats per vertex against three for positions,
                  // hence two thirds: maxLimit 900 gives 600, rounded down by integer division.
                  this.texCoordBuffers[index] = allocateFloatBuffer(Game.meshCache.maxLimit * 2 / 3);
               }

               this.buffersReady = true;
            }

            // With maxLimit still 0 nothing is allocated and the next call tries again.
            return;
         }

         // Per-mesh mode needs a current animation to size from.
         if (this.animationId == -1) {
            return;
         }

         // A disabled mesh draws from its own buffers, so no sizing is needed.
         if (!Game.meshCache.getModel(this.animationId).disabled) {
            // All three slots are reallocated only when the mesh's vertex floats exceed slot 0's
            // capacity; a null slot counts as capacity 0. A smaller mesh reuses the existing
            // buffers.
            if (Game.meshCache.getModel(this.animationId).getCurrentVertices().limit() > (this.vertexBuffers[0] == null ? 0 : this.vertexBuffers[0].capacity())) {
               this.vertexBuffers = new FloatBuffer[3];
               this.normalBuffers = new FloatBuffer[3];
               this.texCoordBuffers = new FloatBuffer[3];

               for(int index = 0; index < this.vertexBuffers.length; ++index) {
                  this.vertexBuffers[index] = allocateFloatBuffer(Game.meshCache.getModel(this.animationId).getCurrentVertices().limit());
                  this.normalBuffers[index] = allocateFloatBuffer(Game.meshCache.getModel(this.animationId).getCurrentVertices().limit());
                  this.texCoordBuffers[index] = allocateFloatBuffer(Game.meshCache.getModel(this.animationId).getTexCoords().limit());
               }
            } else {
               return;
            }
         }

         this.buffersReady = true;
      }
   }

   /**
    * Drops the cached program, which belongs to the old GL context, before a new surface is made.
    */
   public void reloadModel() {
      this.rightProgramObj = null;
      this.rightProgram = -1;
      // In shared mode with buffersReady already true this does nothing; in per-mesh mode it
      // checks sizes again.
      this.allocateBuffers();
   }

   public void setAnimation(int animationId) {
      this.syncAnimationId(animationId);
   }

   protected FloatBuffer getTexCoordBuffer(int index) {
      return this.texCoordBuffers[index];
   }

   /**
    * Plays the queued sound at most once and clears the queue whether or not it played, so a sound
    * rejected by the distance check is dropped.
    */
   public void endFrame() {
      int soundId = this.pendingIndex;
      if (soundId != -1) {
         this.playSound(soundId, this.soundLoop, this.checkSoundDistance, this.scene);
      }

      this.pendingIndex = -1;
   }

   protected FloatBuffer getModelTexCoords(int index) {
      // Null when the slot has no model selected.
      if (this.selectedModelBuffers[index] != null) {
         return this.selectedModelBuffers[index].getTexCoords();
      }
      return null;
   }

   /**
    * Same steps as updateMatrix, except the view matrix comes from scene.viewMatrices for this
    * index.
    */
   protected void updateMatrices(int index) {
      this.transform.writeMatrix(this.matrix[index]);
      this.copyInto(this.projectionMatrices[index], this.scene.viewMatrices[index]);

      for(int element = 0; element < this.matrix4[index].length; ++element) {
         this.matrix4[index][element] = this.matrix[index][element];
      }

      this.matrix4[index][12] = 0.0F;
      this.matrix4[index][13] = 0.0F;
      this.matrix4[index][14] = 0.0F;
      Matrix.multiplyMM(this.scratchMatrix, 0, this.projectionMatrices[index], 0, this.matrix[index], 0);
      Matrix.multiplyMM(this.projectionMatrices[index], 0, this.scene.glSurface.textureState.projectionMatrix, 0, this.scratchMatrix, 0);
      this.colorVector[0] = this.red;
      this.colorVector[1] = this.green;
      this.colorVector[2] = this.blue;
      this.colorVector[3] = this.alpha;
      this.offsets[index][0] = this.scene.cameraTarget2.x + this.scene.cameraOffset.x;
      this.offsets[index][1] = this.scene.cameraTarget2.y + this.scene.cameraOffset.y;
      this.offsets[index][2] = this.scene.cameraTarget2.z + this.scene.cameraOffset.z;
      this.offsets[index][3] = this.scene.cameraDistance;
      if (this.colorVector2[3] >= 0.05F) {
         this.colorVector2[0] = this.transform.position.x;
         this.colorVector2[1] = this.transform.position.y;
         this.colorVector2[2] = this.transform.position.z + 0.5F;

         for(int element = 0; element < this.scene.lightColors[index].length; ++element) {
            this.scene.lightColors[index][element] = this.colorVector2[element];
         }
      }

      if (!this.active && this.animationId != this.animationIds[index]) {
         this.active = true;
      }

      this.selectedModelBuffers[index] = Game.meshCache.getModel(this.animationId);
      this.animationIds[index] = this.animationId;
      this.poses[index] = this.defaultIndex;
      this.dirtyFlags[index] = this.dirty;
      this.cullFlags[index] = this.cullFace;
      this.durations[index] = this.animationDuration;
      this.startTimes[index] = this.startTime;
      this.updateAnimation(index);
      this.vboIndex = index;
   }

   // -1 removes every entry
   public void removeEntry(int key) {
      // Only the first entry with a matching key is removed; an unknown key changes nothing.
      if (key != -1) {
         for(int index = 0; index < this.entries.size(); ++index) {
            if (this.entries.get(index).key == key) {
               this.entries.remove(index);
               return;
            }
         }

         return;
      }

      this.entries.clear();
   }

   private class Entry {
      public int key;
   }
}
