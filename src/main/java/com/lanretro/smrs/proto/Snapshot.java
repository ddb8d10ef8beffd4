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
    private static final Snapshot DEFAULT_INSTANCE = new Snapshot(true);

    List attachments = Collections.EMPTY_LIST;
    List sections = Collections.EMPTY_LIST;
    List notes = Collections.EMPTY_LIST;
    List tags = Collections.EMPTY_LIST;
    List keywords = Collections.EMPTY_LIST;

    boolean hasVersion;
    int version = 0;
    boolean hasRevision;
    int revision = 0;
    boolean hasLabel;
    String label = "";
    boolean hasUpdatedAt;
    long updatedAt = 0L;
    boolean hasSize;
    int size = 0;
    boolean hasLimit;
    int limit = 0;
    boolean hasOffset;
    int offset = 0;
    boolean hasVerbose;
    boolean verbose = false;
    boolean hasRank;
    int rank = 0;
    boolean hasStartTime;
    long startTime = 0L;
    boolean hasEndTime;
    long endTime = 0L;
    boolean hasDescription;
    String description = "";
    boolean hasArchived;
    boolean archived = false;

    private int memoizedSize = -1;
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
        return SnapshotBuilder.buildParsed((SnapshotBuilder)newBuilder().mergeFrom(data));
    }

    public final boolean hasVersion() { return hasVersion; }
    public final int getVersion() { return version; }
    public final boolean hasRevision() { return hasRevision; }
    public final int getRevision() { return revision; }
    public final boolean hasLabel() { return hasLabel; }
    public final String getLabel() { return label; }
    public final boolean hasUpdatedAt() { return hasUpdatedAt; }
    public final long getUpdatedAt() { return updatedAt; }
    public final boolean hasSize() { return hasSize; }
    public final int getSize() { return size; }
    public final boolean hasLimit() { return hasLimit; }
    public final int getLimit() { return limit; }
    public final boolean hasOffset() { return hasOffset; }
    public final int getOffset() { return offset; }
    public final boolean hasVerbose() { return hasVerbose; }
    public final boolean isVerbose() { return verbose; }
    public final boolean hasRank() { return hasRank; }
    public final int getRank() { return rank; }
    public final boolean hasStartTime() { return hasStartTime; }
    public final long getStartTime() { return startTime; }
    public final boolean hasEndTime() { return hasEndTime; }
    public final long getEndTime() { return endTime; }
    public final boolean hasDescription() { return hasDescription; }
    public final String getDescription() { return description; }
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
        return SnapshotBuilder.newBuilder().mergeReport(this);
    }
    /**
     * Sections and notes each carry a required text; attachments have no required field.
     */
    public @Override final boolean isInitialized()
    {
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
            i += CodedOutputStream.computeMessageSize(1, attachment);
        }
        for (Query query : (List<Query>)sections) {
            i += CodedOutputStream.computeMessageSize(2, query);
        }
        for (Label note : (List<Label>)notes) {
            i += CodedOutputStream.computeMessageSize(3, note);
        }
        int j = 0;
        for (Integer tag : (List<Integer>)tags) {
            j += CodedOutputStream.computeInt32SizeNoTag(tag);
        }
        i += j;
        if (!tags.isEmpty()) {
            i++;
            i += CodedOutputStream.computeInt32SizeNoTag(j);
        }
        memoizedTagsSize = j;
        for (String keyword : (List<String>)keywords) {
            i += CodedOutputStream.computeStringSize(5, keyword);
        }
        if (hasVersion) i += CodedOutputStream.computeInt32Size(6, version);
        if (hasRevision) i += CodedOutputStream.computeInt32Size(7, revision);
        if (hasLabel) i += CodedOutputStream.computeStringSize(8, label);
        if (hasUpdatedAt) i += CodedOutputStream.computeInt64Size(9, updatedAt);
        if (hasSize) i += CodedOutputStream.computeInt32Size(10, size);
        if (hasLimit) i += CodedOutputStream.computeInt32Size(11, limit);
        if (hasOffset) i += CodedOutputStream.computeInt32Size(12, offset);
        if (hasVerbose) i += CodedOutputStream.computeBoolSize(16, verbose);
        if (hasRank) i += CodedOutputStream.computeInt32Size(17, rank);
        if (hasStartTime) i += CodedOutputStream.computeInt64Size(23, startTime);
        if (hasEndTime) i += CodedOutputStream.computeInt64Size(25, endTime);
        if (hasDescription) i += CodedOutputStream.computeStringSize(26, description);
        if (hasArchived) i += CodedOutputStream.computeBoolSize(27, archived);
        memoizedSize = i;
        return i;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        // Fills memoizedTagsSize, the packed length prefix of field 4.
        getSerializedSize();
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
            codedoutputstream.writeRawVarint32(34);
            codedoutputstream.writeRawVarint32(memoizedTagsSize);
        }
        for (Integer tag : (List<Integer>)tags) {
            codedoutputstream.writeInt32NoTag(tag);
        }
        for (String keyword : (List<String>)keywords) {
            codedoutputstream.writeString(5, keyword);
        }
        if (hasVersion) codedoutputstream.writeInt32(6, version);
        if (hasRevision) codedoutputstream.writeInt32(7, revision);
        if (hasLabel) codedoutputstream.writeString(8, label);
        if (hasUpdatedAt) codedoutputstream.writeInt64(9, updatedAt);
        if (hasSize) codedoutputstream.writeInt32(10, size);
        if (hasLimit) codedoutputstream.writeInt32(11, limit);
        if (hasOffset) codedoutputstream.writeInt32(12, offset);
        if (hasVerbose) codedoutputstream.writeBool(16, verbose);
        if (hasRank) codedoutputstream.writeInt32(17, rank);
        if (hasStartTime) codedoutputstream.writeInt64(23, startTime);
        if (hasEndTime) codedoutputstream.writeInt64(25, endTime);
        if (hasDescription) codedoutputstream.writeString(26, description);
        if (hasArchived) codedoutputstream.writeBool(27, archived);
    }
    static  {
        ProtoInit.init();
    }
}
