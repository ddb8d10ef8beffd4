/*
 * Carries a repeated list of Item messages as field 1 and encodes it in protobuf wire format,
 * caching its encoded size. BatchBuilder fills the package-private items list directly, and the
 * shared default instance stands for an empty batch.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;

public final class Batch extends GeneratedMessageLite {
  private static final Batch DEFAULT_INSTANCE = new Batch(true);
  /**
   * Holds the shared empty list until BatchBuilder replaces it with its own ArrayList on the first
   * add.
   */
  List items = Collections.emptyList();

  Batch() {
  }

  private Batch(boolean noInit) {
  }

  public static Batch getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  static {
    ProtoInit.init();
  }

  public static BatchBuilder newBuilder() {
    return BatchBuilder.create();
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
   * -1 means not yet computed, and once the size is set it is never reset. Example: one 7-byte
   * Item costs 1 tag byte, 1 length byte and 7 bytes, so 9 bytes.
   */
  private int memoizedSerializedSize = -1;

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    for (Item element : (List<Item>) this.items) {
      size += CodedOutputStream.computeMessageSize(1, element);
    }

    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    getSerializedSize();
    for (Item element : (List<Item>) this.items) {
      output.writeMessage(1, element);
    }
  }

  @Override
  public BatchBuilder newBuilderForType() {
    return BatchBuilder.create();
  }

  @Override
  public BatchBuilder toBuilder() {
    return BatchBuilder.create().mergeBatch(this);
  }

}
