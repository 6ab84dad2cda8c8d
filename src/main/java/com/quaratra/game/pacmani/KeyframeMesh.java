/*
 * Stores vertex and normal buffers for key frames among frames 1 to frameCount and blends between
 * them. Call setKey for each key first, then linkKeys, which fills every other frame with its
 * nearest previous and next key and adds a key at the last frame if needed. Each draw then calls
 * frameFor, which sets frameIndex and a fractional time from a clock, followed by interpolate,
 * which writes blended vertices and renormalised normals into the caller's buffers. frameIndex and
 * time are shared between these calls, and interpolate also advances frameIndex when it lands on a
 * key.
 */
package com.quaratra.game.pacmani;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class KeyframeMesh
{

	private ShortBuffer indexBuffer;
	private int tag;
	
	public int frame = 0;
	protected int frameCount = 30;
	
	private FloatBuffer texCoords;
	protected float[] offsets = new float[4];
	protected float[] scales = new float [4];
	protected float[] rotations = new float[4];
	protected float[] weights = new float[4];
	protected float[] extras = new float[1];
	protected float[] bias = new float[1];


	
	protected byte frameIndex = 1;
	protected boolean disabled = false;
	private FloatBuffer currentVertices = null;
	private FloatBuffer currentNormals = null;
	private float time = 0;
	private Vec3 tmpVector = new Vec3();
	private byte[][] keyLinks;
	private FloatBuffer[] keyVertices;
	private FloatBuffer[] keyNormals;
	private String label;
	public Vec3 scale;
	
	
	
	public KeyframeMesh(int frameCount)
	{
		this.frameCount = frameCount;
		
		// keyLinks[i][0] holds the previous key for frame i and keyLinks[i][1] the next key, both
		// -1 until set. A key links to itself, and slots run from 0 to frameCount.
		keyLinks = new byte[frameCount+1][2];
		keyVertices = new FloatBuffer[frameCount+1];
		keyNormals = new FloatBuffer[frameCount+1];
		
		for (int index=0; index<frameCount+1; index++)
		{
			keyLinks[index][0] = -1;
			keyLinks[index][1] = -1;
		}
		
		label = "";
		scale = new Vec3(1, 1, 1);
	}
	
	
	
	private void applyScale(FloatBuffer buffer)
	{
		if (buffer!=null)
		{
			// Multiplies each x, y, z triple in place, so scales compound: setScale(2,2,2)
			// followed by setScale(3,3,3) leaves coordinates six times their loaded values.
			for (int index=0; index<buffer.capacity()/3; index++)
			{
				buffer.put(index*3, buffer.get(index*3)*scale.x);
				buffer.put((index*3)+1, buffer.get((index*3)+1)*scale.y);
				buffer.put((index*3)+2, buffer.get((index*3)+2)*scale.z);
			}
		}
	}
	
	
	
	public synchronized byte getPrevKey(byte index)
	{
		return keyLinks[index][0];
	}
	
	
	
	public byte frameFor(long duration, long now)
	{
		if (duration<=0)
		{
			duration = 1;
		}
		
		// time runs from 1 up to just under frameCount+1. For example, duration 1000, frameCount
		// 30 and now 2500 give time 16.0 and frame 16.
		time = ((float)(now % duration)*frameCount/duration)+1.0f;
		frameIndex = (byte)time;
		
		if (frameIndex<=0)
		{
			frameIndex = 1;
			time = 1;
		}
		
		if (frameIndex>frameCount)
		{
			frameIndex = (byte)frameCount;
		}
		
		return frameIndex;
	}
	
	
	
	public void linkKeys()
	{
		int index;
		
		// Finds the first frame set by setKey, stopping at frameCount if no earlier frame is set.
		for (index=0; keyLinks[index][0]==-1 && index<frameCount; index++);
		
		currentVertices = Buffers.copy(keyVertices[index]);
		currentNormals = Buffers.copy(currentVertices);
		
		// The last frame is forced to be a key, using the first key's vertices and normals, so
		// forward searches always find a key.
		if (keyLinks[frameCount][0]==-1)
		{
			setKey((byte)frameCount, currentVertices, keyNormals[index]);
		}
		
		// Each unset frame searches backward and forward for the nearest frame that links to
		// itself. A side with no key stays -1.
		for (index=0; index<frameCount+1; index++)
		{
			if (keyLinks[index][0]==-1)
			{
				int keyIndex = index;
				boolean linkFound = true;
				
				while (keyLinks[keyIndex][0]!=keyIndex && linkFound)
				{
					keyIndex--;
					
					if (keyIndex<0)
					{
						keyIndex = 0;
						linkFound = false;
					}
				}
				
				if (linkFound)
				{
					keyLinks[index][0] = (byte)keyIndex;
				}
				
				keyIndex = index;
				linkFound = true;
				
				while (keyLinks[keyIndex][0]!=keyIndex && linkFound)
				{
					keyIndex++;
					
					if (keyIndex>=frameCount+1)
					{
						keyIndex = frameCount;
						linkFound = false;
					}
				}
				
				if (linkFound)
				{
					keyLinks[index][1] = (byte)keyIndex;
				}
			}
		}
		
		// Frame 0 is given frame 1 as its previous key.
		keyLinks[0][0] = 1;
	}
	
	
	
	public void setKey(byte keyFrame, FloatBuffer vertices, FloatBuffer normals)
	{
		keyLinks[keyFrame][0] = keyFrame;
		keyLinks[keyFrame][1] = keyFrame;
		keyVertices[keyFrame] = Buffers.copy(vertices);
		keyNormals[keyFrame] = Buffers.copy(normals);
	}
	
	
	
	protected void setScale(float x, float y, float z)
	{
		scale.x = x;
		scale.y = y;
		scale.z = z;
		
		applyScaleAll();
	}
	
	
	
	public void setTag(int tagId)
	{
		tag = tagId;
	}
	
	
	
	public void setTexCoords(FloatBuffer buffer)
	{
		texCoords = Buffers.copy(buffer);
	}
	
	
	
	public void interpolate(FloatBuffer mainVertices, FloatBuffer mainNormals)
	{
		int index;
		byte keyA;
		int keyB;
		float t;

		synchronized (this)
		{
			
			// On a key frame, frameIndex advances by one, wrapping from past frameCount back to 1,
			// and the next key is read from the new frame. In the wrap case t is time minus keyA,
			// with no division.
			if (keyLinks[frameIndex][0]==frameIndex)
			{
				keyA = keyLinks[frameIndex][0];
				frameIndex++;
				
				if (frameIndex>frameCount)
				{
					frameIndex = 1;
					keyA = keyA<1 ? 1 : keyA;
					keyB = keyLinks[frameIndex][1];
					keyB = keyB>frameCount ? frameCount : keyB;
					keyB = keyB<1 ? 1 : keyB;
					t = time - keyA;
				}
				else
				{
					keyA = keyA<1 ? 1 : keyA;
					keyB = keyLinks[frameIndex][1];
					keyB = keyB>frameCount ? frameCount : keyB;
					keyB = keyB<1 ? 1 : keyB;
					t = (time - keyA)/(keyB - keyA);
				}
			}
			else
			{
				// Between keys, for example keys 1 and 11 with time 6.0, t is 0.5 and each vertex
				// lands halfway. Both keys are first clamped into 1 to frameCount.
				keyA = keyLinks[frameIndex][0];
				keyB = keyLinks[frameIndex][1];
				keyA = keyA<1 ? 1 : keyA;
				keyB = keyB>frameCount ? frameCount : keyB;
				keyB = keyB<1 ? 1 : keyB;
				t = (time - keyA)/(keyB - keyA);
			}
			
			
			// The buffer sizes are taken from the key linked to the current frame
			byte currentKey = keyLinks[frameIndex][0];
			
			index = keyVertices[currentKey].limit();
			
			for (int p=0; p<index; p++)
			{
				mainVertices.put(p, keyVertices[keyA].get(p) + ((keyVertices[keyB].get(p) - keyVertices[keyA].get(p))*t) );
			}
			
			index = keyNormals[currentKey].limit();
			
			int p = 0;
			
			// Normals are blended one triple at a time and renormalised, because a linear blend of
			// two unit vectors can be shorter than unit length.
			while (p<index)
			{
				tmpVector.x = keyNormals[keyA].get(p) + ((keyNormals[keyB].get(p) - keyNormals[keyA].get(p))*t);
				tmpVector.y = keyNormals[keyA].get(p+1) + ((keyNormals[keyB].get(p+1) - keyNormals[keyA].get(p+1))*t);
				tmpVector.z = keyNormals[keyA].get(p+2) + ((keyNormals[keyB].get(p+2) - keyNormals[keyA].get(p+2))*t);
				tmpVector.normalize();
				
				mainNormals.put(p, tmpVector.x);
				mainNormals.put(p+1, tmpVector.y);
				mainNormals.put(p+2, tmpVector.z);
				
				p += 3;
			}
		
		}
	}
	
	
	
	public void setIndices(ShortBuffer buffer)
	{
		indexBuffer = Buffers.copy(buffer);
	}
	
	
	
	public byte frameIndexFor(long duration, long now)
	{
		if (duration<=0)
		{
			duration = 1;
		}

		// Same formula as frameFor, but time and frameIndex are left untouched.
		byte result = (byte)(((float)(now % duration)*frameCount/duration)+1);
				
		if (result<=0)
		{
			result = 1;
		}
		
		if (result>frameCount)
		{
			result = (byte)frameCount;
		}
		
		return result;
	}
	

	
	public FloatBuffer getTexCoords()
	{
		return texCoords;
	}
	
	
	
	public synchronized void setFrame(int index)
	{
		if (index>=0 && index <= frameCount)
		{
			frameIndex = (byte)index;
		}
		
	}
	
	
	
	public ShortBuffer getIndices()
	{
		return indexBuffer;
	}
	
	
	
	public int getTextureId()
	{
		return tag;
	}
	
	
	
	public FloatBuffer getCurrentVertices()
	{
		return currentVertices;
	}
	
	
	
	public FloatBuffer getCurrentNormals()
	{
		// Returns the stored normals of the current frame's previous key, not the blended ones.
		return keyNormals[keyLinks[frameIndex][0]];
	}
	
	
	
	protected void applyScaleAll()
	{
		for (int index=0; index<keyVertices.length; index++)
		{
			applyScale(keyVertices[index]);
		}
		
		applyScale(currentVertices);
	}
	
	
}
