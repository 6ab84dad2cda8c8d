/*
 * Renders the game with OpenGL ES 2.0. The constructor makes a GLSurfaceView and registers this
 * object as its renderer, and the GL thread then calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame. Shader programs are compiled and linked on first use of each type and cached in a
 * map. TextureState caches textures by drawable id, and both caches are emptied whenever a new
 * surface is created. Every frame clears the buffers and, once a board exists, passes a rising
 * pass number to Game.render.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's renderer. It owns the GLSurfaceView, builds one shader program per type on first use,
 * keeps the textures and hands every frame to Game.render once a level is loaded.
 */
public class GLSurfaceHolder implements GLSurfaceView.Renderer {
	private static final String TAG = "GLSurfaceHolder";

	public GLSurfaceView view;
	public Game gameRef;
	public TextureState textureState;
	// Nothing creates a second texture state; Game only releases it when present.
	public TextureState overlay;

	private Activity activity;
	/**
	 * Keyed by shader type and emptied in onSurfaceCreated, so names from an old context are never
	 * returned.
	 */
	private HashMap<Integer, ShaderProgram> programs = new HashMap<>();
	// Changes every frame, since AnimatedSprite.draw skips a sprite whose boundState equals it.
	private int pass = 0;

	/**
	 * setRenderer must come before any setRenderMode call, which Game makes right after this.
	 */
	public GLSurfaceHolder(Activity activity) {
		this.activity = activity;
		view = new GLSurfaceView(activity);
		view.setEGLContextClientVersion(2);
		view.setRenderer(this);
		textureState = new TextureState();
	}

	/**
	 * Built once per type on the GL thread and cached. Returns null, after logging, when a shader
	 * does not compile or the program does not link.
	 */
	public ShaderProgram getProgram(int type) {
		ShaderProgram program = programs.get(type);
		if (program != null) {
			return program;
		}

		// Both shaders are compiled before either result is checked, so a failure in each one is
		// logged.
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, ShaderSources.vertexShaderSource(type), type);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, ShaderSources.fragmentShaderSource(type), type);
		if (vertexShader == 0 || fragmentShader == 0) {
			return null;
		}

		int handle = GLES20.glCreateProgram();
		if (handle == 0) {
			Log.e(TAG, "glCreateProgram failed for type " + type);
			return null;
		}

		GLES20.glAttachShader(handle, vertexShader);
		GLES20.glAttachShader(handle, fragmentShader);
		String[] attribNames = ShaderSources.attribNamesFor(type);
		// Attribute i of the list gets location i; bindings only take effect at link time, so this
		// loop must come before glLinkProgram.
		for (int i = 0; i < attribNames.length; i++) {
			GLES20.glBindAttribLocation(handle, i, attribNames[i]);
		}
		GLES20.glLinkProgram(handle);

		int[] status = new int[1];
		GLES20.glGetProgramiv(handle, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "link failed for type " + type + ": " + GLES20.glGetProgramInfoLog(handle));
			GLES20.glDeleteProgram(handle);
			return null;
		}

		program = new ShaderProgram(type, handle);
		// Runs only after a successful link, since only a linked program has locations to look up.
		ShaderSources.bindLocations(type, program);
		programs.put(type, program);
		return program;
	}

	private int compileShader(int shaderType, String source, int type) {
		int shader = GLES20.glCreateShader(shaderType);
		if (shader == 0) {
			Log.e(TAG, "glCreateShader failed for type " + type);
			return 0;
		}

		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "compile failed for type " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * A new context invalidates every program and texture name of the old one.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		programs.clear();
		textureState.release();
		// Depth testing is per-context state, so it is turned on again for each new context.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	/**
	 * Perspective of 45 degrees vertically, near 0.1 and far 100: the HUD sits at z -10 in front of
	 * an eye at z 1.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		textureState.width = width;
		textureState.height = height;
		// The aspect ratio is computed in float: 1280 by 720 gives about 1.78, where integer
		// division would give 1.
		Matrix.perspectiveM(textureState.projectionMatrix, 0, 45.0F, (float) width / height, 0.1F, 100.0F);
		// Sizes are relative to a 480-pixel height: a 960-pixel surface gives 2.0.
		textureState.pointScale = height / 480.0F;
	}

	/**
	 * Draws only once a level is loaded. An exception ends this frame but not the GL thread.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Each link of the chain is checked because any of them may be null.
		if (gameRef != null && gameRef.gameState != null && gameRef.gameState.board != null) {
			// Raised before render, so the first frame drawn gets pass 1 and no two frames share a
			// value.
			pass++;
			try {
				gameRef.render(gl, this, pass);
			} catch (Exception e) {
				Log.e(TAG, "render failed", e);
			}
		}
	}

	/**
	 * Surface size, projection and the textures of the current GL context. Model textures are
	 * drawable ids, decoded and uploaded on first use.
	 */
	public class TextureState {
		public int width;
		public int height;
		public float[] projectionMatrix = new float[16];
		public float pointScale = 1.0F;
		// GL name of the texture loadTexture uploaded last.
		public int textureId = 0;
		private HashMap<Integer, Integer> names = new HashMap<>();

		public void loadTexture(Bitmap bitmap) {
			// One GL name is made on the first call and reused after that, so each later bitmap
			// replaces the image in it.
			if (textureId == 0) {
				int[] name = new int[1];
				GLES20.glGenTextures(1, name, 0);
				textureId = name[0];
			}
			upload(textureId, bitmap);
		}

		/**
		 * Id 0, a resource that is not found, binds no texture.
		 */
		public void bind(int drawableId) {
			Integer name = names.get(drawableId);
			// On a miss the resource is decoded, uploaded and its new name cached; a failed decode
			// caches 0, so that resource is not decoded again.
			if (name == null) {
				name = 0;
				if (drawableId != 0) {
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
					if (bitmap != null) {
						int[] generated = new int[1];
						GLES20.glGenTextures(1, generated, 0);
						name = generated[0];
						upload(name, bitmap);
						// upload has already handed the pixels to GL, so the bitmap can be freed.
						bitmap.recycle();
					}
				}
				names.put(drawableId, name);
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
		}

		public void bindRaw(int glName) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glName);
		}

		public void bindDynamic(int id) {
			bind(id);
		}

		/**
		 * Forgets the cached names without GL calls, so it may run on any thread.
		 */
		public void release() {
			names.clear();
			textureId = 0;
		}

		private void upload(int name, Bitmap bitmap) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
			// Linear filtering with no mipmaps, since only level 0 is uploaded; coordinates
			// outside 0 to 1 wrap around.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		}
	}
}
