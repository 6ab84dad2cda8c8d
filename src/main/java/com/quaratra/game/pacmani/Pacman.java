/*
 * Pacman is the type 21 actor. It eats pellets, fruit and scared ghosts, is caught by the others,
 * and tracks its lives. On each tick while lives is 0 or more, beginLife runs until alive is set.
 * Next come updateMotion and eatItems while it is not caught, and then updateState. updateState
 * ends power mode, turns bonusProgress into extra lives, runs the death sequence and, on the host,
 * steers the actor when the player does not track it. Power mode is kept in shared game fields:
 * powerMode, startTime and pauseTime. Host-side results are broadcast as makeLook messages.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

/**
 * Actor of type 21. Here lives is the life counter: awardExtraLife raises it up to 5, a
 * finished death lowers it, and onTick does nothing once it is below 0.
 */
public class Pacman extends Actor {

	/**
	 * The pause at the start of each life, scaled by speedWarp in init.
	 */
	private long sirenTime = 2800;
	/**
	 * Replaced in init by speedTunnel * 9500.
	 */
	private long powerPelletTime = 9500;
	private long deathTime = 1500;
	/**
	 * The pellet being steered toward. It is replaced when it becomes dead or caught.
	 */
	private Actor chaseTarget = null;
	private Actor nearestGhost = null;
	private int lastTurn = -1;
	/**
	 * Progress toward an extra life: 1 per type 16, 30 per type 17 and ghostChain*30 per ghost. At
	 * 150, a pellet of 30 gives 180, which pays a life and leaves 21.
	 */
	private int bonusProgress = 0;
	private int bonusThreshold = 159;
	/**
	 * Counts ghosts eaten in one power spell: a third ghost adds 90, for 30+60+90 in total.
	 */
	private int ghostChain = 0;
	/**
	 * Buffer that collectNearby fills with actors close to the current position.
	 */
	private ArrayList<Actor> actors = new ArrayList<Actor>();
	private int savedAnimation = -1;

	public Pacman(GameLoop game) {
		this.game = game;
	}

	/**
	 * Starts power mode for time ms. updateState ends it once game.startTime + game.pauseTime
	 * has passed. Resetting ghostChain makes the ghost bonus series restart at 30.
	 */
	private void startPowerMode(long time) {
		ghostChain = 0;
		game.powerMode = true;
		stateStart = now;
		stateDuration = time;
		blinkRatio = 0.75f;
		// Shared timer read by updateState: with now 5000 and time 9500, power mode ends after
		// 14500.
		game.startTime = now;
		game.pauseTime = stateDuration;
		sprite.pendingIndex = R.raw.pacman_siren;
		sprite.setAnimation(33);
	}

	/**
	 * Runs in two phases. The first call (spawned false) resets to the start tile and starts a
	 * sirenTime pause. Later calls wait for stateExpired(), then set alive so onTick stops calling
	 * this.
	 */
	private void beginLife() {
		if (spawned) {
			if (stateExpired()) {
				alive = true;
				spawned = false;
				game.powerMode = false;
				sprite.setAnimation(21);
			}
			return;
		}
		dead = false;
		caught = false;
		sprite.dirty = true;
		sprite.startTime = System.currentTimeMillis();
		sprite.setAnimation(33);
		sprite.animationDuration = 1500;
		sprite.defaultIndex = -1;
		// Each life restarts at the center of the start tile, with all steering state reset.
		currentTile = game.board.pacmanStartTile;
		position.position.copyFrom(game.board.pacmanStartTile.transform.position);
		position.position.x += 0.5f;
		position.position.y += 0.5f;
		turnNegative = false;
		turnPositive = false;
		directionLocked = false;
		onPath = false;
		atJunction = false;
		direction = 0;
		turnSide = 0;
		nextDirection = -1;
		lastDirection = -1;
		velocity.copyFrom(Directions.UP);
		facing.copyFrom(Directions.UP);
		direction = 0;
		// Reuses power mode as the sirenTime pause. Zeroing blinkRatio afterwards overrides the
		// 0.75 set inside it.
		startPowerMode(sirenTime);
		blinkRatio = 0.0f;
		spawnTime = now;
		position.rotation.setIdentity();
		spawned = true;
		// In bonus mode it registers on its tile, where a Hero scanning tile behaviors can find
		// it. The contains check prevents duplicates.
		if (game.bonusMode && !currentTile.behaviors.contains(this)) {
			currentTile.behaviors.add(this);
		}
	}

