/*
 * Encodes a small two-field record in protobuf wire format, writing each field only when its
 * presence flag is set and caching the encoded size. The flags and values are package-private, so
 * builders in the same package can set them directly. Batch embeds Item messages as its repeated
 * field.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

/**
 * Message with optional string field 1 and optional int32 field 2, built through ItemBuilder.
 */
public final class Item extends GeneratedMessageLite {
  private static final Item DEFAULT_INSTANCE = new Item(true);
  /**
   * Presence, not value, decides what is written. A name set to the empty string with hasName true
   * still costs 2 bytes, one tag byte and one length byte.
   */
  boolean hasName;
  String name = "";
  boolean hasPriority;
  int priority = 0;

  public boolean hasName() {
    return this.hasName;
  }

  public String getName() {
    return this.name;
  }

  public boolean hasPriority() {
    return this.hasPriority;
  }

  public int getPriority() {
    return this.priority;
  }

  Item() {
  }

  private Item(boolean noInit) {
  }

  public static Item getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  static {
    ProtoInit.init();
  }

  public static ItemBuilder newBuilder() {
    return ItemBuilder.create();
  }

  @Override
  public MessageLite getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  /**
   * -1 means not yet computed, and the value is never reset. Example: name "abc" and priority 7
   * give (1 + 1 + 3) + (1 + 1) = 7 bytes.
   */
  private int memoizedSerializedSize = -1;

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (this.hasName) {
      size += CodedOutputStream.computeStringSize(1, this.name);
    }
    if (this.hasPriority) {
      size += CodedOutputStream.computeInt32Size(2, this.priority);
    }

    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    getSerializedSize();
    if (this.hasName) {
      output.writeString(1, this.name);
    }
    if (this.hasPriority) {
      output.writeInt32(2, this.priority);
    }
  }

  @Override
  public ItemBuilder newBuilderForType() {
    return ItemBuilder.create();
  }

  @Override
  public ItemBuilder toBuilder() {
    return ItemBuilder.create().mergeRecord(this);
  }

}
