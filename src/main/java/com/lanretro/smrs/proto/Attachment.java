package com.lanretro.smrs.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Message with optional name (field 1), kind (field 2), size (field 3) and url (field 4), built
 * through AttachmentBuilder.
 */
public final class Attachment extends GeneratedMessageLite {
    private static final Attachment DEFAULT_INSTANCE = new Attachment(true);

    boolean hasName;
    String name = "";
    boolean hasKind;
    int kind = 0;
    boolean hasSize;
    int size = 0;
    boolean hasUrl;
    String url = "";

    private int memoizedSize = -1;

    public static Attachment getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    Attachment()
    {
    }
    private Attachment(boolean flag)
    {
    }

    public final boolean hasName()
    {
        return hasName;
    }
    public final String getName()
    {
        return name;
    }
    public final boolean hasKind()
    {
        return hasKind;
    }
    public final int getKind()
    {
        return kind;
    }
    public final boolean hasSize()
    {
        return hasSize;
    }
    public final int getSize()
    {
        return size;
    }
    public final boolean hasUrl()
    {
        return hasUrl;
    }
    public final String getUrl()
    {
        return url;
    }
    public @Override final MessageLite getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }
    public static AttachmentBuilder newBuilder()
    {
        return AttachmentBuilder.newBuilder();
    }
    public @Override final MessageLite.Builder newBuilderForType()
    {
        return AttachmentBuilder.newBuilder();
    }
    public @Override final MessageLite.Builder toBuilder()
    {
        return AttachmentBuilder.newBuilder().mergeAttachment(this);
    }
    public @Override final int getSerializedSize()
    {
        int i = memoizedSize;
        if (i != -1) {
            return i;
        }
        i = 0;
        if (hasName) {
            i += CodedOutputStream.computeStringSize(1, name);
        }
        if (hasKind) {
            i += CodedOutputStream.computeInt32Size(2, kind);
        }
        if (hasSize) {
            i += CodedOutputStream.computeInt32Size(3, size);
        }
        if (hasUrl) {
            i += CodedOutputStream.computeStringSize(4, url);
        }
        memoizedSize = i;
        return i;
    }
    public @Override final boolean isInitialized()
    {
        return true;
    }
    public @Override final void writeTo(CodedOutputStream codedoutputstream)
        throws IOException
    {
        getSerializedSize();
        if (hasName) {
            codedoutputstream.writeString(1, name);
        }
        if (hasKind) {
            codedoutputstream.writeInt32(2, kind);
        }
        if (hasSize) {
            codedoutputstream.writeInt32(3, size);
        }
        if (hasUrl) {
            codedoutputstream.writeString(4, url);
        }
    }
    static  {
        ProtoInit.init();
    }
}
