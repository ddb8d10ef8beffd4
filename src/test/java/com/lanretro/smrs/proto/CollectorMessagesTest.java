/*
 * Round-trips the collector's protocol buffer messages through their wire bytes and checks that
 * every field comes back with its value. Each test builds a message with the generated builders,
 * serializes it, then parses it with parseFrom or a builder's mergeFrom and compares values. Where
 * a message has no setter for a field, or a field must be malformed, the test writes raw fields
 * with CodedOutputStream instead. The helpers recordField and concat append a hand-made
 * length-delimited field to a serialized message, and a parser reads it as one more repeated
 * entry. The last two tests check that a missing required field is refused both by buildChecked
 * and by parsing.
 */
package com.lanretro.smrs.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UninitializedMessageException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The collector's messages: its inventory records (Snapshot), device snapshots (Summary
 * and its nested messages) and string table (Batch of Item) go to bytes and come back whole.
 */
public class CollectorMessagesTest {

    /** The job: an inventory record, built as PackageChangeTask builds one, stored as bytes and read back. */
    @Test
    public void inventoryRecordSurvivesBytes() throws Exception {
        SnapshotBuilder builder = Snapshot.newBuilder();
        // The getters below do not share names with these setters: setTimestamp comes back through
        // getUpdatedAt, setTitle through getLabel and setPriority through getSize.
        builder.setTimestamp(1700000000123L);
        builder.setEnabled(true);
        builder.setArchived(true);
        builder.setNameIndex(7);
        builder.setDigestIndex(8);
        builder.setMDigestIndex(9);
        // The value -5 checks that a signed long keeps its sign, and 1L << 40 (1099511627776,
        // beyond int range) checks that all 64 bits survive. The é in the device id takes two
        // bytes in UTF-8, so the string length and the byte length differ.
        builder.setSizeKb(2).setTitle("1.0").setPriority(4096).setVersion(3)
                .setStartTime(-5L).setEndTime(1L << 40).setDeviceId("owner \u00e9");
        builder.addAttachment(Attachment.newBuilder().setName("lib.so").setKind(2).setSize(77).buildChecked());
        // On the wire, id 300 takes two varint bytes and the int32 -1 takes ten, so the repeated
        // field is checked past one-byte values.
        builder.addQuery(Query.newBuilder().setText("perm").setLimit("x").addId(1).addId(300).addId(-1).buildChecked());
        builder.addLabel(Label.newBuilder().setKey("key").setValue("value").build());
        // The values given to addAllCodes are read back from the tags list, the same list that
        // field 4 fills in inventoryRecordReadsUnpackedTagsAndSkipsUnknownFields.
        builder.addAllCodes(Arrays.asList(5, 300, -2));
        builder.addAllNames(Arrays.asList("a", "b"));
        // buildChecked refuses a message with an unset required field (see
        // recordMissingRequiredFieldIsRefused), so reaching toByteArray shows that this record is
        // complete.
        byte[] bytes = builder.buildChecked().toByteArray();

        Snapshot back = Snapshot.parseFrom(bytes);

        assertEquals(1700000000123L, back.getUpdatedAt());
        assertTrue(back.hasEnabled() && back.isEnabled());
        assertTrue(back.hasArchived() && back.isArchived());
        assertEquals(7, back.getNameIndex());
        assertEquals(8, back.getDigestIndex());
        assertEquals(9, back.getMDigestIndex());
        assertEquals(2, back.getSizeKb());
        assertEquals("1.0", back.getLabel());
        assertEquals(4096, back.getSize());
        assertEquals(3, back.getVersion());
        assertEquals(-5L, back.getStartTime());
        assertEquals(1L << 40, back.getEndTime());
        assertEquals("owner \u00e9", back.getDeviceId());
        // The repeated lists are read as raw fields and cast: attachments, sections and notes hold
        // the addAttachment, addQuery and addLabel entries in the order they were added.
        Attachment attachment = (Attachment) back.attachments.get(0);
        assertEquals("lib.so", attachment.getName());
        assertEquals(2, attachment.getKind());
        assertEquals(77, attachment.getSize());
        assertFalse(attachment.hasUrl());
        Query query = (Query) back.sections.get(0);
        assertEquals("perm", query.getText());
        assertEquals("x", query.getLimit());
        assertEquals(Arrays.asList(1, 300, -1), query.getIds());
        Label label = (Label) back.notes.get(0);
        assertEquals("key", label.getKey());
        assertEquals("value", label.getValue());
        assertEquals(Arrays.asList(5, 300, -2), back.tags);
        assertEquals(Arrays.asList("a", "b"), back.keywords);
        // A matching size and identical re-serialized bytes show that nothing was lost or added on
        // the way back.
        assertEquals(bytes.length, back.getSerializedSize());
        assertArrayEquals(bytes, back.toByteArray());
    }

