/*
 * Builds a Sample by mutating one private instance through setters, by merging from another
 * Sample, or by parsing wire input, and hands that same object out on build. Each setter raises
 * the presence flag together with the value, and clearRatio lowers it again, so presence rather
 * than a non-zero value decides what gets encoded. After build the instance field is null, and
 * clear can restore a fresh message only before that point.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class SampleBuilder extends GeneratedMessageLite.Builder {
  private Sample message;

  private SampleBuilder() {
  }

  @Override
  protected Sample internalGetResult() {
    return this.message;
  }

  static SampleBuilder create() {
    SampleBuilder builder = new SampleBuilder();
    builder.message = new Sample();
    return builder;
  }

  public SampleBuilder setCount(int value) {
    message.hasCount = true;
    message.count = value;
    return this;
  }

  public SampleBuilder setTimeoutMs(long value) {
    message.hasTimeoutMs = true;
    message.timeoutMs = value;
    return this;
  }

  public double getRatio() {
    return message.getRatio();
  }

  public SampleBuilder setRatio(double value) {
    message.hasRatio = true;
    message.ratio = value;
    return this;
  }

  public SampleBuilder clearRatio() {
    message.hasRatio = false;
    message.ratio = 0.0D;
    return this;
  }

  @Override
  public boolean isInitialized() {
    return message.isInitialized();
  }

  public Sample buildChecked() {
    // buildChecked throws when setCount was never called, because Sample.isInitialized requires
    // count. The null check leaves a repeated build to buildUnchecked's IllegalStateException.
    if (message != null && !isInitialized()) {
      throw newUninitializedMessageException(message);
    }
    return buildUnchecked();
  }

  public Sample buildUnchecked() {
    if (message == null) {
      throw new IllegalStateException("build() has already been called on this Builder.");
    }
    Sample returnMe = message;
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

  public SampleBuilder mergeSample(Sample other) {
    // Fields set in other overwrite this builder's values, and unset fields leave them alone.
    // Example: merging {count 3} into {count 1, ratio 0.5} gives {count 3, ratio 0.5}.
    if (other == Sample.getDefaultInstance()) return this;
    if (other.hasCount()) {
      setCount(other.getCount());
    }
    if (other.hasTimeoutMs()) {
      setTimeoutMs(other.getTimeoutMs());
    }
    if (other.hasRatio()) {
      setRatio(other.getRatio());
    }
    return this;
  }

  private SampleBuilder mergeFromStream(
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
        // Each tag is field number * 8 + wire type. Tags 8 and 16 are varints for fields 1 and 2,
        // and 25 is the fixed 64-bit double of field 3. A field that appears more than once keeps
        // the last value read.
        case 8: {
          setCount(input.readInt32());
          break;
        }
        case 16: {
          setTimeoutMs(input.readInt64());
          break;
        }
        case 25: {
          setRatio(input.readDouble());
          break;
        }
      }
    }
  }

  @Override
  public SampleBuilder clear() {
    if (message == null) {
      throw new IllegalStateException("Cannot call clear() after build().");
    }
    message = new Sample();
    return this;
  }

  @Override
  public SampleBuilder clone() {
    return create().mergeSample(message);
  }

  @Override
  public SampleBuilder mergeFrom(GeneratedMessageLite other) {
    return mergeSample((Sample) other);
  }

  @Override
  public SampleBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return mergeFromStream(input, extensionRegistry);
  }

  @Override
  public GeneratedMessageLite getDefaultInstanceForType() {
    return Sample.getDefaultInstance();
  }

}