	private void awardExtraLife() {
		// Lives are capped at 5. The sound is set on every peer, but only the host raises the
		// count and broadcasts it.
		if (lives < 5) {
			sprite.pendingIndex = R.raw.pacman_extra_live;
			if (!game.game.isClient) {
				lives++;
				MoveState cmd = makeLook(5, 100, lives, 0f, 0f);
				game.game.sendMessage(game.game.buildMessage(cmd));
			}
		}
	}

	private void eatItems() {
		game.board.collectNearby(actors, position.position);
		for (Actor actor : actors) {
			if (actor.type == 16 || actor.type == 17 || actor.type == 20) {
				// No contact when the segments are at least the summed speeds apart: this actor's
				// 0.33 plus the item's speed.
				if (CollisionMath.segmentSegmentDistance(actor.contactSegment, contactSegment) >= (actor.position.speed + position.speed))
					continue;
				if (!game.game.isClient) {
					MoveState cmd = makeLook(1, 12, game.enemyCount, actor.position.position.x, actor.position.position.y);
					game.game.sendMessage(game.game.buildMessage(cmd));
				}
				actor.caught = true;
				if (actor.type == 17) {
					// A power pellet restarts power mode for the full powerPelletTime, which also
					// resets ghostChain.
					startPowerMode(powerPelletTime);
					bonusProgress += 30;
				}
				if (actor.type == 16) {
					sprite.pendingIndex = R.raw.pacman_waka_waka;
					bonusProgress += 1;
				}
				// Type 20 counts only while alive. Variants 0 to 3 give 5, 10, a life, or 6
				// plus a life. Any other variant still broadcasts eatenMark unchanged.
				if (actor.type == 20 && actor.alive) {
					game.fruitEatenTime = now;
					if (!game.game.isClient) {
						switch (actor.variant) {
							case 0:
								game.eatenMark += 5;
								break;
							case 1:
								game.eatenMark += 10;
								break;
							case 2:
								awardExtraLife();
								break;
							case 3:
								game.eatenMark += 6;
								awardExtraLife();
								break;
						}
						MoveState cmd = makeLook(6, 100, game.eatenMark, 0f, 0f);
						game.game.sendMessage(game.game.buildMessage(cmd));
					}
				}
				continue;
			}
			if (actor.type == 19 && !actor.caught && CollisionMath.segmentSegmentDistance(actor.contactSegment, contactSegment) < actor.position.speed + position.speed) {
				// A scared ghost can be eaten only in power mode. Otherwise, once this actor
				// is alive and no longer spawning, the host marks it caught, which starts the
				// death sequence.
				if (game.powerMode && actor.scared) {
					if (!game.game.isClient) {
						// ghost variant 0..3 maps to look 1, 3, 2, 4
						int ghostLook = -1;
						if (actor.variant == 0)
							ghostLook = 1;
						else if (actor.variant == 1)
							ghostLook = 3;
						else if (actor.variant == 2)
							ghostLook = 2;
						else if (actor.variant == 3)
							ghostLook = 4;
						MoveState cmd = makeLook(1, ghostLook, -1, actor.position.position.x, actor.position.position.y);
						game.game.sendMessage(game.game.buildMessage(cmd));
						actor.caught = true;
					}
					// Counted on every peer. The second ghost in a spell adds 60 to bonusProgress.
					ghostChain++;
					bonusProgress += ghostChain * 30;
				} else if (!spawned && alive && !game.game.isClient) {
					MoveState cmd = makeLook(1, 100, -1, position.position.x, position.position.y);
					game.game.sendMessage(game.game.buildMessage(cmd));
					caught = true;
				}
			}
		}
	}

