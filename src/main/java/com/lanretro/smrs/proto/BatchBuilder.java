/*
 * Assembles a Batch by mutating one private instance, filled item by item, by copying another
 * Batch, or by parsing field 1 entries from a CodedInputStream. Building freezes the item list as
 * unmodifiable, hands out that same object and nulls the field, so each builder yields one
 * message. The builder's list is either the shared empty list or an ArrayList the builder created
 * itself, so later edits never reach a built message's list.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collections;

public final class BatchBuilder extends GeneratedMessageLite.Builder {
  private Batch message;

  private BatchBuilder() {
  }

  @Override
  protected Batch internalGetResult() {
    return this.message;
  }

  static BatchBuilder create() {
    BatchBuilder builder = new BatchBuilder();
    builder.message = new Batch();
    return builder;
  }

  public BatchBuilder addItem(Item value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // An empty list is taken to be the shared immutable one, so it is swapped for a fresh
    // ArrayList before adding.
    if (message.items.isEmpty()) {
      message.items = new java.util.ArrayList<Item>();
    }
    message.items.add(value);
    return this;
  }

  @Override
  public boolean isInitialized() {
    return message.isInitialized();
  }

  public Batch buildChecked() {
    // The null check leaves a repeated build to buildUnchecked's IllegalStateException.
    // Batch.isInitialized always returns true, so this check never throws.
    if (message != null && !isInitialized()) {
      throw newUninitializedMessageException(message);
    }
    return buildUnchecked();
  }

  private Batch buildUnchecked() {
    if (message == null) {
      throw new IllegalStateException("build() has already been called on this Builder.");
    }
    // This is an identity test. The shared empty list is left as is, and any list the builder
    // created is wrapped so the built message's list cannot be grown.
    if (message.items != Collections.EMPTY_LIST) {
      message.items = Collections.unmodifiableList(message.items);
    }
    Batch returnMe = message;
    message = null;
    return returnMe;
  }

  @Override
  public MessageLite build() {
    return buildChecked();
  }

  @Override
  public MessageLite buildPartial() {
    return buildUnchecked();
  }

  public BatchBuilder mergeBatch(Batch other) {
    // The default instance is recognized by identity and has no items, so merging it would change
    // nothing.
    if (other == Batch.getDefaultInstance()) return this;
    if (!other.items.isEmpty()) {
      if (message.items.isEmpty()) {
        message.items = new java.util.ArrayList<Item>();
      }
      message.items.addAll(other.items);
    }
    return this;
  }

  private BatchBuilder mergeFromStream(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0: {
          return this;
        }
        default: {
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        }
        // Tag 10 is field 1 with the length-delimited wire type. Each occurrence appends one
        // parsed Item, in stream order.
        case 10: {
            ItemBuilder subBuilder = Item.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addItem(subBuilder.finishRecord());
            break;
          }
      }
    }
  }

  @Override
  public BatchBuilder clear() {
    if (message == null) {
      throw new IllegalStateException("Cannot call clear() after build().");
    }
    message = new Batch();
    return this;
  }

  @Override
  public BatchBuilder clone() {
    return create().mergeBatch(message);
  }

  @Override
  public BatchBuilder mergeFrom(GeneratedMessageLite other) {
    return mergeBatch((Batch) other);
  }

  @Override
  public BatchBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }

  @Override
  public GeneratedMessageLite getDefaultInstanceForType() {
    return Batch.getDefaultInstance();
  }

}
