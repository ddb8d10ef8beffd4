/*
 * Carries a protobuf message with five repeated fields and many optional scalars, computes its
 * encoded size and writes it to a CodedOutputStream. Parsing goes the other way through
 * SnapshotBuilder: parseFrom feeds the bytes to a new builder, and buildParsed turns sections or
 * notes that lack their required text into InvalidProtocolBufferException. getSerializedSize
 * caches both the total and the packed length of field 4, and writeTo relies on that cache, so the
 * fields must not change once the size has been read. SnapshotBuilder fills the package-private
 * fields and hands each instance out with its written lists made unmodifiable.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The collector's inventory record, built through SnapshotBuilder. Repeated fields 1 (attachments),
 * 2 (sections), 3 (notes), 4 (tags, written packed) and 5 (keywords); optional scalars 6 to 12,
 * 16, 17, 23, 25, 26 and 27.
 */
public final class Snapshot extends GeneratedMessageLite {
    /**
     * Built with no flags set and every list empty, so its serialized size is 0.
     */
    private static final Snapshot DEFAULT_INSTANCE = new Snapshot(true);

    /**
     * Every list starts as the one shared Collections.EMPTY_LIST. SnapshotBuilder tests identity
     * against it before wrapping, and tests isEmpty before its first write, so the starting object
     * must stay that shared list.
     */
    List attachments = Collections.EMPTY_LIST;
    List sections = Collections.EMPTY_LIST;
    List notes = Collections.EMPTY_LIST;
    List tags = Collections.EMPTY_LIST;
    List keywords = Collections.EMPTY_LIST;

    boolean hasNameIndex;
    int nameIndex = 0;
    boolean hasSizeKb;
    int sizeKb = 0;
    boolean hasLabel;
    String label = "";
    boolean hasUpdatedAt;
    long updatedAt = 0L;
    boolean hasSize;
    int size = 0;
    boolean hasDigestIndex;
    int digestIndex = 0;
    boolean hasMDigestIndex;
    int mDigestIndex = 0;
    boolean hasEnabled;
    boolean enabled = false;
    boolean hasVersion;
    int version = 0;
    boolean hasStartTime;
    long startTime = 0L;
    boolean hasEndTime;
    long endTime = 0L;
    boolean hasDeviceId;
    String deviceId = "";
    boolean hasArchived;
    boolean archived = false;

    /**
     * Stays -1 until getSerializedSize first runs; afterwards the cached total is returned
     * unchanged.
     */
    private int memoizedSize = -1;
    /**
     * Byte length of the packed field 4 payload, without its tag or length prefix;
     * getSerializedSize sets it and writeTo reads it.
     */
    private int memoizedTagsSize = -1;

