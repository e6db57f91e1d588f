/*
 * Checks SMBLMessage framing at the byte level. The tests cover stream parsing across two receive
 * calls with leading junk, and the rejection of corrupted or shortened packets.
 */
package com.welsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SMBLMessageTest {

	@Test
	public void streamFramesAreSplitJoinedAndResynchronised() {
		SMBLMessage ack = SMBLMessage.createMessage(0x10000001, null, 0, 0);
		SMBLMessage data = SMBLMessage.createMessage(0x15A00010, new byte[] {9, 1, 2, 3}, 1, 3);
		byte[] stream = new byte[2 + ack.length() + data.length()];
		// Two junk bytes come before the first frame, so the parser must resynchronise.
		stream[0] = 0x55;
		stream[1] = 0x66;
		System.arraycopy(ack.getByteArray(), 0, stream, 2, ack.length());
		System.arraycopy(data.getByteArray(), 0, stream, 2 + ack.length(), data.length());

		// The cut falls five bytes into the data frame. The second call gets only the remainder,
		// so those five bytes must be kept between calls.
		int cut = 2 + ack.length() + 5;
		SMBLMessage[] first = SMBLMessage.createFromRecvBuffer(stream, cut);
		byte[] rest = Arrays.copyOfRange(stream, cut, stream.length);
		SMBLMessage[] second = SMBLMessage.createFromRecvBuffer(rest, rest.length);

		assertEquals(1, first.length);
		assertEquals(0x10000001, first[0].getCommand());
		assertEquals(1, second.length);
		assertEquals(0x15A00010, second[0].getCommand());
		// Byte 14 is the third payload byte; the payload is 1, 2, 3, copied from source offset 1.
		assertEquals(3, second[0].getBuffer().get(14));
	}

	@Test
	public void parsePacketRejectsBadChecksumAndShortFrames() {
		SMBLMessage msg = SMBLMessage.createMessage(0x10000006, new byte[] {1, 2, 3, 4}, 0, 4);
		assertNotNull(SMBLMessage.parsePacket(msg.getByteArray(), msg.length()));

		byte[] corrupt = msg.getByteArray().clone();
		// Flipping a payload bit breaks the checksum.
		corrupt[13] ^= 0x01;
		assertNull(SMBLMessage.parsePacket(corrupt, corrupt.length));
		assertNull(SMBLMessage.parsePacket(msg.getByteArray(), msg.length() - 1));
	}
}