	private void updateState() {
		if (game.powerMode && !spawned && alive && stateExpired()) {
			game.powerMode = false;
		}
		// Plays a sound whenever the direction differs from the last tick.
		if (lastTurn != direction) {
			lastTurn = direction;
			sprite.pendingIndex = R.raw.derrape;
		}
		if (bonusProgress >= bonusThreshold) {
			// Subtracting keeps the overflow: 170 against 159 leaves 11.
			bonusProgress -= bonusThreshold;
			awardExtraLife();
		}
		// Also ends power mode from the shared timer, which onPowerTimeout or a new pellet may
		// have reset.
		if (game.powerMode && game.startTime + game.pauseTime < now) {
			game.powerMode = false;
		}
		if (!dead && !caught) {
			if (game.powerMode) {
				sprite.setAnimation(33);
			} else {
				sprite.setAnimation(21);
			}
		}
		// The dead check makes this block run once per death. deathTime drives both the state
		// timer and the sprite.
		if (caught && !dead) {
			game.powerMode = false;
			stateStart = now;
			stateDuration = deathTime;
			blinkRatio = 1.0f;
			dead = true;
			sprite.animationDuration = (int) deathTime;
			sprite.startTime = now;
			sprite.setAnimation(32);
			sprite.dirty = false;
			sprite.defaultIndex = -1;
			sprite.pendingIndex = R.raw.pacman_dies;
		}
		// Clearing alive makes the next tick call beginLife. If the host lowers lives to -1,
		// updates stop.
		if (caught && dead && stateExpired()) {
			spawned = false;
			alive = false;
			caught = false;
			dead = false;
			if (!game.game.isClient) {
				lives--;
				MoveState cmd = makeLook(5, 100, lives, 0f, 0f);
				game.game.sendMessage(game.game.buildMessage(cmd));
			}
		}
		// Automatic steering runs only on the host, only when the player does not track this actor
		// and remoteSelection is not 100, and only at a junction or off the path.
		if (!caught && !dead) {
			if (game.game.trackedCreature != this) {
				if (atJunction || !onPath) {
					if (!game.game.isClient && game.game.remoteSelection != 100) {
						chooseSteering();
					}
				}
			}
		}
	}

	private void chooseSteering() {
		nearestGhost = nearestGhost();
		// caught excludes a ghost only when it is dead as well.
		boolean chase = !nearestGhost.scared && (!nearestGhost.caught || !nearestGhost.dead) && CollisionMath.pointPointDistance(position.position, nearestGhost.position.position) < 4.0f;
		// Heads toward the nearest ghost only when it is not scared and is closer than 4.0.
		// Otherwise it steers to chaseTarget.
		if (chase) {
			steerToNearestGhost();
		} else {
			steerToChaseTarget();
		}
	}

	private void steerToNearestGhost() {
		int dir;
		int picked;
		if (nearestGhost == null) {
			nearestGhost = nearestGhost();
		}
		if ((atJunction || !onPath) && !directionLocked) {
			dir = chooseDirectionAlt(position.position, nearestGhost.position.position);
			if (isFreeDirection(dir)) {
				picked = mapDirection(dir);
				// turnSide replaces the picked direction when it is free and maps below 2, or when
				// picked is 2.
				if (picked != -1 && (isFreeDirection(turnSide) && mapDirection(turnSide) < 2 || picked == 2) && isFreeDirection(turnSide)) {
					picked = mapDirection(turnSide);
					// nextDirection is never set to 2 twice in a row: picked 2 is skipped when
					// lastDirection is already 2.
					if (!(lastDirection == 2 && picked == 2) && picked != -1) {
						nextDirection = picked;
					}
				}
				if (!(lastDirection == 2 && picked == 2) && picked != -1) {
					nextDirection = picked;
				}
			} else if (isFreeDirection(turnSide)) {
				picked = mapDirection(turnSide);
				if (!(lastDirection == 2 && picked == 2) && picked != -1) {
					nextDirection = picked;
				}
			} else {
				picked = -1;
			}
			// Off the path with no usable direction, step counting starts with a fresh history.
			if (!onPath && picked == -1 && !countsSteps) {
				countsSteps = true;
				moveCount = 0;
				recentTiles.clear();
			}
			chooseNextTile(picked);
			// Counting stops after more than 20 moves, and direct steering takes over again.
			if (moveCount > 20) {
				countsSteps = false;
			}
		}
	}