    /**
     * Protobuf writes no bytes for an unset field, so an empty Snapshot serializes to zero bytes.
     * A field explicitly set to zero is still written, and it keeps its has-bit after parsing.
     */
    @Test
    public void unsetFieldsStayUnsetAndEmptyRecordIsEmpty() throws Exception {
        Snapshot empty = Snapshot.newBuilder().buildChecked();
        assertEquals(0, empty.toByteArray().length);

        Snapshot back = Snapshot.parseFrom(Snapshot.newBuilder().setNameIndex(0).buildChecked().toByteArray());
        assertTrue(back.hasNameIndex());
        assertFalse(back.hasArchived());
        assertFalse(back.hasUpdatedAt());
        // An unset repeated field parses to an empty list rather than null; a null would fail here
        // with an exception instead.
        assertTrue(back.tags.isEmpty());
    }

    /** Field 4 may come one value per tag or packed; both land in tags, and unknown fields are skipped. */
    @Test
    public void inventoryRecordReadsUnpackedTagsAndSkipsUnknownFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream coded = CodedOutputStream.newInstance(out);
        // Written by hand so that field 4 arrives as two single-value tags with an unknown field
        // 99 between them. The parser must collect 11 and 12 into one list and skip the string.
        coded.writeInt32(4, 11);
        coded.writeString(99, "from a newer collector");
        coded.writeInt32(4, 12);
        coded.writeInt32(6, 42);
        // flush pushes CodedOutputStream's buffered bytes into out; without it, out.toByteArray()
        // can come back short or empty.
        coded.flush();

        Snapshot back = Snapshot.parseFrom(out.toByteArray());

