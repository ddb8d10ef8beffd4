/*
 * Collects Settings values through per-field setters, by copying from another Settings, or by
 * parsing wire input, always writing into its private message. Each scalar setter raises that
 * field's presence flag along with the value, and the clear methods lower the flag and restore
 * zero. The values int list grows by appending. Setters, getters and merges all dereference the
 * message, so they need a builder that has not been built yet.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collections;

/**
 * Mutable builder for Settings. It edits one message in place and hands that same object out on
 * build, after which the builder is spent.
 */
public final class SettingsBuilder extends GeneratedMessageLite.Builder {
  private Settings message;

  private SettingsBuilder() {
  }

  @Override
  protected Settings internalGetResult() {
    return this.message;
  }

  static SettingsBuilder create() {
    SettingsBuilder builder = new SettingsBuilder();
    builder.message = new Settings();
    return builder;
  }

  public SettingsBuilder setName(String value) {
    // Null is refused up front, and parsing and merging go through the same check, so this builder
    // never stores a null name.
    if (value == null) {
      throw new NullPointerException();
    }
    message.hasName = true;
    message.name = value;
    return this;
  }

  public long getTimeoutMs() {
    return message.getTimeoutMs();
  }

  public SettingsBuilder setTimeoutMs(long value) {
    message.hasTimeoutMs = true;
    message.timeoutMs = value;
    return this;
  }

  public SettingsBuilder clearTimeoutMs() {
    message.hasTimeoutMs = false;
    message.timeoutMs = 0L;
    return this;
  }

  public long getRetryDelay() {
    return message.getRetryDelay();
  }

  public SettingsBuilder setRetryDelay(long value) {
    message.hasRetryDelay = true;
    message.retryDelay = value;
    return this;
  }

  public SettingsBuilder clearRetryDelay() {
    message.hasRetryDelay = false;
    message.retryDelay = 0L;
    return this;
  }

  public SettingsBuilder addValue(int value) {
    // An empty list is taken to be the shared immutable one and is replaced with a fresh ArrayList
    // before the first add. The int is boxed to Integer.
    if (message.values.isEmpty()) {
      message.values = new java.util.ArrayList<Integer>();
    }
    message.values.add((Integer)value);
    return this;
  }

  public SettingsBuilder clearValues() {
    // Resets to the shared empty list, which buildUnchecked leaves unwrapped and addValue replaces
    // on the next add.
    message.values = Collections.emptyList();
    return this;
  }

  public double getRatio() {
    return message.getRatio();
  }

  public SettingsBuilder setRatio(double value) {
    message.hasRatio = true;
    message.ratio = value;
    return this;
  }

  public SettingsBuilder clearRatio() {
    message.hasRatio = false;
    message.ratio = 0.0D;
    return this;
  }

  public int getLevel() {
    return message.getLevel();
  }

  public SettingsBuilder setLevel(int value) {
    message.hasLevel = true;
    message.level = value;
    return this;
  }

  public SettingsBuilder clearLevel() {
    message.hasLevel = false;
    message.level = 0;
    return this;
  }

  public SettingsBuilder setCount(int value) {
    message.hasCount = true;
    message.count = value;
    return this;
  }

  public SettingsBuilder setMode(int value) {
    message.hasMode = true;
    message.mode = value;
    return this;
  }

  public SettingsBuilder setLimit(int value) {
    message.hasLimit = true;
    message.limit = value;
    return this;
  }

  @Override
  public boolean isInitialized() {
    return message.isInitialized();
  }

  public Settings buildChecked() {
    // Throws only if Settings.isInitialized returns false. The null check leaves a repeated build
    // to buildUnchecked's IllegalStateException.
    if (message != null && !isInitialized()) {
      throw newUninitializedMessageException(message);
    }
    return buildUnchecked();
  }

