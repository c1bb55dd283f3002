package jeus.store.journal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import jeus.store.InvalidRidException;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;

/**
 * Stand-in for the JEUS server's journal store (jeus.store.journal.JournalStore): a small file journal.
 * Each connection keeps its records under BASEDIR/NAME, one file a record (RID.rec), written in full and
 * forced to disk before it is renamed into place (a RID.tmp left by a crash is discarded when the journal
 * opens); delete removes the file. {@link #start()} hands every
 * record still stored to the connections' recovery listeners, in insertion order.
 */
public class JournalStore {
	private static final String SUFFIX = ".rec";

	/** a record being written, renamed to RID.rec once it is forced to disk */
	private static final String TEMP_SUFFIX = ".tmp";

	private final File baseDir;

	private final List<Connection> connections = new ArrayList<>();

	public JournalStore(JournalStoreConfig config) {
		baseDir = new File(config.getBaseDir());
	}

	public synchronized StoreConnection createConnection(String name) throws StoreException {
		Connection connection = new Connection(new File(baseDir, name).toPath());
		connections.add(connection);
		return connection;
	}

	public synchronized void start() throws StoreException {
		for (Connection connection : connections) {
			connection.recover();
		}
	}

	public synchronized void close() throws StoreException {
		for (Connection connection : connections) {
			connection.close();
		}
	}

	private static class Connection implements StoreConnection {
		private final Path dir;

		private final AtomicLong lastRid = new AtomicLong();

		private final List<StoreRecoveryListener> listeners = new ArrayList<>();

		private volatile boolean closed;

		Connection(Path dir) throws StoreException {
			this.dir = dir;
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				throw new StoreException("cannot create journal " + dir, e);
			}
			for (File partial : dir.toFile().listFiles((folder, name) -> name.endsWith(TEMP_SUFFIX))) {
				partial.delete(); // a record whose write a crash cut short: never stored, its insert did not return
			}
			long[] rids = storedRids();
			if (rids.length > 0) {
				lastRid.set(rids[rids.length - 1]);
			}
		}

		private long[] storedRids() {
			String[] names = dir.toFile().list((folder, name) -> name.matches("\\d+\\" + SUFFIX));
			long[] rids = new long[names == null ? 0 : names.length];
			for (int i = 0; i < rids.length; i++) {
				rids[i] = Long.parseLong(names[i].substring(0, names[i].length() - SUFFIX.length()));
			}
			Arrays.sort(rids);
			return rids;
		}

		private Path file(StoreRid rid) {
			return dir.resolve(rid.getId() + SUFFIX);
		}

		private void checkOpen() throws StoreException {
			if (closed) {
				throw new StoreException("journal " + dir + " is closed", null);
			}
		}

		@Override
		public StoreRid insert(ByteBuffer[] data) throws StoreException {
			checkOpen();
			StoreRid rid = new StoreRid(lastRid.incrementAndGet());
			Path temp = dir.resolve(rid.getId() + TEMP_SUFFIX);
			try {
				try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
					for (ByteBuffer buffer : data) {
						while (buffer.hasRemaining()) {
							channel.write(buffer);
						}
					}
					channel.force(true);
				}
				Files.move(temp, file(rid), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				throw new StoreException("cannot write journal record " + rid, e);
			}
			return rid;
		}

		@Override
		public void delete(StoreRid rid) throws StoreException {
			checkOpen();
			try {
				Files.delete(file(rid));
			} catch (NoSuchFileException e) {
				throw new InvalidRidException(rid, e);
			} catch (IOException e) {
				throw new StoreException("cannot delete journal record " + rid, e);
			}
		}

		@Override
		public synchronized void registerRecoveryListener(StoreRecoveryListener listener) {
			listeners.add(listener);
		}

		synchronized void recover() throws StoreException {
			checkOpen();
			for (long id : storedRids()) {
				StoreRid rid = new StoreRid(id);
				ByteBuffer record;
				try {
					record = ByteBuffer.wrap(Files.readAllBytes(file(rid)));
				} catch (IOException e) {
					throw new StoreException("cannot read journal record " + rid, e);
				}
				for (StoreRecoveryListener listener : listeners) {
					listener.recovered(rid, record.duplicate());
				}
			}
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
