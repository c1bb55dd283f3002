package jeus.bridge.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import jeus.bridge.store.StoreReference;
import jeus.util.io.ByteBufferInputStream;
import jeus.util.io.ByteBufferOutputStream;

/**
 * Intermediate bridge message includes bridge processor name that translate JMS
 * message from one to other.
 */
public class IntermediateMessage {
	/**
	 * Starting size of the output buffer used by getContentForStore.
	 */
	protected static final int DEFAULT_BUFFER_CAPACITY = 128;

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is String type.
	 */
	public static final byte TEXT_MAGIC = 0x01; // 0000 0001

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is Map type.
	 */
	public static final byte MAP_MAGIC = 0x02; // 0000 0010

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is byte array type.
	 */
	public static final byte BYTES_MAGIC = 0x03; // 0000 0011

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is List type.
	 */
	public static final byte STREAM_MAGIC = 0x04; // 0000 0100

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is Serializable type.
	 */
	public static final byte OBJECT_MAGIC = 0x05; // 0000 0101

	/**
	 * Magic number of intermediate message type.
	 * messageContent field is null.
	 */
	public static final byte EMPTY_MAGIC = 0x06; // 0000 0110

	/**
	 * Message property.
	 */
	private IntermediateMessageProperties messageProperties;

	/**
	 * Message content.
	 */
	private Object messageContent;

	/**
	 * Message type.
	 */
	private byte type;

	/**
	 * Bridge processor name.
	 */
	private String processorName;

	/**
	 * Journal store message identifier.
	 */
	protected StoreReference storeRef;

	/**
	 * Creates intermediate message with message related information.
	 *
	 * @param messageProperties message property
	 * @param messageContent actual message content (payload)
	 * @param type message type
	 */
	public IntermediateMessage(IntermediateMessageProperties messageProperties, Object messageContent, byte type) {
		// The processor name stays null here. Call setProcessorName before getContentForStore,
		// because writeUTF rejects null.
		this.messageProperties = messageProperties;
		this.messageContent = messageContent;
		this.type = type;
	}

	// for journal store
	public IntermediateMessage(StoreReference storeRef, ByteBuffer buffer) {
		this.storeRef = storeRef;
		try {
			ByteBufferInputStream bbis = new ByteBufferInputStream(buffer);
			ObjectInputStream ois = new ObjectInputStream(bbis);
			// Fields are read in the same order getContentForStore writes them: type, processor
			// name, content, properties. Changing only one side makes existing journal records
			// unreadable.
			type = ois.readByte();
			processorName = ois.readUTF();
			messageContent = ois.readObject();
			// The type byte is not checked against the class of the content read back.
			messageProperties = (IntermediateMessageProperties) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Wrapped so that JournalIntermediateMessageStore.recovered can log and skip a bad
			// record instead of failing recovery.
			throw new IllegalArgumentException("unreadable journal record " + storeRef, e);
		}
	}

	/**
	 * Sets bridge processor name.
	 *
	 * @param processorName bridge processor name
	 */
	public void setProcessorName(String processorName) {
		this.processorName = processorName;
	}

	/**
	 * Gets bridge processor name.
	 *
	 * @return bridge processor name
	 */
	public String getProcessorName() {
		return processorName;
	}

	/**
	 * Gets the type as one of TEXT_MAGIC, MAP_MAGIC and so on.
	 *
	 * @return type one of TEXT_MAGIC, MAP_MAGIC and so on.
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Gets the message property.
	 *
	 * @return the message property
	 */
	public IntermediateMessageProperties getMessageProperties() {
		return messageProperties;
	}

	/**
	 * Gets the actual message content.
	 *
	 * @return the actual message content
	 */
	public Object getMessageContent() {
		return messageContent;
	}

	// for journal support
	/**
	 * Gets the journal store reference.
	 *
	 * @return the journal store reference
	 */
	public StoreReference getStoreReference() {
		return storeRef;
	}

	/**
	 * Sets journal store reference.
	 * Generally it is assigned by journal store.
	 *
	 * @param storeRef the journal store reference
	 */
	public void setStoreReference(StoreReference storeRef) {
		this.storeRef = storeRef;
	}

	/**
	 * Serializes this message for insertion into the journal store.
	 *
	 * @return buffer to store in journal store
	 * @throws IOException serialize fails
	 */
	public ByteBuffer getContentForStore() throws IOException {
		ByteBufferOutputStream bbos = new ByteBufferOutputStream(DEFAULT_BUFFER_CAPACITY);
		ObjectOutputStream oos = new ObjectOutputStream(bbos);
		// writeUTF limits the processor name to 65535 encoded bytes. A null content, as with
		// EMPTY_MAGIC, is written and read back as null.
		oos.writeByte(type);
		oos.writeUTF(processorName);
		oos.writeObject(messageContent);
		oos.writeObject(messageProperties);
		ByteBuffer buffer = bbos.getByteBuffer();
		// flip turns the written bytes into the readable region, so the store receives exactly the
		// serialized record.
		buffer.flip();
		return buffer;
	}

}
