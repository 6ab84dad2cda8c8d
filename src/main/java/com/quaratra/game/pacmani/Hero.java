/*
 * Hero is an actor that first appears on a random empty tile, runs away from pacman-type actors,
 * then plays an eaten animation and removes itself. While it is not alive, the host picks a random
 * tile on each tick and spawns there once enemies are under half of dotCount. teleportTo runs the
 * same spawn setup at given coordinates. Once alive, handleEncounters starts fleeing and drops
 * items, and updateTimers moves it on to caught and then dead. While scared, pickRandomTarget,
 * steerToTarget and chooseNextTile steer it toward random tiles and back it out of dead ends.
 * Host-side events are broadcast as makeLook messages.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

/**
 * Actor of type 26. The host spawns it on a random empty tile. It flees when it meets a type 19 or
 * 21 actor, then turns eaten after runDelay. After returnDelay it is removed, and dead stops all
 * updates.
 */
public class Hero extends Actor {

	/**
	 * Set by startFleeing. handleEncounters switches to caught once runStartTime + runDelay has
	 * passed: a start at 10000 ms is caught after 12300 ms.
	 */
	private long runStartTime = 0;
	private long runDelay = 2300;
	private long returnDelay = 2000;
	/**
	 * Copied from the eaten sprite start time. updateTimers removes the actor once eatenTime +
	 * returnDelay has passed.
	 */
	private long eatenTime = 0;
	private int scaredTicks = 0;
	private int releaseLimit = 30;
	/**
	 * Fixed by the first startFleeing call. True, after a type 19 meeting, drops a type 16 item at
	 * each free junction. False, after a type 21 meeting, drops a single type 17 through
	 * pendingDrop.
	 */
	private boolean fleeing = false;
	private boolean inHouse = false;
	private Actor targetGhost = null;
	/**
	 * A z of -1 marks the target as unset, so the first pickRandomTarget call picks a tile.
	 */
	private CollisionMath.Vec3 targetTile = new CollisionMath.Vec3(0, 0, -1);
	private CollisionMath.Vec3 scratchTile = new CollisionMath.Vec3(0, 0, 0);
	private int stepCount2 = 0;
	private boolean turnedBack = false;
	private Quaternion pathState = new Quaternion();
	private CollisionMath.Vec3 tmpVector = new CollisionMath.Vec3();
	private boolean pendingDrop = false;

	public Hero(GameLoop game) {
		this.game = game;
	}

	/**
	 * The spawned guard makes this run once. Only the first spawn (spawnTime 0) sets the heading,
	 * from the first free option: 0 to 3 map to up, right, down and left at 0, 90, 180 and -90
	 * degrees.
	 */
	private void prepareSpawn() {
		if (spawned) {
			return;
		}
		dead = false;
		caught = false;
		alive = true;
		stateStart = now;
		pendingDrop = false;
		// Must be read before spawnTime is overwritten on the next line.
		boolean first = spawnTime == 0;
		spawnTime = now;
		updateTarget();
		sprite.setAnimation(54);
		sprite.alpha = 1.0f;
		if (first) {
			position.rotation.setIdentity();
			computeOptions();
			if (options.size() > 0) {
				Integer option = options.get(0);
				if (option == 0) {
					position.rotation.setAxisAngle(Directions.AXIS, 0);
					velocity.copyFrom(Directions.UP);
					facing.copyFrom(Directions.UP);
					direction = 0;
				} else if (option == 1) {
					position.rotation.setAxisAngle(Directions.AXIS, 90);
					velocity.copyFrom(Directions.RIGHT);
					facing.copyFrom(Directions.RIGHT);
					direction = 1;
				} else if (option == 2) {
					position.rotation.setAxisAngle(Directions.AXIS, 180);
					velocity.copyFrom(Directions.DOWN);
					facing.copyFrom(Directions.DOWN);
					direction = 2;
				} else if (option == 3) {
					position.rotation.setAxisAngle(Directions.AXIS, -90);
					velocity.copyFrom(Directions.LEFT);
					facing.copyFrom(Directions.LEFT);
					direction = 3;
				}
			} else {
				position.rotation.setAxisAngle(Directions.AXIS, 0);
				velocity.copyFrom(Directions.UP);
				facing.copyFrom(Directions.UP);
				direction = 0;
			}
		}
		// The board placement comes first, so that tileAt reads the final position.
		game.board.placeActor(this);
		currentTile = game.board.tileAt(position.position);
		accel = baseSpeed;
		// Once spawned is set, later calls return at once, so the reset runs a single time.
		spawned = true;
	}

