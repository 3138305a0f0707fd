package com.quavenor.interchange.collector.v1;

import org.apache.avro.Schema;
import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.avro.util.Utf8;

@AvroGenerated
public class MetricTagAvro extends SpecificRecordBase implements SpecificRecord {
  private static final long serialVersionUID = -5505658714058699282L;
  /**
   * Both fields are required strings with no default, so a record cannot be encoded with either
   * one unset.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"MetricTagAvro\",\"namespace\":\"com.quavenor.interchange.collector.v1\",\"fields\":[{\"name\":\"tagKey\",\"type\":\"string\"},{\"name\":\"tagValue\",\"type\":\"string\"}]}");
  public static Schema getClassSchema() { return SCHEMA$; }
  private static final SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<MetricTagAvro> ENCODER =
      new BinaryMessageEncoder<MetricTagAvro>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<MetricTagAvro> DECODER =
      new BinaryMessageDecoder<MetricTagAvro>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageEncoder instance used by this class.
   * @return the message encoder used by this class
   */
  public static BinaryMessageEncoder<MetricTagAvro> getEncoder() {
    return ENCODER;
  }

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<MetricTagAvro> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<MetricTagAvro> createDecoder(SchemaStore resolver) {
    // Unlike the shared DECODER, this decoder can also read messages whose writer schema is found
    // by fingerprint in the given store.
    return new BinaryMessageDecoder<MetricTagAvro>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this MetricTagAvro to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a MetricTagAvro from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a MetricTagAvro instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static MetricTagAvro fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  private CharSequence tagKey;
  private CharSequence tagValue;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public MetricTagAvro() {}

  /**
   * All-args constructor.
   * @param tagKey The new value for tagKey
   * @param tagValue The new value for tagValue
   */
  public MetricTagAvro(CharSequence tagKey, CharSequence tagValue) {
    this.tagKey = tagKey;
    this.tagValue = tagValue;
  }

  public SpecificData getSpecificData() { return MODEL$; }
  public Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
    // Indexes follow the field order in SCHEMA$: 0 is tagKey and 1 is tagValue.
    switch (field$) {
    case 0: return tagKey;
    case 1: return tagValue;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: tagKey = (CharSequence)value$; break;
    case 1: tagValue = (CharSequence)value$; break;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  /**
   * Gets the value of the 'tagKey' field.
   * @return The value of the 'tagKey' field.
   */
  public CharSequence getTagKey() {
    return tagKey;
  }

  /**
   * Sets the value of the 'tagKey' field.
   * @param value the value to set.
   */
  public void setTagKey(CharSequence value) {
    this.tagKey = value;
  }

  /**
   * Gets the value of the 'tagValue' field.
   * @return The value of the 'tagValue' field.
   */
  public CharSequence getTagValue() {
    return tagValue;
  }

  /**
   * Sets the value of the 'tagValue' field.
   * @param value the value to set.
   */
  public void setTagValue(CharSequence value) {
    this.tagValue = value;
  }

  /**
   * Creates a new MetricTagAvro RecordBuilder.
   * @return A new MetricTagAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.MetricTagAvro.Builder newBuilder() {
    return new com.quavenor.interchange.collector.v1.MetricTagAvro.Builder();
  }

  /**
   * Creates a new MetricTagAvro RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new MetricTagAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.MetricTagAvro.Builder newBuilder(com.quavenor.interchange.collector.v1.MetricTagAvro.Builder other) {
    // A null source gives an empty builder instead of a NullPointerException.
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.MetricTagAvro.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.MetricTagAvro.Builder(other);
    }
  }

  /**
   * Creates a new MetricTagAvro RecordBuilder by copying an existing MetricTagAvro instance.
   * @param other The existing instance to copy.
   * @return A new MetricTagAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.MetricTagAvro.Builder newBuilder(com.quavenor.interchange.collector.v1.MetricTagAvro other) {
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.MetricTagAvro.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.MetricTagAvro.Builder(other);
    }
  }

  /**
   * RecordBuilder for MetricTagAvro instances.
   */
  @AvroGenerated
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<MetricTagAvro>
    implements org.apache.avro.data.RecordBuilder<MetricTagAvro> {

    private CharSequence tagKey;
    private CharSequence tagValue;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$, MODEL$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.MetricTagAvro.Builder other) {
      super(other);
      // Only values valid for the field schema are copied, and the set flag is copied with them,
      // so a field left unset on the source stays unset here.
      if (isValidValue(fields()[0], other.tagKey)) {
        // The value is deep-copied so later changes to the source builder's value do not reach
        // this builder.
        this.tagKey = data().deepCopy(fields()[0].schema(), other.tagKey);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.tagValue)) {
        this.tagValue = data().deepCopy(fields()[1].schema(), other.tagValue);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
    }

    /**
     * Creates a Builder by copying an existing MetricTagAvro instance
     * @param other The existing instance to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.MetricTagAvro other) {
      super(SCHEMA$, MODEL$);
      // Here the flags are set to true rather than copied, because a built record has no flags and
      // every valid value it holds counts as set.
      if (isValidValue(fields()[0], other.tagKey)) {
        this.tagKey = data().deepCopy(fields()[0].schema(), other.tagKey);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.tagValue)) {
        this.tagValue = data().deepCopy(fields()[1].schema(), other.tagValue);
        fieldSetFlags()[1] = true;
      }
    }

    /**
      * Gets the value of the 'tagKey' field.
      * @return The value.
      */
    public CharSequence getTagKey() {
      return tagKey;
    }

    /**
      * Sets the value of the 'tagKey' field.
      * @param value The value of 'tagKey'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.MetricTagAvro.Builder setTagKey(CharSequence value) {
      // The value is checked against the field schema before it is stored, so a value that is not
      // allowed is rejected here and not when the record is built.
      validate(fields()[0], value);
      this.tagKey = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'tagKey' field has been set.
      * @return True if the 'tagKey' field has been set, false otherwise.
      */
    public boolean hasTagKey() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'tagKey' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.MetricTagAvro.Builder clearTagKey() {
      // Clearing also resets the flag, so build() falls back to the schema default, which this
      // field does not have.
      tagKey = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'tagValue' field.
      * @return The value.
      */
    public CharSequence getTagValue() {
      return tagValue;
    }

    /**
      * Sets the value of the 'tagValue' field.
      * @param value The value of 'tagValue'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.MetricTagAvro.Builder setTagValue(CharSequence value) {
      validate(fields()[1], value);
      this.tagValue = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'tagValue' field has been set.
      * @return True if the 'tagValue' field has been set, false otherwise.
      */
    public boolean hasTagValue() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'tagValue' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.MetricTagAvro.Builder clearTagValue() {
      tagValue = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MetricTagAvro build() {
      try {
        MetricTagAvro record = new MetricTagAvro();
        // Unset fields fall back to the schema default; neither field has one, so building without
        // setting both raises AvroMissingFieldException.
        record.tagKey = fieldSetFlags()[0] ? this.tagKey : (CharSequence) defaultValue(fields()[0]);
        record.tagValue = fieldSetFlags()[1] ? this.tagValue : (CharSequence) defaultValue(fields()[1]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        // The missing-field exception is rethrown unchanged so callers can tell it apart from
        // other failures, which are wrapped in AvroRuntimeException.
        throw e;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<MetricTagAvro>
    WRITER$ = (org.apache.avro.io.DatumWriter<MetricTagAvro>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Java serialization goes through the Avro binary encoding of SCHEMA$, not through default
    // field serialization.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<MetricTagAvro>
    READER$ = (org.apache.avro.io.DatumReader<MetricTagAvro>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Fields are read into this instance, and any Utf8 values already held can be reused as
    // buffers.
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Returning true makes the specific reader and writer call customEncode and customDecode instead
   * of walking the schema generically, so those two methods must stay in step with SCHEMA$.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    // The write order must match field positions 0 then 1 in SCHEMA$, because the fast path in
    // customDecode reads them back in that order. Both fields are non-null strings in the schema,
    // so a null value here fails to encode.
    out.writeString(this.tagKey);

    out.writeString(this.tagValue);

  }

  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // A null result means the writer's field order matches this schema, so fields are read in
    // declared order; otherwise the decoder supplies the writer's order and each value is routed
    // by its position in this schema.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      // An existing Utf8 value is passed in so the decoder can reuse its buffer instead of
      // allocating a new one; any other CharSequence, including String, is replaced.
      this.tagKey = in.readString(this.tagKey instanceof Utf8 ? (Utf8)this.tagKey : null);

      this.tagValue = in.readString(this.tagValue instanceof Utf8 ? (Utf8)this.tagValue : null);

    } else {
      // The bound of 2 matches the two fields in SCHEMA$; adding a field to the schema requires a
      // new case here and in customEncode.
      for (int i = 0; i < 2; i++) {
        switch (fieldOrder[i].pos()) {
        case 0:
          this.tagKey = in.readString(this.tagKey instanceof Utf8 ? (Utf8)this.tagKey : null);
          break;

        case 1:
          this.tagValue = in.readString(this.tagValue instanceof Utf8 ? (Utf8)this.tagValue : null);
          break;

        default:
          // Only positions 0 and 1 exist in this schema, so any other position means the decoder's
          // field order does not match this record.
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
