/*
 * Drives one ghost actor on a tile board. Each tick, onTick spawns the ghost when it is not alive,
 * moves it, then runs updateThreat (skipped while caught) and updateMode. updateMode chooses the
 * target: moveRandom for roaming ghosts, and pursueTarget for eaten ghosts, which are led home by
 * each tile's homeDirection. Both targets go through steer, which takes a direction from
 * chooseDirection, falls back to turnSide, and passes the result to chooseNextTile. chooseNextTile
 * keeps recentTiles and blockedTiles so the ghost can back out of dead ends. The variant selects
 * animation and speed factors, and variant 3 also creates type 16 or 17 actors on the host at
 * intervals.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class GhostBrain extends Actor
{
	
	private SpriteNode targetCell = null; 
	private long lastChangeTime = 0;
	private long modeDuration = 8500;
	/**
	 * Counts variant 3 drops. When the count passes chaseLimit, the drop is a type 17 actor and
	 * the count restarts.
	 */
	private int chaseCounter = 0;
	private int chaseLimit = 30;
	private boolean chasing = false;
	private boolean eaten = false;
	private Actor chaseTarget = null;
	/**
	 * Starts with z at -1, so moveRandom picks a cell on its first call.
	 */
	private Vec3 roamTarget = new Vec3(0, 0 , -1);
	private Vec3 targetPoint = new Vec3(0, 0 ,0);
	private int turnStepCount = 0;
	private boolean turnedBack = false;
	private Quaternion rotation = new Quaternion();
	private Vec3 tmpVec = new Vec3();

	
	
	public GhostBrain(GameLoop gameState)
	{
		game = gameState;
	}

	
	
	

	/**
	 * Runs once per spawn, guarded by spawned. The animation index is also stored in ghostAnimation so
	 * updateMode can restore it after the ghost is eaten.
	 */
	private void prepareSpawn()
	{
		if (!spawned)
		{
			
			dead = false;
			caught = false;
			alive = true;
			stateStart = now;
			
			// A spawnTime of 0 marks the first spawn. Only then is the heading reset, so a respawn
			// keeps its current heading.
			boolean firstTime = spawnTime==0;
			spawnTime = now;
			
			switch (variant)
			{
				case 0:
				{
					sprite.setAnimation(24);
					ghostAnimation = 24;
					break;
				}
				
				case 1:
				{
					sprite.setAnimation(26);
					ghostAnimation = 26;
					break;
				}
				
				case 2:
				{
					sprite.setAnimation(25);
					ghostAnimation = 25;
					break;
				}
				
				case 3:
				{
					sprite.setAnimation(27);
					ghostAnimation = 27;
					break;
				}
			}
			
			sprite.alpha = 0.9f;
			
			if (firstTime)
			{
				position.rotation.setIdentity();
				
				// The heading comes from the first entry of options. Codes 0 to 3 give up, right,
				// down and left, with rotations of 0, 90, 180 and -90 about AXIS. When there are
				// no options, the heading falls back to up.
				computeOptions();
				
				if (options.size()>0)
				{
					Integer newDirection = options.get(0);
					
					if (newDirection==0)
					{
						position.rotation.setAxisAngle(Directions.AXIS, 0);
						velocity.copyFrom(Directions.UP);
						facing.copyFrom(Directions.UP);
						direction = 0;
					}
					else if (newDirection==1)
					{
						position.rotation.setAxisAngle(Directions.AXIS, 90);
						velocity.copyFrom(Directions.RIGHT);
						facing.copyFrom(Directions.RIGHT);
						direction = 1;
					}
					else if (newDirection==2)
					{
						position.rotation.setAxisAngle(Directions.AXIS, 180);
						velocity.copyFrom(Directions.DOWN);
						facing.copyFrom(Directions.DOWN);
						direction = 2;
					}
					else if (newDirection==3)
					{
						position.rotation.setAxisAngle(Directions.AXIS, -90);
						velocity.copyFrom(Directions.LEFT);
						facing.copyFrom(Directions.LEFT);
						direction = 3;
					}
				}
				else
				{
					position.rotation.setAxisAngle(Directions.AXIS, 0);
					velocity.copyFrom(Directions.UP);
					facing.copyFrom(Directions.UP);
					direction = 0;
				}
			}
			
			spawned = true;
		}
	}

	
	
	private void updateThreat()
	{
		boolean found = false;
		
		// found turns true only when the tile holds at least one behavior and either the tile is
		// active or paused, or a behavior has type 16, 17 or 24. A tile with an empty list
		// therefore never blocks a drop.
		for (Actor actor : currentTile.behaviors)
		{
			if (currentTile.active || currentTile.paused)
			{
				found = true;
			}
			
			if (actor.type==16 || actor.type==17 || actor.type==24)
			{
				found = true;
			}
		}
		
		// chasing turns true once more than modeDuration ms have passed since lastChangeTime. A
		// drop resets lastChangeTime, so chasing then stays false for another modeDuration.
		if ((now-lastChangeTime)>modeDuration)
		{
			chasing = true;
		}
		else
		{
			chasing = false;
		}
		
		if (variant==3)
		{
			accel = chasing ? baseSpeed*0.95f : baseSpeed;
		}

		if (chasing && variant==3 && atJunction && !found && !scared)
		{
			lastChangeTime = now;
			chaseCounter++;
			
			int soundIndex;
			
			// chaseCounter climbs through 1 to chaseLimit with type 16 drops. The next increment,
			// for example 31 when chaseLimit is 30, exceeds the limit, gives a type 17 drop and
			// resets the counter to 0.
			if (chaseCounter>chaseLimit)
			{
				chaseCounter = 0;
				soundIndex = R.raw.goton;
				
				// Only the host creates the actor and sends a message for it, while clients still
				// queue the sound. The actor is offset by 0.5 on x and y from the tile position,
				// the same offset steer uses.
				if (!game.game.isClient)
				{
					MoveState command = makeLook(7, -1, 10, currentTile.transform.position.x + 0.5f, currentTile.transform.position.y + 0.5f);
					game.game.sendMessage(game.game.buildMessage(command));
					leader = Actor.create(game, 17);
					leader.position.position.copyFrom(currentTile.transform.position);
					leader.position.position.x += 0.5f;
					leader.position.position.y += 0.5f;
				}
			}
			else
			{
				soundIndex = R.raw.gota;
				
				if (!game.game.isClient)
				{
					MoveState command = makeLook(7, -1, 11, currentTile.transform.position.x + 0.5f, currentTile.transform.position.y + 0.5f);
					game.game.sendMessage(game.game.buildMessage(command));
					leader = Actor.create(game, 16);
					leader.position.position.copyFrom(currentTile.transform.position);
					leader.position.position.x += 0.5f;
					leader.position.position.y += 0.5f;
				}
				
			}
			
			sprite.pendingIndex = soundIndex;
		}
	}
	
	
	
	private void updateMode()
	{
		if (caught && !dead)
		{
			// The transition into eaten runs once. It drops chaseTarget, switches the animation
			// and queues a sound, and with autoRegen it also pins the ghost.
			if (!eaten)
			{
				chaseTarget = null;
				sprite.setAnimation(20);
				
				sprite.pendingIndex = R.raw.pacman_eating_ghost;
				
				eaten = true;
				
				if (game.game.autoRegen)
				{
					pinned = true;
				}
			}
			
			for (Actor actor : currentTile.behaviors)
			{
				// Reaching a type 24 actor clears every flag, so prepareSpawn runs again on the
				// next tick. The animation is restored from ghostAnimation.
				if (actor.type == 24)
				{
					caught = false;
					dead = false;
					eaten = false;
					alive = false;
					spawned = false;
					pinned = false;
					chaseTarget = null;
					spawnTime = now;
					sprite.setAnimation(ghostAnimation);
				}
			}
		}
		else if (game.powerMode)
		{
			// During power mode, ghosts spawned before startTime enter the scared state and those
			// spawned later leave it.
			if (spawnTime>game.startTime)
			{
				scared = false;
				sprite.alpha = 0.9f;
			}

			if (!scared && spawnTime<game.startTime)
			{
				scared = true;
				stateStart = game.startTime;
				stateDuration = game.pauseTime;
				blinkRatio = 0.8f;
				sprite.setAnimation(ghostAnimation);
			}
		}
		
		if (scared)
		{
			sprite.alpha = 0.65f;
			sprite.red = 0.2f;
			sprite.green = 0.2f;
			sprite.blue = 1.0f;
			
			// scared ends when stateExpired returns true or power mode ends.
			if (stateExpired() || !game.powerMode)
			{
				scared = false;
				sprite.alpha = 0.95f;
				sprite.red = 1;
				sprite.green = 1;
			}
			else
			{
				// While scared, the sprite shows a translucent blue tint and switches back to
				// normal colours whenever blinking is true.
				if (!blinking)
				{
					sprite.alpha = 0.65f;
					sprite.red = 0.2f;
					sprite.green = 0.2f;
				}
				else
				{
					sprite.alpha = 0.95f;
					sprite.red = 1;
					sprite.green = 1;
				}
			}
		}
		else
		{
			sprite.alpha = 0.95f;
			sprite.red = 1;
			sprite.green = 1;
		}
		
		sprite.blue = 1.0f;
		
		// caught is assigned last, so its speed wins over scared.
		if (scared) accel = slowFactor;
		if (caught) accel = fastFactor;
		// With neither scared nor caught set, variant 3 runs at 95% of baseSpeed while chasing.
		if (!scared && !caught) accel = variant==3 && chasing ? baseSpeed*0.95f : baseSpeed;
		
		if (eaten)
		{
			// On the host, ghosts other than trackedCreature pursue unless their variant pairs with
			// remoteSelection (1-0, 3-1, 2-2, 4-3); trackedCreature pursues only with autoRegen. On a
			// client only trackedCreature pursues, with autoRegen.
			boolean pursue = !game.game.isClient ? (game.game.trackedCreature != this ? !(game.game.remoteSelection==1 && variant==0 || game.game.remoteSelection==3 && variant==1 || game.game.remoteSelection==2 && variant==2 || game.game.remoteSelection==4 && variant==3) : game.game.autoRegen) : (game.game.trackedCreature==this && game.game.autoRegen);
			
			if (pursue)
			{
				pursueTarget();
			}
		}
		
		// Roaming applies only on the host, to a ghost that is neither dead nor caught, is not
		// trackedCreature, and whose variant does not pair with remoteSelection.
		if (!dead && !caught && game.game.trackedCreature!=this && !game.game.isClient && !((game.game.remoteSelection==1 && variant==0)||(game.game.remoteSelection==3 && variant==1) || (game.game.remoteSelection==2 && variant==2) || (game.game.remoteSelection==4 && variant==3)))
		{
			moveRandom();
		}
	}
	
	
	
	private void moveRandom()
	{
		if (roamTarget.z<0)
		{
			// nextFloat is below 1, so the indices stay within 0 to rows-1 and 0 to columns-1.
			int rowIndex = (int)(game.board.rows*game.random.nextFloat());
			int columnIndex = (int)(game.board.columns*game.random.nextFloat());
			
			SpriteNode cell = game.board.grid[rowIndex][columnIndex];
			
			roamTarget.copyFrom(cell.transform.position);
			
			turnStepCount = 0;
		}

		// Steering is re-evaluated only at a junction or off the path, and never while
		// directionLocked is set.
		if ((atJunction || !onPath) && !directionLocked)
		{
			steer(roamTarget);
		}
	}
	
	
	
	private void pursueTarget()
	{
		if (chaseTarget==null)
		{
			// A fresh target also clears the tile histories, so dead-end tracking starts over.
			chaseTarget = nearestActor();
			
			recentTiles.clear();
			blockedTiles.clear();
		}
		
		boolean atLastCell = false;
		
		if (chaseTarget!=null)
		{
			
			Actor actor = nearestActor();
			
			if (CollisionMath.pointPointDistance(actor.position.position, position.position)<2.2f)
			{
				// Probe the cell one unit from this ghost towards the actor
				targetPoint.copyFrom(actor.position.position);				
				CollisionMath.Vec3.subtractInPlace(targetPoint, position.position);
				targetPoint.normalize();
				
				CollisionMath.Vec3.scaleInPlace(targetPoint, 1.0f);				
				CollisionMath.Vec3.addInPlace(targetPoint, position.position);
				
				SpriteNode testTile = game.board.tileAt(targetPoint);
				
				// When the probed cell is inactive or paused, the nearest actor becomes
				// chaseTarget, and atLastCell forces a steer even between junctions.
				if (!testTile.active || testTile.paused)
				{
					atLastCell = true;
					chaseTarget = actor;
				}
			}
		}
		
		// On a client, only trackedCreature steers here.
		if ((atJunction || !onPath || atLastCell) && !directionLocked && ( !game.game.isClient || game.game.trackedCreature == this ))
		{
			if (chaseTarget!=null)
			{
				steer(chaseTarget.position.position);
			}
		}
	}
	
	

	
	
	@Override
	public void init()
	{
		super.init();
		
		position.speed = 0.17f;
		baseSpeed *= game.speedGhost;
		turnSpeed = turnSpeed * 0.95f * game.speedGhost;
		slowFactor *= game.speedGhost;
		// fastFactor is set before the variant switch, so the variant multipliers below do not
		// change it.
		fastFactor = baseSpeed * 1.3f * game.speedGhost;
		// Uses integer arithmetic: a speedBonus of 0.5 gives 30*50/100 = 15. Any result under 10
		// is raised to 10.
		chaseLimit = chaseLimit * (int)(game.speedBonus * 100)/100;
		modeDuration = (long)((float)(modeDuration * game.speedEaten));
		
		if (chaseLimit<10) chaseLimit = 10;
		
		// With B as the scaled baseSpeed, variant 0 ends with baseSpeed 1.15B and slowFactor
		// 0.85B, and variant 2 ends with 0.9B and 1.2B. Any other variant value keeps the
		// speedGhost-scaled slowFactor.
		switch (variant)
		{
			case 0:
			{
				slowFactor = baseSpeed*0.85f;
				baseSpeed *= 1.15f;
				break;
			}
			
			case 1:
			{
				slowFactor = baseSpeed;
				break;
			}
			
			case 2:
			{
				slowFactor = baseSpeed*1.2f;
				baseSpeed *= 0.9f;
				break;
			}
			
			case 3:
			{
				slowFactor = baseSpeed;
				break;
			}
		}
		
		type = 19;

		sprite.shaderIndex = 3;
		sprite.setAnimation(24);
	}
	
	
	
	@Override
	protected void chooseNextTile(int newDirection)
	{	
		if (!directionLocked)
		{
			// Each tile enters recentTiles only once, and the oldest entry is dropped once the
			// list passes 29.
			if (!recentTiles.contains(currentTile))
			{
				recentTiles.add(currentTile);
				
				if (countsSteps) moveCount++;
			}
			
			if (recentTiles.size()>29)
			{
				recentTiles.remove(0);
			}
			
			computeOptions();
			
			if (countsSteps)
			{
				// At a dead end, the search walks back from the second-newest entry. The first
				// tile not yet in blockedTiles is removed from recentTiles, and the current tile
				// is blocked. If every earlier entry is already blocked, deleteIndex ends at -1
				// and nothing changes.
				if (options.size()==0)
				{
					if (recentTiles.size()>=2)
					{
						int deleteIndex = recentTiles.size()-2;
						
						for (; deleteIndex>=0; deleteIndex--)
						{
							SpriteNode cell = recentTiles.get(deleteIndex);
							
							if (!blockedTiles.contains(cell))
							{
								break;
							}
						}
						
						if (deleteIndex<=recentTiles.size()-1 && deleteIndex>=0)
						{
							if (!blockedTiles.contains(currentTile))
							{
								blockedTiles.add(currentTile);
							}
							
							recentTiles.remove(deleteIndex);
						}
						
						computeOptions();
						
						// A second empty result counts toward the moveCount limit.
						if (options.size()==0)
						{
							moveCount++;
						}
					}
					else
					{
						recentTiles.remove(recentTiles.size()-1);
					}
				}
				
				boolean forward = isFreeDirection(direction);
				
				int randIndex = (int)(game.random.nextFloat() * (float)options.size());
				
				// A random option replaces nextDirection only when steer supplied none (-1) and
				// the ghost is off the path or its forward direction is blocked.
				if ((!onPath || !forward) && newDirection==-1 && options.size()>0)
				{
					nextDirection = mapDirection(options.get(randIndex));
				}
			
				// More than 40 counted moves abandon the search. Target and histories are cleared,
				// and counting stops until steer starts it again.
				if (moveCount>40)
				{
					chaseTarget = null;
					moveCount = 0;
					stepCount = 0;
					recentTiles.clear();
					blockedTiles.clear();
					countsSteps = false;
				}
			}
		}
	}
	
	
	
	@Override
	public void onTick(long now)
	{
		super.onTick(now);
		
		if (!alive)
		{
			prepareSpawn();
		}
		
		boolean wasDirectionLocked = directionLocked;
		int nextDirectionOld = nextDirection;
		
		updateMotion();
		
		// The slide sound plays only on the tick when directionLocked turns on, and only if the
		// previous nextDirection was 2.
		if (wasDirectionLocked!=directionLocked && directionLocked && nextDirectionOld==2)
		{
			sprite.pendingIndex = R.raw.deslizar_1;
		}
		
		if (!caught)
		{
			updateThreat();
		}
		
		updateMode();
		
		// collectSprites reads lastFrame for its bob and sway phase.
		lastFrame = this.now;
	}


	
	
	protected void steer(Vec3 target)
	{
		SpriteNode activeCell = game.board.tileAt(position.position);
		
		nextPosition.copyFrom(activeCell.transform.position);
		nextPosition.x += 0.5f;
		nextPosition.y += 0.5f;
		
		// The direction is measured from the centre of the cell under the ghost, not from its
		// exact position.
		int desiredDirection = chooseDirection(nextPosition, target);
		
		if (eaten)
		{
			// While eaten, the tile's homeDirection leads the ghost home.
			desiredDirection = currentTile.homeDirection;
		}
		
		int newDirection = 0;
		boolean pathExists = false;
		
		// Preference order is the desired direction, then turnSide, else -1, which lets
		// chooseNextTile pick a random option.
		if (isFreeDirection(desiredDirection))
		{
			pathExists = true;
			newDirection = mapDirection(desiredDirection);
			nextDirection = newDirection;
		}
		else if (isFreeDirection(turnSide))
		{
			newDirection = turnSide;
			newDirection = mapDirection(newDirection);
			pathExists = true;
			nextDirection = newDirection;
		}
		else
		{
			newDirection = -1;
		}
		
		// A missing path starts dead-end counting with empty histories. A count that is already
		// running is left alone.
		if (!pathExists && !countsSteps)
		{
			countsSteps = true;
			moveCount = 0;
			stepCount = 0;
			recentTiles.clear();
			blockedTiles.clear();
		}
		
		chooseNextTile(newDirection);
		
		// Near the target, the counters and histories restart with counting switched on.
		if (isNear(target))
		{
			countsSteps = true;
			moveCount = 0;
			stepCount = 0;
			recentTiles.clear();
			blockedTiles.clear();
		}
	}

	
	
	@Override
	public void collectSprites(ArrayList<AnimatedSprite> renderList, ArrayList<AnimatedSprite> modelList)
	{
		sprite.transform.copyFrom(position);
		
		// phase advances 1 radian every 200 ms, so the bob height between 0 and 0.032 repeats
		// about every 1257 ms.
		float phase = (float)(lastFrame - spawnTime)/200.0f;
		float bounce = 0.016f + (float)(0.016f * Math.sin(phase));
		
		sprite.transform.position.z = bounce;
		
		// Sideways sway perpendicular to the facing direction
		tmpVec.copyFrom(facing);
		CollisionMath.Vec3.crossInPlace(tmpVec, Directions.AXIS);
		tmpVec.normalize();
		// The sway runs at half the bob rate, with an amplitude of 0.016.
		float lateral = (float)(0.016f * Math.sin(phase*0.5f));
		CollisionMath.Vec3.scaleInPlace(tmpVec, lateral);
		CollisionMath.Vec3.addInPlace(sprite.transform.position, tmpVec);

		// In hard mode the tracked ghost is not drawn. Its sway vector goes to cameraShake
		// instead, with z set to bounce minus 0.1, or the whole vector zeroed when eaten.
		if (game.game.isHardMode && game.game.trackedCreature == this)
		{
		    if (!eaten)
                tmpVec.z = bounce - 0.1f;
		    else
                tmpVec.set(0, 0, 0);

            game.game.cameraShake.copyFrom(tmpVec);
        }
        else
		{
		    modelList.add(sprite);
		}
	}

}
