package jeus.store.journal;

/**
 * Stand-in for the JEUS server's jeus.store.journal.JournalStoreConfig: the folder the journal lies in.
 */
public class JournalStoreConfig {
	private final String baseDir;

	public JournalStoreConfig(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseDir() {
		return baseDir;
	}
}