	private void handleEncounters() {
		// busy: the tile is active or paused, or holds a type 16, 17 or 24; any of these blocks
		// a drop.
		boolean busy = false;
		for (Actor actor : currentTile.behaviors) {
			if (actor.type == 19 || actor.type == 21) {
				// Only the host reacts to the encounter. It broadcasts look 4 with -1 for type 19
				// or 100 for type 21.
				if (!game.game.isClient) {
					MoveState cmd = makeLook(4, actor.type == 19 ? -1 : 100, -1, actor.position.position.x, actor.position.position.y);
					game.game.sendMessage(game.game.buildMessage(cmd));
					if (actor.type == 19) {
						startFleeing(true);
					} else {
						startFleeing(false);
					}
				}
			}
			if (currentTile.active || currentTile.paused) {
				busy = true;
			}
			if (actor.type == 16 || actor.type == 17 || actor.type == 24) {
				busy = true;
				continue;
			}
		}
		if (scared) {
			// Example: runStartTime 10000 and runDelay 2300 switch to caught at about 12301 ms.
			// accel 0 then holds the actor still during the eaten animation.
			if (!caught && !dead && runStartTime + runDelay < System.currentTimeMillis()) {
				sprite.animationDuration = (int) returnDelay;
				sprite.startTime = System.currentTimeMillis();
				sprite.setAnimation(52);
				sprite.defaultIndex = -1;
				sprite.dirty = false;
				eatenTime = sprite.startTime;
				accel = 0;
				scared = false;
				caught = true;
			}
			// drop an item on the current tile once it is free
			if ((atJunction) && !busy) {
				if (fleeing) {
					scaredTicks++;
					scaredTicks = 0;
					if (!game.game.isClient) {
						// Adding 0.5 to x and y centers the message and the item on the tile.
						MoveState cmd = makeLook(7, -1, 11, currentTile.transform.position.x + 0.5f, currentTile.transform.position.y + 0.5f);
						game.game.sendMessage(game.game.buildMessage(cmd));
						// leader keeps the item that was created last.
						leader = Actor.create(game, 16);
						leader.position.position.copyFrom(currentTile.transform.position);
						leader.position.position.x += 0.5f;
						leader.position.position.y += 0.5f;
						leader.sprite.pendingIndex = R.raw.gota;
					}
				} else if (pendingDrop) {
					if (!game.game.isClient) {
						MoveState cmd = makeLook(7, -1, 10, currentTile.transform.position.x + 0.5f, currentTile.transform.position.y + 0.5f);
						game.game.sendMessage(game.game.buildMessage(cmd));
						leader = Actor.create(game, 17);
						leader.position.position.copyFrom(currentTile.transform.position);
						leader.position.position.x += 0.5f;
						leader.position.position.y += 0.5f;
						leader.sprite.pendingIndex = R.raw.goton;
					}
					// Cleared on every peer, so at most one type 17 drop happens per scared spell.
					// startFleeing sets it again only after scared has been cleared.
					pendingDrop = false;
				}
			}
		}
	}

	private void updateTimers() {
		// caught is true in this block, so accel ends at fastFactor.
		if (caught && !dead) {
			if (scared) {
				accel = slowFactor;
			}
			if (caught) {
				accel = fastFactor;
			}
			if (!scared && !caught) {
				accel = baseSpeed;
			}
		}
		if (scared && !dead && !caught) {
			// Random wandering runs only on the host, and only while the player is not tracking
			// this actor.
			if (game.game.trackedCreature != this) {
				if (!game.game.isClient) {
					pickRandomTarget();
				}
			}
		}
		// Setting dead here ends all further onTick updates.
		if (caught && eatenTime + returnDelay < System.currentTimeMillis()) {
			game.board.removeActor(this);
			dead = true;
		}
	}