        assertEquals(Arrays.asList(11, 12), back.tags);
        assertEquals(42, back.getNameIndex());
    }

    /** RuntimeInfoTask stores a Summary and reads it back with Summary.parseFrom. */
    @Test
    public void deviceSummaryWithNestedMessagesSurvivesBytes() throws Exception {
        Settings setting = Settings.newBuilder().setName("n").setTimeoutMs(7).setRetryDelay(8).setRatio(0.5)
                .setLevel(9).setCount(10).setMode(11).setLimit(12).addValue(13).addValue(-14).buildChecked();
        Sample sample = Sample.newBuilder().setCount(15).setTimeoutMs(16).setRatio(1.5).buildChecked();
        // The values 1 to 6, 17 and 18 are all different, so each getter below shows which setter
        // fed it. For example, setSpeed(3) comes back as getSize, setStamp(17) as getRetries, and
        // the Settings and Sample come back through getEntries and getChildren.
        SummaryItem item = SummaryItem.builder().setCount(1).setLevel(2).setSpeed(3).setTimestamp(4).setSize(5)
                .setDuration(6).addSample(setting).addDetail(sample).addAllPages(Arrays.asList("p1", "p2"))
                .setStamp(17).setOffset(18).buildMessage();
        // setEvictions(3) is read back below as getThird32.
        Tally tally = Tally.newBuilder().setDigestIndex(1).setCrashCount(2).setEvictions(3).buildCounters();
        Summary summary = Summary.newBuilder().setTimestamp(1).setSmsInCount(2).setSmsOutCount(3).setCallInCount(4)
                .setCallOutCount(5).setTotalPower(6.5).setResidentBytes(7).setRuntimeDataSize(8).setInventoryDataSize(9).setElapsedRealtime(10)
                .addItem(item).addCrash(tally).setLastUploadTime(20).setFirstCollectTime(21).setSdkLevel(22)
                .setRuntimeRecordCount(23).setInventoryRecordCount(24).setConnectionCount(25).setRooted(true).buildChecked();
        // Field 13 (Record) has no public setter: a stored snapshot brings it, so it is appended on the wire.
        byte[] bytes = concat(summary.toByteArray(), recordField(13, 3, "crash", 99L));

        Summary back = Summary.parseFrom(bytes);

        assertEquals(1, back.getTimestamp());
        assertEquals(2, back.getSmsInCount());
        assertEquals(3, back.getSmsOutCount());
        assertEquals(4, back.getCallInCount());
        assertEquals(5, back.getCallOutCount());
        // Doubles are compared with a delta of 0 because 6.5, 0.5 and 1.5 are exact in binary and
        // the 64-bit wire form keeps them unchanged.
        assertEquals(6.5, back.getTotalPower(), 0);
        assertEquals(7, back.getResidentBytes());
        assertEquals(8, back.getRuntimeDataSize());
        assertEquals(9, back.getInventoryDataSize());
        assertEquals(10, back.getElapsedRealtime());
        assertEquals(20, back.getLastUploadTime());
        assertEquals(21, back.getFirstCollectTime());
        assertEquals(22, back.getSdkLevel());
        assertEquals(23, back.getRuntimeRecordCount());
        assertEquals(24, back.getInventoryRecordCount());
        assertEquals(25, back.getConnectionCount());
        assertTrue(back.hasRooted() && back.getRooted());

        SummaryItem backItem = (SummaryItem) back.getItemList().get(0);
        assertEquals(1, backItem.getCount());
        assertEquals(2, backItem.getLevel());
        assertEquals(3, backItem.getSize());
        assertEquals(4, backItem.getDuration());
        assertEquals(5, backItem.getBytes());
        assertEquals(6, backItem.getTotal());
        assertEquals(17, backItem.getRetries());
        assertEquals(18, backItem.getOffset());
        assertEquals(Arrays.asList("p1", "p2"), backItem.names);
        Settings backSetting = (Settings) backItem.getEntries().get(0);
        assertEquals("n", backSetting.getName());
        assertEquals(7, backSetting.getTimeoutMs());
        assertEquals(8, backSetting.getRetryDelay());
        assertEquals(0.5, backSetting.getRatio(), 0);
        assertEquals(9, backSetting.getLevel());
        assertEquals(10, backSetting.getCount());
        assertEquals(11, backSetting.getMode());
        assertEquals(12, backSetting.getLimit());
        assertEquals(2, backSetting.getValueCount());
        assertEquals(-14, backSetting.getValue(1));
        Sample backSample = (Sample) backItem.getChildren().get(0);
        assertEquals(15, backSample.getCount());
        assertEquals(16, backSample.getTimeoutMs());
        assertEquals(1.5, backSample.getRatio(), 0);

        Tally backTally = (Tally) back.getCrashList().get(0);
        assertEquals(1, backTally.getDigestIndex());
        assertEquals(2, backTally.getCrashCount());
        assertEquals(3, backTally.getThird32());

        // The only Record comes from the hand-written field 13, so kind 3, label crash and
        // timestamp 99 show that the parser reads a field no builder here sets.
        Record record = (Record) back.getEntryList().get(0);
        assertEquals(3, record.getKind());
        assertEquals("crash", record.getLabel());
        assertEquals(99L, record.getTimestamp());

        // Written again, the read-back Summary gives the same message.
        assertArrayEquals(back.toByteArray(), Summary.parseFrom(back.toByteArray()).toByteArray());
        // getSerializedSize must match the number of bytes that toByteArray actually writes.
        assertEquals(back.getSerializedSize(), back.toByteArray().length);
    }

    /** The string table the upload carries: NameIndexCache's Batch of Items. */
    @Test
    public void stringTableSurvivesBytes() throws Exception {
        BatchBuilder builder = Batch.newBuilder();
        ItemBuilder record = Item.newBuilder();
        record.setPriority(1);
        // setTitle's text is read back below through getName.
        record.setTitle("com.example.app");
        builder.addItem(record.buildRecord());
        record = Item.newBuilder();
        // A priority of 300 takes two varint bytes, where 1 takes one.
        record.setPriority(300);
        record.setTitle("digest");
        builder.addItem(record.buildRecord());
        byte[] bytes = builder.buildChecked().toByteArray();

        // Parsed by mergeFrom on a fresh builder and then buildChecked, so the entries that were
        // read also pass the required-field check.
        Batch back = ((BatchBuilder) Batch.newBuilder().mergeFrom(bytes)).buildChecked();

        List<Item> items = back.items;
        assertEquals(2, items.size());
        assertEquals("com.example.app", items.get(0).getName());
        assertEquals(1, items.get(0).getPriority());
        assertEquals("digest", items.get(1).getName());
        assertEquals(300, items.get(1).getPriority());
    }

    /** A nested message without its required text is refused when built and when read. */
    @Test
    public void recordMissingRequiredFieldIsRefused() throws Exception {
        // buildPartial lets the Label be built without its key, the required text that this test
        // is about.
        SnapshotBuilder builder = Snapshot.newBuilder().setNameIndex(1)
                .addLabel(Label.newBuilder().setValue("no key").buildPartial());
        try {
            // clone leaves builder itself for the buildUnchecked call below. buildChecked must
            // throw because the nested Label has no key.
            builder.clone().buildChecked();
            fail("built without the label's text");
        } catch (UninitializedMessageException expected) {
        }
        // buildUnchecked skips the check and gives bytes with a keyless Label, so that the
        // parser's own required-field check can be tested.
        byte[] bytes = builder.buildUnchecked().toByteArray();
        try {
            Snapshot.parseFrom(bytes);
            fail("parsed without the label's text");
        } catch (InvalidProtocolBufferException expected) {
        }
        // A Query with only a limit has no text, and isInitialized on the outer builder reports
        // the missing field without building.
        SnapshotBuilder sections = Snapshot.newBuilder().addQuery(Query.newBuilder().setLimit("1").buildUnchecked());
        assertFalse(sections.isInitialized());
    }

    /**
     * Covers Summary's three refusal paths: a required field missing on the wire, one missing at
     * build time, and bytes that end inside a varint.
     */
    @Test
    public void summaryMissingRequiredFieldIsRefused() throws Exception {
        // A Record without its kind inside the stored snapshot.
        byte[] noKind = concat(Summary.newBuilder().setTimestamp(1).buildChecked().toByteArray(),
                recordField(13, null, "crash", 1L));
        try {
            // The appended Record has a label and a timestamp but no field 1, so parsing must fail
            // on it.
            Summary.parseFrom(noKind);
            fail("parsed a record without its kind");
        } catch (InvalidProtocolBufferException expected) {
        }
        // A Sample without its count inside an item.
        SummaryItem item = SummaryItem.builder().addDetail(Sample.newBuilder().setTimeoutMs(1).buildUnchecked()).finishBuild();
        try {
            // finishBuild accepted the item even though its Sample has no count, but the outer
            // buildChecked must still refuse the nested gap.
            Summary.newBuilder().addItem(item).buildChecked();
            fail("built an item whose sample has no count");
        } catch (UninitializedMessageException expected) {
        }
        try {
            // Byte 8 is the key of field 1 with the varint wire type (1 << 3 | 0). Byte 0x80 has
            // its continuation bit set and no byte follows, so the value never ends.
            Summary.parseFrom(new byte[] {8, (byte) 0x80});
            fail("parsed a truncated varint");
        } catch (InvalidProtocolBufferException expected) {
        }
    }

    /**
     * Encodes a Record (1 = kind, 2 = label, 3 = timestamp) and wraps it as length-delimited field
     * number field, ready to append to a serialized message. A null kind leaves field 1 out, which
     * is how the tests produce a Record without its kind. For example, recordField(13, 3, "crash",
     * 99L) starts with key 106 (13 << 3 | 2), then a length, then the three inner fields.
     */
    private static byte[] recordField(int field, Integer kind, String label, long timestamp) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        CodedOutputStream coded = CodedOutputStream.newInstance(record);
        if (kind != null) {
            coded.writeInt32(1, kind);
        }
        coded.writeString(2, label);
        coded.writeInt64(3, timestamp);
        // The inner bytes must be flushed into record before toByteArray reads them as the payload
        // of the outer field.
        coded.flush();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        coded = CodedOutputStream.newInstance(out);
        coded.writeBytes(field, com.google.protobuf.ByteString.copyFrom(record.toByteArray()));
        coded.flush();
        return out.toByteArray();
    }

    /**
     * Returns a followed by b in a new array. copyOf makes a copy of a with length a.length +
     * b.length and zeros at the end, which arraycopy then overwrites. For lengths 3 and 2, b lands
     * at indexes 3 and 4.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
