/*
 * Packs nine int fields into a fixed 36-byte record and back, four bytes per field in declaration
 * order, using BluetoothManager's intToBytes and bytesToInt, so each value round-trips when its
 * magnitude fits in 24 bits. decode reads one record from the start of an array, decodeAt reads
 * the record at a given index in an array of packed records, and encode does the reverse.
 */
package com.quaratra.game.pacmani;

public class PlayerState {
	public int first;
	public int second;
	public int third;
	public int fourth;
	public int fifth;
	public int sixth;
	public int seventh;
	public int eighth;
	public int ninth;
	
	/**
	 * encode returns this same array on every call, so a caller that keeps the result sees it
	 * change on the next encode.
	 */
	private byte[] encodeBuffer = new byte[36];
	private byte[] intBuffer = new byte[4];
	private byte[] recordBuffer = new byte[36];
	
	/**
	 * Copies count bytes from source, starting at iniStart, into dest starting at 0; source must
	 * hold iniStart+count bytes.
	 */
	private void copyBytes(byte[] source, int iniStart, byte[] dest, int count) {
		for (int i=0;i<count;i++) {
			dest[i] = source[i+iniStart];
		}
	}
	
	private static void copyInto(byte[] source, byte[] dest, int start) {
		for (int i2=0; i2<source.length; i2++) {
			dest[i2+start] = source[i2];
		}
	}
	
	public void decode(byte[] input) {
		copyBytes(input, 0, intBuffer, 4);
		first = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 4, intBuffer, 4);
		second = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 8, intBuffer, 4);
		third = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 12, intBuffer, 4);
		fourth = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 16, intBuffer, 4);
		fifth = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 20, intBuffer, 4);
		sixth = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 24, intBuffer, 4);
		seventh = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 28, intBuffer, 4);	
		eighth = BluetoothManager.bytesToInt(intBuffer);
		copyBytes(input, 32, intBuffer, 4);
		ninth = BluetoothManager.bytesToInt(intBuffer);
	}
	
	/**
	 * Record index n starts at byte n*36; e.g. index 2 reads bytes 72..107.
	 */
	public void decodeAt(byte[] input, int index) {
		copyBytes(input, (index*36), recordBuffer, 36);
		decode(recordBuffer);
	}
	
	public byte[] encode() {
		byte[] myBuffer = encodeBuffer; // not thread-safe!
		copyInto(BluetoothManager.intToBytes(first),myBuffer,0);
		copyInto(BluetoothManager.intToBytes(second),myBuffer,4);
		copyInto(BluetoothManager.intToBytes(third),myBuffer,8);
		copyInto(BluetoothManager.intToBytes(fourth),myBuffer,12);
		copyInto(BluetoothManager.intToBytes(fifth),myBuffer,16);
		copyInto(BluetoothManager.intToBytes(sixth),myBuffer,20);
		copyInto(BluetoothManager.intToBytes(seventh),myBuffer,24);
		copyInto(BluetoothManager.intToBytes(eighth),myBuffer,28);
		copyInto(BluetoothManager.intToBytes(ninth),myBuffer,32);
		return myBuffer;
	}
}
