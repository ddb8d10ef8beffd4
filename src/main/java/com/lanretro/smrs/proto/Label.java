package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Message with a required text (field 1) and an optional description (field 2). It has no repeated
 * fields, so its size needs only one memo.
 */
public final class Label extends GeneratedMessageLite {
    private static final Label DEFAULT_INSTANCE = new Label(true);
    
    String text;
    
    String description;
    
    private int memoizedSize;
    
    boolean textSet;
    
    boolean descriptionSet;

    public static Label getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    Label()
    {
        text = "";
        description = "";
        memoizedSize = -1;
    }
    private Label(boolean flag)
    {
        text = "";
        description = "";
        memoizedSize = -1;
    }
    
    public final boolean hasText()
    {
        return textSet;
    }
    public final String getText()
    {
        return text;
    }
    public final boolean hasDescription()
    {
        return descriptionSet;
    }
    public final String getDescription()
    {
        return description;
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
     * example, a set text "ab" alone costs one tag byte, one length byte and two data bytes, which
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
            if (textSet) {
                i = 0 + CodedOutputStream.computeStringSize(1, text);
            }
            if (descriptionSet) {
                i += CodedOutputStream.computeStringSize(2, description);
            }
            memoizedSize = i;
            return i;
        }
    }
    /**
     * text is the only required field; description may be absent.
     */
    public @Override final boolean isInitialized()
    {
        return textSet;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        getSerializedSize();
        if (textSet) {
            codedoutputstream.writeString(1, text);
        }
        if (descriptionSet) {
            codedoutputstream.writeString(2, description);
        }
    }
    static  {
        ProtoInit.init();
    }
}
