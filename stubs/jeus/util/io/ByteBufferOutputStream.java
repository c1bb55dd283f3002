package jeus.util.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the JEUS server's jeus.util.io.ByteBufferOutputStream: writes into a buffer that grows
 * past its first capacity. {@link #getByteBuffer()} returns it with its position at the end of what was
 * written (the caller flips it).
 */
public class ByteBufferOutputStream extends OutputStream {
	private ByteBuffer buffer;

	public ByteBufferOutputStream(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
	}

	@Override
	public void write(int b) {
		ensureRemaining(1);
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		ensureRemaining(length);
		buffer.put(bytes, offset, length);
	}

	private void ensureRemaining(int length) {
		if (buffer.remaining() < length) {
			ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length));
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}
}
