/*
 * Loads an animated, bone-skinned model from a text asset and turns it into per-frame vertex and
 * normal buffers. loadModel reads the file section by section: Frames:, Meshes:, Materials: and
 * Bones: lines hand the reader to Mesh and MeshData, MaterialSet and Skeleton, and each of these
 * reads a fixed layout of following lines. buildBuffers then merges all meshes into one position,
 * normal, uv and index buffer and calls skinVertices. skinVertices walks each vertex's bone chain
 * to bake one posed copy of the buffers for every keyed frame into a KeyframeMesh. applyMaterials
 * finally copies the first material's values into that KeyframeMesh, and the inner classes use
 * outer state such as materialCount and safeSubstring, so they only work through an AnimatedMesh
 * instance.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.util.Log;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class AnimatedMesh {
	
	/**
	 * Two floats (u, v) per vertex for all meshes in file order; built by buildBuffers and handed
	 * to the KeyframeMesh as texture coordinates.
	 */
	public FloatBuffer uvBuffer;
	/**
	 * Each holds a single buffer: the rest-pose positions and normals, three floats per vertex,
	 * that skinVertices starts each baked frame from.
	 */
	public FloatBuffer[] vertexBuffers;
	public FloatBuffer[] normalBuffers;
	/**
	 * Three shorts per face, already shifted by the vertex count of the meshes before it so they
	 * index the combined buffers.
	 */
	public ShortBuffer indexBuffer;
	
	protected String fileName;
	
	/**
	 * Read from the Frames: line; it sizes the Skeleton's frame table and is passed to
	 * KeyframeMesh, so that line has to come before Bones: in the file.
	 */
	public int frameCount;
	public int frameIndex;
	public int meshCount;
	public int materialCount;
	/**
	 * Read from the Bones: line; zero makes skinVertices mark the renderable as disabled.
	 */
	public int boneCount;
	
	private Activity context;

	/**
	 * Bone index per vertex of the combined buffers, taken from the last field of each vertex
	 * line; -1 means no bone, and such a vertex is left unposed.
	 */
	private int[] vertexBones;
	
	/**
	 * One entry per Meshes: count, each filled by parseHeader and readData.
	 */
	public Mesh[] meshes;
	public Skeleton skeleton;
	public MaterialSet materials;
	/**
	 * Created by skinVertices during buildBuffers; applyMaterials writes into it, so it is null
	 * until a model has loaded.
	 */
	public KeyframeMesh renderable;
	public Vec3 baseColor;
	
	private ArrayList<Vec3> colorList;
	private ArrayList<Object> objectList;
	
	
	/**
	 * One mesh section: a quoted header line followed by a count line and the MeshData block.
	 */
	public class Mesh {
		
		String tokenText;
		String meshName = "";
		int meshId;
		int groupId;
		int vertexCount;
		MeshData data;
 		
		public Mesh() {
			
		}
		
		/**
		 * Reads the vertex count line and then the whole MeshData block. Returns false only if the
		 * reader is null or the count line fails to parse, including a null line at end of file;
		 * errors inside readMeshData are swallowed there, so true does not guarantee complete
		 * data. A null data field is what buildBuffers checks to reject the model.
		 */
		public boolean readData(BufferedReader reader) {
			
			boolean result;
			result = false;
			
			try {
				if (reader != null) {
					String line;
					line = reader.readLine();
					vertexCount = Integer.parseInt(line);
					
					data = new MeshData(vertexCount);
					data.readMeshData(reader);
					result = true;
				}
			} catch (Exception ex) {
				
				//Return false.
			}

			return result;
		}

		/**
		 * Expects quote, name, quote, space, a one-digit id, space, group. For "Body" 0 -1 the
		 * closing quote is at index 5, meshName is Body, meshId comes from index 7 and groupId
		 * from index 9 to the end, giving 0 and -1. A null line only returns false, but a bad
		 * number throws NumberFormatException, which neither this method nor loadModel catches.
		 */
		public boolean parseHeader(String line) {
			
			boolean result;
			result = true;
			if (line != null) {

				int tokenPos;
				int stringPos;				
				
				stringPos = 1;
				tokenPos = line.indexOf("\"", stringPos);
				meshName = safeSubstring(line, stringPos, tokenPos);
				
				// Only one character is read here, so the id field must be one digit wide for the
				// group field to start at tokenPos + 4.
				tokenText = safeSubstring(line, tokenPos + 1 + 1, tokenPos + 1 + 2);
				meshId = Integer.parseInt(tokenText);
				
				tokenText = safeSubstring(line, tokenPos + 1 + 3, line.length());
				groupId = Integer.parseInt(tokenText);
			} else {
				result = false;
			}

			
			return result;
		}
	}
	
	/**
	 * Parsed contents of one mesh: the per-vertex arrays are sized in the constructor, and normals
	 * and faces are sized once their count lines are read.
	 */
	public class MeshData {
		
		protected int vertexTotal;
		protected int normalTotal;
		protected int faceTotal;
		public int[] vertexBone;
		public int[] boneIndexes;
		public float[][] vertices;
		public float[][] uvs;		
		public float[][] normals;
		public short[][] faces;
		public short[][] faceNormals;
		
		public MeshData(int vertexCount) {
			
			vertexTotal = vertexCount;
			
			vertices = new float[vertexCount][3];
			uvs = new float[vertexCount][2];
			vertexBone = new int[vertexCount];			
			boneIndexes = new int[vertexCount];
		}
		
		/**
		 * Reads vertexTotal vertex lines, then a normal count and that many x y z lines, then a
		 * face count and that many face lines. Any exception ends reading silently and leaves the
		 * later arrays partly filled or null; a missing space is one cause, because it makes
		 * safeSubstring return an empty field that parseFloat rejects.
		 */
		public void readMeshData(BufferedReader reader) {
			
			String line;
			int tokenPos;
			int stringPos;
			int vertexIndex;
			
			String tokenText;
			
			try {
				for (vertexIndex = 0; vertexIndex < vertexTotal; vertexIndex++) {
					// Seven space-separated fields: a leading integer into vertexBone, x y z, u v,
					// and a final integer into boneIndexes. The final field is what buildBuffers
					// copies into vertexBones and skinVertices uses as the bone index.
					line = reader.readLine();
					
					tokenPos = line.indexOf(" ");
					tokenText = safeSubstring(line, 0, tokenPos);
					vertexBone[vertexIndex] = Integer.parseInt(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					vertices[vertexIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					vertices[vertexIndex][1] = Float.parseFloat(tokenText);		
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					vertices[vertexIndex][2] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					uvs[vertexIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					uvs[vertexIndex][1] = Float.parseFloat(tokenText);					
					
					stringPos = tokenPos + 1;
					tokenText = safeSubstring(line, stringPos, line.length());
					boneIndexes[vertexIndex] = Integer.parseInt(tokenText);					
				}
				
				line = reader.readLine();
				normalTotal = Integer.parseInt(line);
				normals = new float[normalTotal][3];
				for (int normalIndex = 0; normalIndex < normalTotal; normalIndex++) {
					
					
					line = reader.readLine();
					
					stringPos = 0;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					normals[normalIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					normals[normalIndex][1] = Float.parseFloat(tokenText);		
					
					stringPos = tokenPos + 1;
					tokenText = safeSubstring(line, stringPos, line.length());
					normals[normalIndex][2] = Float.parseFloat(tokenText);
				}
				
				
				line = reader.readLine();
				faceTotal = Integer.parseInt(line);
				faces = new short[faceTotal][3];
				faceNormals = new short[faceTotal][3];
				for (int faceIndex = 0; faceIndex < faceTotal; faceIndex++) {
				
					line = reader.readLine();
					
					// The first field of a face line is not stored; the next three are vertex
					// indexes into this mesh, and the three after them index normals, one per
					// corner.
					stringPos = 0;
					tokenPos = line.indexOf(" ", stringPos);					
					tokenText = safeSubstring(line, stringPos, tokenPos);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faces[faceIndex][0] = Short.parseShort(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faces[faceIndex][1] = Short.parseShort(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faces[faceIndex][2] = Short.parseShort(tokenText);		
					
					
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faceNormals[faceIndex][0] = Short.parseShort(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faceNormals[faceIndex][1] = Short.parseShort(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					faceNormals[faceIndex][2] = Short.parseShort(tokenText);					

					tokenText = safeSubstring(line, tokenPos + 1, line.length());					
					
				}

			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Per-material values indexed by material number; each colour holds four floats.
	 */
	public class MaterialSet {
		
		public String[] materialNames;
		public int[] materialIndices;
		
		public float[][] diffuse;
		public float[][] ambient;
		public float[][] specular;
		public float[][] emissive;
		public float[] shininess;
		public float[] alpha;
		
		
		public MaterialSet(int materialCount) {
			materialNames = new String[materialCount];
			for (int nameIndex = 0; nameIndex < materialCount; nameIndex++) {
				materialNames[nameIndex] = new String("");				
			}
			materialIndices = new int[materialCount];
			
			diffuse = new float[materialCount][4];
			ambient = new float[materialCount][4];
			specular = new float[materialCount][4];
			emissive = new float[materialCount][4];
			
			shininess = new float[materialCount];
			alpha = new float[materialCount];
		}
		
		/**
		 * Loops over the outer materialCount rather than the array lengths, so loadModel sets that
		 * field before constructing the set. Each material takes nine lines: one skipped line,
		 * then diffuse, ambient, specular and emissive with four space-separated floats each, then
		 * shininess, alpha and two file-name lines. A parse error stops reading silently and
		 * leaves the remaining materials at zero.
		 */
		public void readMaterials(BufferedReader reader) {
			
			String line;
			int tokenPos;
			int stringPos;
			int materialIndex;
						
			String tokenText;
			
			try {
				for (materialIndex = 0; materialIndex < materialCount; materialIndex++) {
					
					line = reader.readLine();
					line = reader.readLine();
									
					tokenPos = line.indexOf(" ");
					tokenText = safeSubstring(line, 0, tokenPos);
					diffuse[materialIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					diffuse[materialIndex][1] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					diffuse[materialIndex][2] = Float.parseFloat(tokenText);		
					
					tokenText = safeSubstring(line, tokenPos + 1, line.length());
					diffuse[materialIndex][3] = Float.parseFloat(tokenText);
				
					line = reader.readLine();
									
					tokenPos = line.indexOf(" ");
					tokenText = safeSubstring(line, 0, tokenPos);
					ambient[materialIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					ambient[materialIndex][1] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					ambient[materialIndex][2] = Float.parseFloat(tokenText);		
					
					tokenText = safeSubstring(line, tokenPos + 1, line.length());
					ambient[materialIndex][3] = Float.parseFloat(tokenText);				
					
					line = reader.readLine();
									
					tokenPos = line.indexOf(" ");
					tokenText = safeSubstring(line, 0, tokenPos);
					specular[materialIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					specular[materialIndex][1] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					specular[materialIndex][2] = Float.parseFloat(tokenText);		
					
					tokenText = safeSubstring(line, tokenPos + 1, line.length());
					specular[materialIndex][3] = Float.parseFloat(tokenText);				
					
					line = reader.readLine();
									
					tokenPos = line.indexOf(" ");
					tokenText = safeSubstring(line, 0, tokenPos);
					emissive[materialIndex][0] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					emissive[materialIndex][1] = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					emissive[materialIndex][2] = Float.parseFloat(tokenText);		
					
					tokenText = safeSubstring(line, tokenPos + 1, line.length());
					emissive[materialIndex][3] = Float.parseFloat(tokenText);				
				
					line = reader.readLine();
					shininess[materialIndex] = Float.parseFloat(line);
					
					line = reader.readLine();
					alpha[materialIndex] = Float.parseFloat(line);
					
					// The name is the text from the second character up to the first dot, so
					// body.png in quotes gives body; skinVertices looks it up as a drawable
					// resource. With no dot the name is empty.
					line = reader.readLine();
					tokenPos = line.indexOf(".");
					tokenText = safeSubstring(line, 1, tokenPos);
					materialNames[materialIndex] = tokenText;					
					
					line = reader.readLine();
					tokenPos = line.indexOf(".");
					tokenText = safeSubstring(line, 1, tokenPos);					
					
				}

			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * A frame number with a three-component value, used for both position and rotation keys.
	 */
	public class Keyframe {
		
		public int frame;
		public Vec3 value;
		
		public Keyframe() {
			frame = 0;
			value = new Vec3(0.0f, 0.0f, 0.0f);
		}
		
		public void copyFrom(Keyframe keyframe) {
			
			frame = keyframe.frame;
			value.copyFrom(keyframe.value);
		}
		
	}	
	
	/**
	 * One bone: rest position and rotation (the rotation is in degrees after readSkeleton) plus
	 * position and rotation keys in file order.
	 */
	public class Bone {
		
		public String name;
		public String parentName;
		
		public Vec3 position;
		public Vec3 rotation;
		public Vec3 scale;

		public ArrayList<Keyframe> positionKeys;
		public ArrayList<Keyframe> rotationKeys;
		
		public Bone() {
			
			name = "";
			parentName = "";
			
			position = new Vec3(0.0f, 0.0f, 0.0f);
			rotation = new Vec3(0.0f, 0.0f, 0.0f);
			scale = new Vec3(0.0f, 0.0f, 0.0f);
			
			positionKeys = new ArrayList<Keyframe>();
			rotationKeys = new ArrayList<Keyframe>();
		}
		
		/**
		 * Returns a fresh Keyframe for the key holding at frame, with no interpolation. The scan
		 * assumes keys sorted by frame: an exact match wins, otherwise the last key before the
		 * first later key. With keys at 1, 10 and 20, frame 15 gives key 10 and frame 25 gives key
		 * 20; frame 0 or an empty list gives a zero key, frame 0 and value (0, 0, 0).
		 */
		protected Keyframe positionKeyAt(int frame) {
			
			Keyframe result;
			result = new Keyframe();
			
			Keyframe lastKey;
			lastKey = new Keyframe();
			
			for (int keyIndex = 0; keyIndex < positionKeys.size(); keyIndex++) {
				
				Keyframe key;
				key = positionKeys.get(keyIndex);
				if (key.frame == frame) {
					
					result = new Keyframe();
					result.copyFrom(key);
					return result;
				} else {
				
					if (key.frame > frame) {
						
						result = new Keyframe();
						result.copyFrom(lastKey);
						return result;
					}
				}
				
				lastKey = key;
			}
			
			result = new Keyframe();
			result.copyFrom(lastKey);
			
			return result; 
		}
		
		
		/**
		 * Same lookup as positionKeyAt, but over rotationKeys, whose values are in degrees.
		 */
		protected Keyframe rotationKeyAt(int frame) {
			
			Keyframe result;
			result = new Keyframe();
			
			Keyframe lastKey;
			lastKey = new Keyframe();
			
			for (int keyIndex = 0; keyIndex < rotationKeys.size(); keyIndex++) {
				
				Keyframe key;
				key = rotationKeys.get(keyIndex);
				if (key.frame == frame) {
					
					result = new Keyframe();
					result.copyFrom(key);
					return result;
				} else {
				
					if (key.frame > frame) {
						
						result = new Keyframe();
						result.copyFrom(lastKey);
						return result;
					}
				}
				
				lastKey = key;
			}
			
			result = new Keyframe();
			result.copyFrom(lastKey);
			
			return result; 
		}		
	}
	
	/**
	 * Builds a rotation from three Euler angles; every caller passes values that readSkeleton has
	 * already converted to degrees.
	 */
	private Quaternion createTransform(Vec3 eulerAngles) {
		
		Quaternion result;
		result = new Quaternion();
		
		result.setEulerAngles(eulerAngles);
		
		return result;
	}
	
	
	/**
	 * Bones of the model plus a per-frame table of which frames carry keys.
	 */
	public class Skeleton {
		
		/**
		 * Indexed by frame number from 0 to frameCount; a slot holds its own frame number when
		 * some bone has a position key there and -1 otherwise. skinVertices bakes only marked
		 * frames.
		 */
		public int[] keyedBones;
		public Bone[] bones;
		/**
		 * Largest key count seen on any bone.
		 */
		public int maxKeyCount;
		
		/**
		 * Fills every slot with -1 and creates placeholder bones, which readSkeleton replaces.
		 */
		public Skeleton(int boneCount, int frameCount) {
			maxKeyCount = 0;
			keyedBones = new int[frameCount + 1];
			bones = new Bone[boneCount];			
			for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
				bones[boneIndex] = new Bone();
			}
			
			for (int index = 0; index < keyedBones.length; index++) {
				
				keyedBones[index] = -1;
			}
		}
		
		/**
		 * Per bone: a quoted name line, a quoted parent line, a rest line, a key count, that many
		 * position key lines, one skipped line, and the same count of rotation key lines. Rotation
		 * keys reuse the position count, so the file must list equal numbers of both. Any
		 * exception stops reading silently and leaves the bones not yet read as empty
		 * placeholders.
		 */
		public void readSkeleton(BufferedReader reader) {
			
			String line;
			int tokenPos;
			int stringPos;
			
			String tokenText;
			
			try {
				for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
					
					Bone bone;
					bone = new Bone();
					bones[boneIndex] = bone;
					
					// Drops the first and last character, so Spine in quotes yields Spine and two
					// bare quotes yield an empty name.
					line = reader.readLine();
					tokenPos = line.length() - 1;
					
					line = safeSubstring(line, 1, tokenPos);
					bone.name = line;
					
					// An empty parent name marks a root; skinVertices stops its parent walk there.
					line = reader.readLine();
					tokenPos = line.length() - 1;
					
					line = safeSubstring(line, 1, tokenPos);
					bone.parentName = line;
					
					// Seven fields: a leading one that is not stored, position x y z, then
					// rotation x y z in radians.
					line = reader.readLine();
					
					stringPos = 0;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					bone.position.x = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					bone.position.y = Float.parseFloat(tokenText);
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					bone.position.z = Float.parseFloat(tokenText);		
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					// For example 1.5708 radians becomes about 90 degrees.
					bone.rotation.x = (float)Math.toDegrees(Float.parseFloat(tokenText));
					
					stringPos = tokenPos + 1;
					tokenPos = line.indexOf(" ", stringPos);
					tokenText = safeSubstring(line, stringPos, tokenPos);
					bone.rotation.y = (float)Math.toDegrees(Float.parseFloat(tokenText));					
					
					tokenText = safeSubstring(line, tokenPos + 1, line.length());
					bone.rotation.z = (float)Math.toDegrees(Float.parseFloat(tokenText));									
				
					tokenText = reader.readLine();
					int keyCount;
					keyCount = Integer.parseInt(tokenText);
					
					if (maxKeyCount <= keyCount) {
						
						maxKeyCount = keyCount;
					}
					
					for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
						
						Keyframe key;
						key = new Keyframe();
						
						line = reader.readLine();
						
						stringPos = 0;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						// Frames may be written as floats and are truncated, so 12.000000 gives 12
						// and 12.9 gives 12.
						key.frame = (int)Float.parseFloat(tokenText);
						
						// Only position keys mark frames. The frame must lie in 0 to frameCount; a
						// larger or negative one throws, and the catch below ends the skeleton
						// read.
						keyedBones[key.frame] = key.frame;
						
						stringPos = tokenPos + 1;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						key.value.x = Float.parseFloat(tokenText);
						
						stringPos = tokenPos + 1;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						key.value.y = Float.parseFloat(tokenText);
						
						tokenText = safeSubstring(line, tokenPos + 1, line.length());
						key.value.z = Float.parseFloat(tokenText);
						
						bone.positionKeys.add(key);
					}
					
					// This line is read and discarded; the rotation loop below reuses keyCount.
					reader.readLine();
					for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
						
						Keyframe key;
						key = new Keyframe();
						
						line = reader.readLine();
						
						stringPos = 0;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						key.frame = (int)Float.parseFloat(tokenText);
						
						stringPos = tokenPos + 1;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						key.value.x = (float)Math.toDegrees(Float.parseFloat(tokenText));
						
						stringPos = tokenPos + 1;
						tokenPos = line.indexOf(" ", stringPos);
						tokenText = safeSubstring(line, stringPos, tokenPos);
						key.value.y = (float)Math.toDegrees(Float.parseFloat(tokenText));
						
						tokenText = safeSubstring(line, tokenPos + 1, line.length());
						key.value.z = (float)Math.toDegrees(Float.parseFloat(tokenText));
						
						bone.rotationKeys.add(key);
					}
				}
				
			} catch (Exception ex) {
			}
		}
	}
	
	
	/**
	 * The Activity is needed for asset access in loadModel and for resource lookup in
	 * skinVertices.
	 */
	public AnimatedMesh(Activity c) {
		context = c;

		baseColor = new Vec3(1.0f, 1.0f, 1.0f);
		
		colorList = new ArrayList<Vec3>();
		objectList = new ArrayList<Object>();
	}

	/**
	 * p is 10 to the power decimalPlace for one or more places, and 10 for zero or fewer.
	 */
	private float roundToPlaces(float value, int decimalPlace)
	{
	    int p = 10;        

	    for(int index = 1; index < decimalPlace; index++) {
	    	
	    	p *= 10;
	    }
	    float n = value * p;
	    
	    // Adds one when the fractional part is at least 0.5, then truncates toward zero. For
	    // 1.23456 at three places, n = 1234.56 and the fraction is 0.56, so the value becomes 1235
	    // and the result is 1.235. For negatives the fraction is negative, so -1.2346 gives
	    // -1234.6, truncates to -1234 and returns -1.234.
	    return (float)(int) (n - ((int) n) >= 0.5f ? n + 1 : n) / p;
	}
	
	/**
	 * Clamps end to the string length and returns an empty string when start is not before end,
	 * which also covers an end of -1 from a failed indexOf. safeSubstring("abc", 1, 10) gives bc,
	 * and safeSubstring("abc", 2, -1) gives an empty string. A null string throws
	 * NullPointerException.
	 */
	private String safeSubstring(String string, int start, int end) {
				
		if (string.length() < end) {
			end = string.length();
		}

		if (start >= end) {
			return "";
		}
		
		return string.substring(start, end);
	}
	
	/**
	 * Copies only material 0: diffuse into offsets, ambient into scales, specular into rotations,
	 * emissive into weights, shininess into extras[0] and alpha into bias[0]. It must run after
	 * buildBuffers, which creates renderable; with no materials nothing is written.
	 */
	private void applyMaterials() {
		
		if (materialCount > 0) {

			renderable.offsets[0] = materials.diffuse[0][0];
		    renderable.offsets[1] = materials.diffuse[0][1];
		    renderable.offsets[2] = materials.diffuse[0][2];
		    renderable.offsets[3] = materials.diffuse[0][3];
		    
		    renderable.scales[0] = materials.ambient[0][0];
		    renderable.scales[1] = materials.ambient[0][1];
		    renderable.scales[2] = materials.ambient[0][2];
		    renderable.scales[3] = materials.ambient[0][3];
		    
		    renderable.rotations[0] = materials.specular[0][0];
		    renderable.rotations[1] = materials.specular[0][1];
		    renderable.rotations[2] = materials.specular[0][2];
		    renderable.rotations[3] = materials.specular[0][3];
		    
		    renderable.weights[0] = materials.emissive[0][0];
		    renderable.weights[1] = materials.emissive[0][1];
		    renderable.weights[2] = materials.emissive[0][2];
		    renderable.weights[3] = materials.emissive[0][3];
		    
		    renderable.extras[0] = materials.shininess[0];
		    renderable.bias[0] = materials.alpha[0];
		}
	}	
	
	/**
	 * Concatenates all meshes into one vertex, uv, normal and index buffer, then bakes the key
	 * frames. Returns false without building anything when meshes is null or any mesh is null or
	 * has no data.
	 */
	private boolean buildBuffers() {
		
		boolean result;
		int vertexCount, uvCount, indexCount, normalCount;

		result = false;
		if (meshes != null) {
			
			result = true;
			
			vertexCount = 0;
			uvCount = 0;
			indexCount = 0;
			normalCount = 0;
			
			// Totals per mesh are three floats per vertex for positions and normals, two for uvs
			// and three indexes per face. Meshes of 4 and 6 vertices with 2 and 4 faces give 30
			// position floats, 20 uv floats, 30 normal floats and 18 indexes. The first null mesh
			// or null data stops the count and fails the build.
			for (int meshIndex = 0; meshIndex < meshes.length; meshIndex++) {
				
				if (meshes[meshIndex] == null || meshes[meshIndex].data == null) {
					
					result = false;
					break;
				}
				
				vertexCount += meshes[meshIndex].vertexCount * 3;
				uvCount += meshes[meshIndex].vertexCount * 2;
				indexCount += meshes[meshIndex].data.faceTotal * 3;
				normalCount += meshes[meshIndex].vertexCount * 3;
			}
			
			if (result) {
				
				float vertices[] = new float[vertexCount]; 
				// Sized like the position array, three entries per vertex; only one entry per
				// vertex is written, starting at vertexSkip, and skinVertices reads just the first
				// vertexCount / 3 entries, so the rest stay -1.
				vertexBones = new int[vertexCount];
				float uvs[] = new float[uvCount];
				short indexes[] = new short[indexCount];
				float normals[] = new float[normalCount];
				for (int index = 0; index < vertexCount; index++) {
					
					vertexBones[index] = -1;
				}
				
				int vertexIndex, faceIndex, vertexQty, vertex2Qty, vertexSkip, indexSkip;
				int vertexOffset, uvOffset;
				short shortOffset;
				
				// vertexOffset: floats of xyz data, uvOffset: floats of uv data,
				// vertexSkip: vertices, indexSkip: face indexes already written.
				vertexOffset = 0;
				uvOffset = 0;
				vertexSkip = 0;
				indexSkip = 0;
				shortOffset = 0;
				
				for (int meshIndex = 0; meshIndex < meshes.length; meshIndex++) {
					

					// Copies this mesh's positions, uvs and bone indexes into the combined arrays
					// at the running offsets.
					for (vertexIndex = 0; vertexIndex < meshes[meshIndex].vertexCount; vertexIndex++) {
						
						vertexQty = vertices.length;
						if (vertexQty >= 2 + (vertexIndex * 3 + vertexOffset)) {
							vertices[vertexIndex * 3 + vertexOffset] = meshes[meshIndex].data.vertices[vertexIndex][0];
							vertices[1 + vertexIndex * 3 + vertexOffset] = meshes[meshIndex].data.vertices[vertexIndex][1];
							vertices[2 + vertexIndex * 3 + vertexOffset] = meshes[meshIndex].data.vertices[vertexIndex][2];
						}
						
						vertex2Qty = uvs.length;
						if (vertex2Qty >= 1 + (vertexIndex * 2 + uvOffset)) {
							uvs[vertexIndex * 2 + uvOffset] = meshes[meshIndex].data.uvs[vertexIndex][0];
							uvs[1 + vertexIndex * 2 + uvOffset] = meshes[meshIndex].data.uvs[vertexIndex][1];
						}
						
						vertexQty = vertexBones.length;
						if (vertexQty >= vertexIndex + vertexSkip) {
							vertexBones[vertexIndex + vertexSkip] = meshes[meshIndex].data.boneIndexes[vertexIndex];
						}							
					}	
					
					// Writes each corner's normal, chosen by faceNormals, into the slot of the
					// vertex that corner uses, shifted by vertexOffset. A vertex shared by several
					// faces keeps the normal of the last face written, with no averaging. Corner
					// vertex 5 of a second mesh placed after a 4-vertex mesh lands at floats 27 to
					// 29.
					for (faceIndex = 0; faceIndex < meshes[meshIndex].data.faceTotal; faceIndex++) {
						
						if (meshes[meshIndex].data.faces.length >= faceIndex) {
							
							for (int vertex3Index = 0; vertex3Index < 3; vertex3Index++) {
								
								
								int face3Pos = meshes[meshIndex].data.faces[faceIndex][vertex3Index];
								int faceNormalPos = meshes[meshIndex].data.faceNormals[faceIndex][vertex3Index];
								
								float normalX, normalY, normalZ;
								
								normalX = meshes[meshIndex].data.normals[faceNormalPos][0];
								normalY = meshes[meshIndex].data.normals[faceNormalPos][1];
								normalZ = meshes[meshIndex].data.normals[faceNormalPos][2];								
								
								vertexQty = normals.length;
								if (vertexQty > 2 + face3Pos * 3) {
									normals[0 + (face3Pos * 3 + vertexOffset)] = normalX;
									normals[1 + (face3Pos * 3 + vertexOffset)] = normalY;
									normals[2 + (face3Pos * 3 + vertexOffset)] = normalZ;
								}
							}
						}
					}

					// The offsets advance only after the normal pass, because that pass needs this
					// mesh's starting offset.
					vertexOffset += meshes[meshIndex].vertexCount * 3;
					uvOffset += meshes[meshIndex].vertexCount * 2;
					vertexSkip += meshes[meshIndex].vertexCount;
					
					// Face indexes are shifted by the vertices of earlier meshes, so after a
					// 4-vertex mesh the face 0 1 2 becomes 4 5 6.
					for (faceIndex = 0; faceIndex < meshes[meshIndex].data.faceTotal; faceIndex++) {
						
						vertex2Qty = indexes.length;
						if ((vertex2Qty >= 2 + (faceIndex * 3 + indexSkip)) && 
								(meshes[meshIndex].data.faces.length >= meshes[meshIndex].data.faceTotal)) {
							
							indexes[faceIndex * 3 + indexSkip] = (short) (meshes[meshIndex].data.faces[faceIndex][0] + shortOffset);
							indexes[1 + faceIndex * 3 + indexSkip] = (short) (meshes[meshIndex].data.faces[faceIndex][1] + shortOffset);
							indexes[2 + faceIndex * 3 + indexSkip] = (short) (meshes[meshIndex].data.faces[faceIndex][2] + shortOffset);
						}
					}
					
					indexSkip += meshes[meshIndex].data.faceTotal * 3;
					// shortOffset and the shifted indexes are shorts, so the combined vertex count
					// has to stay below 32768 for indexes to remain positive.
					shortOffset += meshes[meshIndex].vertexCount;
					
				}

				vertexBuffers = null;
				vertexBuffers = new FloatBuffer[1];
				normalBuffers = new FloatBuffer[1];
				vertexBuffers[0] = Buffers.floatBuffer(vertices);
				normalBuffers[0] = Buffers.floatBuffer(normals);
				uvBuffer = Buffers.floatBuffer(uvs);
				indexBuffer = Buffers.shortBuffer(indexes);				
				
				// Needs skeleton and materials to be set as well as the combined buffers, so the
				// file needs both Bones: and Materials: sections.
				skinVertices();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a KeyframeMesh holding one posed position and normal set per keyed frame. For each
	 * vertex it walks the bone chain from root to the vertex's bone, carrying a pivot
	 * (globalTranslation) and an accumulated rotation. At each bone the vertex is moved by the
	 * rotated position key and turned about the pivot from the rest rotation to the keyed
	 * rotation, and then the pivot moves on to the next bone's joint.
	 */
	private void skinVertices() {
		
		renderable = new KeyframeMesh(frameCount);
		renderable.setIndices(indexBuffer);

		FloatBuffer destinationBuffer;
		FloatBuffer normalBuffer;    		
		
        int chainPos, vertexIndex;
        ArrayList<Integer>[] chains = new ArrayList[boneCount];

        // With no bones the mesh is flagged disabled, but processing continues.
        if (boneCount == 0) {
            
            renderable.disabled = true;        	
        }
        
        // Each chain lists the bone indexes from the root down to the bone itself.
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            chains[boneIndex] = new ArrayList<Integer>();
        }
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++)
        {
        	int parentPos;
        	
            chains[boneIndex].add(boneIndex);

            Bone bone;
            bone = skeleton.bones[boneIndex];
            
            // Every parent name must match some bone's name, and the parents must not form a
            // cycle: an unknown name runs parentPos past the array and throws, and a cycle never
            // reaches an empty parent. The first matching name wins, so duplicate names resolve to
            // the lower index.
            for (;!(bone.parentName).equals("");) {
            	
                parentPos = 0;
                while (!((bone.parentName).equals(skeleton.bones[parentPos].name))) {
                	
                    parentPos++;
                }
                // Parents are inserted at the front, so for Root, Spine (parent Root) and Head
                // (parent Spine) at 0, 1 and 2, the chain of Head grows [2], [1, 2], [0, 1, 2].
                chains[boneIndex].add(0, parentPos);
                bone = skeleton.bones[parentPos];
            }
        }
		
		Quaternion boneRotation, transform, localRotation, inverseTransform, globalRotation;
		boneRotation = new Quaternion();
		transform = new Quaternion();
		
        Vec3 parentPosition = new Vec3();
        Vec3 position = new Vec3();
        Vec3 normalPosition = new Vec3();
        
        Vec3 globalTranslation, linkPosition, vertexPosition, relativePosition;
        Vec3 localPosition, localNormal, rotatedPosition;
        
		// keyIndex is a byte, so frameCount must stay at most 127; frame 0 is never baked because
		// the loop starts at 1.
		byte keyIndex;
		int boneObjIndex;
		
		// Bake one skinned set of vertices and normals for every keyed frame.
		for (keyIndex = 1; keyIndex < skeleton.keyedBones.length; keyIndex++) {

            destinationBuffer = Buffers.copy(vertexBuffers[0]);
            normalBuffer = Buffers.copy(normalBuffers[0]);
            
            
            // Frames that no bone keyed are skipped and get no key of their own.
            if (skeleton.keyedBones[keyIndex] != -1) {
                for (vertexIndex = 0; vertexIndex < destinationBuffer.limit() / 3; vertexIndex++) {
                	
                	int boneIndex;
                    
                    boneIndex = vertexBones[vertexIndex];
                    // Vertices with bone index -1 keep the position and normal they were read
                    // with.
                    if (boneIndex > -1) {

                    position.x = destinationBuffer.get(vertexIndex * 3);
                    position.y = destinationBuffer.get(1 + vertexIndex * 3);
                    position.z = destinationBuffer.get(2 + vertexIndex * 3);
                    
                    normalPosition.x = normalBuffer.get(vertexIndex * 3);
                    normalPosition.y = normalBuffer.get(1 + vertexIndex * 3);
                    normalPosition.z = normalBuffer.get(2 + vertexIndex * 3);

                    // The pivot starts at the root bone's rest position, and the accumulated
                    // rotation starts as identity.
                    globalTranslation = new Vec3(0.0f, 0.0f, 0.0f);
                    globalTranslation.copyFrom(skeleton.bones[chains[boneIndex].get(0)].position);                    
                    
                	globalRotation = new Quaternion();
                	globalRotation.setIdentity();

        			boneRotation.setIdentity();
        			transform.setIdentity();
                	
                    for (chainPos = 0; chainPos < chains[boneIndex].size(); chainPos++) {

                        boneObjIndex = chains[boneIndex].get(chainPos);
                        
                        if (chainPos < chains[boneIndex].size() - 1) {
                        	// Rest position of the next bone down the chain; once rotated, it is
                        	// the offset from this joint to the next.
                        	parentPosition = skeleton.bones[chains[boneIndex].get(chainPos + 1)].position;
                        }

                    	transform = createTransform(skeleton.bones[boneObjIndex].rotation);
                    	// Accumulated rotation of the bones above, followed by this bone's rest
                    	// rotation.
                    	localRotation = globalRotation.multiply(transform);

                    	// The bone's position key for this frame, rotated into the accumulated
                    	// frame, moves both the vertex and the pivot by the same amount.
                    	linkPosition = localRotation.transformVector(skeleton.bones[boneObjIndex].positionKeyAt(keyIndex).value);
                    	vertexPosition = Vec3.add(position, linkPosition);
                    	globalTranslation = Vec3.add(globalTranslation, linkPosition);
                    	relativePosition = Vec3.subtract(vertexPosition, globalTranslation);

                    	// Undo the rest rotation, then apply the keyed rotation on top of it.
                    	inverseTransform = localRotation.conjugate();
                    	localPosition = inverseTransform.transformVector(relativePosition);
                    	localNormal = inverseTransform.transformVector(normalPosition);

                    	// The keyed rotation for this frame is applied on top of the rest
                    	// rotation, and the product becomes the accumulated rotation passed to the
                    	// next bone in the chain.
                    	boneRotation = createTransform(skeleton.bones[boneObjIndex].rotationKeyAt(keyIndex).value);
                    	globalRotation = localRotation.multiply(boneRotation);

                    	rotatedPosition = globalRotation.transformVector(localPosition);
                    	normalPosition = globalRotation.transformVector(localNormal);
                    	// Position and normal now carry this bone's effect and feed the next
                    	// bone's step.
                    	position = Vec3.add(rotatedPosition, globalTranslation);
                    	parentPosition = globalRotation.transformVector(parentPosition);

                        if (chainPos < chains[boneIndex].size() - 1) {
                        	globalTranslation = Vec3.add(globalTranslation, parentPosition);
                        	// The pivot is rounded to three decimals after each step, so 0.12345
                        	// becomes 0.123 and 0.4567 becomes 0.457.
                        	globalTranslation.x = roundToPlaces(globalTranslation.x, 3);
                        	globalTranslation.y = roundToPlaces(globalTranslation.y, 3);
                        	globalTranslation.z = roundToPlaces(globalTranslation.z, 3);
                        }
                    }
                    
                	destinationBuffer.put(vertexIndex * 3, position.x);
                    destinationBuffer.put(1 + vertexIndex * 3, position.y);
                    destinationBuffer.put(2 + vertexIndex * 3, position.z);
                    
                    // The rotated normal is renormalised before it is stored.
                    normalPosition.normalize();
                    
                    normalBuffer.put(vertexIndex * 3, normalPosition.x);
                    normalBuffer.put(1 + vertexIndex * 3, normalPosition.y);
                    normalBuffer.put(2 + vertexIndex * 3, normalPosition.z);
                    }

                }
                
                // Stored under the frame number itself.
                renderable.setKey(keyIndex, destinationBuffer, normalBuffer);
            }
        }

		// One uv buffer serves every frame.
		renderable.setTexCoords(uvBuffer);
		
		// Only the first material's name is used, looked up as a drawable resource in the app
		// package; Android returns 0 when no such drawable exists.
		if (materials.materialNames.length > 0) {
			renderable.setTag(context.getResources().getIdentifier(materials.materialNames[0], "drawable", context.getPackageName()));
		}
		
		// Without a key for frame 1 the unskinned buffers are used.
		if (renderable.getPrevKey((byte) 1) == -1) {
			renderable.setKey((byte) 1, vertexBuffers[0], normalBuffers[0]);
		}
		
		renderable.linkKeys();
	}
	
	/**
	 * Reads the asset fileName and builds the model, returning true only when buildBuffers
	 * succeeds. The whole file is parsed up to twice: a failed build or an IOException starts a
	 * second pass with the counters reset. Lines starting with / and unrecognised lines are
	 * skipped, while a NumberFormatException from a header line escapes to the caller.
	 */
	public boolean loadModel(String fileName) {

		boolean result = false;
		int modelPass;
		
		for (modelPass = 0; modelPass < 2; modelPass++) {
		
			result = false;
			
			// Only the counters are reset each pass; meshes, materials and skeleton keep the
			// previous pass's objects until a section replaces them.
			frameCount = 0;
			frameIndex = 0;
			meshCount = 0;
			materialCount = 0;
			boneCount = 0;
			
			this.fileName = fileName;
			
			BufferedReader reader = null;
			String line = new String();
			String header;
			boolean parsed = false;

			try {
				
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

				while ((line = reader.readLine()) != null) {
					
					parsed = false;
					// Only the first character picks the section, and the branches below then
					// compare a longer prefix. An empty line gives an empty header and matches
					// nothing.
					header = safeSubstring(line, 0, 1);
					
					if (header.equals("/")) {
						parsed = true;
					} else if ((header.equals("\n")) || (header.equals("\r"))) {
						parsed = true;
					} else if (header.equals("F")) {
						header = safeSubstring(line, 0, 7);
						// Frames: 30 gives 30 from index 8, and Frame: 2 gives 2 from index 7.
						// After an F line, header holds the longer prefix, so the M and B checks
						// below cannot match it.
						if (header.equals("Frames:")) {
							header = safeSubstring(line, 8, line.length());
							frameCount = Integer.parseInt(header);
							parsed = true;
						} else {
							header = safeSubstring(line, 0, 6);
							if (header.equals("Frame:")) {
								header = safeSubstring(line, 7, line.length());
								frameIndex = Integer.parseInt(header);
								parsed = true;
							}
						}
					}
					
					if (!parsed && header.equals("M")) {
						
						header = safeSubstring(line, 0, 7);
						// Meshes: 2 reads the count from index 8; then each mesh reads one header
						// line followed by its data block.
						if (header.equals("Meshes:")) {
							header = safeSubstring(line, 8, line.length());
							meshCount = Integer.parseInt(header);
							
							meshes = new Mesh[meshCount];
							for (int index = 0; index < meshCount; index++) {
								
								meshes[index] = new Mesh();
							}				
							
							for (int meshIndex = 0; meshIndex < meshCount; meshIndex++) {
								
								line = reader.readLine();
								
								meshes[meshIndex].parseHeader(line);
								meshes[meshIndex].readData(reader);
							}
						}
						else {
							
							header = safeSubstring(line, 0, 10);
							// Materials: 1 reads the count from index 11; materialCount is set
							// before readMaterials because that method loops on it.
							if (header.equals("Materials:")) {
								header = safeSubstring(line, 11, line.length());
								materialCount = Integer.parseInt(header);

								materials = new MaterialSet(materialCount);
								materials.readMaterials(reader);
							}
						}
						
					}
					
					if (!parsed && header.equals("B")) {
						
						header = safeSubstring(line, 0, 6);
						// Bones: 5 reads the count from index 7. The skeleton is sized with the
						// current frameCount, so a Frames: line after this one has no effect on
						// it.
						if (header.equals("Bones:")) {
							boneCount = Integer.parseInt(safeSubstring(line, 7, line.length()));
							
							skeleton = new Skeleton(boneCount, frameCount);
							skeleton.readSkeleton(reader);
						}
					}
					
				}
				
				// continue still runs the finally block, so the reader is closed before the next
				// pass.
				if (!buildBuffers()) {
					
					continue;
				}
				
				// Runs after buildBuffers because it writes into the renderable that skinVertices
				// created.
				applyMaterials();
				
				result = true;
				break;
				
			} catch (IOException e) {
				// The log tag carries the file name, and the loop then goes on to the next pass.
				Log.e("Fallo leendo " + fileName, "\r\n" + e.toString());
			} finally {
				try {
					
					if (reader != null) {
						reader.close();
					}
						
				} catch (IOException e) {
				}
			}
		}
		
		return result;

	}
}
