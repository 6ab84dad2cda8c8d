/*
 * Checks the message encoding without a radio. PlayerState's 36-byte record of nine four-byte ints
 * must round-trip. For each in-game MoveState kind, Game.buildMessage followed by the private
 * handleMoveMessage, reached by reflection, must give back the kind and the fields that kind
 * carries.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wire rules the links rest on: the 36-byte record and the in-game message kinds. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTestBase {

	@Test
	public void recordSurvivesEncodeAndDecodeWithNegativeValues() {
		// a negative int travels as FF and its 24-bit magnitude, big-endian
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, 1 }, BluetoothManager.intToBytes(-1));
		// -16777215 is -(2^24 - 1), the largest magnitude 24 bits can hold.
		assertEquals(-16777215, BluetoothManager.bytesToInt(BluetoothManager.intToBytes(-16777215)));

		PlayerState sent = new PlayerState();
		int[] values = { -1, 0, -16777215, 16777215, Integer.MAX_VALUE, -350, 725, -9999, 1 };
		sent.first = values[0];
		sent.second = values[1];
		sent.third = values[2];
		sent.fourth = values[3];
		sent.fifth = values[4];
		sent.sixth = values[5];
		sent.seventh = values[6];
		sent.eighth = values[7];
		sent.ninth = values[8];
		byte[] record = sent.encode();
		assertEquals(36, record.length);
		// Bytes 20 to 23 hold the sixth value, -350: FF, then 350 as 0x00015E.
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 1, 0x5E }, Arrays.copyOfRange(record, 20, 24));

		// as the second record of a read
		byte[] packet = new byte[72];
		// Placed at byte 36, where decodeAt with index 1 starts reading.
		System.arraycopy(record, 0, packet, 36, 36);
		PlayerState got = new PlayerState();
		got.decodeAt(packet, 1);
		int[] decoded = { got.first, got.second, got.third, got.fourth, got.fifth, got.sixth, got.seventh, got.eighth, got.ninth };
		assertArrayEquals(values, decoded);
	}

	@Test
	public void buildMessageAndHandleMoveMessageAreInversesForInGameKinds() throws Exception {
		startApp();
		Method handle = Game.class.getDeclaredMethod("handleMoveMessage", PlayerState.class);
		handle.setAccessible(true);
		// MoveState kind -> message code: turn, caught, round over, teleport, flees, lives, eatenMark, dropped item
		int[] codes = { 1, 2, 14, 6, 7, 13, 15, 16 };
		for (int kind = 0; kind < codes.length; kind++) {
			MoveState sent = new MoveState();
			sent.kind = kind;
			sent.actorId = 12;
			sent.direction = -1;
			sent.offsetX = -0.75F;
			sent.offsetY = 12.5F;
			sent.counter = 9876;
			PlayerState message = game.buildMessage(sent);
			assertEquals(codes[kind], message.first);
			assertEquals(10, message.fifth);

			PlayerState received = new PlayerState();
			// Decoded from a copy, so the received state shares no array with the sent record.
			received.decodeAt(message.encode().clone(), 0);
			handle.invoke(game, received);

			MoveState got;
			// The newest command is the one handleMoveMessage just queued; it is taken while
			// holding the gameState lock.
			synchronized (game.gameState) {
				got = game.gameState.queuedCommands.remove(game.gameState.queuedCommands.size() - 1);
			}
			String k = "kind " + kind;
			assertEquals(k, kind, got.kind);
			assertEquals(k, 12, got.actorId);
			assertEquals(k, -1, got.direction);
			// Only kinds 0, 1, 3, 4 and 7 carry the offsets, and only kind 0 carries the counter;
			// the other kinds decode them as 0.
			boolean placed = kind == 0 || kind == 1 || kind == 3 || kind == 4 || kind == 7;
			assertEquals(k, placed ? -0.75F : 0F, got.offsetX, 0F);
			assertEquals(k, placed ? 12.5F : 0F, got.offsetY, 0F);
			assertEquals(k, kind == 0 ? 9876 : 0, got.counter);
		}
	}
}
