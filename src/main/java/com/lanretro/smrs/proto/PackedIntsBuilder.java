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
 * Builder for PackedInts with two repeated int32 lists: field 1 goes into values and field 2 into
 * extraValues. After a build call, pending is null and every mutator other than the build methods
 * fails.
 */
public final class PackedIntsBuilder extends GeneratedMessageLite.Builder {
    private PackedInts pending;

    private PackedIntsBuilder() {}

    // Reads tagged fields until the end of input or a field that cannot be skipped.
    private PackedIntsBuilder parseFields(CodedInputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        while(true) {
            int tag = inputStream.readTag();
            int newLimit;
            switch(tag) {
                case 0:
                    return this;
                // Tag 10 is (1 << 3) | 2, which is field 1 sent as one length-delimited run. Tag 8
                // below is the same field sent one varint at a time, and both forms append to the
                // same list.
                case 10:
                    // packed encoding of field 1
                    newLimit = inputStream.pushLimit(inputStream.readRawVarint32());

                    // The loop ends on the byte length, not on an element count. Negative values
                    // take 10 bytes each.
                    while(inputStream.getBytesUntilLimit() > 0) {
                        this.addPrimaryId(inputStream.readInt32());
                    }

                    inputStream.popLimit(newLimit);
                    break;
                case 18:
                    // packed encoding of field 2
                    newLimit = inputStream.pushLimit(inputStream.readRawVarint32());

                    while(inputStream.getBytesUntilLimit() > 0) {
                        this.addSecondaryId(inputStream.readInt32());
                    }

                    inputStream.popLimit(newLimit);
                    break;
                case 8:
                    this.addPrimaryId(inputStream.readInt32());
                    break;
                case 16:
                    this.addSecondaryId(inputStream.readInt32());
                    break;
                default:
                    // A false result means an end-group tag was read, which ends this message.
                    if(!this.parseUnknownField(inputStream, extensionRegistry, tag)) {
                        return this;
                    }
            }
        }
    }

    static PackedIntsBuilder newBuilder() {
        PackedIntsBuilder builder = new PackedIntsBuilder();
        builder.pending = new PackedInts();
        return builder;
    }

    /**
     * Copies the entries into the new builder's own lists instead of handing over pending.
     */
    private PackedIntsBuilder copyBuilder() {
        return newBuilder().mergeIds(this.pending);
    }

    public final PackedInts buildChecked() {
        if(this.pending != null && !this.isInitialized()) {
            throw newUninitializedMessageException(this.pending);
        } else {
            return this.buildUnchecked();
        }
    }

    public final PackedIntsBuilder addPrimaryId(int value) {
        // An empty list is swapped for a new ArrayList before the first add, so a shared or
        // unmodifiable empty list is never written to.
        if(this.pending.values_.isEmpty()) {
            this.pending.values_ = new ArrayList();
        }

        this.pending.values_.add(Integer.valueOf(value));
        return this;
    }

    /**
     * Appends rather than replaces, so duplicates are kept and incoming entries follow existing
     * ones. Merging the default instance is skipped outright.
     */
    public final PackedIntsBuilder mergeIds(PackedInts from) {
        if(from != PackedInts.getDefaultInstance()) {
            if(!from.values_.isEmpty()) {
                if(this.pending.values_.isEmpty()) {
                    this.pending.values_ = new ArrayList();
                }

                this.pending.values_.addAll(from.values_);
            }

            if(!from.extraValues_.isEmpty()) {
                if(this.pending.extraValues_.isEmpty()) {
                    this.pending.extraValues_ = new ArrayList();
                }

                this.pending.extraValues_.addAll(from.extraValues_);
            }

            return this;
        } else {
            return this;
        }
    }

    public final PackedInts buildUnchecked() {
        if(this.pending == null) {
            throw new IllegalStateException("build() has already been called on this Builder.");
        } else {
            // Lists still identical to Collections.EMPTY_LIST are left as they are. Any other list
            // is wrapped read-only, so the built message cannot be changed through it.
            if(this.pending.values_ != Collections.EMPTY_LIST) {
                this.pending.values_ = Collections.unmodifiableList(this.pending.values_);
            }

            if(this.pending.extraValues_ != Collections.EMPTY_LIST) {
                this.pending.extraValues_ = Collections.unmodifiableList(this.pending.extraValues_);
            }

            PackedInts returnMe = this.pending;
            // Dropping the reference makes this builder single-use, and a second build throws
            // IllegalStateException.
            this.pending = null;
            return returnMe;
        }
    }

    public final PackedIntsBuilder addSecondaryId(int value) {
        if(this.pending.extraValues_.isEmpty()) {
            this.pending.extraValues_ = new ArrayList();
        }

        this.pending.extraValues_.add(Integer.valueOf(value));
        return this;
    }

    @Override
    public final MessageLite build() {
        return this.buildChecked();
    }

    @Override
    public final MessageLite buildPartial() {
        return this.buildUnchecked();
    }

    @Override
    public final MessageLite.Builder clear() {
        if(this.pending == null) {
            throw new IllegalStateException("Cannot call clear() after build().");
        } else {
            this.pending = new PackedInts();
            return this;
        }
    }

    @Override
    public final GeneratedMessageLite.Builder clone() {
        return this.copyBuilder();
    }

    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return PackedInts.getDefaultInstance();
    }

    @Override
    protected final GeneratedMessageLite internalGetResult() {
        return this.pending;
    }

    @Override
    public final boolean isInitialized() {
        return this.pending.isInitialized();
    }

    @Override
    public final AbstractMessageLite.Builder mergeFrom(CodedInputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return this.parseFields(inputStream, extensionRegistry);
    }

    @Override
    public final GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite other) {
        // Throws ClassCastException if other is not a PackedInts.
        return this.mergeIds((PackedInts)other);
    }
}
