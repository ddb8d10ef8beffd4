/*
 * Fills a SummaryItem in place and hands it out once. Values come from setters, from another
 * SummaryItem through mergeSettings, or from wire bytes through mergeFields. Parsing and merging
 * route each field through the same setter, for example tag 24 and a present size both through
 * setSpeed, and tag 40 and present bytes both through setSize. Repeated fields start as the shared
 * empty list and are replaced by a new ArrayList on the first add, so finishBuild can spot
 * untouched lists by identity. After finishBuild, buildMessage or buildPartial the builder holds
 * null, and clear throws instead of starting over.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds a SummaryItem by writing into one mutable instance. finishBuild hands that instance out and
 * drops the reference, so setters and getters called afterwards dereference null.
 */
public final class SummaryItemBuilder extends GeneratedMessageLite.Builder {
    /**
     * The message being filled. Every setter, getter and count method reads through it.
     */
    private SummaryItem settings;

    private SummaryItemBuilder() {}

    /**
     * Reads fields until the end of the input or until an unknown field ends the message.
     */
    private SummaryItemBuilder mergeFields(CodedInputStream stream, ExtensionRegistryLite lite)
      throws IOException {
        // Each tag is the field number shifted left by three, ORed with the wire type. For
        // example, 8 is field 1 as a varint and 58 is field 7 as a length-delimited value.
        while (true) {
            int tag = stream.readTag();
            switch (tag) {
                // A tag of 0 means the input is exhausted, so the fields read so far are kept.
                case 0:
                    return this;
                // Tags 8 to 48 are fields 1 to 6 as varints. Each goes through a setter that also
                // sets the presence flag, so a field seen twice keeps its last value.
                case 8:
                    setCount(stream.readInt32());
                    break;
                case 16:
                    setLevel(stream.readInt32());
                    break;
                case 24:
                    // Field 3 goes into size through setSpeed.
                    setSpeed(stream.readInt32());
                    break;
                case 32:
                    // Tag 32 (field 4) sets duration through setTimestamp. Tag 40 sets bytes
                    // through setSize, and tag 48 sets total through setDuration.
                    setTimestamp(stream.readInt64());
                    break;
                case 40:
                    setSize(stream.readInt64());
                    break;
                case 48:
                    setDuration(stream.readInt64());
                    break;
                case 58: {
                    // readMessage reads the length prefix and parses that many bytes into the
                    // nested builder. The result is appended to entries (field 7) through
                    // addSample.
                    SettingsBuilder settingsBuilder = Settings.newBuilder();
                    stream.readMessage(settingsBuilder, lite);
                    addSample(settingsBuilder.buildUnchecked());
                    break;
                }
                case 66: {
                    // Field 8 elements go into children through addDetail. isInitialized later
                    // checks each of them.
                    SampleBuilder sampleBuilder = Sample.newBuilder();
                    stream.readMessage(sampleBuilder, lite);
                    addDetail(sampleBuilder.buildUnchecked());
                    break;
                }
                case 74: {
                    String data = stream.readString();
                    if (data == null) {
                        throw new NullPointerException();
                    }
                    // An empty list is replaced by a fresh ArrayList before adding, because the
                    // default may be the shared immutable empty list that finishBuild tests for.
                    if (settings.names.isEmpty()) {
                        settings.names = new ArrayList();
                    }
                    settings.names.add(data);
                    break;
                }
                case 80:
                    // Tag 80 is field 10, stored in retries through setStamp. Tag 88 is field 11,
                    // stored in offset.
                    setStamp(stream.readInt64());
                    break;
                case 88:
                    setOffset(stream.readInt64());
                    break;
                default:
                    // A false result ends this message early, and fields already merged stay in
                    // place.
                    if (!parseUnknownField(stream, lite, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * This is the only way to get a builder, so it never starts with a null message.
     */
    static SummaryItemBuilder create() {
        SummaryItemBuilder builder = new SummaryItemBuilder();
        builder.settings = new SummaryItem();
        return builder;
    }

    /**
     * The clone gets new ArrayLists filled by addAll, so it never shares list instances with this
     * builder.
     */
    private SummaryItemBuilder copy() {
        return create().mergeSettings(settings);
    }

    public final SummaryItem buildMessage() {
        // Required fields are checked first. When settings is already null, the check is skipped
        // so that finishBuild reports the already-built state instead.
        if (settings != null && !isInitialized()) {
            throw newUninitializedMessageException(settings);
        }
        return finishBuild();
    }

    public final SummaryItemBuilder setCount(int paramInt) {
        settings.hasCount = true;
        settings.count = paramInt;
        return this;
    }

    /**
     * Sets field 4 (duration) and its flag. mergeFields routes tag 32 here.
     */
    public final SummaryItemBuilder setTimestamp(long paramLong) {
        settings.hasDuration = true;
        settings.duration = paramLong;
        return this;
    }

    /**
     * Appends to entries (field 7). A null element is rejected before the list is touched, so a
     * failed call leaves entries unchanged.
     */
    public final SummaryItemBuilder addSample(Settings paramSettings2) {
        if (paramSettings2 == null) {
            throw new NullPointerException();
        }
        // The first add swaps the empty list for an ArrayList, and later adds reuse that
        // ArrayList.
        if (settings.entries.isEmpty()) {
            settings.entries = new ArrayList();
        }
        settings.entries.add(paramSettings2);
        return this;
    }

    /**
     * Appends to children (field 8), with the same null rule and first-add swap as addSample.
     */
    public final SummaryItemBuilder addDetail(Sample paramSample) {
        if (paramSample == null) {
            throw new NullPointerException();
        }
        if (settings.children.isEmpty()) {
            settings.children = new ArrayList();
        }
        settings.children.add(paramSample);
        return this;
    }

    /**
     * Singular fields present in the argument overwrite this builder's values, and repeated fields
     * are appended after existing elements. Merging the default instance changes nothing.
     */
    public final SummaryItemBuilder mergeSettings(SummaryItem paramSnapshot2) {
        // The check compares references, so an empty message that is not the default instance is
        // walked field by field to the same net effect.
        if (paramSnapshot2 != SummaryItem.getDefaultInstance()) {
            if (paramSnapshot2.hasCount()) {
                setCount(paramSnapshot2.getCount());
            }
            if (paramSnapshot2.hasLevel()) {
                setLevel(paramSnapshot2.getLevel());
            }
            if (paramSnapshot2.hasSize()) {
                // Present size is copied through setSpeed, present duration through setTimestamp,
                // present bytes through setSize and present total through setDuration. This
                // matches the parse switch.
                setSpeed(paramSnapshot2.getSize());
            }
            if (paramSnapshot2.hasDuration()) {
                setTimestamp(paramSnapshot2.getDuration());
            }
            if (paramSnapshot2.hasBytes()) {
                setSize(paramSnapshot2.getBytes());
            }
            if (paramSnapshot2.hasTotal()) {
                setDuration(paramSnapshot2.getTotal());
            }
            // Only a non-empty source list is copied, so an empty source never replaces the shared
            // empty list. Example: if this builder has names [a] and the source has [b, c], the
            // result is [a, b, c].
            if (!paramSnapshot2.entries.isEmpty()) {
                if (settings.entries.isEmpty()) {
                    settings.entries = new ArrayList();
                }
                settings.entries.addAll(paramSnapshot2.entries);
            }
            if (!paramSnapshot2.children.isEmpty()) {
                if (settings.children.isEmpty()) {
                    settings.children = new ArrayList();
                }
                settings.children.addAll(paramSnapshot2.children);
            }
            if (!paramSnapshot2.names.isEmpty()) {
                if (settings.names.isEmpty()) {
                    settings.names = new ArrayList();
                }
                settings.names.addAll(paramSnapshot2.names);
            }
            // Field 10 (retries) goes through setStamp.
            if (paramSnapshot2.hasRetries()) {
                setStamp(paramSnapshot2.getRetries());
            }
            if (paramSnapshot2.hasOffset()) {
                setOffset(paramSnapshot2.getOffset());
            }
        }
        return this;
    }

    /**
     * Appends every element to names (field 9) through the library addAll helper. The first-add
     * swap runs even when the iterable is empty, which leaves an empty ArrayList.
     */
    public final SummaryItemBuilder addAllPages(Iterable paramIterable) {
        if (settings.names.isEmpty()) {
            settings.names = new ArrayList();
        }
        GeneratedMessageLite.Builder.addAll(paramIterable, settings.names);
        return this;
    }

    /**
     * Repeated lists are frozen as unmodifiable views, and the builder's reference is cleared so
     * it cannot change the returned message. A second call throws IllegalStateException. Lists
     * that are still EMPTY_LIST are already immutable and are left as they are.
     */
    public final SummaryItem finishBuild() {
        if (settings == null) {
            throw new IllegalStateException("build() has already been called on this Builder.");
        }
        if (settings.entries != Collections.EMPTY_LIST) {
            settings.entries = Collections.unmodifiableList(settings.entries);
        }
        if (settings.children != Collections.EMPTY_LIST) {
            settings.children = Collections.unmodifiableList(settings.children);
        }
        if (settings.names != Collections.EMPTY_LIST) {
            settings.names = Collections.unmodifiableList(settings.names);
        }
        SummaryItem localSettings = settings;
        settings = null;
        return localSettings;
    }

    public final SummaryItemBuilder setLevel(int paramInt) {
        settings.hasLevel = true;
        settings.level = paramInt;
        return this;
    }

    /**
     * Sets field 5 (bytes) and its flag. mergeFields routes tag 40 here.
     */
    public final SummaryItemBuilder setSize(long paramLong) {
        settings.hasBytes = true;
        settings.bytes = paramLong;
        return this;
    }

    @Override
    public final MessageLite build() {
        return buildMessage();
    }

    @Override
    public final MessageLite buildPartial() {
        // Unlike build, this skips the isInitialized check and can return a message with required
        // fields missing.
        return finishBuild();
    }

    public final int getCount() {
        return settings.getCount();
    }

    /**
     * Sets field 3 (size) and its flag.
     */
    public final SummaryItemBuilder setSpeed(int paramInt) {
        settings.hasSize = true;
        settings.size = paramInt;
        return this;
    }

    /**
     * Sets field 6 (total) and its flag.
     */
    public final SummaryItemBuilder setDuration(long paramLong) {
        settings.hasTotal = true;
        settings.total = paramLong;
        return this;
    }

    @Override
    public final MessageLite.Builder clear() {
        if (settings == null) {
            throw new IllegalStateException("Cannot call clear() after build().");
        }
        // Calling this after build throws instead of reviving a consumed builder.
        settings = new SummaryItem();
        return this;
    }

    @Override
    public final GeneratedMessageLite.Builder clone() {
        return copy();
    }

    /**
     * Returns the number of entries (field 7).
     */
    public final int getDepth() {
        return settings.getEntriesCount();
    }

    /**
     * Sets field 10 (retries) and its flag.
     */
    public final SummaryItemBuilder setStamp(long paramLong) {
        settings.hasRetries = true;
        settings.retries = paramLong;
        return this;
    }

    public final SummaryItemBuilder clearRecords() {
        // Collections.emptyList() returns the same EMPTY_LIST instance that finishBuild compares
        // against, and the add paths replace it before adding.
        settings.entries = Collections.emptyList();
        return this;
    }

    public final SummaryItemBuilder setOffset(long paramLong) {
        settings.hasOffset = true;
        settings.offset = paramLong;
        return this;
    }

    /**
     * Returns the number of children (field 8).
     */
    public final int getLimit() {
        return settings.getChildrenCount();
    }

    /**
     * Resets children to the shared empty list, so finishBuild leaves it alone and the next
     * addDetail creates a new ArrayList.
     */
    public final SummaryItemBuilder clearDetails() {
        settings.children = Collections.emptyList();
        return this;
    }

    /**
     * Returns the number of names (field 9).
     */
    public final int getTotal() {
        return settings.getNamesCount();
    }

    /**
     * Reports field 10 (retries). Field 11 is read through hasDeadline and getDeadline.
     */
    public final boolean hasOffset() {
        return settings.hasRetries();
    }

    public final long getOffset() {
        return settings.getRetries();
    }

    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return SummaryItem.getDefaultInstance();
    }

    @Override
    protected final GeneratedMessageLite internalGetResult() {
        // This is the live message being built, or null once it has been built.
        return settings;
    }

    @Override
    public final boolean isInitialized() {
        return settings.isInitialized();
    }

    /**
     * Clearing the flag as well as the value means field 10 is no longer sized or written.
     */
    public final SummaryItemBuilder clearStamp() {
        settings.hasRetries = false;
        settings.retries = 0L;
        return this;
    }

    public final boolean hasDeadline() {
        return settings.hasOffset();
    }

    public final long getDeadline() {
        return settings.getOffset();
    }

    @Override
    public final AbstractMessageLite.Builder mergeFrom(CodedInputStream paramCodedInputStream,
                                                       ExtensionRegistryLite paramExtensionRegistryLite)
            throws IOException {
        // Parses into the current message and adds to whatever is already set. Scalars are
        // overwritten, and list elements are appended.
        return mergeFields(paramCodedInputStream, paramExtensionRegistryLite);
    }

    @Override
    public final GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite paramGeneratedMessageLite) {
        // Passing any message type other than SummaryItem throws ClassCastException.
        return mergeSettings((SummaryItem) paramGeneratedMessageLite);
    }

    /**
     * Clears field 11 and its flag, so it is no longer sized or written.
     */
    public final SummaryItemBuilder clearOffset() {
        settings.hasOffset = false;
        settings.offset = 0L;
        return this;
    }

}