	private void pickRandomTarget() {
		// a negative z marks the target as unset
		if (targetTile.z < 0) {
			// nextFloat is below 1, so the index stays below rows: with 20 rows, 0.97 gives 19.
			int tx = (int) (game.board.rows * game.random.nextFloat());
			int ty = (int) (game.board.columns * game.random.nextFloat());
			SpriteNode tile = game.board.grid[tx][ty];
			targetTile.copyFrom(tile.transform.position);
			stepCount2 = 0;
		}
		// New steering happens only at a junction or off the path, and never while the direction
		// is locked.
		if ((atJunction) || !onPath) {
			if (!directionLocked) {
				steerToTarget(targetTile);
			}
		}
	}

	@Override
	public void init() {
		super.init();
		position.speed = 0.2f;
		// slowFactor is taken from the unscaled baseSpeed: with baseSpeed 1 and speedGhost 2, it
		// is 2.7.
		slowFactor = baseSpeed * 1.35f * game.speedGhost;
		baseSpeed *= game.speedGhost;
		// baseSpeed ends at 0, so fastFactor is 0 as well. At spawn accel is 0 until startFleeing
		// sets slowFactor.
		baseSpeed *= 0.0f;
		turnSpeed = turnSpeed * 1.35f * game.speedGhost;
		fastFactor = baseSpeed * 1.0f * game.speedGhost;
		// The multiply runs before the integer divide: with speedBonus 1.5, 30*150/100 = 45. The
		// result is floored at 10.
		releaseLimit = releaseLimit * (int) (game.speedBonus * 100) / 100;
		if (releaseLimit < 10) {
			releaseLimit = 10;
		}
		dead = false;
		type = 26;
		sprite.shaderIndex = 0;
		sprite.setAnimation(54);
	}

	@Override
	public void onTick(long time) {
		// Once dead, only lastFrame keeps updating.
		if (!dead) {
			super.onTick(time);
			if (alive) {
				if (scared) {
					updateMotion();
				}
				if (!caught) {
					handleEncounters();
				}
				updateTimers();
			} else if (!game.game.isClient) {
				// Spawns only while enemies are under half of dotCount. A tile that is null,
				// busy or occupied is skipped, and the next tick tries again.
				if (game.enemyCount < game.board.dotCount / 2) {
					int ln = (int) (game.board.rows * game.random.nextFloat());
					int col = (int) (game.board.columns * game.random.nextFloat());
					SpriteNode tile = game.board.grid[ln][col];
					if (tile != null && !tile.active && !tile.paused && tile.behaviors.size() == 0) {
						position.position.copyFrom(tile.transform.position);
						position.position.x += 0.5f;
						position.position.y += 0.5f;
						// The spawn is broadcast first, and prepareSpawn then places the actor at
						// the centered position.
						MoveState cmd = makeLook(3, 5, -1, position.position.x, position.position.y);
						game.game.sendMessage(game.game.buildMessage(cmd));
						prepareSpawn();
						sprite.pendingIndex = R.raw.pollo;
					}
				}
			}
		}
		lastFrame = now;
	}

	@Override
	public void collectSprites(ArrayList<AnimatedSprite> buffer, ArrayList<AnimatedSprite> glow) {
		sprite.transform.copyFrom(position);
		// Inserted at index 0, so it is drawn ahead of sprites already in the buffer.
		buffer.add(0, sprite);
	}

