package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Message with a required key (field 1) and an optional value (field 2). It has no repeated
 * fields, so its size needs only one memo.
 */
public final class Label extends GeneratedMessageLite {
    private static final Label DEFAULT_INSTANCE = new Label(true);
    
    String key;
    
    String value;
    
    private int memoizedSize;
    
    boolean hasKey;
    
    boolean hasValue;

    public static Label getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    Label()
    {
        key = "";
        value = "";
        memoizedSize = -1;
    }
    private Label(boolean flag)
    {
        key = "";
        value = "";
        memoizedSize = -1;
    }
    
    public final boolean hasKey()
    {
        return hasKey;
    }
    public final String getKey()
    {
        return key;
    }
    public final boolean hasValue()
    {
        return hasValue;
    }
    public final String getValue()
    {
        return value;
    }
    public @Override final MessageLite getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }
    public static LabelBuilder newBuilder()
    {
        return LabelBuilder.create();
    }
    public @Override final MessageLite.Builder newBuilderForType()
    {
        return LabelBuilder.create();
    }
    public @Override final MessageLite.Builder toBuilder()
    {
        return LabelBuilder.create().mergeFrom(this);
    }
    /**
     * The result is cached after the first call, so the message must not change after that. For
     * example, a set key "ab" alone costs one tag byte, one length byte and two data bytes, which
     * is 4.
     */
    public @Override final int getSerializedSize()
    {
        int i = memoizedSize;
        if (i != -1) {
            return i;
        }
        else {
            i = 0;
            if (hasKey) {
                i = 0 + CodedOutputStream.computeStringSize(1, key);
            }
            if (hasValue) {
                i += CodedOutputStream.computeStringSize(2, value);
            }
            memoizedSize = i;
            return i;
        }
    }
    /**
     * key is the only required field; value may be absent.
     */
    public @Override final boolean isInitialized()
    {
        return hasKey;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        getSerializedSize();
        if (hasKey) {
            codedoutputstream.writeString(1, key);
        }
        if (hasValue) {
            codedoutputstream.writeString(2, value);
        }
    }
    static  {
        ProtoInit.init();
    }
}
