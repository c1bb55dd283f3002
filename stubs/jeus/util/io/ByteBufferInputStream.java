package jeus.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the JEUS server's jeus.util.io.ByteBufferInputStream: reads the remaining bytes of a buffer.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) {
		if (length == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		length = Math.min(length, buffer.remaining());
		buffer.get(bytes, offset, length);
		return length;
	}
}