	@Override
	protected void chooseNextTile(int dir) {
		if (directionLocked) {
			return;
		}
		// Each tile enters the history once. moveCount only counts new tiles while countsSteps is
		// on.
		if (!recentTiles.contains(currentTile)) {
			recentTiles.add(currentTile);
			if (countsSteps) {
				moveCount++;
			}
		}
		// The history holds at most 17 tiles, and the oldest is dropped first.
		if (recentTiles.size() > 17) {
			recentTiles.remove(0);
		}
		computeOptions();
		if (countsSteps) {
			if (options.size() == 0) {
				if (recentTiles.size() >= 2) {
					// step back to the latest visited tile that is not blocked
					int index = recentTiles.size() - 2;
					for (; index >= 0; --index) {
						SpriteNode candidate = recentTiles.get(index);
						if (blockedTiles.contains(candidate)) {
							continue;
						}
						break;
					}
					if (index <= recentTiles.size() - 1 && index >= 0) {
						if (!blockedTiles.contains(currentTile)) {
							// Marking the dead-end tile as blocked makes later backtracking skip
							// it.
							blockedTiles.add(currentTile);
						}
						recentTiles.remove(index);
					}
					computeOptions();
					if (options.size() == 0) {
						moveCount++;
					}
				} else {
					// With a single entry there is nothing to step back to, so it is dropped.
					recentTiles.remove(recentTiles.size() - 1);
				}
			}
			boolean lead = !isFreeDirection(direction);
			// Random pick: with 3 options and nextFloat 0.5, index 1 is chosen.
			int index = (int) (game.random.nextFloat() * options.size());
			// A random direction is taken only when the caller passed no direction (-1), and only
			// off the path or when the current direction is not free.
			if ((!onPath || lead) && dir == -1 && options.size() > 0) {
				nextDirection = mapDirection(options.get(index));
			}
			// After more than 30 counted moves, counting ends and both lists are cleared.
			if (moveCount > 30) {
				moveCount = 0;
				stepCount = 0;
				recentTiles.clear();
				blockedTiles.clear();
				countsSteps = false;
			}
		}
	}

	protected void steerToTarget(CollisionMath.Vec3 target) {
		SpriteNode tile = game.board.tileAt(position.position);
		// Uses the center of the current tile as the origin for chooseDirection.
		nextPosition.copyFrom(tile.transform.position);
		nextPosition.x += 0.5f;
		nextPosition.y += 0.5f;
		int dir = chooseDirection(nextPosition, target);
		int picked;
		boolean chosen;
		if (isFreeDirection(dir)) {
			chosen = true;
			picked = nextDirection = mapDirection(dir);
		} else if (isFreeDirection(turnSide)) {
			chosen = true;
			dir = turnSide;
			picked = nextDirection = mapDirection(dir);
		} else {
			chosen = false;
			picked = -1;
		}
		// When neither the preferred direction nor turnSide is free, step counting restarts with
		// empty lists, so chooseNextTile picks random directions.
		if (!chosen && !countsSteps) {
			countsSteps = true;
			moveCount = 0;
			stepCount = 0;
			recentTiles.clear();
			blockedTiles.clear();
		}
		chooseNextTile(picked);
		// Near the target, counting restarts with fresh lists.
		if (isNear(target)) {
			countsSteps = true;
			moveCount = 0;
			stepCount = 0;
			recentTiles.clear();
			blockedTiles.clear();
		}
	}

	protected void startFleeing(boolean frightened) {
		// Only the first call sets the mode and timers. Later calls while scared is set keep the
		// first mode.
		if (!scared) {
			fleeing = frightened;
		}
		if (!scared) {
			sprite.startTime = System.currentTimeMillis();
			sprite.animationDuration = 1000;
			sprite.dirty = true;
			sprite.setAnimation(53);
			sprite.pendingIndex = R.raw.pollorun;
			runStartTime = System.currentTimeMillis();
			// slowFactor is the only nonzero speed this actor gets (see init).
			accel = slowFactor;
			pendingDrop = true;
		}
		// Set on every call, so the runDelay timer keeps running from the first encounter.
		scared = true;
	}

	protected void teleportTo(float x, float y) {
		// Ignored once alive is set, so a live actor is never moved.
		if (alive) {
			return;
		}
		position.position.x = x;
		position.position.y = y;
		// The same spawn setup as the host path, followed by the spawn sound.
		prepareSpawn();
		sprite.pendingIndex = R.raw.pollo;
	}
}
