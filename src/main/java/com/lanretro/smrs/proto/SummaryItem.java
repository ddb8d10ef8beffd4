/*
 * Holds one protobuf lite message with eleven fields: six int32 or int64 scalars with presence
 * flags, repeated Settings, Sample and string fields numbered 7 to 9, and two more int64 fields
 * numbered 10 and 11. SummaryItemBuilder fills an instance by writing the package-private fields
 * directly and freezes its lists on build. getSerializedSize works out the wire size once and
 * caches it. writeTo calls it first, then writes the same fields in ascending field order, so the
 * two methods must change together. A shared default instance stands for the empty message, and
 * merges compare against it by reference.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Protocol buffer snapshot.
 */
public final class SummaryItem extends GeneratedMessageLite {

   /**
    * Built with the private constructor, so every flag is false and every list is the empty list,
    * which gives a serialized size of 0.
    */
   private static final SummaryItem DEFAULT_INSTANCE = new SummaryItem(true);

   static {
      // Static initializers run in textual order, so DEFAULT_INSTANCE is already assigned when
      // this call runs.
      ProtoInit.init();
   }

   /**
    * Presence flags for the scalar fields. A field is sized and written only when its flag is set,
    * even if its value is 0.
    */
   boolean hasCount;
   boolean hasLevel;
   boolean hasSize;
   boolean hasDuration;
   boolean hasBytes;
   boolean hasTotal;
   boolean hasRetries;
   boolean hasOffset;

   /**
    * Scalar values default to 0 and count only when the matching has flag is set. Fields 1 to 3
    * are int32, and fields 4 to 6, 10 and 11 are int64.
    */
   int count = 0;

   int level = 0;

   int size = 0;

   long duration = 0;

   long bytes = 0;

   long total = 0;

   /**
    * Repeated fields have no presence flag, and an empty list writes nothing. entries is field 7,
    * children field 8 and names field 9.
    */
   List entries = Collections.emptyList();

   List children = Collections.emptyList();

   List names = Collections.emptyList();

   /**
    * retries is field 10 and offset is field 11, and both are written after the three repeated
    * fields.
    */
   long retries = 0;

   long offset = 0;

   /**
    * -1 until first computed. The cached size is not reset if a field changes afterwards.
    */
   private int memoizedSize = -1;

   /**
    * Package-private, so the builder in the same package can create the instance it fills in.
    */
   SummaryItem() {
   }

   /**
    * Used only for DEFAULT_INSTANCE; the flag argument is ignored.
    */
   private SummaryItem(final boolean noInit) {
   }

   public static SummaryItem getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   /**
    * The builder gets source's set scalars and copies of its list contents in new lists, so later
    * edits to the builder do not reach source's lists.
    */
   public static SummaryItemBuilder newBuilderFrom(SummaryItem source) {
      return SummaryItemBuilder.create().mergeSettings(source);
   }

   public static SummaryItemBuilder builder() {
      return SummaryItemBuilder.create();
   }

   public boolean hasCount() {
      return hasCount;
   }

   public int getCount() {
      return count;
   }

   public boolean hasLevel() {
      return hasLevel;
   }

   public int getLevel() {
      return level;
   }

   public boolean hasSize() {
      return hasSize;
   }

   public int getSize() {
      return size;
   }

   public boolean hasDuration() {
      return hasDuration;
   }

   public long getDuration() {
      return duration;
   }

   public boolean hasBytes() {
      return hasBytes;
   }

   public long getBytes() {
      return bytes;
   }


   public boolean hasTotal() {
      return hasTotal;
   }

   public long getTotal() {
      return total;
   }


   /**
    * Returns the live list, which after finishBuild is an unmodifiable view or the shared empty
    * list.
    */
   public List getEntries() {
      return entries;
   }

   public int getEntriesCount() {
      return entries.size();
   }


   public List getChildren() {
      return children;
   }

   public int getChildrenCount() {
      return children.size();
   }

   public int getNamesCount() {
      return names.size();
   }

   public boolean hasRetries() {
      return hasRetries;
   }

   public long getRetries() {
      return retries;
   }


   public boolean hasOffset() {
      return hasOffset;
   }