  public Settings buildUnchecked() {
    if (message == null) {
      throw new IllegalStateException("build() has already been called on this Builder.");
    }
    // Wraps any list the builder made as unmodifiable so the built message's list cannot be grown.
    // The shared empty list is recognized by identity and left alone.
    if (message.values != Collections.EMPTY_LIST) {
      message.values = Collections.unmodifiableList(message.values);
    }
    Settings returnMe = message;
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

  public SettingsBuilder mergeSettings(Settings other) {
    if (other == Settings.getDefaultInstance()) return this;
    if (other.hasName()) {
      setName(other.getName());
    }
    if (other.hasTimeoutMs()) {
      setTimeoutMs(other.getTimeoutMs());
    }
    if (other.hasRetryDelay()) {
      setRetryDelay(other.getRetryDelay());
    }
    // Scalar fields set in other overwrite this builder's values, but values are appended.
    // Example: merging [3] into [1, 2] yields [1, 2, 3], held in a list this builder owns.
    if (!other.values.isEmpty()) {
      if (message.values.isEmpty()) {
        message.values = new java.util.ArrayList<Integer>();
      }
      message.values.addAll(other.values);
    }
    if (other.hasRatio()) {
      setRatio(other.getRatio());
    }
    if (other.hasLevel()) {
      setLevel(other.getLevel());
    }
    if (other.hasCount()) {
      setCount(other.getCount());
    }
    if (other.hasMode()) {
      setMode(other.getMode());
    }
    if (other.hasLimit()) {
      setLimit(other.getLimit());
    }
    return this;
  }

  private SettingsBuilder mergeFromStream(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    while (true) {
      int tag = input.readTag();
      // Each tag is field number * 8 + wire type. Tag 10 is the length-delimited name, 41 is field
      // 5's fixed 64-bit double, and the rest are varints for fields 3, 4, 6, 8, 9 and 10. A
      // scalar field that appears more than once keeps the last value.
      switch (tag) {
        case 0: {
          return this;
        }
        default: {
          // parseUnknownField skips any field without a case here. A false return ends parsing,
          // just as tag 0 does at end of input.
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        }
        case 10: {
          setName(input.readString());
          break;
        }
        case 24: {
          setTimeoutMs(input.readInt64());
          break;
        }
        case 32: {
          setRetryDelay(input.readInt64());
          break;
        }
        case 41: {
          setRatio(input.readDouble());
          break;
        }
        case 48: {
          setLevel(input.readInt32());
          break;
        }
        case 64: {
          setCount(input.readInt32());
          break;
        }
        case 72: {
          setMode(input.readInt32());
          break;
        }
        case 80: {
          setLimit(input.readInt32());
          break;
        }
        // field 11, unpacked
        case 88: {
          addValue(input.readInt32());
          break;
        }
        // field 11, packed
        case 90: {
          // In the packed form, the varint length bounds a sub-region, values are read until it is
          // used up, and popLimit restores the outer bound. Example: length 3 holding the varints
          // 1 and 300 (two bytes) appends 1, then 300.
          int limit = input.pushLimit(input.readRawVarint32());
          while (input.getBytesUntilLimit() > 0) {
            addValue(input.readInt32());
          }
          input.popLimit(limit);
          break;
        }
      }
    }
  }

  @Override
  public SettingsBuilder clear() {
    if (message == null) {
      throw new IllegalStateException("Cannot call clear() after build().");
    }
    message = new Settings();
    return this;
  }

  @Override
  public SettingsBuilder clone() {
    // Copies the current fields into a new builder. Any values are copied into a fresh ArrayList,
    // so the clone and this builder do not share a list.
    return create().mergeSettings(message);
  }

  @Override
  public SettingsBuilder mergeFrom(GeneratedMessageLite other) {
    return mergeSettings((Settings) other);
  }

  @Override
  public SettingsBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }

  @Override
  public GeneratedMessageLite getDefaultInstanceForType() {
    return Settings.getDefaultInstance();
  }

}
