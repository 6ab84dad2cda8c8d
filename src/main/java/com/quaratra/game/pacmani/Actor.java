/*
 * Base class for the moving pieces on a tile grid. create maps a type code to a subclass and
 * initialises it. onTick refreshes the frame time, and updateMotion then decides at tile centres
 * whether to start a turn: canMove checks the target tile and sets travelLimit, directionLocked
 * holds the turn, and move sweeps the rotation until it completes. direction, nextDirection,
 * currentTile and the scratch vectors are shared state across these calls. In networked play each
 * turn is broadcast, and adjustSpeed speeds up actors driven by the other side. onTick must run
 * before updateMotion in each frame, because reachedTarget and move scale by frameDelta.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

public class Actor
{
	protected AnimatedSprite sprite;
	public int type = 0;
	public int lives = 3;

	/**
	 * Set by updateTarget: it runs from position to heading while onPath and has zero length
	 * otherwise.
	 */
	protected CollisionMath.Segment contactSegment = new CollisionMath.Segment();

	/**
	 * Scratch segment for reachedTarget, covering the distance moved in this frame.
	 */
	protected CollisionMath.Segment stepSegment = new CollisionMath.Segment();

	protected float baseSpeed = 0.005f;
	/**
	 * Units per millisecond in reachedTarget: 0.005 × 16 ms is 0.08 of a tile per frame.
	 */
	protected float accel = baseSpeed;
	protected float slowFactor = 0.005f;
	protected float fastFactor = 0.005f;
	/**
	 * Fraction of stateDuration that passes before stateExpired starts blinking.
	 */
	protected float blinkRatio = 0.5f;
	protected boolean blinking = false;
	protected boolean removed = false;
	/**
	 * Milliseconds behind the game clock computed by moveTo, clamped to 0..1000; adjustSpeed uses
	 * it to catch up.
	 */
	private int timeLeft = 0;
	private int phaseStart = 0;

	public static Actor create(GameLoop game, int type)
	{
		Actor ret = null;

		// Codes without a case leave ret null, so ret.init() below throws NullPointerException.
		switch (type)
		{
		case 16:
		{
			ret = new PowerPellet(game);
			ret.spawnTime = System.currentTimeMillis();
			break;
		}
		case 17:
		{
			ret = new Ghost(game);
			break;
		}
		case 19:
		{
			ret = new GhostBrain(game);
			break;
		}
		case 20:
		{
			ret = new BonusFruitState(game);
			break;
		}
		case 21:
		{
			ret = new Pacman(game);
			break;
		}
		case 24:
		{
			ret = new TimedDelayState(game);
			break;
		}
		case 25:
		{
			ret = new Spinner2(game);
			break;
		}
		case 26:
		{
			ret = new Hero(game);
			break;
		}
		case 29:
		{
			ret = new StageNode(game);
			break;
		}
		}

		// init runs after construction because it reads the game field, which the subclass
		// constructors set.
		ret.init();

		return ret;
	}

	/**
	 * Set by updateMotion when a turn starts: turn code 0 sets turnNegative, and any other code
	 * sets turnPositive; move reads turnPositive to choose the rotation sign and exit direction.
	 */
	public boolean turnNegative = false;
	public boolean turnPositive = false;
	public boolean directionLocked = false;
	public boolean onPath = false;
	public boolean atJunction = false;
	/**
	 * Absolute direction: 0 up, 1 right, 2 down, 3 left, matching the velocity vectors in move.
	 */
	public int direction = 0;
	public int turnSide = 0;

	/**
	 * Returns f unchanged unless this actor is driven by the other side: on the server that is the
	 * actor matching remoteSelection, and on a client every non-matching type 21/19 actor plus
	 * type 26. Remaining time is tileFraction / f; subtracting the lag shortens it. For example,
	 * with f 0.29 and tileFraction 90 the turn takes about 310 ms, and a timeLeft of 100 gives 90
	 * / 210 ≈ 0.43.
	 */
	protected float adjustSpeed(float f, float tileFraction)
	{
		boolean b = false;
		if (game.game.isServer)
		{
			if (type == 21)
			{
				if (game.game.remoteSelection == 100)
					b = true;
			}
			if (type == 19)
			{
				if (variant == 0 && game.game.remoteSelection == 1)
					b = true;
				if (variant == 1 && game.game.remoteSelection == 3)
					b = true;
				if (variant == 2 && game.game.remoteSelection == 2)
					b = true;
				if (variant == 3 && game.game.remoteSelection == 4)
					b = true;
			}
		}
		else if (game.game.isClient)
		{
			if (type == 21)
			{
				if (game.game.remoteSelection != 100)
					b = true;
			}
			if (type == 19)
			{
				if (variant == 0 && game.game.remoteSelection != 1)
					b = true;
				if (variant == 1 && game.game.remoteSelection != 3)
					b = true;
				if (variant == 2 && game.game.remoteSelection != 2)
					b = true;
				if (variant == 3 && game.game.remoteSelection != 4)
					b = true;
			}
			if (type == 26)
				b = true;
		}
		float var = 0;
		if (b)
		{
			// Both are zero when moveTo has supplied no lag, so the shared syncOffset is used and
			// the result is floored at a tenth of f.
			if (phaseStart == 0 && timeLeft == 0)
			{
				var = tileFraction / (tileFraction / f - game.game.syncOffset);
				if (var < f * 0.1f)
				{
					return f * 0.1f;
				}
				else
				{
					return var;
				}
			}
			else
			{
				// If timeLeft exceeds the remaining time, the divisor goes negative and var falls
				// below f, so f is returned.
				var = tileFraction / (tileFraction / f - timeLeft);
				if (var < f)
				{
					return f;
				}
				else
				{
					return var;
				}
			}
		}
		return f;
	}

	/**
	 * Picks the cardinal direction toward b. The offset ahead is weighted ×2.5 and the offset
	 * behind ×0.5, so the actor favours going on and resists reversing. For example, facing up
	 * with an offset of (3, 2), y becomes 5 and up wins over right. Ties go to the vertical axis.
	 * turnSide records the sign of the other axis.
	 */
	protected int chooseDirection(CollisionMath.Vec3 a, CollisionMath.Vec3 b)
	{
		float x = b.x - a.x;
		float y = b.y - a.y;

		if (direction == 0 && y > 0)
			y *= 2.5f;
		else if (direction == 1 && x > 0)
			x *= 2.5f;
		else if (direction == 2 && y < 0)
			y *= 2.5f;
		else if (direction == 3 && x < 0)
			x *= 2.5f;
		
		if (direction == 0 && y < 0)
			y *= 0.5f;
		else if (direction == 1 && x < 0)
			x *= 0.5f;
		else if (direction == 2 && y > 0)
			y *= 0.5f;
		else if (direction == 3 && x > 0)
			x *= 0.5f;

		if (Math.abs(x) > Math.abs(y))
		{
			if (x < 0)
			{
				if (y < 0)
					turnSide = 2;
				else
					turnSide = 0;

				return 3;
			}
			else
			{
				if (y < 0)
					turnSide = 2;
				else
					turnSide = 0;

				return 1;
			}
		}
		else
		{
			if (y < 0)
			{
				if (x < 0)
					turnSide = 3;
				else
					turnSide = 1;

				return 2;
			}
			else
			{
				if (x < 0)
					turnSide = 3;
				else
					turnSide = 1;

				return 0;
			}
		}
	}
	
	/**
	 * Builds the MoveState that updateMotion sends over the network, with kind 0 for a turn.
	 */
	protected MoveState makeLook(int kind, int actorId, int direction, float offsetX, float offsetY)
	{
		MoveState look = new MoveState();
		look.kind = kind;
		look.actorId = actorId;
		look.direction = direction;
		look.offsetX = offsetX;
		look.offsetY = offsetY;
		return look;
	}

	/**
	 * Unit vector of the current direction; it starts as UP to match direction 0.
	 */
	protected CollisionMath.Vec3 velocity = new CollisionMath.Vec3(Directions.UP.x, Directions.UP.y, Directions.UP.z);
	
	protected CollisionMath.Vec3 sideVector = new CollisionMath.Vec3();
	
	protected CollisionMath.Vec3 steer = new CollisionMath.Vec3();
	
	/**
	 * reachedTarget writes this frame's step end point here, and updateMotion copies it into
	 * position. While a turn runs, move overwrites it with the exit direction.
	 */
	protected CollisionMath.Vec3 heading = new CollisionMath.Vec3();
	
	protected CollisionMath.Vec3 probe = new CollisionMath.Vec3();
	
	protected CollisionMath.Vec3 dirProbe = new CollisionMath.Vec3();
	
	/**
	 * Direction the actor visibly points: move rotates it through a turn and snaps it to velocity
	 * when the turn ends.
	 */
	protected CollisionMath.Vec3 facing = new CollisionMath.Vec3();
	
	protected CollisionMath.Vec3 optionProbe = new CollisionMath.Vec3();
	
	protected CollisionMath.Vec3 nextPosition = new CollisionMath.Vec3();
	
	protected Quaternion rotation = new Quaternion();
	
	protected Quaternion rotationTarget = new Quaternion();
	
	/**
	 * Pending relative turn: 0 left, 1 right, 2 back, -1 none.
	 */
	protected int nextDirection = -1;
	
	/**
	 * Copies the current body transform into the new sprite, so position must be set before init
	 * for the sprite to start in place.
	 */
	public void init()
	{
		sprite = new AnimatedSprite(game.game);
		sprite.transform.copyFrom(position);
	}

	protected GameLoop game;

	protected Body position = new Body();
	
	protected long stateDuration = 0;
	
	protected long stateStart = 0;

	protected long now = 0;
	
	protected long lastFrame = 0;
	
	protected long frameDelta = 0;
	
	protected long spawnTime = 0;
	
	protected CollisionMath.Triangle crossingPlane = new CollisionMath.Triangle();
	
	protected SpriteNode currentTile = null;
	
	protected SpriteNode previousTile = null;
	
	protected Actor leader = null;
	
	/**
	 * Requires a non-null currentTile, since the actor is first removed from that tile's behaviors
	 * list. The board then places it again at the new coordinates.
	 */
	protected void moveTo(float x, float y, int phase)
	{
		currentTile.behaviors.remove(this);
		position.position.x = x;
		position.position.y = y;
		game.board.placeActor(this);
		phaseStart = phase;

		long diff;

		// elapsed time between the given phase and the game clock, which both wrap at 10000
		if (Math.abs(phaseStart - game.game.gameClock) > 1000)
		{
			// Example: with gameClock 50 and phase 9980, phaseStart becomes 20 and diff is 70.
			// With gameClock 9980 and phase 30, diff is -50, which the clamp below turns into 0.
			if (phaseStart >= game.game.gameClock)
			{
				phaseStart = 10000 - phaseStart;
				diff = game.game.gameClock + phaseStart;
			}
			else
			{
				phaseStart += 10000;
				diff = game.game.gameClock - phaseStart;
			}
		}
		else
		{
			diff = game.game.gameClock - phaseStart;
		}

		timeLeft = (int) diff;

		if (timeLeft < 0)
			timeLeft = 0;
		if (timeLeft > 1000)
			timeLeft = 1000;
	}
	

	/**
	 * True within half a tile of location.
	 */
	protected boolean isNear(CollisionMath.Vec3 location)
	{
		float dist = CollisionMath.pointPointDistance(position.position, location);

		if (dist < 0.5f)
			return true;

		return false;
	}

	
	/**
	 * While set, setPendingDirection ignores new turns.
	 */
	protected boolean pinned = false;

	protected boolean countsSteps = false;
	
	protected int stepCount = 0;
	
	protected int moveCount = 0;
	
	/**
	 * Up to 14 recently visited tiles; computeOptions and isFreeDirection refuse them to stop
	 * back-and-forth wandering.
	 */
	protected ArrayList<SpriteNode> recentTiles = new ArrayList<SpriteNode>();
	
	protected ArrayList<SpriteNode> blockedTiles = new ArrayList<SpriteNode>();

	protected ArrayList<Integer> options = new ArrayList<Integer>();

	protected int ghostAnimation = 24;
	
	/**
	 * Only picks while no turn is in progress. nextDirection is set only when the actor has
	 * stopped (not onPath) and pinnedDir is -1.
	 */
	protected void chooseNextTile(int pinnedDir)
	{
		if (!directionLocked)
		{
			if (!recentTiles.contains(currentTile))
				recentTiles.add(currentTile);

			// Drops the oldest entry once the history passes 14 tiles.
			if (recentTiles.size() > 14)
				recentTiles.remove(0);

			if (countsSteps)
				moveCount++;

			computeOptions();

			// With every way excluded, the history is relaxed. If the current tile was just
			// appended, the tile before it is dropped and options are recomputed, which reopens
			// the way back. Otherwise the last entry is dropped, but options stay empty until the
			// next call.
			if (options.size() == 0)
			{
				if (recentTiles.get(recentTiles.size() - 1) == currentTile)
				{
					if (recentTiles.size() >= 2)
					{
						recentTiles.remove(recentTiles.size() - 2);

						computeOptions();
					}
				}
				else
					recentTiles.remove(recentTiles.size() - 1);
			}

			// pick a random option
			int f = (int) (game.random.nextFloat() * options.size());

			// The straight-ahead option maps to -1. For example, facing up and picking option 0
			// leaves nextDirection at -1, so the actor keeps going.
			if (!onPath && pinnedDir == -1)
			{
				if (options.size() > 0)
				{
					nextDirection = mapDirection(options.get(f));
				}
			}
		}
	}

	
	protected void setDirection(int pnd, int d)
	{
		nextDirection = pnd;
		direction = d;
	}
	
	/**
	 * Caps frameDelta at 100 ms so that a stall, or the first call while lastFrame is 0, cannot
	 * jump the actor across tiles.
	 */
	public void onTick(long time)
	{
		now = time;
		frameDelta = time - lastFrame;
		lastFrame = time;
		if (frameDelta > 100)
			frameDelta = 100;

		atJunction = false;
	}

	/**
	 * Inserts at the front of r, so actors collected later come earlier in the list.
	 */
	public void collectSprites(ArrayList<AnimatedSprite> r, ArrayList<AnimatedSprite> r2)
	{
		r.add(0, sprite);
	}

	/**
	 * Returns a direction pointing away from b along the axis with the smaller offset: when |y|
	 * dominates it returns 1 if b is to the left and 3 otherwise, and when |x| dominates it
	 * returns 0 if b is below and 2 otherwise. turnSide changes only in the x < 0 and y < 0
	 * branches.
	 */
	protected int chooseDirectionAlt(CollisionMath.Vec3 a, CollisionMath.Vec3 b)
	{
		float x = b.x - a.x;
		float y = b.y - a.y;

		if (Math.abs(x) < Math.abs(y))
		{
			if (x < 0)
			{
				if (y > 0)
					turnSide = 2;
				else
					turnSide = 0;

				return 1;
			}
			else
			{
				return 3;
			}
		}
		else
		{
			if (y < 0)
			{
				if (x > 0)
					turnSide = 3;
				else
					turnSide = 1;

				return 0;
			}
			else
			{
				return 2;
			}
		}
	}

	protected void setPendingDirection(int pnd)
	{
		if (!pinned)
			nextDirection = pnd;
	}

	/**
	 * Before the deadline, blinking is on for one 400 ms slot in every three once blinkRatio of
	 * the duration has passed. For example, with a duration of 6000 and a ratio of 0.5, blinking
	 * starts after 3000: at 3500 the extra time is 500, 500 / 400 is 1, so blinking is on; at 3900
	 * the slot is 2, so it is off.
	 */
	protected boolean stateExpired()
	{
		if (stateStart + stateDuration < now)
		{
			blinking = false;
			return true;
		}
		else
		{
			long diff = now - stateStart;
			float normalTime = stateDuration * blinkRatio;

			if (diff > normalTime)
			{
				int extra = (int) (diff) - (int) (normalTime);
				if (((extra / 400) % 3) == 1)
				{
					blinking = true;
				}
				else
				{
					blinking = false;
				}
			}
			else
			{
				blinking = false;
			}
		}
		return false;
	}

	/**
	 * Converts a relative turn (0 left, 1 right, anything else back) into an absolute direction.
	 * If direction is outside 0..3, that direction is returned unchanged.
	 */
	public int rotateDirection(int dir)
	{
		switch (direction)
		{
		case 0:
		{
			if (dir == 0)
				return 3;
			if (dir == 1)
				return 1;
			return 2;
		}
		case 1:
		{
			if (dir == 0)
				return 0;
			if (dir == 1)
				return 2;
			return 3;
		}
		case 2:
		{
			if (dir == 0)
				return 1;
			if (dir == 1)
				return 3;
			return 0;
		}
		case 3:
		{
			if (dir == 0)
				return 2;
			if (dir == 1)
				return 0;
			return 1;
		}
		}
		return direction;
	}

	/**
	 * Selects which remoteSelection code (1, 3, 2, 4 for variants 0..3) a type-19 actor
	 * corresponds to.
	 */
	public int variant = 0;

	/**
	 * 0 after a left turn, 1 after a right turn, 2 after a finished half turn.
	 */
	protected int lastDirection = -1;
	
	protected SpriteNode lastTile = null;
	
	protected void updateMotion()
	{
		// reachedTarget also fills heading with this frame's step end point, which is used below.
		if (reachedTarget())
			atJunction = true;
		else
			atJunction = false;

		// we're at a fork in the road and we have chosen a new direction.
		// if we can move there, then lock current direction and allow
		// direction change in next move

		if (nextDirection >= 0)
		{
			// The tracked actor may turn anywhere within 0.3 of a tile centre, not just on the
			// frame it crosses the centre.
			if (atJunction || (game.game.trackedCreature == this && atTile()))
			{
				boolean rightPath = false;

				// allow focus mode to switch directions at junctions only if
				// possible
				if (game.game.trackedCreature == this && game.game.iRotateTest && !canMove(nextDirection)
						&& canMove(2))
					rightPath = true;

				// The order of checks matters because canMove sets travelLimit. When rightPath
				// holds, canMove(2) has already set travelLimit to 180 and the second call is
				// skipped, so a blocked turn becomes a half turn.
				if (rightPath || canMove(nextDirection))
				{
					if (!directionLocked || (directionLocked && nextDirection != -1))
					{
						if (game.game.isServer || game.game.isClient)
						{
							// Network code for this actor: 100 for type 21, 1/3/2/4 for type-19
							// variants 0..3, and 5 for all other types.
							int remoteSelection = 0;

							if (this.type == 21)
								remoteSelection = 100;
							else if (this.type == 19)
							{
								if (variant == 0)
									remoteSelection = 1;
								else if (variant == 1)
									remoteSelection = 3;
								else if (variant == 2)
									remoteSelection = 2;
								else
									remoteSelection = 4;
							}
							else
								remoteSelection = 5;

							// the host reports turns of actors it drives; the
							// focused actor always reports its turn
							if ((game.game.isServer && remoteSelection != game.game.remoteSelection)
									|| game.game.trackedCreature == this)
							{

								MoveState remoteMove = makeLook(0,
										remoteSelection, 
										MoveState.encodeTurn(direction, nextDirection), position.position.x,
										position.position.y);

								PlayerState rms = game.game.buildMessage(remoteMove);
								// Stamped with wall-clock milliseconds modulo 10000.
								rms.eighth = (int) (System.currentTimeMillis() % 10000);

								game.game.sendMessage(rms);
							}
						}

						// Locking hands control to move() on each frame until the turn completes.
						directionLocked = true;

						if (nextDirection == 0)
						{
							turnNegative = true;
							turnPositive = false;

							lastDirection = 0;
						}
						else
						{
							turnNegative = false;
							turnPositive = true;

							lastDirection = 1;
						}
						nextDirection = -1;
					}
				}
			}
		}

		if (!directionLocked)
		{
			if (atJunction)
			{
				// Tile corner plus velocity plus (0.5, 0.5) is the centre of the tile ahead.
				probe.copyFrom(velocity);
				CollisionMath.Vec3.scaleInPlace(probe, 1.0f);
				CollisionMath.Vec3.addInPlace(probe, currentTile.transform.position);
				probe.x += 0.5f;
				probe.y += 0.5f;

				SpriteNode next = game.board.tileAt(probe);

				if (next.active
						|| (next.paused && this.type == 21))
				{
					// the tile ahead can't be entered: stop at the tile centre
					onPath = false;
					updateTarget();
					position.position.copyFrom(currentTile.transform.position);
					position.position.x += 0.5f;
					position.position.y += 0.5f;
				}
				else
				{
					onPath = true;
					updateTarget();
					position.position.copyFrom(heading);
				}
			}
			else
			{
				onPath = true;
				updateTarget();
				position.position.copyFrom(heading);
			}
		}
		else
		{
			// move() returns true once travelled reaches travelLimit; the actor then resumes
			// straight travel in its new direction.
			if (move())
			{
				travelled = 0;

				if (travelLimit == 180)
				{
					lastDirection = 2;
				}

				directionLocked = false;

				onPath = true;
			}
		}

		// Each code sets one coordinate to the value shown; any other code leaves position as it
		// is. x uses rows and y uses columns.
		switch (game.board.outOfBoundsCode(position.position))
		{
		case 1:
			position.position.x = 0;
			break;
		case 2:
			position.position.y = 0;
			break;
		case 3:
			position.position.x = game.board.rows * 1f;
			break;
		case 4:
			position.position.y = game.board.columns * 1f;
			break;
		}

		SpriteNode tile = game.board.tileAt(position.position);

		// Moves the actor from the old tile's behaviors list to the board's placement for the new
		// tile.
		if (currentTile != tile)
		{
			currentTile.behaviors.remove(this);
			currentTile = tile;
			game.board.placeActor(this);
		}
	}

	/**
	 * Degrees turned so far and the target angle, which canMove sets to 90 or 180.
	 */
	protected float travelled = 0f;
	protected float travelLimit = 90f;
	
	protected boolean spawned = false;
	protected boolean alive = false;
	protected boolean caught = false;
	protected boolean dead = false;
	protected boolean scared = false;
	/**
	 * Degrees per millisecond: 90° takes about 310 ms and 180° about 620 ms.
	 */
	protected float turnSpeed = 0.29f;
	
	public boolean move()
	{
		// advance the current turn; the actor rotates at the tile centre

		float step = turnSpeed;
		boolean res = false;
		int next = 3;

		boolean adjust = false;

		if (game.game.isClient)
		{
			// on a client every actor but the focused one follows the remote timing
			if (game.game.trackedCreature != this)
				adjust = true;
		}
		else if (game.game.isServer)
		{
			if (game.game.remoteSelection == 100 && type == 21)
			{
				adjust = true;
			}
			else if (type == 19)
			{
				if (variant == 0 && game.game.remoteSelection == 1)
					adjust = true;
				else if (variant == 1 && game.game.remoteSelection == 3)
					adjust = true;
				else if (variant == 2 && game.game.remoteSelection == 2)
					adjust = true;
				else if (variant == 3 && game.game.remoteSelection == 4)
					adjust = true;
			}
		}

		// Also true on a client for actors that adjustSpeed itself does not treat as remote, so
		// those get step back unchanged.
		if (adjust)
		{
			step = adjustSpeed(step, travelLimit);
		}

		// For example, 0.29 × 16 ms adds about 4.6° per frame.
		travelled += step * frameDelta;

		if (travelled >= travelLimit)
		{
			travelled = travelLimit;
			lastTile = currentTile;
			res = true;
		}

		// velocity stays the entry direction, and the rotation runs from that direction's base
		// angle (0, 90, 180, 270) plus or minus travelled. next is the exit direction:
		// perpendicular for a quarter turn and opposite for a half turn.
		switch (direction)
		{
		case 0:
		{
			velocity.copyFrom(Directions.UP);

			if (turnPositive)
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + travelled));
				heading.copyFrom(Directions.RIGHT);
				if (travelLimit < 180)
					next = 1;
				else
					next = 2;
			}
			else
			{
				rotation.setAxisAngle(Directions.AXIS, -(int) (0 + travelled));
				heading.copyFrom(Directions.LEFT);
				if (travelLimit < 180)
					next = 3;
				else
					next = 2;
			}
			break;
		}
		case 1:
		{
			velocity.copyFrom(Directions.RIGHT);

			if (turnPositive)
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (travelled + 90)));
				heading.copyFrom(Directions.DOWN);
				if (travelLimit < 180)
					next = 2;
				else
					next = 3;
			}
			else
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (-travelled + 90)));
				heading.copyFrom(Directions.UP);
				if (travelLimit < 180)
					next = 0;
				else
					next = 3;
			}
			break;
		}
		case 2:
		{
			velocity.copyFrom(Directions.DOWN);

			if (turnPositive)
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (travelled + 180)));
				heading.copyFrom(Directions.LEFT);
				if (travelLimit < 180)
					next = 3;
				else
					next = 0;
			}
			else
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (-travelled + 180)));
				heading.copyFrom(Directions.RIGHT);
				if (travelLimit < 180)
					next = 1;
				else
					next = 0;
			}
			break;
		}
		case 3:
		{
			velocity.copyFrom(Directions.LEFT);

			if (turnPositive)
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (travelled + 270)));
				heading.copyFrom(Directions.UP);
				if (travelLimit < 180)
					next = 0;
				else
					next = 1;
			}
			else
			{
				rotation.setAxisAngle(Directions.AXIS, (int) (0 + (-travelled + 270)));
				heading.copyFrom(Directions.DOWN);
				if (travelLimit < 180)
					next = 2;
				else
					next = 1;
			}
			break;
		}
		// Unknown direction: next becomes -1 and no snap below matches.
		default:
		{
			next = -1;
			break;
		}
		}

		// On completion the actor snaps to the exact angle and vectors of the new direction. It is
		// not re-centred here, since it already sits at the tile centre.
		if (res)
		{
			direction = next;

			switch (direction)
			{
			case 0:
			{
				position.rotation.setAxisAngle(Directions.AXIS, 0);
				velocity.copyFrom(Directions.UP);
				facing.copyFrom(velocity);
				return true;
			}
			case 1:
			{
				position.rotation.setAxisAngle(Directions.AXIS, 90);
				velocity.copyFrom(Directions.RIGHT);
				facing.copyFrom(velocity);
				return true;
			}
			case 2:
			{
				position.rotation.setAxisAngle(Directions.AXIS, 180);
				velocity.copyFrom(Directions.DOWN);
				facing.copyFrom(velocity);
				return true;
			}
			case 3:
			{
				position.rotation.setAxisAngle(Directions.AXIS, -90);
				velocity.copyFrom(Directions.LEFT);
				facing.copyFrom(velocity);
				return true;
			}
			}
		}

		// While turning, the actor stays at the tile centre. position.rotation takes the angle set
		// in the switch before rotation is reused below.
		position.position.x = currentTile.transform.position.x + 0.5f;
		position.position.y = currentTile.transform.position.y + 0.5f;
		position.rotation.set(rotation);

		steer.copyFrom(velocity);

		// rotation now holds only the swept angle, so steer, and with it facing, is velocity
		// turned through the part of the turn done so far.
		if (turnPositive)
			rotation.setAxisAngle(Directions.AXIS, -travelled);
		else
			rotation.setAxisAngle(Directions.AXIS, travelled);

		steer.copyFrom(velocity);
		rotation.rotateVector(steer);
		facing.copyFrom(steer);
		return res;
	}

	/**
	 * Probes one unit from the current position in the absolute direction of the relative turn. It
	 * also sets travelLimit to 180 for a reversal or 90 otherwise, so call it right before
	 * starting a turn.
	 */
	public boolean canMove(int turn)
	{
		int dir = rotateDirection(turn);

		switch (dir)
		{
		case 0:
			dirProbe.copyFrom(Directions.UP);
			break;
		case 1:
			dirProbe.copyFrom(Directions.RIGHT);
			break;
		case 2:
			dirProbe.copyFrom(Directions.DOWN);
			break;
		case 3:
			dirProbe.copyFrom(Directions.LEFT);
			break;
		}

		CollisionMath.Vec3.scaleInPlace(dirProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(dirProbe, position.position);

		SpriteNode next = game.board.tileAt(dirProbe);

		if (!next.active && (!next.paused || type != 21))
		{
			// turning back takes a half turn, any other turn a quarter turn
			travelLimit = (direction == 0 && dir == 2) || (direction == 2 && dir == 0) || (direction == 1 && dir == 3)
					|| (direction == 3 && dir == 1) ? 180f : 90f;
			return true;
		}
		return false;
	}

	public boolean reachedTarget()
	{
		// With the default accel and frameDelta capped at 100, the step is already at most 0.5;
		// the cap binds only for a larger accel.
		float step = accel * frameDelta;
		float length = step > 0.5f ? 0.5f : step;

		// segment covering this frame's movement
		stepSegment.start.copyFrom(position.position);
		stepSegment.end.copyFrom(velocity);
		CollisionMath.Vec3.scaleInPlace(stepSegment.end, length);
		CollisionMath.Vec3.addInPlace(stepSegment.end, stepSegment.start);
		stepSegment.recompute();

		// plane through the tile centre, facing the movement direction
		sideVector.copyFrom(Directions.AXIS);
		CollisionMath.Vec3.crossInPlace(sideVector, velocity);
		crossingPlane.vertices[0].copyFrom(currentTile.transform.position);
		crossingPlane.vertices[0].x += 0.5f;
		crossingPlane.vertices[0].y += 0.5f;
		crossingPlane.vertices[1].copyFrom(crossingPlane.vertices[0]);
		crossingPlane.vertices[1].z = 1.0f;
		crossingPlane.vertices[2].copyFrom(crossingPlane.vertices[0]);
		CollisionMath.Vec3.addInPlace(crossingPlane.vertices[2], sideVector);
		crossingPlane.computePlane();

		float hit = CollisionMath.segmentTriangleDistance(stepSegment, crossingPlane);
		heading.copyFrom(stepSegment.end);

		// Floored so a zero-length step, when frameDelta is 0, is still compared against a
		// positive length.
		if (stepSegment.length < 1e-06f)
			stepSegment.length = 1e-06f;

		// True when the plane lies within this frame's step, when position is within 1e-6 of the
		// tile's transform position, or when the distance call returns Float.MAX_VALUE.
		return !(hit > stepSegment.length)
				|| CollisionMath.pointPointDistance(position.position, currentTile.transform.position) < 1e-06f
				|| hit == Float.MAX_VALUE;
	}

	/**
	 * Takes an absolute direction and applies the same exclusions as computeOptions: blocked
	 * tiles, paused tiles for type 21, and tiles in recentTiles or blockedTiles.
	 */
	protected boolean isFreeDirection(int dir)
	{
		switch (dir)
		{
		case 0:
			dirProbe.copyFrom(Directions.UP);
			break;
		case 1:
			dirProbe.copyFrom(Directions.RIGHT);
			break;
		case 2:
			dirProbe.copyFrom(Directions.DOWN);
			break;
		case 3:
			dirProbe.copyFrom(Directions.LEFT);
			break;
		}

		CollisionMath.Vec3.scaleInPlace(dirProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(dirProbe, position.position);

		SpriteNode next = game.board.tileAt(dirProbe);

		if (next.active)
			return false;

		if (next.paused && type == 21)
			return false;

		for (SpriteNode tile : recentTiles)
		{
			if (next == tile)
				return false;
		}

		for (SpriteNode tile : blockedTiles)
		{
			if (next == tile)
				return false;
		}

		return true;
	}

	/**
	 * Inverse of rotateDirection: left gives 0, right 1 and back 2. Straight ahead, or a direction
	 * outside 0..3, gives -1.
	 */
	protected int mapDirection(int dir)
	{
		switch (direction)
		{
		case 0:
		{
			if (dir == 3)
				return 0;
			if (dir == 1)
				return 1;
			if (dir == 2)
				return 2;
			break;
		}
		case 1:
		{
			if (dir == 0)
				return 0;
			if (dir == 2)
				return 1;
			if (dir == 3)
				return 2;
			break;
		}
		case 2:
		{
			if (dir == 3)
				return 1;
			if (dir == 1)
				return 0;
			if (dir == 0)
				return 2;
			break;
		}
		case 3:
		{
			if (dir == 2)
				return 0;
			if (dir == 0)
				return 1;
			if (dir == 1)
				return 2;
			break;
		}
		}
		return -1;
	}

	/**
	 * Uses a square test of 0.3 per axis around the tile centre, not a radius.
	 */
	public boolean atTile()
	{
		return Math.abs(position.position.x - (currentTile.transform.position.x + 0.5f)) < 0.3f
				&& Math.abs(position.position.y - (currentTile.transform.position.y + 0.5f)) < 0.3f;
	}

	/**
	 * Because of <=, the last of equally near actors wins; returns null when game.actors is empty.
	 */
	protected Actor nearestActor()
	{
		float best = Float.MAX_VALUE;
		Actor ret = null;

		for (int i = 0; i < game.actors.size(); i++)
		{
			Actor other = game.actors.get(i);
			float dist = CollisionMath.pointPointDistance(position.position, other.position.position);

			if (dist <= best)
			{
				ret = other;
				best = dist;
			}
		}
		return ret;
	}

	protected Actor nearestPellet()
	{
		Actor ret = null;
		float best = Float.MAX_VALUE;

		for (int i = 0; i < game.board.rows; i++)
		{
			for (int j = 0; j < game.board.columns; j++)
			{
				SpriteNode tile = game.board.grid[i][j];

				for (int k = 0; k < tile.behaviors.size(); k++)
				{
					Actor other = tile.behaviors.get(k);
					int otherType = other.type;

					// Only type 16 and 17 actors count, and such an actor is skipped only when it
					// is both caught and dead.
					if ((otherType == 16 || otherType == 17) && (!other.caught || !other.dead))
					{
						float dist = CollisionMath.pointPointDistance(position.position, other.position.position);

						if (dist <= best)
						{
							ret = other;
							best = dist;
						}
					}
				}
			}
		}
		return ret;
	}

	protected Actor nearestGhost()
	{
		float best = Float.MAX_VALUE;
		Actor ret = null;

		for (Actor other : game.ghosts)
		{
			float dist = CollisionMath.pointPointDistance(position.position, other.position.position);

			if (dist <= best)
			{
				ret = other;
				best = dist;
			}
		}
		return ret;
	}

	/**
	 * Fills options with absolute directions in the order up, down, right, left, probing from the
	 * current position rather than the tile centre. The return value is always 0.
	 */
	public int computeOptions()
	{
		options.clear();

		optionProbe.copyFrom(Directions.UP);
		CollisionMath.Vec3.scaleInPlace(optionProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(optionProbe, position.position);
		SpriteNode up = game.board.tileAt(optionProbe);

		if (!up.active && (!up.paused || type != 21) && !recentTiles.contains(up) && !blockedTiles.contains(up))
			options.add(Integer.valueOf(0));

		optionProbe.copyFrom(Directions.DOWN);
		CollisionMath.Vec3.scaleInPlace(optionProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(optionProbe, position.position);
		SpriteNode down = game.board.tileAt(optionProbe);

		if (!down.active && (!down.paused || type != 21) && !recentTiles.contains(down) && !blockedTiles.contains(down))
			options.add(Integer.valueOf(2));

		optionProbe.copyFrom(Directions.RIGHT);
		CollisionMath.Vec3.scaleInPlace(optionProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(optionProbe, position.position);
		SpriteNode right = game.board.tileAt(optionProbe);

		if (!right.active && (!right.paused || type != 21) && !recentTiles.contains(right) && !blockedTiles.contains(right))
			options.add(Integer.valueOf(1));

		optionProbe.copyFrom(Directions.LEFT);
		CollisionMath.Vec3.scaleInPlace(optionProbe, 1.0f);
		CollisionMath.Vec3.addInPlace(optionProbe, position.position);
		SpriteNode left = game.board.tileAt(optionProbe);

		if (!left.active && (!left.paused || type != 21) && !recentTiles.contains(left) && !blockedTiles.contains(left))
			options.add(Integer.valueOf(3));

		return 0;
	}

	/**
	 * A zero-length segment when stopped, so contact checks see only the current point.
	 */
	protected void updateTarget()
	{
		contactSegment.start.copyFrom(position.position);

		if (onPath)
			contactSegment.end.copyFrom(heading);
		else
			contactSegment.end.copyFrom(position.position);

		contactSegment.recompute();
	}
}
