/*
 * Holds one protobuf lite message with two repeated int32 lists written in packed form: a single
 * key, a byte length, then the values back to back without per-value keys. getSerializedSize works
 * out each list's payload length and stores it in a per-list field, and writeTo reads those
 * fields, so the size must be computed before writing. Both lists start as empty lists, and an
 * empty list writes nothing.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

public final class PackedInts extends GeneratedMessageLite {
  // Use PackedInts.newBuilder() to construct.
  PackedInts() {}
  private PackedInts(boolean noInit) {}
  
  private static final PackedInts defaultInstance = new PackedInts(true);
  public static PackedInts getDefaultInstance() {
    return defaultInstance;
  }
  
  static {
    ProtoInit.init();
  }
  
  
  // repeated int32 values = 1 [packed = true];
  java.util.List<java.lang.Integer> values_ =
    java.util.Collections.emptyList();
  /**
   * Payload length of values_ in bytes, excluding key and length prefix; set only by
   * getSerializedSize.
   */
  private int valuesMemoizedSerializedSize;
  
  // repeated int32 extra_values = 2 [packed = true];
  java.util.List<java.lang.Integer> extraValues_ =
    java.util.Collections.emptyList();
  private int extraValuesMemoizedSerializedSize;
  
  public PackedInts getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  public final boolean isInitialized() {
    return true;
  }
  
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // This call sets the two payload lengths written as length prefixes below; without it they
    // would still be 0 on a first write.
    getSerializedSize();
    if (values_.size() > 0) {
      // 10 is field 1 with wire type 2; for values 1 and 300 the bytes are 10, 3, 0x01, 0xAC,
      // 0x02.
      output.writeRawVarint32(10);
      output.writeRawVarint32(valuesMemoizedSerializedSize);
    }
    for (int element : values_) {
      output.writeInt32NoTag(element);
    }
    if (extraValues_.size() > 0) {
      // 18 is field 2 with wire type 2.
      output.writeRawVarint32(18);
      output.writeRawVarint32(extraValuesMemoizedSerializedSize);
    }
    for (int element : extraValues_) {
      output.writeInt32NoTag(element);
    }
  }
  
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    
    size = 0;
    {
      int dataSize = 0;
      for (int element : values_) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(element);
      }
      size += dataSize;
      // Only a non-empty list adds its one key byte and length prefix, so values 1 and 300 total 3
      // + 1 + 1 = 5 bytes.
      if (!values_.isEmpty()) {
        size += 1;
        size += com.google.protobuf.CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      valuesMemoizedSerializedSize = dataSize;
    }
    {
      int dataSize = 0;
      for (int element : extraValues_) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(element);
      }
      size += dataSize;
      if (!extraValues_.isEmpty()) {
        size += 1;
        size += com.google.protobuf.CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      extraValuesMemoizedSerializedSize = dataSize;
    }
    memoizedSerializedSize = size;
    return size;
  }
  
  
  public static PackedIntsBuilder newBuilder() {
    return PackedIntsBuilder.newBuilder();
  }

  public MessageLite.Builder newBuilderForType() {
    return PackedIntsBuilder.newBuilder();
  }
  public MessageLite.Builder toBuilder() {
    return PackedIntsBuilder.newBuilder().mergeIds(this);
  }
  
  public static PackedIntsBuilder newBuilder(PackedInts prototype) {
    return PackedIntsBuilder.newBuilder().mergeIds(prototype);
  }


}