    public static Snapshot getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    Snapshot()
    {
    }
    private Snapshot(boolean flag)
    {
    }
    public static SnapshotBuilder newBuilder()
    {
        return SnapshotBuilder.newBuilder();
    }
    public static Snapshot parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
        // mergeFrom(byte[]) is the library builder method that reads the array through
        // mergeFrom(CodedInputStream, ExtensionRegistryLite); buildParsed then checks required
        // fields. An empty array gives a Snapshot with nothing set.
        return SnapshotBuilder.buildParsed((SnapshotBuilder)newBuilder().mergeFrom(data));
    }

    public final boolean hasNameIndex() { return hasNameIndex; }
    public final int getNameIndex() { return nameIndex; }
    public final boolean hasSizeKb() { return hasSizeKb; }
    public final int getSizeKb() { return sizeKb; }
    public final boolean hasLabel() { return hasLabel; }
    public final String getLabel() { return label; }
    public final boolean hasUpdatedAt() { return hasUpdatedAt; }
    public final long getUpdatedAt() { return updatedAt; }
    public final boolean hasSize() { return hasSize; }
    public final int getSize() { return size; }
    public final boolean hasDigestIndex() { return hasDigestIndex; }
    public final int getDigestIndex() { return digestIndex; }
    public final boolean hasMDigestIndex() { return hasMDigestIndex; }
    public final int getMDigestIndex() { return mDigestIndex; }
    public final boolean hasEnabled() { return hasEnabled; }
    public final boolean isEnabled() { return enabled; }
    public final boolean hasVersion() { return hasVersion; }
    public final int getVersion() { return version; }
    public final boolean hasStartTime() { return hasStartTime; }
    public final long getStartTime() { return startTime; }
    public final boolean hasEndTime() { return hasEndTime; }
    public final long getEndTime() { return endTime; }
    public final boolean hasDeviceId() { return hasDeviceId; }
    public final String getDeviceId() { return deviceId; }
    public final boolean hasArchived() { return hasArchived; }
    public final boolean isArchived() { return archived; }

    public @Override final MessageLite getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }
    public @Override final MessageLite.Builder newBuilderForType()
    {
        return SnapshotBuilder.newBuilder();
    }
    public @Override final MessageLite.Builder toBuilder()
    {
        // The new builder gets this message's set fields and copies of its list entries in fresh
        // lists, so writing to the builder does not touch this message.
        return SnapshotBuilder.newBuilder().mergeReport(this);
    }
    /**
     * Sections and notes each carry a required text; attachments have no required field.
     */
    public @Override final boolean isInitialized()
    {
        // Stops at the first entry that is not initialized. Attachments and scalars are not
        // checked.
        for (Query query : (List<Query>)sections) {
            if (!query.isInitialized())
                return false;
        }
        for (Label note : (List<Label>)notes) {
            if (!note.isInitialized())
                return false;
        }
        return true;
    }
    public @Override final int getSerializedSize()
    {
        int i = memoizedSize;
        if (i != -1) {
            return i;
        }
        i = 0;
        for (Attachment attachment : (List<Attachment>)attachments) {
            // computeMessageSize counts the tag, a length varint and the nested message's own
            // size, so an attachment of 5 bytes costs 7.
            i += CodedOutputStream.computeMessageSize(1, attachment);
        }
        for (Query query : (List<Query>)sections) {
            i += CodedOutputStream.computeMessageSize(2, query);
        }
        for (Label note : (List<Label>)notes) {
            i += CodedOutputStream.computeMessageSize(3, note);
        }
        int j = 0;
        // Payload only: values [1, 300] give j = 3.
        for (Integer tag : (List<Integer>)tags) {
            j += CodedOutputStream.computeInt32SizeNoTag(tag);
        }
        i += j;
        if (!tags.isEmpty()) {
            // One byte for tag 34, then the length varint of j; an empty list adds no tag and no
            // length.
            i++;
            i += CodedOutputStream.computeInt32SizeNoTag(j);
        }
        memoizedTagsSize = j;
        for (String keyword : (List<String>)keywords) {
            // Each keyword is a separate field-5 entry with its own tag, length and UTF-8 bytes;
            // keywords are not packed.
            i += CodedOutputStream.computeStringSize(5, keyword);
        }
        if (hasNameIndex) i += CodedOutputStream.computeInt32Size(6, nameIndex);
        if (hasSizeKb) i += CodedOutputStream.computeInt32Size(7, sizeKb);
        if (hasLabel) i += CodedOutputStream.computeStringSize(8, label);
        if (hasUpdatedAt) i += CodedOutputStream.computeInt64Size(9, updatedAt);
        if (hasSize) i += CodedOutputStream.computeInt32Size(10, size);
        if (hasDigestIndex) i += CodedOutputStream.computeInt32Size(11, digestIndex);
        if (hasMDigestIndex) i += CodedOutputStream.computeInt32Size(12, mDigestIndex);
        // Fields 16 and higher need a two-byte tag (16 × 8 = 128), so this bool costs 3 bytes.
        if (hasEnabled) i += CodedOutputStream.computeBoolSize(16, enabled);
        if (hasVersion) i += CodedOutputStream.computeInt32Size(17, version);
        if (hasStartTime) i += CodedOutputStream.computeInt64Size(23, startTime);
        if (hasEndTime) i += CodedOutputStream.computeInt64Size(25, endTime);
        // Example: deviceId "ab" costs 2 tag bytes, 1 length byte and 2 bytes of text, 5 in all.
        if (hasDeviceId) i += CodedOutputStream.computeStringSize(26, deviceId);
        if (hasArchived) i += CodedOutputStream.computeBoolSize(27, archived);
        memoizedSize = i;
        return i;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        // Fills memoizedTagsSize, the packed length prefix of field 4.
        getSerializedSize();
        // Fields are written in ascending number, the same order in which their sizes are summed.
        for (Attachment attachment : (List<Attachment>)attachments) {
            codedoutputstream.writeMessage(1, attachment);
        }
        for (Query query : (List<Query>)sections) {
            codedoutputstream.writeMessage(2, query);
        }
        for (Label note : (List<Label>)notes) {
            codedoutputstream.writeMessage(3, note);
        }
        if (tags.size() > 0) {
            // 34 is 4 × 8 + 2: field 4, length-delimited.
            codedoutputstream.writeRawVarint32(34);
            codedoutputstream.writeRawVarint32(memoizedTagsSize);
        }
        for (Integer tag : (List<Integer>)tags) {
            // When tags is empty this loop writes nothing, which matches the skipped tag and
            // length.
            codedoutputstream.writeInt32NoTag(tag);
        }
        for (String keyword : (List<String>)keywords) {
            codedoutputstream.writeString(5, keyword);
        }
        if (hasNameIndex) codedoutputstream.writeInt32(6, nameIndex);
        if (hasSizeKb) codedoutputstream.writeInt32(7, sizeKb);
        if (hasLabel) codedoutputstream.writeString(8, label);
        if (hasUpdatedAt) codedoutputstream.writeInt64(9, updatedAt);
        if (hasSize) codedoutputstream.writeInt32(10, size);
        if (hasDigestIndex) codedoutputstream.writeInt32(11, digestIndex);
        if (hasMDigestIndex) codedoutputstream.writeInt32(12, mDigestIndex);
        if (hasEnabled) codedoutputstream.writeBool(16, enabled);
        if (hasVersion) codedoutputstream.writeInt32(17, version);
        if (hasStartTime) codedoutputstream.writeInt64(23, startTime);
        if (hasEndTime) codedoutputstream.writeInt64(25, endTime);
        if (hasDeviceId) codedoutputstream.writeString(26, deviceId);
        if (hasArchived) codedoutputstream.writeBool(27, archived);
    }
    static  {
        // Runs after DEFAULT_INSTANCE is assigned, because static initializers run in source
        // order.
        ProtoInit.init();
    }
}
