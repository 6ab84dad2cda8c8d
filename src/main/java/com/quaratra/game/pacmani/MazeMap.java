/*
 * Loads a maze level from a text asset into a grid of tiles, attaches the actors each symbol
 * spawns, precomputes for every inactive tile a distance-sorted list of tiles it can see, spreads
 * direction values outward from tiles that hold a type 24 actor, and paints a minimap bitmap.
 * loadMap drives the build in a fixed order: parse symbols, optionally add linking actors,
 * position tiles and actors, gather neighbour windows, load or rebuild the visibility cache,
 * propagate directions, then render. At run time tileAt, placeActor, removeActor, collectNearby
 * and fillActorCoords query the finished grid. Scratch lists and vectors are shared fields, so
 * build calls must not interleave.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;

import com.quaratra.game.pacmani.CollisionMath.Segment;
import com.quaratra.game.pacmani.CollisionMath.Vec3;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class MazeMap {

	/**
	 * Indexed grid[x][y] with x below rows and y below columns; tile (x,y) sits at world position
	 * (x,y), so its centre is (x+0.5, y+0.5).
	 */
	protected SpriteNode[][] grid;	
	/**
	 * Percentage from 0 to 100, updated only while the visibility cache is being rebuilt.
	 */
	public int progress = 0;
	/**
	 * Counts "." and "o" tiles; loadMap resets it and copies the final value to game.enemyCount.
	 */
	protected int dotCount = 0;
	protected int rows = 0;
	protected int columns = 0;
	/**
	 * Scratch list shared by sortByDistance and pruneReachable; each clears it on entry.
	 */
	private ArrayList<SpriteNode> candidates = new ArrayList<SpriteNode>();
	/**
	 * Tiles read as "G", in file order; recreated on every loadMap.
	 */
	protected ArrayList<SpriteNode> spawnTiles;
	protected SpriteNode pacmanStartTile;
	
	/**
	 * Reused scratch vectors for the sight-line tests in pruneReachable.
	 */
	private Vec3 offset = new Vec3();
	private Vec3 dirA = new Vec3();
	private Vec3 dirB = new Vec3();
	private Vec3 dirC = new Vec3();
	private Vec3 dirD = new Vec3();
	private Vec3 cellCenter = new Vec3();
	private Vec3 probePos = new Vec3();
	private Vec3 tmpVec = new Vec3();
	/**
	 * Ray from a tile centre whose end point pruneReachable moves between five targets.
	 */
	private Segment transform = new Segment();
	
	public GameLoop game;
	public Activity activity;

	private Canvas canvas;
	private Paint paint;

	/**
	 * Size in pixels of the minimap bitmap.
	 */
	protected int viewWidth = 512;
	protected int viewHeight = 512;
	/**
	 * Pixel area the grid occupies, centred inside the bitmap.
	 */
	protected int gridPixelWidth = 256;	
	protected int gridPixelHeight = 256;	

	protected Bitmap mapBitmap;
	/**
	 * Taken from the bitmap by renderMap and used as divisors in fillActorCoords, so they stay 0
	 * until a render succeeds.
	 */
	private int bitmapHeight, bitmapWidth;
	
	public MazeMap (GameLoop gm) {
		game = gm;
		activity = gm.activity;
	}

	/**
	 * Truncates the tile position to its grid index; exact because loadMap places tile (i,j) at
	 * (i,j).
	 */
	private int cellX (SpriteNode n) {
		return (int) (n.transform.position.x / 1.0f); 
	}
	
	private int cellY (SpriteNode n) {
		return (int) (n.transform.position.y / 1.0f); 
	}
	/**
	 * Clamps the end to the string length and returns "" when the start reaches it: for "ab",
	 * (1,5) gives "b" and (3,4) gives "".
	 */
	private String safeSubstring(String s, int i, int f) {
		if (s.length() < f)
			f = s.length();
		if (i >= f)
			return "";
		return s.substring(i, f);
	}

	/**
	 * Appends to node.siblings every in-bounds tile in a window of 2*dX by 2*dY cells, the node
	 * itself included.
	 */
	private void addNeighbors(int dX, int dY, SpriteNode node) {

		int centerX = cellX(node);
		int centerY = cellY(node);

		// The upper bounds are exclusive, so the window is lopsided: for tile (3,4) with 10,10, x
		// runs 0..12 and y runs 0..13 after clipping.
		for (int i = centerX - dX; i < centerX + dX; i++)
			for (int j = centerY - dY; j < centerY + dY; j++) {
				if ((i >= 0 && j >= 0) && (i < rows && j < columns))
					node.siblings.add(grid[i][j]);
			}

	}

	/**
	 * Writes the list as an int count, then each string as an int length followed by that many
	 * 2-byte chars, the format loadSavedLabels reads back.
	 */
	private void saveLabels(ArrayList<String> v) {		

		if (v != null) {
			try {			
				// MODE_PRIVATE replaces any earlier file, so the whole list is rewritten each
				// time.
				FileOutputStream o =  game.activity.openFileOutput("lab.opt", Context.MODE_PRIVATE);
				DataOutputStream out = new DataOutputStream(o);
				out.writeInt(v.size()); 
				for (int i = 0; i < v.size(); i++) {
					out.writeInt(v.get(i).length()); 
					for (int j = 0; j < v.get(i).length(); j++)
						out.writeChar(v.get(i).charAt(j));
				}
				out.close();
			} catch (Exception e) {

			}
		}

	}

	// Drops every neighbour whose line of sight from the tile centre is blocked by a solid tile
	private void pruneReachable (ArrayList<SpriteNode> visible, SpriteNode center) {

		// siblings becomes a snapshot of the sorted children, so removals from children below do
		// not disturb the iteration.
		center.siblings.clear();
		center.siblings.addAll(center.children);

		candidates.clear();

		// Only tiles with inFront false can block a ray; they stay in the distance order
		// sortByDistance gave children.
		Iterator<SpriteNode> iter;
		iter = center.children.iterator();
		while (iter.hasNext()) {
			SpriteNode n = iter.next();
			if (n.inFront)
				continue;
			else
				candidates.add(n);
		}

		cellCenter.copyFrom(center.transform.position);
		cellCenter.x += 0.5f;
		cellCenter.y += 0.5f;

		transform.start.copyFrom(cellCenter);
		SpriteNode sibling;
		iter = center.siblings.iterator();
		while (iter.hasNext()) {

			sibling = iter.next();
			// Skips a sibling already removed from children.
			if (! center.children.contains(sibling))
				continue;
			probePos.copyFrom(sibling.transform.position);
			probePos.x += 0.5f;
			probePos.y += 0.5f;

			// offset keeps the target centre because probePos is overwritten for each blocker
			// below.
			offset.copyFrom(probePos);

			transform.end.copyFrom(offset);
			transform.recompute();

			// Blockers at or beyond this distance from the start cannot lie between the two
			// centres.
			float dist0 = transform.length;

			// Builds a unit perpendicular p to the ray and four extra end points: the target
			// centre plus 0.325p (dirA), minus 0.325p (dirB), plus 0.65p (dirC) and minus 0.65p
			// (dirD).
			tmpVec.copyFrom(transform.direction);
			CollisionMath.Vec3.crossInPlace(tmpVec, Directions.AXIS);
			tmpVec.normalize();
			dirC.copyFrom(tmpVec);
			CollisionMath.Vec3.scaleInPlace(tmpVec, 0.325f);

			dirA.copyFrom(probePos);
			dirB.copyFrom(dirA);

			CollisionMath.Vec3.addInPlace(dirA, tmpVec);
			CollisionMath.Vec3.scaleInPlace(dirC, 0.65f);

			dirD.copyFrom(dirC);
			dirD.negate();

			CollisionMath.Vec3.addInPlace(dirC, probePos);
			CollisionMath.Vec3.addInPlace(dirD, probePos);

			tmpVec.negate();
			CollisionMath.Vec3.addInPlace(dirB, tmpVec);

			boolean filterCenter = true;
			boolean filterA = true;
			boolean filterB = true;
			boolean filterC = true;
			boolean filterD = true;

			SpriteNode node;
			// Candidates are sorted nearest first, so the first one at or beyond dist0 ends the
			// scan for this sibling.
			for (int i = 0; i < candidates.size(); i++) {
				node = candidates.get(i);
				if ((node == center) || (node == sibling)) continue;

				probePos.copyFrom(node.transform.position);
				probePos.x += 0.5f;
				probePos.y += 0.5f;

				float dist = CollisionMath.pointPointDistance(probePos, transform.start);

				// A ray counts as blocked when a blocker centre lies within 0.29 of it; each flag
				// turns false once its ray is blocked and is not retested.
				if (dist < dist0) {
					if (filterCenter && CollisionMath.pointSegmentDistance(probePos, transform) < 0.29f) 
						filterCenter = false;

					if (filterA) {
						transform.end.copyFrom(dirA);
						transform.recompute();
						if (CollisionMath.pointSegmentDistance(probePos, transform) < 0.29f) 
							filterA = false;
					}

					if (filterB) {
						transform.end.copyFrom(dirB);
						transform.recompute();
						if (CollisionMath.pointSegmentDistance(probePos, transform) < 0.29f) 
							filterB = false;
					}

					if (filterC) {
						transform.end.copyFrom(dirC);
						transform.recompute();
						if (CollisionMath.pointSegmentDistance(probePos, transform) < 0.29f) 
							filterC = false;
					}

					if (filterD) {
						transform.end.copyFrom(dirD);
						transform.recompute();
						if (CollisionMath.pointSegmentDistance(probePos, transform) < 0.29f) 
							filterD = false;
					}					

					// The centre-ray test for the next blocker uses transform as it stands, so its
					// end must go back to the target centre.
					transform.end.copyFrom(offset);
					transform.recompute();

					// The sibling stays visible while any of the five rays is still open; it is
					// dropped only once all five are blocked.
					if (filterCenter || filterA || filterB || filterC || filterD) {
						continue;
					}
					else {
						center.children.remove(sibling);
						break;
					}

				}
				else {
					break;
				}

			}

		}

	}	

	/**
	 * Selection sort of nodes into sorted by distance from center's corner position, in O(n
	 * squared) time; nodes itself is left unchanged.
	 */
	private void sortByDistance(ArrayList<SpriteNode> nodes, 
			ArrayList<SpriteNode> sorted, SpriteNode center) {

		sorted.clear();
		candidates.clear();
		candidates.addAll(nodes);

		SpriteNode tmp;
		float dist, minDist;
		int index;
		while (candidates.size() > 0) {
			index = 0;
			minDist = Float.MAX_VALUE;
			for (int i = 0; i < candidates.size(); i++) {
				tmp = candidates.get(i);
				dist = CollisionMath.pointPointDistance(center.transform.position, tmp.transform.position);
				// Using <= picks the last of equal distances, so distances 2,1,1 take index 2
				// first.
				if (dist <= minDist) {
					index = i;
					minDist = dist;
				}
			}
			tmp = candidates.get(index);
			candidates.remove(index);
			sorted.add(tmp);
		}

	}

	// Sets the tile type for a level symbol and spawns the actors it holds
	private boolean applyTileCode(SpriteNode node, String sym) {

		// Symbols that set active true draw in renderMap and are skipped by resetTile; only those
		// with inFront false can block sight lines in pruneReachable.
		if (sym.equals("N")) {
			node.spriteType = 27;
			node.active = true;
			node.inFront = true;
		} else if (sym.equals("Z")) {
			node.spriteType = 28;
			node.active = true;
			node.inFront = true;
		} else if (sym.equals("<")) {
			node.spriteType = 1;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("T")) {
			node.spriteType = 2;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("=")) {
			node.spriteType = 3;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("|")) {
			node.spriteType = 4;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("¡")) {
			node.spriteType = 6;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("!")) {
			node.spriteType = 7;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("l")) {
			node.spriteType = 8;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("L")) {
			node.spriteType = 9;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("J")) {
			node.spriteType = 10;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("}")) {
			node.spriteType = 11;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("{")) {
			node.spriteType = 12;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("(")) {
			node.spriteType = 13;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals(")")) {
			node.spriteType = 14;
			node.active = true;
			node.inFront = false;
		} else if (sym.equals("$")) {
			node.spriteType = 15;
			node.active = true;
			node.inFront = false;		
		} else if (sym.equals(".")) {
			// Dots and "o" both create an actor and count toward dotCount.
			node.spriteType = 0;
			node.active = false;
			node.inFront = true;	
			Actor a = Actor.create(game, 16);
			game.actors.add(a);
			node.behaviors.add(a);
			dotCount++;
		} else if (sym.equals("o")) {
			node.spriteType = 0;
			node.active = false;
			node.inFront = true;	
			Actor a = Actor.create(game, 17);
			game.actors.add(a);
			node.behaviors.add(a);
			dotCount++;
		} else if (sym.equals("-")) {		
			node.spriteType = 18;
			node.active = false;
			node.paused = true;
			node.inFront = true;					
		} else if (sym.equals("G")) {
			// Besides its actor, this tile is recorded in spawnTiles and the actor in game.extras.
			node.spriteType = 0;
			node.active = false;
			node.inFront = true;
			spawnTiles.add(node);
			Actor a = Actor.create(game, 24);
			game.actors.add(a);
			game.extras.add(a);
			node.behaviors.add(a);			
		} else if (sym.equals("F")) {
			node.spriteType = 0;
			node.active = false;
			node.inFront = true;
			Actor a = Actor.create(game, 20);
			game.actors.add(a);
			node.behaviors.add(a);				
		} else if (sym.equals("C")) {
			// Adds two actors, the type 21 one becoming game.pacman.
			node.spriteType = 0;
			node.active = false;
			node.inFront = true;
			// A later "C" overwrites pacmanStartTile and game.pacman.
			pacmanStartTile = node;
			Actor p = Actor.create(game, 21);
			game.actors.add(p);
			game.pacman = p;
			node.behaviors.add(p);

			Actor s = Actor.create(game, 25);
			game.actors.add(s);
			node.behaviors.add(s);				
		} else if (sym.equals("+")) {
			node.spriteType = 22;
			node.active = true;
			node.inFront = false;				
		} else if (sym.equals("*")) {
			node.spriteType = 23;
			node.active = false;
			node.paused = true;
			node.inFront = true;				
		} else if (sym.equals(" ")) {
			node.spriteType = 0;
			node.active = false;
			node.paused = false;
			node.inFront = true;		
		} else {
			// Leaves the tile untouched and reports failure, which loadMap logs.
			return false;
		}

		return true;

	}

	/**
	 * Returns false for a null string or list, otherwise whether an equal entry exists.
	 */
	private boolean containsString(String s, ArrayList<String> v) {

		if (v == null) return false;
		if (s == null) return false;
		for (int i = 0; i < v.size(); i++)
			if (s.equals(v.get(i)))
				return true;

		return false;
	}

	// Uses the cached neighbour lists when the cache file is recent enough and registered, otherwise rebuilds and writes it
	private void loadOrCacheMap(String filename) {

		// The cache is used only when a file with the level's name exists, was modified after a
		// fixed cutoff time and is listed in lab.opt.
		File dir = new File(activity.getFilesDir().getPath());
		File f;

		String[] fileList = dir.list();
		GregorianCalendar cacheCutoff =  new GregorianCalendar(2020, 0, 25, 0, 0);
		boolean canCache = false;
		for (String s : fileList) {

			if (s.equals(filename)) {

				f = new File(activity.getFilesDir().getPath(), filename);
				canCache = true;
				if (cacheCutoff.getTimeInMillis() > f.lastModified()) {
					canCache = false;
				}

				if (! containsString(filename, loadSavedLabels())) {
					canCache = false;
				}

			}

		}

		// Rebuild path: each tile, row by row, gets its visibility list computed and written as a
		// count followed by x,y pairs.
		if (! canCache) {

			try {
				FileOutputStream o =  game.activity.openFileOutput(filename, Context.MODE_PRIVATE);
				DataOutputStream out = new DataOutputStream(o);
				int progress = 0;
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < columns; j++) {
						resetTile(grid[i][j]);
						out.writeInt(grid[i][j].children.size());
						for (SpriteNode s : grid[i][j].children) {
							out.writeInt(cellX(s));
							out.writeInt(cellY(s));
						}
						progress++;
						// Integer percentage: with 400 tiles, after the 200th tile p is 50.
						int p = (progress * 100 / (rows * columns));
						this.progress = p;
					}
				out.flush();
				out.close();

				// The name is registered only after the whole file was written, so a partial file
				// is never treated as valid.
				ArrayList<String> v = loadSavedLabels();
				addIfMissing(filename, v);
				saveLabels(v);
			} catch (Exception e) {
				// Any failure deletes the partial file so the next load rebuilds it.
				dir = activity.getFilesDir();
				f = new File(dir, filename);
				f.delete();
			}

		} else {
			// Read path: must visit tiles in the same row-major order the write used, replacing
			// each children list with tiles looked up by the stored indexes.
			try {
				FileInputStream op = game.activity.openFileInput (filename);
				DataInputStream in = new DataInputStream(op);

				int len = 0;

				for (int i = 0; i < rows; i++)
					for (int j = 0; j < columns; j++) {
						grid[i][j].children.clear();
						len = in.readInt();
						int x, y;
						for (int c = 0; c < len; c++) {
							x = in.readInt();
							y = in.readInt();
							grid[i][j].children.add(grid[x][y]);
						}
					}
				in.close();

			} catch (Exception e) {			}
		}

	}

	/**
	 * Appends key only when no equal entry is already present.
	 */
	private void addIfMissing (String key, ArrayList<String> v) {		
		boolean notFound = true;
		if (v != null && key != null) {
			for (int i = 0; i < v.size(); i++) {
				if (key.equals(v.get(i))) {
					notFound = false;
					break;
				}
			}
		}
		if (notFound)
			v.add(key);
	}

	/**
	 * Active tiles keep their lists as they are; an inactive tile gets its in-window neighbours
	 * sorted into children and then pruned by line of sight.
	 */
	private int resetTile(SpriteNode c) {
		if (c.active) return 0;

		if (! c.active) {				
			sortByDistance(c.siblings, c.children, c);
			pruneReachable(c.children, c);
		} else {
			c.children.clear();
			c.children.addAll(c.siblings);
		}
		return 0;
	}	

	/**
	 * The linking actors are added only when game.game.seasonState is 1.
	 */
	private void buildLabelsIfEnabled() {
		if (game.game.seasonState == 1) {
			linkWallSegments();
		}

	}

	// Places an extra actor on empty tiles lying between matching wall pieces
	private void linkWallSegments() {

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// Vertical pass: a type 0 tile between a type 6 above and type 4 below, or type 4
				// above and type 7 below, gets an actor turned 90 degrees about Z.
				if (grid[i][j].spriteType == 0 &&  i > 0) {
					if (grid[i-1][j].spriteType == 6) {
						if (i < rows -1 &&  grid[i+1][j].spriteType == 4) {							
							Actor c = Actor.create(game, 29);
							c.position.rotation.setAxisAngle(VectorAngles.UNIT_Z, 90.0f);
							game.actors.add(c);
							grid[i][j].behaviors.add(c);
						}
					} else if (grid[i-1][j].spriteType == 4) {
						if (i < rows - 1 && grid[i+1][j].spriteType == 7) {
							Actor c = Actor.create(game, 29);
							c.position.rotation.setAxisAngle(VectorAngles.UNIT_Z, 90.0f);
							game.actors.add(c);
							grid[i][j].behaviors.add(c);
						}

					}
				}
			}
		}

		// Horizontal pass: a type 0 tile with type 13 or 14 before it and type 3 after it gets an
		// unrotated actor.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (grid[i][j].spriteType == 0 &&  j > 0) {
					if (grid[i][j-1].spriteType == 13 && j < columns -1) {							
						if (grid[i][j+1].spriteType  == 3) {
							Actor c = Actor.create(game, 29);
							game.actors.add(c);
							grid[i][j].behaviors.add(c);							
						}
					} else if (grid[i][j-1].spriteType == 14 && j < columns -1) {
						if (grid[i][j+1].spriteType == 3) {
							Actor c = Actor.create(game, 29);
							game.actors.add(c);
							grid[i][j].behaviors.add(c);
						}

					}
				}
			}
		}

	}

	/**
	 * Reads lab.opt in the format saveLabels writes; a missing or short file yields the entries
	 * read so far, possibly none.
	 */
	private ArrayList<String> loadSavedLabels() {		
		ArrayList<String> v = new ArrayList<String>();
		try {
			FileInputStream op = game.activity.openFileInput("lab.opt");
			DataInputStream in = new DataInputStream(op);
			int len = in.readInt();
			String s = "";
			char r;			
			for (int i = 0; i < len; i++) {
				int strLen = in.readInt();
				for (int j = 0; j < strLen; j++) {
					r = in.readChar();
					s += r;
				}
				v.add(s);
				s = new String("");
			}
			in.close();
		} catch (Exception e) {}
		return v;
	}

	/**
	 * Truncates the position and wraps indexes one step: with 28 rows, x 28.3 maps to 0 and x -1.2
	 * to 27, while x -0.5 truncates to 0.
	 */
	public SpriteNode tileAt (Vec3 targetVector) {

		int x = (int) (targetVector.x / 1.0f);
		int y = (int) (targetVector.y / 1.0f);

		if (x >= rows) x = 0;
		if (y >= columns) y = 0;
		if (x < 0) x = rows - 1;
		if (y < 0) y = columns - 1;

		return grid[x][y];

	}

	/**
	 * Afterwards grid is null, so no other query method may be called until loadMap runs again.
	 */
	protected void releaseResources () {

		try {
			mapBitmap.recycle();
		} catch (Exception exception) {

		}

		mapBitmap = null;
		grid = null;
		System.gc();

	}

	/**
	 * Records the actor on the tile under its position at most once and keeps that tile as its
	 * currentTile.
	 */
	public void placeActor (Actor behavior) {
		SpriteNode cell = tileAt(behavior.position.position);
		if (! cell.behaviors.contains(behavior))
			cell.behaviors.add(behavior);
		behavior.currentTile = cell;
	}

	/**
	 * Clears the output, then gathers actors from the 3 by 3 tiles around target, clipped at the
	 * edges without wrapping: target (0.4,5.7) visits 6 tiles.
	 */
	protected void collectNearby (ArrayList<Actor> visibleBehaviors, Vec3 target) {

		visibleBehaviors.clear();
		SpriteNode node;

		int c = (int) (target.x / 1.0f);
		int d = (int) (target.y / 1.0f);

		for (int i = c - 1; i <= c + 1;i++)
			for (int j = d - 1 ; j <= d + 1; j++) {
				if ((i >= 0 && i < rows) && (j >= 0 && j < columns)) {
					node = grid[i][j];
					if (node.behaviors == null) continue;
					visibleBehaviors.addAll(node.behaviors);
				}
			}

	}

	/**
	 * Writes each ghost's minimap position as fractions of the bitmap size into slots 2v and 2v+1
	 * for variant v from 0 to 3; other variants write nothing, so coordinates needs at least 8
	 * entries.
	 */
	public void fillActorCoords (float coordinates[]) {


		// With the defaults, 28 rows and 31 columns give cells of 9 by 8 and origin (132,120); a
		// ghost at (14.5,15.5) maps to 262.5/512 by 244/512.
		int _cellW = (int) (gridPixelWidth / (float) rows);
		int _cellH = (int) (gridPixelHeight / (float) columns);
		int _originX = (int) (((viewWidth - gridPixelWidth) * 0.5f) + _cellW / 2.0f);
		int _originY = (int) (((viewHeight - gridPixelHeight) * 0.5f) - _cellH / 1.0f );

		for (int i = 0; i < game.ghosts.size(); i++) {
			Actor a = game.ghosts.get(i);
			float tx, ty;			
			tx = a.position.position.x / 1.0f;
			ty = a.position.position.y / 1.0f;
			if (tx >= rows) {
				tx = 0;
			}
			if (ty >= columns) {
				ty =  0;
			}
			if (tx < 0) {
				tx = rows - 1;
			}
			if (ty < 0) {
				ty = columns - 1;
			}
			tx = (_originX + tx * _cellW) / bitmapWidth;
			ty = (_originY + (columns - ty) * _cellH) / bitmapHeight;
			if (a.variant == 0)  {
				coordinates[0] = tx;
				coordinates[1] = ty;
			} else if (a.variant == 1)  {
				coordinates[2] = tx;
				coordinates[3] = ty;
			} else if (a.variant == 2)  {
				coordinates[4] = tx;
				coordinates[5] = ty;
			} else if (a.variant == 3) {
				coordinates[6] = tx;
				coordinates[7] = ty;
			}

		}

	}

	// The level file holds the row count, the column count and then one text line per column, read from the top down
	public boolean loadMap(String name) {

		// Returns false only on an IOException; the build steps after parsing run only when
		// reading succeeded.
		BufferedReader fileReader = null;

		spawnTiles = new ArrayList<SpriteNode>();

		String s = new String();
		String symbol;

		Integer rows_ = 0;
		Integer columns_ = 0;
		dotCount = 0;

		boolean matrixFilled = false;

		try {

			fileReader = new BufferedReader(new InputStreamReader(activity.getAssets().open
					(name), "UTF-8"));

			int row = 0;

			while ((s = fileReader.readLine()) != null) {

				boolean skipLine = false;

				// Header lines keep only their digits, so "rows: 28" reads 28; a header that reads
				// 0 leaves the value unset and the next line is parsed as that header again.
				if (rows_ == 0) {
					s = s.replaceAll("[\\D]", "");
					rows_ = Integer.parseInt(s);
					rows = rows_;
					skipLine = true;
				}

				if (columns_ == 0 && rows_ != 0 && !skipLine) {
					s = s.replaceAll("[\\D]", "");
					columns_ = Integer.parseInt(s);
					columns = columns_;
					skipLine = true;

					grid = new SpriteNode[rows_][columns_];

					for (int i = 0; i < rows_; i++)
						for (int j = 0; j < columns_; j++) {
							grid[i][j] = new SpriteNode();								
						}

					matrixFilled = true;

				}

				// Character i of map line r fills tile (i, columns-1-r), so the first map line is
				// the top row; characters beyond rows are ignored and short lines leave their
				// remaining tiles as created.
				if (matrixFilled && !skipLine) {
					for (int i = 0; i < s.length(); i++) {
						symbol = safeSubstring(s, i, i + 1);
						if (grid.length > i) {
							if (grid[i].length > columns_ - row - 1) {
								if (! applyTileCode(grid[i][columns_ - row - 1], symbol))		
									Log.e("error", "liena" + symbol);
							}
						}
					}					
					row++;
				}

				// Reading stops after columns map lines, ignoring anything later in the file.
				if (row >= columns_ && matrixFilled) {
					break;
				}

			}

		} catch(IOException ioException) {
			Log.e("Fallo leendo " + name , "\r\n" +  ioException.toString());
			return false;
		}

		finally {										

			if (fileReader != null) {

				try {
					fileReader.close();
				} catch (IOException ioException) {
				}

			} 	

		}

		// Linking actors must be added before the loop below, which positions, initialises and
		// places every actor held by a tile.
		buildLabelsIfEnabled();

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {

				grid[i][j].transform.position.x = i * 1.0f;
				grid[i][j].transform.position.y = j * 1.0f;
				grid[i][j].transform.position.z = 0;
				grid[i][j].createSprite(game);
				
				for (Actor b: grid[i][j].behaviors) {
					// Actors start at their tile's centre.
					b.position.position.x = grid[i][j].transform.position.x + 0.5f;
					b.position.position.y = grid[i][j].transform.position.y + 0.5f;
					b.position.position.z = 0.0f;
					b.init();
				    placeActor(b);
				}

				// Tiles later in the scan are not positioned yet, but only this tile's position is
				// read now; neighbour positions are read later in loadOrCacheMap.
				addNeighbors(10, 10, grid[i][j]);			

			}

		}

		loadOrCacheMap(name);

		propagateDirections();

		renderMap();
		game.enemyCount = dotCount;
		return true;

	}

	/**
	 * Returns 1 to 4 for the first bound crossed, checking x high, y high, x low, y low in that
	 * order, so (29,-2) with 28 rows returns 1; 0 means inside.
	 */
	public int outOfBoundsCode(Vec3 targetVector) {
		int x = (int) (targetVector.x / 1.0f);
		int y = (int) (targetVector.y / 1.0f);
		if (x >= rows) return 1;
		if (y >= columns) return 2;
		if (x < 0) return 3;
		if (y < 0) return 4; 
		return 0;

	}

	// Repeatedly gives each open tile the direction of a neighbour that already has one or holds an enemy home, until nothing changes
	public void propagateDirections() {

		// An inactive tile still at -1 takes 0 when its j+1 neighbour qualifies, else 1 for i+1, 2
		// for j-1, 3 for i-1. A neighbour qualifies when its homeDirection is not -1 or it holds a
		// type 24 actor. With that actor at (5,5), tile (5,4) gets 0.
		int i, j, walls, k;
		// A pass only changes tiles still at -1, and each changes at most once, so the loop ends
		// after a pass that changes nothing.
		boolean changed = true;
		SpriteNode candidate = null;
		Actor b;
		while (changed) {
			changed = false;
			for (i = 0; i < rows; i++) {
				for (j = 0; j < columns; j++) {
					candidate = grid[i][j];
					if (candidate == null) {
						continue;
					}
					if (! candidate.active) {
						walls = 0;
						if (candidate.homeDirection == -1 && j < columns - 1) {
							if (grid[i][j+1] != null) {
								if (grid[i][j+1].homeDirection != -1) {
									walls++;
								}
								if (walls == 0){
									for (b = null, k = 0; k < grid[i][j+1].behaviors.size(); k++) {
										b = grid[i][j+1].behaviors.get(k);
										if (b.type == 24) {
											walls = 1;
											break;
										}
									}
								}
								if (walls != 0) {
									candidate.homeDirection = 0; 
									changed = true;
								}
							}
						}
						walls = 0;	
						if (candidate.homeDirection == -1 && i < rows - 1) {
							if (grid[i+1][j] != null) {
								if (grid[i+1][j].homeDirection != -1) {
									walls++;
								}
								if (walls == 0){
									for (b = null, k = 0; k < grid[i+1][j].behaviors.size(); k++) {
										b = grid[i+1][j].behaviors.get(k);
										if (b.type == 24) {
											walls = 1;
											break;
										}
									}
								}
								if (walls != 0) {
									candidate.homeDirection = 1; 
									changed = true;
								}
							}
						}
						walls = 0;	
						if (candidate.homeDirection == -1 && j > 0) {
							if (grid[i][j-1] != null) {
								if (grid[i][j-1].homeDirection != -1) {
									walls++;
								}
								if (walls == 0){
									for (b = null, k = 0; k < grid[i][j-1].behaviors.size(); k++) {
										b = grid[i][j-1].behaviors.get(k);
										if (b.type == 24) {
											walls = 1;
											break;
										}
									}
								}
								if (walls != 0) {
									candidate.homeDirection = 2; 
									changed = true;
								}
							}
						}
						walls = 0;		
						if (candidate.homeDirection == -1 && i > 0) {
							if (grid[i-1][j] != null) {
								if (grid[i-1][j].homeDirection != -1) {
									walls++;
								}
								if (walls == 0){
									for (b = null, k = 0; k < grid[i-1][j].behaviors.size(); k++) {
										b = grid[i-1][j].behaviors.get(k);
										if (b.type == 24) {
											walls = 1;
											break;
										}
									}
								}
								if (walls != 0) {
									candidate.homeDirection = 3; 
									changed = true;
								}
							}
						}						
					}
				}
			}
		}

	}

	/**
	 * Looks the tile up from the actor's current position, so it must run while that position
	 * still maps to the tile placeActor used.
	 */
	public void removeActor(Actor behavior) {
		tileAt(behavior.position.position).behaviors.remove(behavior);
	}

	/**
	 * Fills the bitmap with translucent white and draws a yellow cell for each active or null
	 * tile, using the same layout as fillActorCoords.
	 */
	protected void renderMap () {

		paint = new Paint();

		if (mapBitmap != null) {
			try {
				mapBitmap.recycle();
			} catch (Exception e) {

			}
		}

		try { 
			mapBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(mapBitmap);
			// Each render replaces the earlier bitmap, which is recycled first.
			canvas.drawColor(Color.BLACK ,PorterDuff.Mode.CLEAR);
			canvas.drawColor(Color.BLACK);
			paint.setColor(0x88FFFFFF);
			canvas.drawColor(Color.TRANSPARENT ,PorterDuff.Mode.CLEAR);
			canvas.drawRect(0, 0, viewWidth - 1, viewHeight - 1, paint);

			paint.setColor(Color.YELLOW);

			int _cellW = (int) (gridPixelWidth / (float) rows);
			int _cellH = (int) (gridPixelHeight / (float) columns);
			int _originX = (int) (((viewWidth - gridPixelWidth) * 0.5f) + _cellW / 2.0f);
			int _originY = (int) (((viewHeight - gridPixelHeight) * 0.5f) - _cellH / 1.0f );

			int tx, ty;
			for (int i = 0; i < rows; i++) {

				for (int j = 0; j < columns; j++) {

					// Inactive tiles are left undrawn.
					if (grid[i][j] != null && !grid[i][j].active) {
						continue;
					} else {
						tx = _originX + (i * _cellW);	
						// Rows are drawn upward from j, so j = columns-1, the first map line, is
						// at the top: with 31 columns, cell height 8 and origin 120, j 30 draws at
						// 128.
						ty = _originY + ((columns - j) * _cellH);

					}

					canvas.drawRect(tx, ty, tx + _cellW, ty - _cellH, paint);
				}							

			}

			// On OutOfMemoryError these keep their earlier values.
			bitmapHeight = mapBitmap.getHeight();
			bitmapWidth = mapBitmap.getWidth();

			canvas = null;
			paint = null;

		} catch (OutOfMemoryError e) {

		}

	}

}
