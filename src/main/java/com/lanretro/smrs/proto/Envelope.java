/*
 * Holds one protobuf lite message that wraps a Detail, an AccountInfo, a PackedInts and a list of
 * strings, serialized as fields 1 to 4. Sub-message fields start as the matching default
 * instances, while their has-flags decide what is written. The size is computed once and cached,
 * and writeTo emits the fields in the same order.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

public final class Envelope extends GeneratedMessageLite {
  // Use Envelope.newBuilder() to construct.
  Envelope() {
    initFields();
  }
  /**
   * Leaves the sub-message fields null; the static block below fills them for defaultInstance
   * after ProtoInit.init() has run.
   */
  private Envelope(boolean noInit) {}
  
  private static final Envelope defaultInstance = new Envelope(true);
  public static Envelope getDefaultInstance() {
    return defaultInstance;
  }
  
  static {
    ProtoInit.init();
    defaultInstance.initFields();
  }
  
  
  // optional Detail detail = 1;
  boolean hasDetail;
  Detail detail_;
  public boolean hasDetail() { return hasDetail; }
  public Detail getDetail() { return detail_; }
  
  // optional AccountInfo extra = 2;
  boolean hasExtra;
  AccountInfo extra_;
  public boolean hasExtra() { return hasExtra; }
  public AccountInfo getExtra() { return extra_; }
  
  // repeated string tags = 3;
  java.util.List<String> tags_ =
    java.util.Collections.emptyList();
  
  // optional PackedInts packed = 4;
  boolean hasPacked;
  PackedInts packed_;
  public boolean hasPacked() { return hasPacked; }
  public PackedInts getPacked() { return packed_; }
  
  private void initFields() {
    // Fetching the nested defaults loads and initializes those classes on first use.
    detail_ = Detail.getDefaultInstance();
    extra_ = AccountInfo.getDefaultInstance();
    packed_ = PackedInts.getDefaultInstance();
  }
  
  public Envelope getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  public final boolean isInitialized() {
    return true;
  }
  
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    getSerializedSize();
    if (hasDetail()) {
      output.writeMessage(1, getDetail());
    }
    if (hasExtra()) {
      output.writeMessage(2, getExtra());
    }
    // Each element is written with its own key, since repeated strings are not packed.
    for (String element : tags_) {
      output.writeString(3, element);
    }
    if (hasPacked()) {
      output.writeMessage(4, getPacked());
    }
  }
  
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    
    size = 0;
    if (hasDetail()) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getDetail());
    }
    if (hasExtra()) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getExtra());
    }
    {
      int dataSize = 0;
      for (String element : tags_) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeStringSizeNoTag(element);
      }
      size += dataSize;
      // Field 3 with wire type 2 is the single key byte 26, so each element adds one byte here;
      // for tags "ab" and "c" the block adds 3 + 2 data bytes plus 2 key bytes, 7 in total.
      size += 1 * tags_.size();
    }
    if (hasPacked()) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, getPacked());
    }
    memoizedSerializedSize = size;
    return size;
  }
  
  
  public static EnvelopeBuilder newBuilder() {
    return EnvelopeBuilder.create();
  }

  public MessageLite.Builder newBuilderForType() {
    return EnvelopeBuilder.create();
  }
  public MessageLite.Builder toBuilder() {
    return EnvelopeBuilder.create().mergeFrom(this);
  }

}
