/*
 * Checks the drawing side of the game: AnimatedSprite's per-mesh vertex buffers, touch picking in
 * CameraView, the HUD sprites the loop fills for a frame, and the draw calls of GLSurfaceHolder.
 * The loop builds each frame into a slot given by buildSlot while the renderer draws from
 * drawSlot. The tests park the loop so buildSlot stays fixed, then read each sprite's state for
 * that slot. Private fields are reached through the field helper.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9 (HUD) and 10 (draw), each in a game started from the menu with the red ghost. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest extends AppTestBase {

	/** Starts the app, clicks the red ghost coin as a player would and waits until the loop plays. */

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField does not search superclasses, so the field must be declared in the
		// object's exact runtime class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** A one-frame mesh of the given vertex count, skinned (not disabled), with vertex i at x = i. */
	private static KeyframeMesh skinnedMesh(int vertices) {
		// Three floats per vertex: x = i, y = 0, z = 1.
		float[] xyz = new float[vertices * 3];
		for (int i = 0; i < vertices; i++) {
			xyz[i * 3] = i;
			xyz[i * 3 + 2] = 1;
		}
		KeyframeMesh mesh = new KeyframeMesh(1);
		mesh.setKey((byte) 1, Buffers.floatBuffer(xyz), Buffers.floatBuffer(xyz));
		// Two texture coordinates per vertex, all zero.
		mesh.setTexCoords(Buffers.floatBuffer(new float[vertices * 2]));
		// linkKeys runs last, once the key and the texture coordinates are set.
		mesh.linkKeys();
		return mesh;
	}

	/**
	 * Job 10: a sprite with per-mesh buffers gets buffers for each skinned mesh it is switched to,
	 * after a disabled one (drawn from its own buffers) and then after a smaller one.
	 */
	@Test
	public void perMeshBuffersFollowTheMesh() throws Exception {
		startApp();
		KeyframeMesh[][] models = field(Game.meshCache, "models");
		// Animations 198 and 199 are replaced with meshes of 4 and 8 vertices.
		models[198][0] = skinnedMesh(4);
		models[199][0] = skinnedMesh(8);
		AnimatedSprite sprite = new AnimatedSprite(game);
		sprite.staticBuffers = true;
		// The order matters: 198 follows a mesh drawn from its own buffers, and 199 follows one
		// with half as many vertices, so the sprite's buffers must grow.
		for (int animation : new int[] { 16, 198, 199 }) {
			sprite.setAnimation(animation);
			sprite.updateMatrices(0);
		}
		// Float 21 is the x of vertex 7 (7 * 3), the last vertex of the 8-vertex mesh, so it holds
		// 7 only if the buffer was rebuilt for that mesh.
		assertEquals(7.0F, ((FloatBuffer[]) field(sprite, "vertexBuffers"))[0].get(21), 0.0F);
	}

	/** Job 10: a pick for a touch gives a world point that the camera shows at the touched pixel. */
	@Test
	public void pickedPointProjectsToTheTouch() throws Exception {
		startApp();
		GLSurfaceHolder renderer = game.glSurface;
		// A 1280 x 800 surface sets the projection that both the pick and the check below use.
		renderer.onSurfaceChanged(null, 1280, 800);
		CameraView camera = game.sceneRenderer;
		camera.setCamera(new CollisionMath.Vec3(5, 5, 0), new CollisionMath.Vec3(5, -5, 10), new CollisionMath.Vec3(0, 0, 1));
		camera.updateView();
		// touchX, touchY and needsPick are private, so the pending touch at pixel (320, 600) is
		// set by reflection.
		for (Object[] touch : new Object[][] { { "touchX", 320.0F }, { "touchY", 600.0F }, { "needsPick", true } }) {
			Field f = CameraView.class.getDeclaredField((String) touch[0]);
			f.setAccessible(true);
			f.set(camera, touch[1]);
		}
		camera.updatePick(renderer);
		CollisionMath.Vec3 picked = camera.consumeResult();

		float[] view = new float[16];
		float[] pv = new float[16];
		float[] clip = new float[4];
		camera.copyMatrix(view);
		Matrix.multiplyMM(pv, 0, renderer.textureState.projectionMatrix, 0, view, 0);
		Matrix.multiplyMV(clip, 0, pv, 0, new float[] { picked.x, picked.y, picked.z, 1 }, 0);
		// In normalized device coordinates, x = 320 / 1280 * 2 - 1 = -0.5 and y = 1 - 600 / 800 *
		// 2 = -0.5; y is flipped because pixel rows grow downwards.
		assertEquals(-0.5F, clip[0] / clip[3], 1e-3);
		assertEquals(-0.5F, clip[1] / clip[3], 1e-3);
	}

	/** Job 9: the frame the loop built last shows lives, remaining dots, compass, radar and minimap. */
	@Test
	public void hudShowsThePlayOfTheFrame() throws Exception {
		startApp();
		GameLoop loop = play(R.id.cocoRojo);
		// 300 ms lets the loop build some frames before it is parked.
		Thread.sleep(300);
		park(loop);
		int slot = game.buildSlot;

		// digitIndices maps a digit to the animation id that draws it.
		assertEquals(GameModels.digitIndices[loop.pacman.lives], game.livesDigitActor.getAnimationId());

		// remaining is enemyCount + 1 - (eatenMark + threshold); for example enemyCount 44,
		// eatenMark 0 and threshold 15 give 30, shown as digits 0, 3, 0.
		int remaining = loop.enemyCount + 1 - (loop.eatenMark + loop.threshold);
		assertTrue(remaining > 9);
		// ghostLeftActor shows the units, ghostMidActor the tens and ghostRightActor the hundreds.
		assertEquals(GameModels.digitIndices[remaining % 10], ((AnimatedSprite) field(game, "ghostLeftActor")).getAnimationId());
		assertEquals(GameModels.digitIndices[remaining / 10 % 10], ((AnimatedSprite) field(game, "ghostMidActor")).getAnimationId());
		assertEquals(GameModels.digitIndices[remaining / 100 % 10], ((AnimatedSprite) field(game, "ghostRightActor")).getAnimationId());

		// Minimap: one point per dot or power pellet on the board, then Pac-Man's tile last.
		int dots = 0;
		for (SpriteNode[] column : loop.board.grid) {
			for (SpriteNode node : column) {
				for (Actor actor : node.behaviors) {
					dots += actor.type == 16 || actor.type == 17 ? 1 : 0;
				}
			}
		}
		// pointCounts for the slot holds one point per dot or pellet, plus one for Pac-Man.
		assertEquals(dots + 1, ((int[]) field(game, "pointCounts"))[slot]);
		FloatBuffer points = Game.meshCache.pointBuffer(slot);
		CollisionMath.Vec3 tile = loop.pacman.currentTile.transform.position;
		// Points lie in -1 to 1: the tile's x over rows and its y over columns, times 2, minus 1;
		// Pac-Man's point follows the dots, at float index dots * 3.
		assertEquals(tile.x / loop.board.rows * 2 - 1, points.get(dots * 3), 1e-5);
		assertEquals(tile.y / loop.board.columns * 2 - 1, points.get(dots * 3 + 1), 1e-5);

		// Compass: sized by the distance between the player's ghost and Pac-Man.
		AnimatedSprite compass = field(game, "compassActor");
		float distance = CollisionMath.pointPointDistance(game.trackedCreature.position.position, loop.pacman.position.position);
		// Scale is 1 / (0.2 d + 0.8), never below 0.2: 1 at distance 1, 0.5 at distance 6, and 0.2
		// from distance 21 on.
		assertEquals(Math.max(0.2F, 1 / (distance * 0.2F + 0.8F)), compass.scale.x, 1e-5);
		// Element 12 of the slot's column-major matrix is the x translation, which is fixed at -7.
		assertEquals(-7.0F, compass.matrix[slot][12], 1e-5);

		// Radar: the ghosts' marks and the window's texture coordinates are filled for the slot.
		AnimatedSprite radar = field(game, "radarActor");
		assertNotEquals(0.0F, radar.auxMatrices[slot][0], 0.0F);
		FloatBuffer window = radar.getTexCoordBuffer(slot);
		// The window's first texture coordinate differs from the model's own, so it was computed
		// for this frame.
		assertNotEquals(radar.getModelTexCoords(slot).get(0), window.get(0), 1e-6);
	}

	/**
	 * Job 10: playing the GL host, the renderer builds the programs, binds the textures (the maze
	 * texture render uploads is the radar's) and draws the frame's queue, the HUD and the minimap
	 * points on every frame.
	 */
	@Test
	public void rendererDrawsEachFrame() throws Exception {
		startApp();
		GameLoop loop = play(R.id.cocoRojo);
		park(loop);
		GLSurfaceHolder renderer = game.glSurface;
		ArrayList<Integer> boundRaw = new ArrayList<>();
		ArrayList<Integer> boundDrawables = new ArrayList<>();
		// The TextureState is replaced by a subclass that records every bind and then calls the
		// real one.
		renderer.textureState = renderer.new TextureState() {
			@Override
			public void bindRaw(int glName) {
				boundRaw.add(glName);
				super.bindRaw(glName);
			}

			@Override
			public void bind(int drawableId) {
				boundDrawables.add(drawableId);
				super.bind(drawableId);
			}
		};

		// Surface creation and resizing are driven by hand, in the order GLSurfaceView calls them.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 800);
		// Two passes check that boundState counts frames: 1 after the first draw, 2 after the
		// second.
		for (int pass = 1; pass <= 2; pass++) {
			// The parked loop built its last frame in slot buildSlot; draw takes every sprite
			// of that queue that is active and has a model captured for the slot (a hidden fruit,
			// animation -1, has none), so those are the ones expected, taken before the draw.
			int slot = game.buildSlot;
			ArrayList<AnimatedSprite> drawable = new ArrayList<>();
			for (AnimatedSprite sprite : game.renderQueues[slot]) {
				if (sprite.active && ((Object[]) field(sprite, "selectedModelBuffers"))[slot] != null) {
					drawable.add(sprite);
				}
			}
			assertTrue(drawable.size() > 0);

			renderer.onDrawFrame(null);

			// onDrawFrame takes the slot the loop built last.
			assertEquals(slot, game.drawSlot);
			for (AnimatedSprite sprite : drawable) {
				assertEquals(pass, sprite.boundState);
			}
			assertEquals(pass, game.livesDigitActor.boundState);
			assertEquals(pass, ((AnimatedSprite) field(game, "compassActor")).boundState);
		}
		// The log under the GLSurfaceHolder tag must be empty after both frames.
		assertTrue(ShadowLog.getLogsForTag("GLSurfaceHolder").isEmpty());

		Map<Integer, ShaderProgram> programs = field(renderer, "programs");
		// Each program is stored under its own type, -1 included.
		for (int type : new int[] { -1, 0, 2, 3, 4 }) {
			assertEquals(type, programs.get(type).type);
		}
		assertTrue(renderer.textureState.textureId > 0);
		// The texture the renderer uploaded is bound by its raw GL name.
		assertTrue(boundRaw.contains(renderer.textureState.textureId));
		assertTrue(boundDrawables.contains(R.drawable.tx_wall));
		assertTrue(boundDrawables.contains(R.drawable.tx_hud));
	}
}
