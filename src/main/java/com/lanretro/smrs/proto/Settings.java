/*
 * Encodes a protobuf message of eight optional scalars and one packed int32 list to a
 * CodedOutputStream. getSerializedSize sums the wire size of every field whose has flag is set,
 * plus the packed list, and caches both the total and the list's payload length. writeTo calls it
 * first, then writes the fields in ascending number, using the cached payload length as the packed
 * prefix. Builders come from newBuilder or toBuilder through SettingsBuilder; the fields are
 * package-private and must not change once the size has been read.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;

/**
 * Message with optional scalar fields 1, 3–6 and 8–10 and a packed repeated int32 field 11. A
 * field is written only when its has flag is set; an unset field reads as zero or empty.
 */
public final class Settings extends GeneratedMessageLite {
  /**
   * Built through the flag constructor with nothing set and values empty, so getSerializedSize
   * gives 0 and writeTo writes no bytes.
   */
  private static final Settings DEFAULT_INSTANCE = new Settings(true);
  boolean hasCount;
  boolean hasLevel;
  boolean hasMode;
  boolean hasLimit;
  boolean hasName;
  String name = "";
  boolean hasTimeoutMs;
  long timeoutMs = 0L;
  boolean hasRetryDelay;
  long retryDelay = 0L;
  boolean hasRatio;
  double ratio = 0.0D;
  int level = 0;
  int count = 0;
  int mode = 0;
  int limit = 0;
  /**
   * Starts as the shared empty list. getValue, getSerializedSize and writeTo cast its elements to
   * Integer, so any list stored here must hold only Integer values.
   */
  List values = Collections.emptyList();
  /**
   * Payload length of field 11. getSerializedSize sets it, and writeTo reads it for the length
   * prefix.
   */
  private int memoizedPackedSize = -1;
  /**
   * -1 means not yet computed. The size is cached on the first call, so fields must not change
   * after that.
   */
  private int memoizedSerializedSize = -1;

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to getValueCount() - 1.
   */
  public int getValue(int index) {
    return ((Integer)this.values.get(index)).intValue();
  }

  public int getValueCount() {
    return this.values.size();
  }

  public boolean hasCount() {
    return this.hasCount;
  }

  public int getCount() {
    return this.count;
  }

  public boolean hasLevel() {
    return this.hasLevel;
  }

  public int getLevel() {
    return this.level;
  }

  Settings() {
  }

  private Settings(boolean noInit) {
  }

  public static Settings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  static {
    // Static initializers run in source order, so DEFAULT_INSTANCE already exists when
    // ProtoInit.init runs.
    ProtoInit.init();
  }

  public static SettingsBuilder newBuilder() {
    return SettingsBuilder.create();
  }

  public static SettingsBuilder newBuilder(Settings prototype) {
    // Starts a builder from the prototype's contents, the same path toBuilder takes with this.
    return SettingsBuilder.create().mergeSettings(prototype);
  }

  public boolean hasName() {
    return this.hasName;
  }

  public String getName() {
    return this.name;
  }

  public boolean hasTimeoutMs() {
    return this.hasTimeoutMs;
  }

  public long getTimeoutMs() {
    return this.timeoutMs;
  }

  public boolean hasRetryDelay() {
    return this.hasRetryDelay;
  }

  public long getRetryDelay() {
    return this.retryDelay;
  }

  public boolean hasRatio() {
    return this.hasRatio;
  }

  public double getRatio() {
    return this.ratio;
  }

  public boolean hasMode() {
    return this.hasMode;
  }

  public int getMode() {
    return this.mode;
  }

  public boolean hasLimit() {
    return this.hasLimit;
  }

  public int getLimit() {
    return this.limit;
  }

  @Override
  public MessageLite getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final boolean isInitialized() {
    // No field here is required, so this is true even for the default instance.
    return true;
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (this.hasName) {
      // Example: name "ab" costs one tag byte, one length byte and two bytes of text, 4 in all.
      size += CodedOutputStream.computeStringSize(1, this.name);
    }
    if (this.hasTimeoutMs) {
      // Example: timeoutMs 1000 takes one tag byte and a two-byte varint, 3 in all; any negative
      // value takes 11.
      size += CodedOutputStream.computeInt64Size(3, this.timeoutMs);
    }
    if (this.hasRetryDelay) {
      size += CodedOutputStream.computeInt64Size(4, this.retryDelay);
    }
    if (this.hasRatio) {
      // A double is fixed-width: one tag byte and eight data bytes, 9 whatever the value.
      size += CodedOutputStream.computeDoubleSize(5, this.ratio);
    }
    if (this.hasLevel) {
      size += CodedOutputStream.computeInt32Size(6, this.level);
    }
    if (this.hasCount) {
      // Fields 2 and 7 are not part of this message; the next number after 6 is 8.
      size += CodedOutputStream.computeInt32Size(8, this.count);
    }
    if (this.hasMode) {
      size += CodedOutputStream.computeInt32Size(9, this.mode);
    }
    if (this.hasLimit) {
      size += CodedOutputStream.computeInt32Size(10, this.limit);
    }
    {
      // packed repeated field 11: one tag byte plus length prefix
      int dataSize = 0;
      // Negative values take ten bytes each, because int32 is sign-extended on the wire.
      for (Integer element : (List<Integer>) this.values) {
        dataSize += CodedOutputStream.computeInt32SizeNoTag(element);
      }
      // For example, values [1, 300] give dataSize 3 (one byte plus two). One tag byte and a
      // one-byte length follow, so five bytes in all. An empty list adds nothing.
      size += dataSize;
      if (!this.values.isEmpty()) {
        size++;
        size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
      }
      // Stored even when values is empty, as 0; writeTo reads it only when values is non-empty.
      this.memoizedPackedSize = dataSize;
    }

    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Called for its side effect: it fills memoizedPackedSize before the length prefix below is
    // written.
    getSerializedSize();
    // Fields are written in ascending number, the same order in which their sizes are summed
    // above, with field 11 last.
    if (this.hasName) {
      output.writeString(1, this.name);
    }
    if (this.hasTimeoutMs) {
      output.writeInt64(3, this.timeoutMs);
    }
    if (this.hasRetryDelay) {
      output.writeInt64(4, this.retryDelay);
    }
    if (this.hasRatio) {
      output.writeDouble(5, this.ratio);
    }
    if (this.hasLevel) {
      output.writeInt32(6, this.level);
    }
    if (this.hasCount) {
      output.writeInt32(8, this.count);
    }
    if (this.hasMode) {
      output.writeInt32(9, this.mode);
    }
    if (this.hasLimit) {
      output.writeInt32(10, this.limit);
    }
    if (this.values.size() > 0) {
      // tag of field 11, length-delimited (packed)
      output.writeRawVarint32(90);
      // Must equal the bytes the loop below writes, or readers misparse everything after it.
      output.writeRawVarint32(this.memoizedPackedSize);
    }
    // For an empty list this loop writes nothing, which matches the tag and length being skipped
    // above.
    for (Integer element : (List<Integer>) this.values) {
      output.writeInt32NoTag(element);
    }
  }

  @Override
  public SettingsBuilder newBuilderForType() {
    return SettingsBuilder.create();
  }

  @Override
  public SettingsBuilder toBuilder() {
    // Same result as newBuilder(this).
    return SettingsBuilder.create().mergeSettings(this);
  }
}
