/*
 * Runs the game's logic thread. gameLoop repeats a frame until stopped is set: it ticks every
 * actor with a pause-adjusted clock, applies network commands queued through enqueue, adds and
 * removes actors in batches, turns touch state into a direction for the tracked creature, and
 * finally checks end-of-round rules in update. prepare must run first, since it picks and loads
 * the maze into board, spawns up to four ghosts from its spawn tiles and creates hero. The actor
 * lists, enemyCount, eatenMark and dying are shared by the frame steps, processCommands and
 * update, so commands can change the counts and lives that the end checks read.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class GameLoop {

	public Game game;
	public Activity activity;
	public MazeMap board;
	
	
	public Random random = new Random();
	public int playerType = 3;
    public boolean dying = false;
    public boolean powerMode = false;
    public float speedGhost = 1, speedPlayer = 1, speedBonus = 1, speedTunnel = 1,
				      speedFrightened = 1,	speedWarp = 1, speedEaten = 1;
    /**
     * Count of items eaten, compared against enemyCount in update; a kind 6 command overwrites it.
     */
    public int eatenMark = 0;
	private SpriteNode cell;
    
    /**
     * enemyCount rises by one for each type 16 or 17 actor added and falls by one for each
     * removed; a kind 1 command on actorId 12 also sets it directly. update ends the round when
     * enemyCount minus eatenMark drops below threshold or to zero.
     */
    public int enemyCount = 0, threshold = 0;
    public long fruitEatenTime = 0, startTime = 0, pauseTime = 0;
    
    
	public boolean stopped = false, pausedLoop = false, wasPaused = false, running = false, bonusMode = false;
	
	/**
	 * actors is the list ticked each frame; pendingAdd and pendingRemove are cleared at the start
	 * of each frame and applied after processCommands, so actors is not changed while it is being
	 * iterated.
	 */
	public ArrayList<Actor> actors = new ArrayList<Actor>();
	public ArrayList<Actor> pendingAdd = new ArrayList<Actor>();
	public ArrayList<Actor> pendingRemove = new ArrayList<Actor>();
	public ArrayList<Actor> ghosts = new ArrayList<Actor>();
	public ArrayList<Actor> extras = new ArrayList<Actor>();
	/**
	 * queuedCommands collects incoming states under enqueue's lock; commands holds the batch
	 * swapped out for the current frame.
	 */
	public ArrayList<MoveState> queuedCommands = new ArrayList<MoveState>();
	public ArrayList<MoveState> commands = new ArrayList<MoveState>();
	private Actor hero;
	public Actor pacman = null;
	
	/**
	 * Reused for each tile lookup in processCommands instead of allocating a vector per command.
	 */
	private CollisionMath.Vec3 probe = new CollisionMath.Vec3();
	private int counter = 0;
	long startMillis = System.currentTimeMillis();
    
	/**
	 * Checks for the end of a round once per frame on the host or in single play; clients return
	 * early and end only through a kind 2 command. Once dying is set, later calls do nothing. With
	 * bonusMode false, losing all lives advances currentLevel, while running out of items stores
	 * currentLevel as pendingScore and resets it; bonusMode swaps these outcomes. Example:
	 * enemyCount 10, eatenMark 8 and threshold 3 give 2 < 3, so the round ends.
	 */
	private void update(long frameTime) {
		if (dying || game.isClient) return;

		// Detect player death or too few dots left (enemyCount - eatenMark under threshold)
		if (!bonusMode) {
			if (pacman.lives < 0) {
				game.livesIconActor.pendingIndex = R.raw.pacman_dies;
				game.updateSounds();
				game.currentLevel++;
				game.pendingMenu = true;
				dying = true;
			}
			if ((enemyCount - eatenMark) < threshold || (enemyCount - eatenMark) <= 0) {
				game.livesIconActor.pendingIndex = R.raw.pacman_song;
				game.updateSounds();
				game.pendingScore = game.currentLevel;
				game.currentLevel = 0;
				game.pendingMenu = true;
				dying = true;
			}
		} else {
			if (pacman.lives < 0) {
				game.livesIconActor.pendingIndex = R.raw.pacman_dies;
				game.updateSounds();
				game.pendingScore = game.currentLevel;
				game.currentLevel = 0;
				game.pendingMenu = true;
				dying = true;
			}
			if ((enemyCount - eatenMark) < threshold || (enemyCount - eatenMark) <= 0) {
				game.livesIconActor.pendingIndex = R.raw.pacman_song;
				game.updateSounds();
				game.currentLevel++;
				game.pendingMenu = true;
				dying = true;
			}
		}
		
		
		// Notify multiplayer game end
		if (dying) {
			// Broadcasts a kind 2 state with actorId 0, which processCommands on the receiving
			// side treats as round over.
			MoveState state = new MoveState();
			state.kind = 2;
			state.actorId = 0;
			game.sendMessage(game.buildMessage(state));
		}
	}
	
	/**
	 * True when the characters after the last dot begin with ext. Example: for "level.map", start
	 * is 6 and 'm', 'a', 'p' match. A path with no dot gives start 0 and false; a shorter suffix
	 * such as "a.ma" throws in charAt, which is caught and yields false.
	 */
	private boolean matchesExtension(String path, String ext) {
		try {
			if (path == null) return false;
			int start = path.lastIndexOf(".") + 1;
			if (start > 0) {
				for (int i = 0; i < ext.length(); i++) {
					if (ext.charAt(i) != path.charAt(start + i)) return false;
				}
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Applies the batch of network states swapped in by enqueue(null): kind 0 moves and turns an
	 * actor, 1 marks it caught, 2 ends the round, 3 teleports hero, 4 makes hero flee, 5 sets
	 * lives, 6 sets eatenMark and 7 spawns a type 16 or 17 actor. It runs after the actor ticks
	 * and before pendingAdd is applied, so spawned actors join in the same frame.
	 */
	private void processCommands() {
		enqueue(null);
		for (int i = 0; i < commands.size(); i++) {
			MoveState move = commands.get(i);
			Actor actor = null;
			if (move.kind == 0) {
				switch (move.actorId) {
					// actorIds 1 to 4 select ghost variants 0, 2, 1 and 3; the inner loop stops at
					// the first match.
					case  1: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 0) break; }; break;
					case  2: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 2) break; }; break;
					case  3: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 1) break; }; break;
					case  4: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 3) break; }; break;
					case  5: actor = hero; break;
					case 100: actor = pacman; break;
				}
				if (actor != null) {
					actor.moveTo(move.offsetX, move.offsetY, move.counter);
					// setDirection reads move.direction and move.animFrame after decodeTurn has
					// processed the state, so this order must stay.
					MoveState.decodeTurn(move);
					actor.setDirection(move.direction, move.animFrame);
				}
			} else if (move.kind == 1) {
				switch (move.actorId) {
					case  1: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 0) break; }; break;
					case  2: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 2) break; }; break;
					case  3: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 1) break; }; break;
					case  4: for (int c = 0; c < ghosts.size(); c++) { actor = ghosts.get(c); if (actor.variant == 3) break; }; break;
					case  5: actor = hero; break;
					case 100: actor = pacman; break;
					// actorId 12 addresses a tile rather than an actor: every type 16 or 17 actor
					// on the tile at offsetX, offsetY is marked caught, a type 17 one also ends
					// pacman's power with the sync offset, and move.direction minus one replaces
					// enemyCount.
					case  12: 
						probe.set(move.offsetX, move.offsetY, 0);
						cell = board.tileAt(probe);
						for (int c = 0; c < cell.behaviors.size(); c++) {
							Actor aux = cell.behaviors.get(c);
							if (aux != null && (aux.type == 17 || aux.type == 16)) {
							    aux.caught = true;
							    if (aux.type == 17) ((Pacman) pacman).onPowerTimeout(game.syncOffset);
							}
						}
						enemyCount = move.direction - 1;
					break;
				}
				// Only sets caught; the actor's own onTick acts on it, as Ghost turns it into
				// removed.
				if (actor != null && !actor.caught) { 
					actor.caught = true;
				}
			} else if (move.kind == 3) {
				((Hero) hero).teleportTo(move.offsetX, move.offsetY);
			} else if (move.kind == 4) {
				if (move.actorId == 100) ((Hero) hero).startFleeing(false);
				else ((Hero) hero).startFleeing(true);
			} else if (move.kind == 2) {
				game.livesIconActor.pendingIndex = R.raw.pacman_song;
				game.updateSounds();
				game.pendingScore = game.currentLevel;
				game.currentLevel = 0;
				game.pendingMenu = true;
				dying = true;
			} else if (move.kind == 5) {
				pacman.lives = move.direction;
			} else if (move.kind == 6) {
				eatenMark = move.direction;
			} else if (move.kind == 7) {
				Actor aux;
				if (move.direction == 11) {
					aux = Actor.create(this, 16);
					aux.position.position.x = move.offsetX;
					aux.position.position.y = move.offsetY;
					aux.sprite.pendingIndex = R.raw.gota;
				} 
				else if (move.direction == 10) {
					aux = Actor.create(this, 17);
					aux.position.position.x = move.offsetX;
					aux.position.position.y = move.offsetY;
					aux.sprite.pendingIndex = R.raw.goton;
				} else continue;
				pendingAdd.add(aux);				
			}
		}
		// Clearing here leaves queuedCommands free to collect the next frame's batch.
		commands.clear();
	}
	
	/**
	 * Must run before gameLoop: it counts the .map assets, picks one by game.selectedMap and loads
	 * it into a new board, then spawns ghosts and hero.
	 */
	public void prepare() {
		AssetManager am = activity.getAssets();
		 String[] files = null;
		 try { files = am.list(""); } catch (IOException e) {}
		 int mapCount = 0;
		 for (int i = 0; i < files.length; i++)
			 if (matchesExtension(files[i], "map"))
				 mapCount++;
		 int b = 0;
		 String[] maps = new String[mapCount];
		 for (String s: files) {
			 if (matchesExtension(s, "map")) {
				 // The b < maps.length guard keeps the second pass within the array sized by the
				 // first pass.
				 if(b< maps.length) maps[b] = s;
				 b++;
			 }
		 }
		// Kept only when selectedMap is negative and no .map asset exists.
		String map = "mapa.map";
		// A selectedMap below -1 picks a random map, exactly -1 cycles by currentLevel, and zero
		// or more indexes maps directly. Example: with three maps and currentLevel 4, the cycle
		// picks maps[1].
		if (game.selectedMap < 0) {
			if (game.selectedMap < -1) {
				if (maps.length > 0) {
					int a = (int)(random.nextFloat() * maps.length);
					map = maps[a >= 0? a: 0];
				}
			} else {
				if(maps.length > 0){
					int i = game.currentLevel % maps.length;					
				map = maps[ (i >= 0? i:0) % maps.length]; 
				}
			}
		} else {
			map = maps[game.selectedMap];
		}
		board = new MazeMap(this);
		board.loadMap(map);

        int i = 0;
        // Ghosts get variants 0 to 3 in spawn tile order; the break after the fourth caps them at
        // four.
        for (SpriteNode spawn: board.spawnTiles) {
            Actor actor = Actor.create(this, 19);
			if (i == 0) actor.variant = 0;
			else if (i == 1) actor.variant = 1;
			else if (i == 2) actor.variant = 2;
			else if (i == 3) actor.variant = 3;
            actors.add(actor);
            ghosts.add(actor);
            // The tracked creature receives the touch controls; the default playerType of 3
            // selects the fourth ghost, and bonusMode hands control to pacman.
            if (playerType == actor.variant) game.trackedCreature = actor;
            if (bonusMode) game.trackedCreature = pacman;
            actor.position.copyFrom(spawn.transform);
            // Shifts the actor half a unit in x and y from the spawn tile's transform.
            actor.position.position.x += 0.5f;
            actor.position.position.y += 0.5f;
            actor.init();
            board.placeActor(actor);
			actor.currentTile = spawn;
            if (++i > 3) break;
        }
        
		hero = Actor.create(this, 26);
		actors.add(hero);
	}
	
	/**
	 * Synchronized, so a state appended from another thread cannot land between the copy and the
	 * clear. A non-null state is queued; null moves the whole queue into commands for
	 * processCommands.
	 */
	protected synchronized void enqueue(MoveState state) {
		if (state != null) {
			queuedCommands.add(state);
		} else {
			commands.clear();
			commands.addAll(queuedCommands);
			queuedCommands.clear();
		}
	}
	
	public GameLoop(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs until stopped is set, then releases the board and clears running. An exception inside a
	 * frame is caught: networked peers are told the round ended, pendingMenu is set, game.update
	 * runs once, and the loop continues.
	 */
	public void gameLoop() {

		long lastFrame = 0, pauseStart = 0, pauseDuration = 0;
		
		running = true;
		
		while (!stopped) {
			try {
				long frameStart = System.currentTimeMillis();
				// lastFrame only changes when paused time is added to it, so time runs as a clock
				// rather than a frame delta; Ghost uses it as absolute time.
				long time = System.currentTimeMillis() - lastFrame;
				if (game != null) game.updateClock();
				pendingAdd.clear();
				pendingRemove.clear();

				// 1. Update actors
				for (int i = 0; i < actors.size(); i++) {
					Actor actor = actors.get(i);
					if (actor != null) {
						actor.onTick(time);
						if (actor.leader != null) {
							pendingAdd.add(actor.leader);
							actor.leader = null;
						}
						if (actor.removed) {
							pendingRemove.add(actor);
						}
					}
					
				}
				
				// 2. Process queued network commands

				processCommands();

				// 3. Add and remove any new and removed actors
				for (int i = 0; i < pendingAdd.size(); i++) {
					Actor actor = pendingAdd.get(i);
					if (actor != null) {
						actors.add(actor);
						board.placeActor(actor);
						actor.init();
						if (actor.type == 16 || actor.type == 17) enemyCount++;
					}
				}
				for (int i = 0; i < pendingRemove.size(); i++) {
					Actor actor = pendingRemove.get(i);
					if (actor != null) {
						board.removeActor(actor);
						actors.remove(actor);
						if (actor.type == 16 || actor.type == 17) enemyCount--;
					}
				}
				
				// 4. Apply player controls
				if (game.rightPressed) game.trackedCreature.setPendingDirection(1);
				if (game.leftPressed) game.trackedCreature.setPendingDirection(0);
				// Checked after the single-button cases, so holding both buttons wins with
				// direction 2.
				if (game.rightPressed && game.leftPressed) game.trackedCreature.setPendingDirection(2);
				// With neither button held and no touch recorded at or after frameStart, the
				// direction is cleared to -1.
				if (!game.rightPressed && !game.leftPressed && 
						game.lastRightTouchTime < frameStart &&
						game.lastLeftTouchTime < frameStart)
					game.trackedCreature.setPendingDirection(-1);
				
				
				// 5. Update frame
				game.update();
				
				// 6. Block logic update while paused
				// pauseStart is taken once before the wait, so the shift below covers the whole
				// pause.
				pauseStart = System.currentTimeMillis();
				// Sleeps in 500 ms steps, so resuming can lag by up to half a second.
				while (pausedLoop) {
					wasPaused = true;			
					game.setRenderPaused(true);
					try {
						Thread.sleep(500);
					} catch (Exception e) {}				
				}
				
				// 7. Compensate for the paused time
				if (wasPaused) {
					// Shifting lastFrame by the pause length keeps time from jumping. Example: a
					// 3000 ms pause adds 3000 to lastFrame, so the next time is about what it
					// would have been without the pause.
					pauseDuration = System.currentTimeMillis() - pauseStart;
					lastFrame += pauseDuration;
					wasPaused = false;
				}
				
				// 8. Apply logics
				if (!game.pendingMenu && !stopped)
					update(time);
				
			} catch (Exception e) {
				if (game.isServer || game.isClient) {
					MoveState state = new MoveState();
					state.kind = 2;
					state.actorId = 0;
					game.sendMessage(game.buildMessage(state));
				}
				game.pendingMenu = true;
				game.update();
			}
		}
		
		// Finalize resources
		try {
			if (board != null) board.releaseResources();
		} catch (Exception e) {}
		
		running = false;
	}
}
