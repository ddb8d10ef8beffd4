package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Builder for Item: setTitle writes its name, setPriority its priority. It is single-use, because
 * building hands out its own message and then drops it.
 */
public final class ItemBuilder extends GeneratedMessageLite.Builder {
  private Item message;

  private ItemBuilder() {
  }

  @Override
  protected Item internalGetResult() {
    return this.message;
  }

  static ItemBuilder create() {
    ItemBuilder builder = new ItemBuilder();
    builder.message = new Item();
    return builder;
  }

  public ItemBuilder setTitle(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    message.hasName = true;
    message.name = value;
    return this;
  }

  public ItemBuilder setPriority(int value) {
    message.hasPriority = true;
    message.priority = value;
    return this;
  }

  @Override
  public boolean isInitialized() {
    return message.isInitialized();
  }

  public Item buildRecord() {
    if (message != null && !isInitialized()) {
      throw newUninitializedMessageException(message);
    }
    return finishRecord();
  }

  Item finishRecord() {
    if (message == null) {
      throw new IllegalStateException("build() has already been called on this Builder.");
    }
    Item returnMe = message;
    message = null;
    return returnMe;
  }

  @Override
  public MessageLite build() {
    return buildRecord();
  }

  @Override
  public MessageLite buildPartial() {
    return finishRecord();
  }

  public ItemBuilder mergeRecord(Item other) {
    if (other == Item.getDefaultInstance()) return this;
    if (other.hasName()) {
      setTitle(other.getName());
    }
    if (other.hasPriority()) {
      setPriority(other.getPriority());
    }
    return this;
  }

  @Override
  public ItemBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    // Tag 10 is field 1 (string), tag 16 field 2 (varint).
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default:
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        case 10:
          setTitle(input.readString());
          break;
        case 16:
          setPriority(input.readInt32());
          break;
      }
    }
  }

  @Override
  public ItemBuilder clear() {
    if (message == null) {
      throw new IllegalStateException("Cannot call clear() after build().");
    }
    message = new Item();
    return this;
  }

  @Override
  public ItemBuilder clone() {
    return create().mergeRecord(message);
  }

  @Override
  public ItemBuilder mergeFrom(GeneratedMessageLite other) {
    return mergeRecord((Item) other);
  }

  @Override
  public GeneratedMessageLite getDefaultInstanceForType() {
    return Item.getDefaultInstance();
  }

}
