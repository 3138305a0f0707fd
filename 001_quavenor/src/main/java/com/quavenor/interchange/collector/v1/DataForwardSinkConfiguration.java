package com.quavenor.interchange.collector.v1;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.util.Utf8;

@org.apache.avro.specific.AvroGenerated
public class DataForwardSinkConfiguration extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 3659521107751056594L;
  /**
   * The record has three required fields and no defaults; the binary format depends on this field
   * order.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"DataForwardSinkConfiguration\",\"namespace\":\"com.quavenor.interchange.collector.v1\",\"fields\":[{\"name\":\"sinkId\",\"type\":\"long\"},{\"name\":\"sinkName\",\"type\":\"string\"},{\"name\":\"configuration\",\"type\":\"string\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static final SpecificData MODEL$ = new SpecificData();

  /**
   * Shared by all instances; encode and decode go through these single-object encoders, which
   * frame the payload with a header carrying the schema fingerprint.
   */
  private static final BinaryMessageEncoder<DataForwardSinkConfiguration> ENCODER =
      new BinaryMessageEncoder<DataForwardSinkConfiguration>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<DataForwardSinkConfiguration> DECODER =
      new BinaryMessageDecoder<DataForwardSinkConfiguration>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageEncoder instance used by this class.
   * @return the message encoder used by this class
   */
  public static BinaryMessageEncoder<DataForwardSinkConfiguration> getEncoder() {
    return ENCODER;
  }

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<DataForwardSinkConfiguration> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<DataForwardSinkConfiguration> createDecoder(SchemaStore resolver) {
    // The given store lets the decoder look up writer schemas by fingerprint, so buffers written
    // under another compatible schema can still be read.
    return new BinaryMessageDecoder<DataForwardSinkConfiguration>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this DataForwardSinkConfiguration to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    // The result is single-object encoded, so fromByteBuffer or a decoder from createDecoder is
    // needed to read it back.
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a DataForwardSinkConfiguration from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a DataForwardSinkConfiguration instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static DataForwardSinkConfiguration fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    // Without a SchemaStore this decoder only knows SCHEMA$, so a buffer whose fingerprint matches
    // no known schema cannot be read.
    return DECODER.decode(b);
  }

  private long sinkId;
  private java.lang.CharSequence sinkName;
  private java.lang.CharSequence configuration;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public DataForwardSinkConfiguration() {}

  /**
   * All-args constructor.
   * @param sinkId The new value for sinkId
   * @param sinkName The new value for sinkName
   * @param configuration The new value for configuration
   */
  public DataForwardSinkConfiguration(java.lang.Long sinkId, java.lang.CharSequence sinkName, java.lang.CharSequence configuration) {
    // Unboxing a null sinkId throws NullPointerException.
    this.sinkId = sinkId;
    this.sinkName = sinkName;
    this.configuration = configuration;
  }

  public org.apache.avro.specific.SpecificData getSpecificData() { return MODEL$; }
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    // Index values follow field order in SCHEMA$: 0 sinkId, 1 sinkName, 2 configuration.
    case 0: return sinkId;
    case 1: return sinkName;
    case 2: return configuration;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A null value here fails on unboxing to the primitive sinkId.
    case 0: sinkId = (java.lang.Long)value$; break;
    case 1: sinkName = (java.lang.CharSequence)value$; break;
    case 2: configuration = (java.lang.CharSequence)value$; break;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  /**
   * Gets the value of the 'sinkId' field.
   * @return The value of the 'sinkId' field.
   */
  public long getSinkId() {
    return sinkId;
  }

  /**
   * Sets the value of the 'sinkId' field.
   * @param value the value to set.
   */
  public void setSinkId(long value) {
    this.sinkId = value;
  }

  /**
   * Gets the value of the 'sinkName' field.
   * @return The value of the 'sinkName' field.
   */
  public java.lang.CharSequence getSinkName() {
    return sinkName;
  }

  /**
   * Sets the value of the 'sinkName' field.
   * @param value the value to set.
   */
  public void setSinkName(java.lang.CharSequence value) {
    this.sinkName = value;
  }

  /**
   * Gets the value of the 'configuration' field.
   * @return The value of the 'configuration' field.
   */
  public java.lang.CharSequence getConfiguration() {
    return configuration;
  }

  /**
   * Sets the value of the 'configuration' field.
   * @param value the value to set.
   */
  public void setConfiguration(java.lang.CharSequence value) {
    this.configuration = value;
  }

  /**
   * Creates a new DataForwardSinkConfiguration RecordBuilder.
   * @return A new DataForwardSinkConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder newBuilder() {
    return new com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder();
  }

  /**
   * Creates a new DataForwardSinkConfiguration RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new DataForwardSinkConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder newBuilder(com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder other) {
    // A null source yields an empty builder instead of throwing.
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder(other);
    }
  }

  /**
   * Creates a new DataForwardSinkConfiguration RecordBuilder by copying an existing DataForwardSinkConfiguration instance.
   * @param other The existing instance to copy.
   * @return A new DataForwardSinkConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder newBuilder(com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration other) {
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder(other);
    }
  }

  /**
   * RecordBuilder for DataForwardSinkConfiguration instances.
   */
  @org.apache.avro.specific.AvroGenerated
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<DataForwardSinkConfiguration>
    implements org.apache.avro.data.RecordBuilder<DataForwardSinkConfiguration> {

    private long sinkId;
    private java.lang.CharSequence sinkName;
    private java.lang.CharSequence configuration;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$, MODEL$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder other) {
      super(other);
      // Copies each field along with its set flag from the other builder, so a field left unset
      // there stays unset here and build() still reports it as missing.
      if (isValidValue(fields()[0], other.sinkId)) {
        this.sinkId = data().deepCopy(fields()[0].schema(), other.sinkId);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.sinkName)) {
        this.sinkName = data().deepCopy(fields()[1].schema(), other.sinkName);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.configuration)) {
        this.configuration = data().deepCopy(fields()[2].schema(), other.configuration);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
    }

    /**
     * Creates a Builder by copying an existing DataForwardSinkConfiguration instance
     * @param other The existing instance to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration other) {
            super(SCHEMA$, MODEL$);
      if (isValidValue(fields()[0], other.sinkId)) {
        this.sinkId = data().deepCopy(fields()[0].schema(), other.sinkId);
        // Every field taken from an existing record counts as set, even when its value is null.
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.sinkName)) {
        this.sinkName = data().deepCopy(fields()[1].schema(), other.sinkName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.configuration)) {
        this.configuration = data().deepCopy(fields()[2].schema(), other.configuration);
        fieldSetFlags()[2] = true;
      }
    }

    /**
      * Gets the value of the 'sinkId' field.
      * @return The value.
      */
    public long getSinkId() {
      return sinkId;
    }

    /**
      * Sets the value of the 'sinkId' field.
      * @param value The value of 'sinkId'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder setSinkId(long value) {
      // validate rejects a value the schema does not allow, such as null for a non-nullable string
      // field.
      validate(fields()[0], value);
      this.sinkId = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'sinkId' field has been set.
      * @return True if the 'sinkId' field has been set, false otherwise.
      */
    public boolean hasSinkId() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'sinkId' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder clearSinkId() {
      // Only the flag is cleared; the primitive keeps its old value, but build() ignores it while
      // the flag is false.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'sinkName' field.
      * @return The value.
      */
    public java.lang.CharSequence getSinkName() {
      return sinkName;
    }

    /**
      * Sets the value of the 'sinkName' field.
      * @param value The value of 'sinkName'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder setSinkName(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.sinkName = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'sinkName' field has been set.
      * @return True if the 'sinkName' field has been set, false otherwise.
      */
    public boolean hasSinkName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'sinkName' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder clearSinkName() {
      // Drops the reference as well as the flag, so the old value is not held by the builder.
      sinkName = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'configuration' field.
      * @return The value.
      */
    public java.lang.CharSequence getConfiguration() {
      return configuration;
    }

    /**
      * Sets the value of the 'configuration' field.
      * @param value The value of 'configuration'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder setConfiguration(java.lang.CharSequence value) {
      validate(fields()[2], value);
      this.configuration = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'configuration' field has been set.
      * @return True if the 'configuration' field has been set, false otherwise.
      */
    public boolean hasConfiguration() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'configuration' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.DataForwardSinkConfiguration.Builder clearConfiguration() {
      configuration = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DataForwardSinkConfiguration build() {
      try {
        DataForwardSinkConfiguration record = new DataForwardSinkConfiguration();
        // Each unset field falls back to the schema default; none of these fields declares one, so
        // building without setting all three raises AvroMissingFieldException.
        record.sinkId = fieldSetFlags()[0] ? this.sinkId : (java.lang.Long) defaultValue(fields()[0]);
        record.sinkName = fieldSetFlags()[1] ? this.sinkName : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.configuration = fieldSetFlags()[2] ? this.configuration : (java.lang.CharSequence) defaultValue(fields()[2]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<DataForwardSinkConfiguration>
    WRITER$ = (org.apache.avro.io.DatumWriter<DataForwardSinkConfiguration>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Java serialization goes through the Avro binary encoding, so the stream format follows
    // SCHEMA$ and not the Java fields.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<DataForwardSinkConfiguration>
    READER$ = (org.apache.avro.io.DatumReader<DataForwardSinkConfiguration>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Decodes into this instance in place, filling the fields of the existing object.
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Tells the Avro runtime to use customEncode and customDecode below instead of generic
   * reflection over the fields.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    // The write order here must match the field order in SCHEMA$ (sinkId, sinkName,
    // configuration), because customDecode reads in that order when the schemas match.
    out.writeLong(this.sinkId);

    // A null sinkName or configuration has no encoding under a plain "string" schema, so both must
    // be set before encoding.
    out.writeString(this.sinkName);

    out.writeString(this.configuration);

  }

  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // Returns null when the writer's schema matches SCHEMA$ field for field, so the fields can be
    // read straight in declaration order; otherwise it gives the writer's field order and each
    // field is routed by its position in this schema.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      this.sinkId = in.readLong();

      // Reuses the existing Utf8 buffer when there is one, which saves an allocation on repeated
      // decodes into the same instance; a String or other CharSequence is not reused and a new
      // Utf8 is read.
      this.sinkName = in.readString(this.sinkName instanceof Utf8 ? (Utf8)this.sinkName : null);

      this.configuration = in.readString(this.configuration instanceof Utf8 ? (Utf8)this.configuration : null);

    } else {
      // Three is the number of fields in SCHEMA$; this bound and the cases below must change
      // together whenever a field is added or removed.
      for (int i = 0; i < 3; i++) {
        switch (fieldOrder[i].pos()) {
        case 0:
          this.sinkId = in.readLong();
          break;

        case 1:
          this.sinkName = in.readString(this.sinkName instanceof Utf8 ? (Utf8)this.sinkName : null);
          break;

        case 2:
          this.configuration = in.readString(this.configuration instanceof Utf8 ? (Utf8)this.configuration : null);
          break;

        default:
          // A position outside 0 to 2 means the resolver reported a field this record does not
          // have.
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
