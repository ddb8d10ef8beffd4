/*
 * Encodes an int32, an int64 and a double under field numbers 1 to 3, writing each one only when
 * its presence flag is set. SampleBuilder sets the package-private flags and values directly. The
 * message counts as initialized only once the count field is present, and
 * SampleBuilder.buildChecked enforces this.
 */
package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

public final class Sample extends GeneratedMessageLite {
  private static final Sample DEFAULT_INSTANCE = new Sample(true);
  boolean hasCount;
  boolean hasTimeoutMs;
  boolean hasRatio;
  int count = 0;
  long timeoutMs = 0L;
  double ratio = 0.0D;

  public boolean hasCount() {
    return this.hasCount;
  }

  public int getCount() {
    return this.count;
  }

  public boolean hasTimeoutMs() {
    return this.hasTimeoutMs;
  }

  public long getTimeoutMs() {
    return this.timeoutMs;
  }

  public boolean hasRatio() {
    return this.hasRatio;
  }

  public double getRatio() {
    return this.ratio;
  }

  Sample() {
  }

  private Sample(boolean noInit) {
  }

  public static Sample getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  static {
    ProtoInit.init();
  }

  public static SampleBuilder newBuilder() {
    return SampleBuilder.create();
  }

  @Override
  public MessageLite getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  // field 1 is required
  @Override
  public final boolean isInitialized() {
    return this.hasCount;
  }

  /**
   * -1 means not yet computed, and the value is never reset. Example: count 5, timeoutMs 1000 and
   * a ratio give 2 + 3 + 9 = 14 bytes. A negative count on its own takes 11 bytes, because int32
   * varints sign-extend to ten bytes.
   */
  private int memoizedSerializedSize = -1;

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (this.hasCount) {
      size += CodedOutputStream.computeInt32Size(1, this.count);
    }
    if (this.hasTimeoutMs) {
      size += CodedOutputStream.computeInt64Size(2, this.timeoutMs);
    }
    if (this.hasRatio) {
      size += CodedOutputStream.computeDoubleSize(3, this.ratio);
    }

    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    getSerializedSize();
    if (this.hasCount) {
      output.writeInt32(1, this.count);
    }
    if (this.hasTimeoutMs) {
      output.writeInt64(2, this.timeoutMs);
    }
    if (this.hasRatio) {
      output.writeDouble(3, this.ratio);
    }
  }

  @Override
  public SampleBuilder newBuilderForType() {
    return SampleBuilder.create();
  }

  @Override
  public SampleBuilder toBuilder() {
    return SampleBuilder.create().mergeSample(this);
  }

}
