/*
 * Holds a protobuf message with an int32 in field 1, a string in field 2, an int64 in field 3, and
 * two repeated int32 lists packed as fields 4 and 5. Each scalar field is sized and written only
 * when its has-flag is set. A list is packed only when it is non-empty. getSerializedSize computes
 * and caches the total size and each list's payload length, and writeTo calls it first so those
 * lengths exist before they are written.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Protocol buffer message.
 *
 */
public final class Record extends GeneratedMessageLite {

   /**
    * The no-init constructor creates the default instance, which static initializers build before
    * the ProtoInit call below runs.
    */
   private static final Record DEFAULT_INSTANCE = new Record(true);

   static {
      ProtoInit.init();
   }

   boolean hasKind;
   boolean hasLabel;
   boolean hasTimestamp;

   int kind = 0;
   String label = "";
   long timestamp = 0;
   List ids = Collections.emptyList();
   /**
    * Stays -1 until getSerializedSize stores the packed ids payload byte count, which writeTo then
    * uses as the length prefix.
    */
   private int idsSerializedSize = -1;
   List tags = Collections.emptyList();
   private int tagsSerializedSize = -1;
   /**
    * A value of -1 means not yet computed; nothing here resets it, so field changes after the
    * first size call are not reflected.
    */
   private int memoizedSize = -1;


   Record() {
   }

   private Record(final boolean noInit) {
   }

   @Override
   public Record getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   public boolean hasKind() {
      return hasKind;
   }

   public int getKind() {
      return kind;
   }

   public boolean hasLabel() {
      return hasLabel;
   }

   public String getLabel() {
      return label;
   }

   public boolean hasTimestamp() {
      return hasTimestamp;
   }

   public long getTimestamp() {
      return timestamp;
   }


   @Override
   public int getSerializedSize() {
      int currentSize = memoizedSize;
      if (currentSize == -1) {
         currentSize = 0;
         if (hasKind) {
            currentSize += CodedOutputStream.computeInt32Size(1, kind);
         }
         if (hasLabel) {
            currentSize += CodedOutputStream.computeStringSize(2, label);
         }
         if (hasTimestamp) {
            currentSize += CodedOutputStream.computeInt64Size(3, timestamp);
         }

         int dataSize = 0;
         for (final Integer element : (List<Integer>) ids) {
            dataSize += CodedOutputStream.computeInt32SizeNoTag(element);
         }
         currentSize += dataSize;
         // An empty list adds nothing; otherwise it adds one tag byte plus the varint length, so
         // ids [1, 300] give a payload of 1+2=3 bytes and 5 bytes in total.
         if (!ids.isEmpty()) {
            currentSize += 1;
            currentSize += CodedOutputStream.computeInt32SizeNoTag(dataSize);
         }
         idsSerializedSize = dataSize;


         dataSize = 0;
         for (final Integer element : (List<Integer>) tags) {
            dataSize += CodedOutputStream.computeInt32SizeNoTag(element);
         }
         currentSize += dataSize;
         if (!tags.isEmpty()) {
            currentSize += 1;
            currentSize += CodedOutputStream.computeInt32SizeNoTag(dataSize);
         }
         tagsSerializedSize = dataSize;

         memoizedSize = currentSize;
      }
      return currentSize;
   }


   public List getIds() {
      return ids;
   }

   public List getTags() {
      return tags;
   }

   @Override
   public boolean isInitialized() {
      // Only field 1 is required; label, timestamp and the lists may be absent.
      final boolean ok = hasKind;
      return ok;
   }

   @Override
   public RecordBuilder newBuilderForType() {
      return Record.builder();
   }

   @Override
   public RecordBuilder toBuilder() {
      return Record.builder().mergeRecord(this);
   }

   @Override
   public void writeTo(final CodedOutputStream output) throws IOException {
      // Without this call the two list lengths could still be -1 when written below.
      getSerializedSize(); // Force memoization.
      if (hasKind) {
         output.writeInt32(1, kind);
      }
      if (hasLabel) {
         output.writeString(2, label);
      }
      if (hasTimestamp) {
         output.writeInt64(3, timestamp);
      }


      if (ids.size() > 0) {
         // 34 is the tag for field 4 with the length-delimited wire type: 4*8+2.
         output.writeRawVarint32(34);
         output.writeRawVarint32(idsSerializedSize);
      }
      for (final Integer element : (List<Integer>) ids) {
         output.writeInt32NoTag(element);
      }

      if (tags.size() > 0) {
         // 42 is the tag for field 5 with the length-delimited wire type: 5*8+2.
         output.writeRawVarint32(42);
         output.writeRawVarint32(tagsSerializedSize);
      }
      for (final Integer element : (List<Integer>) tags) {
         output.writeInt32NoTag(element);
      }
   }

   public static Record getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static RecordBuilder builder() {
      return RecordBuilder.create();
   }
}
