/*
 * Checks that WebInput never reads past the byte limit set by setRemainder, for both line reads
 * and buffered reads.
 */
package uk.ac.ralvinex.httpd;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class WebInputTest {
	@Test
	public void readLineKeepsTheLineEndAndStopsAtTheLimit() throws Exception {
		WebInput in = new WebInput(new ByteArrayInputStream("ab\r\ncd\r\nmore".getBytes()));
		in.setRemainder(5);
		byte[] b = new byte[10];
		assertEquals(4, in.readLine(b, 0, 10));
		assertEquals("ab\r\n", new String(b, 0, 4));
		// A limit of 5 leaves only "c" after "ab\r\n", so 1 byte is returned, then -1.
		assertEquals(1, in.readLine(b, 0, 10));
		assertEquals(-1, in.readLine(b, 0, 10));
	}

	@Test
	public void bufferedReadsStopAtTheLimit() throws Exception {
		WebInput in = new WebInput(new ByteArrayInputStream("abcdefgh".getBytes()));
		in.setRemainder(5);
		byte[] b = new byte[10];
		assertEquals(3, in.read(b, 0, 3));
		// Only 2 of the 5 allowed bytes remain, although b holds 10.
		assertEquals(2, in.read(b));
		assertEquals(-1, in.read(b, 0, 10));
	}
}
