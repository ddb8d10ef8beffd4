package com.lanretro.smrs.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Builder for Attachment. It edits one Attachment in place and hands that same object out on
 * build, so each builder yields at most one message. After that, build() and clear() throw
 * IllegalStateException.
 */
public final class AttachmentBuilder extends GeneratedMessageLite.Builder {
    private AttachmentBuilder()
    {
    }
    static AttachmentBuilder newBuilder()
    {
        AttachmentBuilder builder = new AttachmentBuilder();
        builder.message = new Attachment();
        return builder;
    }
    /**
     * The copy receives only the fields whose has-flag is set, so fields unset here stay unset in
     * the copy.
     */
    private AttachmentBuilder copy()
    {
        return newBuilder().mergeAttachment(message);
    }
    public @Override final GeneratedMessageLite getDefaultInstanceForType()
    {
        return Attachment.getDefaultInstance();
    }
    public @Override final AttachmentBuilder clone()
    {
        return copy();
    }
    public final Attachment buildUnchecked()
    {
        // A null message marks a builder that has already produced its result.
        if (message == null)
            throw new IllegalStateException("build() has already been called on this Builder.");
        else {
            Attachment returnMe = message;
            // Once the reference is released, later setters on this builder cannot reach the
            // message the caller now holds.
            message = null;
            return returnMe;
        }
    }
    public final Attachment buildChecked()
    {
        // The null test comes first so that a second build() reports the IllegalStateException
        // from buildUnchecked instead of failing inside isInitialized.
        if (message != null && !isInitialized())
            throw newUninitializedMessageException(message);
        else
            return buildUnchecked();
    }
    public @Override final MessageLite build()
    {
        return buildChecked();
    }
    public @Override final MessageLite buildPartial()
    {
        return buildUnchecked();
    }
    public @Override final AttachmentBuilder clear()
    {
        if (message == null)
            throw new IllegalStateException("Cannot call clear() after build().");
        else {
            message = new Attachment();
            return this;
        }
    }
    public @Override final boolean isInitialized()
    {
        return message.isInitialized();
    }
    protected @Override final GeneratedMessageLite internalGetResult()
    {
        return message;
    }
    public @Override final AttachmentBuilder mergeFrom(CodedInputStream codedinputstream, ExtensionRegistryLite extensionregistrylite)
        throws IOException
    {
        // Reads tag by tag until tag 0 (end of input) or until parseUnknownField returns false,
        // which it does on a group end tag. A tag is (field number << 3) | wire type, so 10 is
        // field 1 length-delimited, 16 is field 2 varint, 24 is field 3 varint and 34 is field 4
        // length-delimited. If a field appears twice, the last value read wins.
        do {
            int i = codedinputstream.readTag();
            switch (i) {
            default:
                // Tags not listed below are skipped, so input carrying other fields still parses.
                if (!parseUnknownField(codedinputstream, extensionregistrylite, i))
                    return this;
                break;

            case 0: // '\0'
                return this;

            case 10: // '\n'
                setName(codedinputstream.readString());
                break;

            case 16: // '\020'
                setKind(codedinputstream.readInt32());
                break;

            case 24: // '\030'
                setSize(codedinputstream.readInt32());
                break;

            case 34: // '"'
                setUrl(codedinputstream.readString());
                break;
            }
        } while (true);
    }
    public @Override final AttachmentBuilder mergeFrom(GeneratedMessageLite generatedmessagelite)
    {
        return mergeAttachment((Attachment)generatedmessagelite);
    }
    public final AttachmentBuilder mergeAttachment(Attachment attachment)
    {
        // Identity test: merging the shared default instance changes nothing. Fields set in the
        // argument overwrite this builder's values, and unset ones leave them alone.
        if (attachment != Attachment.getDefaultInstance()) {
            if (attachment.hasName())
                setName(attachment.getName());
            if (attachment.hasKind())
                setKind(attachment.getKind());
            if (attachment.hasSize())
                setSize(attachment.getSize());
            if (attachment.hasUrl())
                setUrl(attachment.getUrl());
        }
        return this;
    }
    public final AttachmentBuilder setName(String s)
    {
        // Null is refused before the has-flag is touched, so a failed call leaves the message
        // unchanged.
        if (s == null)
            throw new NullPointerException();
        else {
            message.hasName = true;
            message.name = s;
            return this;
        }
    }
    public final AttachmentBuilder setKind(int i)
    {
        message.hasKind = true;
        message.kind = i;
        return this;
    }
    public final AttachmentBuilder setSize(int i)
    {
        message.hasSize = true;
        message.size = i;
        return this;
    }
    /**
     * Private, so from outside this class url is set only by parsing or merging.
     */
    private AttachmentBuilder setUrl(String s)
    {
        if (s == null)
        {
            throw new NullPointerException();
        } else
        {
            message.hasUrl = true;
            message.url = s;
            return this;
        }
    }

    private Attachment message;
}