	private void steerToChaseTarget() {
		int dir;
		int picked;
		// Drops a target with dead or caught so that the nearest pellet is chosen again.
		if (chaseTarget != null && (chaseTarget.dead || chaseTarget.caught)) {
			chaseTarget = null;
		}
		if (chaseTarget == null) {
			chaseTarget = nearestPellet();
		}
		if ((atJunction || !onPath) && !directionLocked && chaseTarget != null) {
			dir = chooseDirection(position.position, chaseTarget.position.position);
			if (isFreeDirection(dir)) {
				picked = mapDirection(dir);
				if (picked != -1 && (isFreeDirection(turnSide) && mapDirection(turnSide) < 2 || picked == 2) && isFreeDirection(turnSide)) {
					picked = mapDirection(turnSide);
					// The lastTile check allows a new direction only after the actor has moved to
					// another tile.
					if (!(lastDirection == 2 && picked == 2) && lastTile != currentTile && picked != -1) {
						nextDirection = picked;
					}
				}
				if (!(lastDirection == 2 && picked == 2) && lastTile != currentTile && picked != -1) {
					nextDirection = picked;
				}
			} else if (isFreeDirection(turnSide)) {
				picked = mapDirection(turnSide);
				if (!(lastDirection == 2 && picked == 2) && lastTile != currentTile && picked != -1) {
					nextDirection = picked;
				}
			} else {
				picked = -1;
			}
			if (!onPath && picked == -1 && !countsSteps) {
				countsSteps = true;
				moveCount = 0;
				recentTiles.clear();
			}
			chooseNextTile(picked);
			// Reaching the pellet turns off step counting.
			if (chaseTarget != null && isNear(chaseTarget.position.position)) {
				countsSteps = false;
			}
			if (moveCount > 20) {
				countsSteps = false;
			}
		}
	}

	@Override
	public void init() {
		super.init();
		baseSpeed *= game.speedGhost;
		turnSpeed = turnSpeed * 1.09f * game.speedGhost;
		slowFactor *= game.speedGhost;
		fastFactor = baseSpeed * 1.4f * game.speedGhost;
		// Example: speedWarp 0.5 makes the life pause 1400 ms.
		sirenTime = (long) (sirenTime * game.speedWarp);
		powerPelletTime = (long) (game.speedTunnel * 9500.0f);
		position.speed = 0.33f;
		type = 21;
		sprite.colorVector2[3] = 2.0f;
		sprite.setAnimation(33);
		sprite.startTime = System.currentTimeMillis();
		sprite.dirty = true;
		sprite.shaderIndex = 3;
		// Example: speedFrightened 1.2 gives (int)190.8 = 190.
		bonusThreshold = (int) (bonusThreshold * game.speedFrightened);
	}

	@Override
	public void onTick(long time) {
		super.onTick(time);
		// A lives value below 0 stops all updates except lastFrame.
		if (lives >= 0) {
			if (!alive) {
				beginLife();
				// accel is reset on every tick until the actor becomes alive.
				accel = baseSpeed;
			}
			if (!caught) {
				updateMotion();
				eatItems();
			}
			updateState();
		}
		lastFrame = now;
	}

	@Override
	public void collectSprites(ArrayList<AnimatedSprite> buffer, ArrayList<AnimatedSprite> glow) {
		sprite.transform.copyFrom(position);
		// The sprite is smaller in bonus mode and larger during power mode.
		if (game.bonusMode) {
			if (game.powerMode) {
				sprite.scale.set(0.6f, 0.6f, 0.6f);
			} else {
				sprite.scale.set(0.5f, 0.5f, 0.5f);
			}
		} else if (game.powerMode) {
			sprite.scale.set(1.0f, 1.0f, 1.0f);
		} else {
			sprite.scale.set(0.75f, 0.75f, 0.75f);
		}
		// In hard mode the tracked actor's animation is hidden. The last real animation id is kept
		// in savedAnimation.
		if (game.game.trackedCreature == this && game.game.isHardMode) {
			if (sprite.getAnimationId() != -1) {
				savedAnimation = sprite.getAnimationId();
			}
			sprite.setAnimation(-1);
		}
		buffer.add(0, sprite);
	}

	protected void onPowerTimeout(long elapsed) {
		// Resumes power mode with the time left: elapsed 3000 gives 9500 - 3000 = 6500 ms.
		startPowerMode(powerPelletTime - elapsed);
	}
}
