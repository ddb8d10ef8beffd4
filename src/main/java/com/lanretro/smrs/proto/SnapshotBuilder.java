/*
 * Fills a Snapshot message in place, from setter and adder calls, from another Snapshot through
 * mergeReport, or from wire bytes through mergeFrom. The builder owns one Snapshot in message.
 * Scalar setters write each value together with its has flag, and list adders swap the shared
 * empty list for a fresh ArrayList before the first write. buildUnchecked hands that Snapshot out
 * with each written list wrapped as unmodifiable and drops the reference. buildChecked runs the
 * required-field check first, and buildParsed maps a failed check to
 * InvalidProtocolBufferException for parseFrom. clone, and Snapshot.toBuilder, copy state into a
 * new builder through mergeReport.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builder for Snapshot. It is single-use: build() hands out the held Snapshot and nulls the
 * reference, and later build() or clear() calls throw IllegalStateException.
 */
public final class SnapshotBuilder extends GeneratedMessageLite.Builder {
    /**
     * Private; newBuilder is the factory, and it also installs the Snapshot that every other
     * method writes into.
     */
    private SnapshotBuilder()
    {
    }
    // Builds a message that was just parsed, reporting missing required fields as a parse error
    static Snapshot buildParsed(SnapshotBuilder builder) throws InvalidProtocolBufferException
    {
        // Delegates to the message, which checks each section and each note.
        if (!builder.isInitialized())
        {
            // Missing required fields after a parse surface as InvalidProtocolBufferException, the
            // same type the parse itself throws.
            throw newUninitializedMessageException(builder.message).asInvalidProtocolBufferException();
        }
        // Required fields are known to be present here, so the unchecked build is enough.
        return builder.buildUnchecked();
    }
    static SnapshotBuilder newBuilder()
    {
        SnapshotBuilder builder = new SnapshotBuilder();
        // A new Snapshot rather than the shared default instance, so setters never write into
        // DEFAULT_INSTANCE.
        builder.message = new Snapshot();
        return builder;
    }
    /**
     * mergeReport copies repeated fields into fresh ArrayLists, so the copy and this builder share
     * no list storage. The list elements themselves are shared.
     */
    private SnapshotBuilder copy()
    {
        // Called after build, message is null and mergeReport throws NullPointerException on it,
        // so clone works only before build.
        return newBuilder().mergeReport(message);
    }
    public @Override final GeneratedMessageLite getDefaultInstanceForType()
    {
        return Snapshot.getDefaultInstance();
    }
    public @Override final SnapshotBuilder clone()
    {
        return copy();
    }
    final Snapshot buildUnchecked()
    {
        if (message == null)
        {
            // A second build, buildPartial or buildParsed call ends here.
            throw new IllegalStateException("build() has already been called on this Builder.");
        } else
        {
            Snapshot returnMe = message;
            // Once the reference is dropped, this builder refuses build and clear.
            message = null;
            
            // A list still identical to Collections.EMPTY_LIST was never written and stays as it
            // is. Any other list was created by this builder and is wrapped so the built Snapshot
            // cannot be modified through it.
            if (returnMe.attachments != Collections.EMPTY_LIST) {
                returnMe.attachments = Collections.unmodifiableList(returnMe.attachments);
            }
            if (returnMe.sections != Collections.EMPTY_LIST) {
                returnMe.sections = Collections.unmodifiableList(returnMe.sections);
            }
            if (returnMe.notes != Collections.EMPTY_LIST) {
                returnMe.notes = Collections.unmodifiableList(returnMe.notes);
            }
            if (returnMe.tags != Collections.EMPTY_LIST) {
                returnMe.tags = Collections.unmodifiableList(returnMe.tags);
            }
            if (returnMe.keywords != Collections.EMPTY_LIST) {
                returnMe.keywords = Collections.unmodifiableList(returnMe.keywords);
            }
            return returnMe;
        }
    }
    public final Snapshot buildChecked()
    {
        // The null test comes first so that a second build() reports the IllegalStateException
        // from buildUnchecked instead of failing inside isInitialized.
        if (message != null && !isInitialized())
        {
            // newUninitializedMessageException gives an UninitializedMessageException. It is
            // thrown before buildUnchecked runs, so the builder keeps its message and can be
            // completed and built again.
            throw newUninitializedMessageException(message);
        } else
        {
            return buildUnchecked();
        }
    }
    public @Override final MessageLite build()
    {
        // Returns the Snapshot typed as MessageLite; buildChecked gives the same object typed as
        // Snapshot.
        return buildChecked();
    }
    public @Override final MessageLite buildPartial()
    {
        // No required-field check is made, so the result may hold sections or notes that fail
        // isInitialized.
        return buildUnchecked();
    }
    public @Override final SnapshotBuilder clear()
    {
        if (message == null)
        {
            throw new IllegalStateException("Cannot call clear() after build().");
        } else
        {
            // A fresh Snapshot resets every has flag and puts all five lists back to the shared
            // empty list.
            message = new Snapshot();
            return this;
        }
    }
    public @Override final boolean isInitialized()
    {
        return message.isInitialized();
    }
    protected @Override final GeneratedMessageLite internalGetResult()
    {
        // The live message, not a copy; null once the builder has been built.
        return message;
    }
    public @Override final SnapshotBuilder mergeFrom(CodedInputStream codedinputstream, ExtensionRegistryLite extensionregistrylite)
        throws IOException
    {
        // A tag is (field << 3) | wire type. Field 4 ints arrive either one per tag (32, varint)
        // or as a packed length-delimited run (34); both land in tags. Tags of 128 and above take
        // two bytes on the wire, but readTag returns the decoded value, for example 210 is field
        // 26 with wire type 2.
        do {
            int i = codedinputstream.readTag();
            switch (i) {
            default:
                // parseUnknownField skips the bytes of an unknown field and returns true. It
                // returns false on an end-group tag, which ends this merge.
                if (!parseUnknownField(codedinputstream, extensionregistrylite, i))
                    return this;
                break;

            case 0: // '\0'
                // Tag 0 marks the end of input, or the end of a pushed limit such as the one
                // readMessage sets for a nested message.
                return this;

            case 10: // '\n'
                // buildUnchecked skips the required-field check on each nested message parsed
                // here.
                AttachmentBuilder attachmentBuilder = Attachment.newBuilder();
                // readMessage reads a length, limits the stream to that many bytes and merges them
                // into attachmentBuilder.
                codedinputstream.readMessage(attachmentBuilder, extensionregistrylite);
                addAttachment(attachmentBuilder.buildUnchecked());
                break;

            case 18: // '\022'
                QueryBuilder queryBuilder = Query.newBuilder();
                codedinputstream.readMessage(queryBuilder, extensionregistrylite);
                addQuery(queryBuilder.buildUnchecked());
                break;

            case 26: // '\032'
                LabelBuilder labelBuilder = Label.newBuilder();
                codedinputstream.readMessage(labelBuilder, extensionregistrylite);
                // Notes are built with buildPartial; Snapshot.isInitialized checks each note
                // later, when parseFrom calls buildParsed.
                addLabel(labelBuilder.buildPartial());
                break;

            case 32: // ' '
                // Unpacked field 4: tag 32 (4 × 8 + 0) carries one varint.
                addCode(codedinputstream.readInt32());
                break;

            case 34: // '"'
                // In the packed form the varint gives the byte length of the run, and the pushed
                // limit stops readInt32 at its end. For example, bytes 22 03 01 AC 02 are tag 34,
                // length 3, then the values 1 and 300.
                int j = codedinputstream.pushLimit(codedinputstream.readRawVarint32());
                while (codedinputstream.getBytesUntilLimit() > 0) {
                    addCode(codedinputstream.readInt32());
                }
                // Restores the enclosing limit; without this the rest of the message would look
                // like end of input.
                codedinputstream.popLimit(j);
                break;

            case 42: // '*'
                // Tag 42 is field 5, length-delimited; each occurrence adds one keyword, in stream
                // order.
                String s = codedinputstream.readString();
                if (s == null)
                {
                    throw new NullPointerException();
                }
                // An empty list is swapped for a new ArrayList before the first add, so the
                // starting empty list is never written to.
                if (message.keywords.isEmpty()) {
                    message.keywords = new ArrayList<String>();
                }
                message.keywords.add(s);
                break;

            case 48: // '0'
                // Tag 48 is field 6 as a varint; tags 56 to 96 follow the same field × 8 rule for
                // fields 7 to 12.
                setNameIndex(codedinputstream.readInt32());
                break;

            case 56: // '8'
                setSizeKb(codedinputstream.readInt32());
                break;

            case 66: // 'B'
                // Field 8 (66 = 8 × 8 + 2) is stored in label through setTitle.
                setTitle(codedinputstream.readString());
                break;

            case 72: // 'H'
                // Field 9 goes to updatedAt, read as a 64-bit varint.
                setTimestamp(codedinputstream.readInt64());
                break;

            case 80: // 'P'
                // Field 10 goes to size.
                setPriority(codedinputstream.readInt32());
                break;

            case 88: // 'X'
                setDigestIndex(codedinputstream.readInt32());
                break;

            case 96: // '`'
                setMDigestIndex(codedinputstream.readInt32());
                break;

            case 128: // '\200'
                // Field 16 (128 = 16 × 8 + 0); readBool treats any non-zero varint as true.
                setEnabled(codedinputstream.readBool());
                break;

            case 136: // '\210'
                setVersion(codedinputstream.readInt32());
                break;

            case 184: // '\270'
                // Fields 23 and 25 (184 and 200) are read as 64-bit varints.
                setStartTime(codedinputstream.readInt64());
                break;

            case 200: // '\310'
                setEndTime(codedinputstream.readInt64());
                break;

            case 210: // '\322'
                setDeviceId(codedinputstream.readString());
                break;

            case 216: // '\330'
                // Field 27 (216 = 27 × 8 + 0).
                setArchived(codedinputstream.readBool());
                break;
            }
        } while (true);
    }
    public @Override final SnapshotBuilder mergeFrom(GeneratedMessageLite generatedmessagelite)
    {
        // The cast throws ClassCastException for any message that is not a Snapshot.
        return mergeReport((Snapshot)generatedmessagelite);
    }
    public final SnapshotBuilder mergeReport(Snapshot other)
    {
        // Scalars set in other overwrite this builder's values. Repeated fields are appended, so
        // merging the same Snapshot twice doubles its list entries. Setter names differ from the
        // fields they write: setTitle writes label, setTimestamp updatedAt and setPriority size.
        if (other != Snapshot.getDefaultInstance()) {
            if (other.hasNameIndex())
                setNameIndex(other.getNameIndex());
            if (other.hasSizeKb())
                setSizeKb(other.getSizeKb());
            if (other.hasLabel())
                setTitle(other.getLabel());
            if (other.hasUpdatedAt())
                setTimestamp(other.getUpdatedAt());
            if (other.hasSize())
                setPriority(other.getSize());
            if (other.hasDigestIndex())
                setDigestIndex(other.getDigestIndex());
            if (other.hasMDigestIndex())
                setMDigestIndex(other.getMDigestIndex());
            if (other.hasEnabled())
                setEnabled(other.isEnabled());
            if (other.hasVersion())
                setVersion(other.getVersion());
            if (other.hasStartTime())
                setStartTime(other.getStartTime());
            if (other.hasEndTime())
                setEndTime(other.getEndTime());
            if (other.hasDeviceId())
                setDeviceId(other.getDeviceId());
            if (other.hasArchived())
                setArchived(other.isArchived());
            if (!other.attachments.isEmpty()) {
                // Same empty-list swap as in parsing; other's list is copied, never adopted.
                if (message.attachments.isEmpty()) {
                    message.attachments = new ArrayList<Attachment>();
                }
                // Example: this builder holds attachments [a] and other holds [b, c]; afterwards
                // the builder holds [a, b, c], and other's list is unchanged.
                message.attachments.addAll(other.attachments);
            }
            if (!other.sections.isEmpty()) {
                if (message.sections.isEmpty()) {
                    message.sections = new ArrayList<Query>();
                }
                message.sections.addAll(other.sections);
            }
            if (!other.notes.isEmpty()) {
                if (message.notes.isEmpty()) {
                    message.notes = new ArrayList<Label>();
                }
                message.notes.addAll(other.notes);
            }
            if (!other.tags.isEmpty()) {
                if (message.tags.isEmpty()) {
                    message.tags = new ArrayList<Integer>();
                }
                // Tags merged from a Snapshot are written packed by writeTo, whichever form they
                // were parsed from.
                message.tags.addAll(other.tags);
            }
            if (!other.keywords.isEmpty()) {
                if (message.keywords.isEmpty()) {
                    message.keywords = new ArrayList<String>();
                }
                message.keywords.addAll(other.keywords);
            }
        }
        return this;
    }
    public final SnapshotBuilder setDeviceId(String s)
    {
        // Null is refused before the has-flag is touched, so a failed call leaves the message
        // unchanged.
        if (s == null)
        {
            throw new NullPointerException();
        } else
        {
            message.hasDeviceId = true;
            message.deviceId = s;
            return this;
        }
    }
    public final SnapshotBuilder setArchived(boolean flag)
    {
        // The flag is set even for false, so an archived value of false still counts as set and
        // writeTo emits it.
        message.hasArchived = true;
        message.archived = flag;
        return this;
    }
    public final SnapshotBuilder setNameIndex(int i)
    {
        // Index values are stored as given; no range is checked.
        message.hasNameIndex = true;
        message.nameIndex = i;
        return this;
    }
    public final SnapshotBuilder setSizeKb(int i)
    {
        message.hasSizeKb = true;
        message.sizeKb = i;
        return this;
    }
    public final SnapshotBuilder setTitle(String s)
    {
        // Same null rule as setDeviceId; setTitle writes label, which is field 8.
        if (s == null)
        {
            throw new NullPointerException();
        } else
        {
            message.hasLabel = true;
            message.label = s;
            return this;
        }
    }
    public final SnapshotBuilder setTimestamp(long l)
    {
        message.hasUpdatedAt = true;
        message.updatedAt = l;
        return this;
    }
    public final SnapshotBuilder setPriority(int i)
    {
        message.hasSize = true;
        message.size = i;
        return this;
    }
    public final SnapshotBuilder setDigestIndex(int i)
    {
        message.hasDigestIndex = true;
        message.digestIndex = i;
        return this;
    }
    public final SnapshotBuilder setMDigestIndex(int i)
    {
        message.hasMDigestIndex = true;
        message.mDigestIndex = i;
        return this;
    }
    public final SnapshotBuilder setEnabled(boolean flag)
    {
        // Setting false still marks the field as present, so writeTo emits field 16 with the value
        // 0.
        message.hasEnabled = true;
        message.enabled = flag;
        return this;
    }
    public final SnapshotBuilder setVersion(int i)
    {
        message.hasVersion = true;
        message.version = i;
        return this;
    }
    public final SnapshotBuilder setStartTime(long l)
    {
        message.hasStartTime = true;
        message.startTime = l;
        return this;
    }
    public final SnapshotBuilder setEndTime(long l)
    {
        message.hasEndTime = true;
        message.endTime = l;
        return this;
    }
    public final SnapshotBuilder addAttachment(Attachment value)
    {
        // Null entries are refused, so attachments never holds null; addQuery and addLabel do the
        // same for their lists.
        if (value == null)
        {
            throw new NullPointerException();
        }
        // The shared empty list is replaced before the first add, because Collections.EMPTY_LIST
        // is immutable and would refuse the write.
        if (message.attachments.isEmpty()) {
            message.attachments = new ArrayList<Attachment>();
        }
        message.attachments.add(value);
        return this;
    }
    public final SnapshotBuilder addQuery(Query response)
    {
        if (response == null)
            throw new NullPointerException();
        if (message.sections.isEmpty()) {
            message.sections = new ArrayList<Query>();
        }
        message.sections.add(response);
        return this;
    }
    public final SnapshotBuilder addLabel(Label keyvalue)
    {
        if (keyvalue == null)
        {
            throw new NullPointerException();
        }
        if (message.notes.isEmpty()) {
            message.notes = new ArrayList<Label>();
        }
        message.notes.add(keyvalue);
        return this;
    }
    /**
     * Private. From outside, tags are added only through addAllCodes, parsing or merging.
     */
    private SnapshotBuilder addCode(int i)
    {
        // Same empty-list swap as the public adders. Values are boxed as Integer, the type that
        // getSerializedSize and writeTo cast to.
        if (message.tags.isEmpty()) {
            message.tags = new ArrayList<Integer>();
        }
        message.tags.add(i);
        return this;
    }
    /**
     * Appends to tags; existing entries are kept and duplicates are allowed.
     */
    public final SnapshotBuilder addAllCodes(Iterable iterable)
    {
        if (message.tags.isEmpty()) {
            // Swapped before the bulk add, so the elements go into a fresh ArrayList and not into
            // the shared empty list.
            message.tags = new ArrayList<Integer>();
        }
        // The inherited addAll appends the elements of iterable in iteration order. An empty
        // iterable leaves a new empty ArrayList, which buildUnchecked then wraps as unmodifiable.
        addAll(iterable, message.tags);
        return this;
    }
    /**
     * Appends to keywords; existing entries are kept.
     */
    public final SnapshotBuilder addAllNames(Iterable iterable)
    {
        if (message.keywords.isEmpty()) {
            message.keywords = new ArrayList<String>();
        }
        // Same as addAllCodes: an empty iterable still replaces the shared empty list with a new
        // one.
        addAll(iterable, message.keywords);
        return this;
    }
    
    /**
     * Package-private so Snapshot-side code can reach it; it is null once the builder has been
     * built.
     */
    Snapshot message;
}