   public long getOffset() {
      return offset;
   }


   @Override
   public SummaryItem getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public int getSerializedSize() {
      // Example: if only count is set, to 5, this is computeInt32Size(1, 5), which is one tag byte
      // plus one value byte, so 2 is cached. A negative int32 is sign-extended and takes ten value
      // bytes.
      int currentSize = memoizedSize;
      if (currentSize == -1) {
         currentSize = 0;
         if (hasCount) {
            currentSize +=
                    CodedOutputStream.computeInt32Size(1, count);
         }
         if (hasLevel) {
            currentSize +=
                    CodedOutputStream.computeInt32Size(2, level);
         }
         if (hasSize) {
            currentSize +=
                    CodedOutputStream.computeInt32Size(3, size);
         }
         if (hasDuration) {
            currentSize +=
                    CodedOutputStream.computeInt64Size(4, duration);
         }
         if (hasBytes) {
            currentSize += CodedOutputStream.computeInt64Size(5, bytes);
         }
         if (hasTotal) {
            currentSize += CodedOutputStream.computeInt64Size(6, total);
         }

         // Each message costs its tag, a length varint and its own serialized size.
         for (final Settings element : (List<Settings>) entries) {
            currentSize += CodedOutputStream.computeMessageSize(7, element);
         }

         for (final Sample element : (List<Sample>) children) {
            currentSize += CodedOutputStream.computeMessageSize(8, element);
         }

         // names are not packed, so each string carries its own tag. Tag 74 (field 9,
         // length-delimited) fits in one byte, hence 1 per element. Example: names ["ab", "c"]
         // give dataSize (1+2) + (1+1) = 5, plus 2 tag bytes = 7.
         int dataSize = 0;
         for (final String element : (List<String>) names) {
            dataSize += CodedOutputStream.computeStringSizeNoTag(element);
         }
         currentSize += dataSize;
         currentSize += 1 * names.size();

         if (hasRetries) {
            currentSize += CodedOutputStream.computeInt64Size(10, retries);
         }

         if (hasOffset) {
            currentSize += CodedOutputStream.computeInt64Size(11, offset);
         }
         memoizedSize = currentSize;
      }
      return currentSize;
   }

   @Override
   public boolean isInitialized() {
      // Only children are checked, each through its own isInitialized. entries and the scalar
      // fields are not required, so an empty snapshot counts as initialised.
      boolean ok = true;
      // An empty children list leaves ok true.
      for (final Sample element : (List<Sample>) children) {
         if (!element.isInitialized()) {
            ok = false;
            break;
         }
      }
      return ok;
   }

   @Override
   public SummaryItemBuilder newBuilderForType() {
      return SummaryItemBuilder.create();
   }

   @Override
   public SummaryItemBuilder toBuilder() {
      // The new builder holds copies of this message's lists, so editing it leaves this instance
      // as it is.
      return SummaryItemBuilder.create().mergeSettings(this);
   }

   @Override
   public void writeTo(final CodedOutputStream output)
           throws IOException {
      getSerializedSize(); // Force memoization.
      // Fields are written in ascending field number, the same set and order getSerializedSize
      // counts.
      if (hasCount) {
         output.writeInt32(1, count);
      }
      if (hasLevel) {
         output.writeInt32(2, level);
      }
      if (hasSize) {
         output.writeInt32(3, size);
      }
      if (hasDuration) {
         output.writeInt64(4, duration);
      }
      if (hasBytes) {
         output.writeInt64(5, bytes);
      }
      if (hasTotal) {
         output.writeInt64(6, total);
      }
      // Each nested message is written length-delimited under its field number, which matches
      // computeMessageSize above.
      for (final Settings element : (List<Settings>) entries) {
         output.writeMessage(7, element);
      }
      for (final Sample element : (List<Sample>) children) {
         output.writeMessage(8, element);
      }
      // Each name gets its own tag 74 followed by its length and UTF-8 bytes, so an empty string
      // still costs two bytes.
      for (final String element : (List<String>) names) {
         output.writeString(9, element);
      }
      if (hasRetries) {
         output.writeInt64(10, retries);
      }
      if (hasOffset) {
         output.writeInt64(11, offset);
      }
   }
}
