/*
 * Assembles Record messages in place, either by merging another Record through mergeRecord or by
 * decoding protobuf wire bytes in mergeFromStream. Its setters and adders are private, so those
 * two paths and clear are the only ways to change it from outside. One mutable Record is held for
 * the builder's whole life: each scalar is written together with its has flag, and each repeated
 * list is replaced by an owned ArrayList before its first write. buildRecord wraps those lists as
 * unmodifiable, hands the Record out and drops the reference, after which build, buildPartial and
 * clear throw IllegalStateException. clone copies the current state into a second builder through
 * mergeRecord.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Protocol buffer message builder.
 */
public final class RecordBuilder extends GeneratedMessageLite.Builder<Record, RecordBuilder> {

   /**
    * Null after buildRecord; every other method then fails.
    */
   private Record record;

   /**
    * Private, so create() is the entry point; create is also what installs the Record, without
    * which every setter would throw NullPointerException.
    */
   private RecordBuilder() {
   }

   /**
    * Field 1, read from wire tag 8 (1 × 8 + 0). The has flag is set along with the value, so a
    * kind of 0 still marks the field as set.
    */
   private RecordBuilder setKind(final int value) {

      record.hasKind = true;
      record.kind = value;
      return this;
   }

   private RecordBuilder setTimestamp(final long value) {
      record.hasTimestamp = true;
      record.timestamp = value;
      return this;
   }

   /**
    * Reads until tag 0 or an end-group tag. Fields 4 (ids) and 5 (tags) are accepted both unpacked
    * (tags 32, 40, one varint each) and packed (tags 34, 42, a length followed by varints). Both
    * forms append in stream order. Scalar fields keep the last value read.
    */
   private RecordBuilder mergeFromStream(final CodedInputStream codedInputStream,
                                          final ExtensionRegistryLite extensionRegistryLite) throws IOException {
      do {
         // readTag returns 0 at the end of input or at a pushed limit, which ends the loop through
         // case 0.
         final int tag = codedInputStream.readTag();
         switch (tag) {
            // Tags not listed here are skipped by parseUnknownField, and the loop goes on; this
            // includes fields 4 and 5 arriving with any wire type other than the two handled.
            default: {
               // parseUnknownField returns false for end-group tags
               if (!parseUnknownField(codedInputStream, extensionRegistryLite, tag)) {
                  return this;
               }
               break;
            }
            case 0: {
               return this;
            }
            case 8: {
               // Tag 8 is field 1 as a varint. A negative int32 arrives as a ten-byte varint and
               // is narrowed back to int.
               setKind(codedInputStream.readInt32());
               break;
            }
            case 18: {
               setLabel(codedInputStream.readString());
               break;
            }
            case 24: {
               // Tag 24 is field 3, read as a 64-bit varint, so the full long range survives.
               setTimestamp(codedInputStream.readInt64());
               break;
            }
            case 32: {
               addId(codedInputStream.readInt32());
               break;
            }
            case 34: {
               // The limit confines the loop to this field's bytes, and popLimit restores the
               // outer limit. Example: bytes 34, 3, 0xAC, 0x02, 0x01 add ids 300 and 1.
               final int length = codedInputStream.readRawVarint32();
               final int limit = codedInputStream.pushLimit(length);
               while (codedInputStream.getBytesUntilLimit() > 0) {
                  addId(codedInputStream.readInt32());
               }
               codedInputStream.popLimit(limit);
               break;
            }
            case 40: {
               addTag(codedInputStream.readInt32());
               break;
            }
            case 42: {
               // Same packed handling as case 34, for field 5. For example, bytes 42, 2, 5, 7 add
               // tags 5 and 7.
               final int length = codedInputStream.readRawVarint32();
               final int limit = codedInputStream.pushLimit(length);
               while (codedInputStream.getBytesUntilLimit() > 0) {
                  addTag(codedInputStream.readInt32());
               }
               codedInputStream.popLimit(limit);
               break;
            }
         }
      } while (true);
   }

   private RecordBuilder setLabel(final String value) {
      // A null label is rejected; an unset label reads as the empty string.
      if (value == null) {
         throw new NullPointerException();
      }
      record.hasLabel = true;
      record.label = value;
      return this;
   }

   private RecordBuilder addId(final int value) {
      // The initial list is the shared immutable empty list, so the first add swaps in an
      // ArrayList owned by this record.
      if (record.ids.isEmpty()) {
         record.ids = new ArrayList();
      }

      record.ids.add(value);
      return this;
   }

