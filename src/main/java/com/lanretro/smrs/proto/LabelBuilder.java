package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Builder for Label. setKey writes Label's key field and setValue its value field; every
 * has-flag set here marks that field as present.
 */
public final class LabelBuilder extends
    GeneratedMessageLite.Builder<Label, LabelBuilder> {
  private Label result;
  
  // Construct using LabelBuilder.create()
  private LabelBuilder() {}

  static LabelBuilder create() {
    LabelBuilder builder = new LabelBuilder();
    builder.result = new Label();
    return builder;
  }

  protected Label internalGetResult() {
    return result;
  }
  
  public LabelBuilder clear() {
    if (result == null) {
      throw new IllegalStateException(
        "Cannot call clear() after build().");
    }
    result = new Label();
    return this;
  }
  
  public LabelBuilder clone() {
    return create().mergeFrom(result);
  }
  
  public Label getDefaultInstanceForType() {
    return Label.getDefaultInstance();
  }
  
  public boolean isInitialized() {
    return result.isInitialized();
  }
  public Label build() {
    // A null result is let through so that buildPartial reports the reused-builder error rather
    // than failing on a null result.
    if (result != null && !isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return buildPartial();
  }
  
  /**
   * Hands over the message itself and drops the reference, so this builder can no longer change
   * it. Every later call that touches result fails.
   */
  public Label buildPartial() {
    if (result == null) {
      throw new IllegalStateException(
        "build() has already been called on this Builder.");
    }
    Label returnMe = result;
    result = null;
    return returnMe;
  }
  
  public LabelBuilder mergeFrom(Label other) {
    // Merging the default instance does nothing. Only fields present in other overwrite; fields
    // absent there keep this builder's values.
    if (other == Label.getDefaultInstance()) return this;
    if (other.hasKey()) {
      setKey(other.getKey());
    }
    if (other.hasValue()) {
      setValue(other.getValue());
    }
    return this;
  }
  
  public LabelBuilder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }
  
  private LabelBuilder mergeFromStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    // Tag 0 ends the input. Tags 10 and 18 are fields 1 and 2 as length-delimited strings (field
    // << 3 | 2). A later occurrence overwrites an earlier one.
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // A false result ends this message; other unknown fields are skipped.
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        }
        case 10: {
          setKey(input.readString());
          break;
        }
        case 18: {
          setValue(input.readString());
          break;
        }
      }
    }
  }
  
  
  // optional string key = 1;
  public LabelBuilder setKey(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasKey = true;
    result.key = value;
    return this;
  }
  
  
  // optional string value = 2;
  public LabelBuilder setValue(String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    result.hasValue = true;
    result.value = value;
    return this;
  }
}
