/*
 * Checks, apart from any screen, the rules the app's jobs rest on: DateUtil's parsing and
 * formatting of date texts, the two G.711 codecs, and the day a record segment falls on. Each test
 * calls the code directly and compares with values built here, with no waiting and no Host.
 */
package com.tutk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g711.G711Decoder;
import com.lordetra.RecordDataExistTimeSegment;
import com.tutk.bll.G711;
import com.tutk.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The rules that the jobs rest on: date texts, G.711 audio and a record segment's day. */
public class RulesTest {
	@Test
	public void datesParseWithoutLeadingZerosAndNeverThrow() {
		// The calendar uses the default time zone, as DateUtil's parse and format are expected to,
		// so both sides of each comparison are in the same zone.
		long expected = new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 8, 9).getTimeInMillis();
		assertEquals(expected, DateUtil.getString("2024-3-5 7:8:9", "yyyy-MM-dd HH:mm:ss"));
		assertEquals(expected, DateUtil.getString("2024-03-05 07:08:09", "yyyy-MM-dd HH:mm:ss"));
		// Unparsable text and null both give 0 instead of an exception.
		assertEquals(0, DateUtil.getString("not a date", "yyyy-MM-dd HH:mm:ss"));
		assertEquals(0, DateUtil.getString((String) null, "yyyy-MM-dd"));
		assertEquals("2024-03-05 07:08:09", DateUtil.getString(expected, "yyyy-MM-dd HH:mm:ss"));
		assertEquals("20240305070809", DateUtil.getString(new java.util.Date(expected), "yyyyMMddHHmmss"));
	}

	@Test
	public void g711CodesBothWays() {
		// 160 samples of a sine wave with amplitude 12000, stored as 16-bit little-endian PCM (low
		// byte first), so 320 bytes.
		byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++) {
			short sample = (short) (Math.sin(i / 5.0) * 12000);
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		byte[] ulaw = new byte[160];
		// μ-law packs each 2-byte sample into 1 byte, so 320 bytes in give 160 out, and decoding
		// gives 320 back.
		assertEquals(160, G711.encode_ulaw(pcm, 0, 320, ulaw));
		byte[] back = new byte[320];
		assertEquals(320, G711.decode_ulaw(ulaw, 0, 160, back));
		for (int i = 0; i < 160; i++) {
			int before = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			int after = (short) ((back[2 * i] & 0xFF) | (back[2 * i + 1] << 8));
			// μ-law loses precision as the level grows, so the allowed error scales: for a sample
			// of 12000 it is 12000 / 16 = 750, and near zero it is at least 8.
			assertTrue("sample " + i, Math.abs(before - after) <= Math.max(8, Math.abs(before) / 16));
		}

		byte[] alaw = {(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A};
		byte[] out = new byte[8];
		// Four A-law bytes decode to four samples of two bytes each, and the exact output bytes
		// are fixed.
		assertEquals(8, G711Decoder.VoiceDecode(alaw, out, 4));
		assertArrayEquals(new byte[] {8, 0, -8, -1, 0, 126, 0, -126}, out);
	}

	@Test
	public void aSegmentsDayStartsAtLocalMidnight() {
		// 23:59:30 plus 60 s runs past midnight, but the segment's day is still that of its start,
		// March 5 at 00:00 local time.
		long start = new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 59, 30).getTimeInMillis();
		RecordDataExistTimeSegment segment = new RecordDataExistTimeSegment(start, start + 60_000);
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis(), segment.getLoopZeroDateInMilliseconds());
	}
}