   static RecordBuilder create() {
      RecordBuilder recordBuilder = new RecordBuilder();
      // A fresh Record starts with no has flags set and the shared empty lists that addId and
      // addTag replace.
      recordBuilder.record = new Record();
      return recordBuilder;
   }

   private RecordBuilder addTag(final int value) {
      if (record.tags.isEmpty()) {
         record.tags = new ArrayList();
      }

      record.tags.add(value);
      return this;
   }

   /**
    * Merging into a new builder copies ids and tags into fresh ArrayLists, so the clone does not
    * share them.
    */
   private RecordBuilder copyBuilder() {
      // After buildRecord, record is null and mergeRecord throws NullPointerException on it, so a
      // builder can be cloned only before it is built.
      return create().mergeRecord(record);
   }

   public Record buildRecord() {
      if (record == null) {
         throw new IllegalStateException(
                 "build() has already been called on this Builder.");
      }
      // A list still identical to the shared empty list is left as is. Any other list is wrapped,
      // so the built message cannot be changed through getIds or getTags.
      if (record.ids != Collections.EMPTY_LIST) {
         record.ids = Collections.unmodifiableList(record.ids);
      }
      if (record.tags != Collections.EMPTY_LIST) {
         record.tags = Collections.unmodifiableList(record.tags);
      }

      Record built = record;
      // The builder gives up the record here and is single-use afterwards.
      record = null;
      return built;
   }

   /**
    * The parameter shadows the field; this.record is the target. Set scalars overwrite existing
    * values. ids and tags are appended after the existing entries, not replaced.
    */
   public RecordBuilder mergeRecord(final Record record) {
      // The test is by identity: merging the shared default instance returns at once with nothing
      // changed.
      if (record != Record.getDefaultInstance()) {
         if (record.hasKind()) {
            setKind(record.getKind());
         }
         if (record.hasLabel()) {
            setLabel(record.getLabel());
         }
         if (record.hasTimestamp()) {
            setTimestamp(record.getTimestamp());
         }

         // Example: the builder holds ids [1] and record has ids [2, 3]; afterwards
         // this.record.ids is [1, 2, 3].
         if (!record.ids.isEmpty()) {
            if (this.record.ids.isEmpty()) {
               this.record.ids = new ArrayList();
            }

            this.record.ids.addAll(record.ids);
         }
         if (!record.tags.isEmpty()) {
            if (this.record.tags.isEmpty()) {
               this.record.tags = new ArrayList();
            }

            this.record.tags.addAll(record.tags);
         }

      }
      return this;
   }

   @Override
   public Record build() {
      // The null check lets a second call fail in buildRecord with IllegalStateException instead
      // of in isInitialized.
      if (record != null && !isInitialized()) {
         // The exception is thrown before buildRecord runs, so the builder still holds its record
         // and can be completed and built again.
         throw newUninitializedMessageException(record);
      }
      return buildRecord();
   }

   // Defer initialisation validation to "wrapper".
   @Override
   public Record buildPartial() {
      // Skips the isInitialized check that build applies.
      return buildRecord();
   }

   @Override
   public RecordBuilder clear() {
      if (record == null) {
         throw new IllegalStateException("Cannot call clear() after build().");
      }
      // A fresh Record drops every has flag and list entry, and its lists go back to the starting
      // empty state.
      record = new Record();
      return this;
   }

   @Override
   public RecordBuilder clone() {
      return copyBuilder();
   }

   @Override
   public Record getDefaultInstanceForType() {
      return Record.getDefaultInstance();
   }

   @Override
   protected Record internalGetResult() {
      // Returns the live record, not a copy, and returns null once the builder has been built.
      return record;
   }

   @Override
   public boolean isInitialized() {
      return record.isInitialized();
   }

   @Override
   public RecordBuilder mergeFrom(final CodedInputStream codedInputStream,
                                   final ExtensionRegistryLite extensionRegistryLite) throws IOException {
      // Merges into the held record rather than replacing it, so parsing into a builder that
      // already holds entries appends to ids and tags.
      return mergeFromStream(codedInputStream, extensionRegistryLite);
   }

   @Override
   public RecordBuilder mergeFrom(final Record other) {
      // Same rules as mergeRecord: set scalars overwrite, and lists append.
      return mergeRecord(other);
   }
}
