package com.quavenor.interchange.collector.v1;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.util.Utf8;

@org.apache.avro.specific.AvroGenerated
public class BladeConfiguration extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 7224217228134053785L;


  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"BladeConfiguration\",\"namespace\":\"com.quavenor.interchange.collector.v1\",\"fields\":[{\"name\":\"bladeId\",\"type\":\"long\"},{\"name\":\"bladeName\",\"type\":\"string\"},{\"name\":\"bladeType\",\"type\":\"int\"},{\"name\":\"configuration\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"KVPair\",\"fields\":[{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"string\"}]}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  /**
   * One shared model, encoder and decoder are used for every instance; the encoder and decoder are
   * built from SCHEMA$, so a change to the schema string takes effect in all of them.
   */
  private static final SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<BladeConfiguration> ENCODER =
      new BinaryMessageEncoder<BladeConfiguration>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<BladeConfiguration> DECODER =
      new BinaryMessageDecoder<BladeConfiguration>(MODEL$, SCHEMA$);

  public static BinaryMessageEncoder<BladeConfiguration> getEncoder() {
    return ENCODER;
  }

  public static BinaryMessageDecoder<BladeConfiguration> getDecoder() {
    return DECODER;
  }

  /**
   * Creates a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   */
  public static BinaryMessageDecoder<BladeConfiguration> createDecoder(SchemaStore resolver) {
    // The resolver is used to look up writer schemas by fingerprint, so messages written with
    // other schema versions can be decoded into this class.
    return new BinaryMessageDecoder<BladeConfiguration>(MODEL$, SCHEMA$, resolver);
  }

  /** Serializes this BladeConfiguration to a ByteBuffer. */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /** Deserializes a BladeConfiguration from a ByteBuffer. */
  public static BladeConfiguration fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

   private long bladeId;
   private java.lang.CharSequence bladeName;
   private int bladeType;
   private java.util.List<com.quavenor.interchange.collector.v1.KVPair> configuration;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public BladeConfiguration() {}

  /**
   * All-args constructor.
   * @param bladeId The new value for bladeId
   * @param bladeName The new value for bladeName
   * @param bladeType The new value for bladeType
   * @param configuration The new value for configuration
   */
  public BladeConfiguration(java.lang.Long bladeId, java.lang.CharSequence bladeName, java.lang.Integer bladeType, java.util.List<com.quavenor.interchange.collector.v1.KVPair> configuration) {
    // The boxed parameters are unboxed into primitive fields, so passing null for bladeId or
    // bladeType throws NullPointerException.
    this.bladeId = bladeId;
    this.bladeName = bladeName;
    this.bladeType = bladeType;
    this.configuration = configuration;
  }

  @Override
  public org.apache.avro.specific.SpecificData getSpecificData() { return MODEL$; }
  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  @Override
  public java.lang.Object get(int field$) {
    // Field indexes follow the field order in SCHEMA$: 0 bladeId, 1 bladeName, 2 bladeType, 3
    // configuration.
    switch (field$) {
    case 0: return bladeId;
    case 1: return bladeName;
    case 2: return bladeType;
    case 3: return configuration;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  // Used by DatumReader.  Applications should not call. 
  @Override
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // value$ must be a Long or Integer for positions 0 and 2; null or another numeric type fails
    // on the cast or the unboxing.
    case 0: bladeId = (java.lang.Long)value$; break;
    case 1: bladeName = (java.lang.CharSequence)value$; break;
    case 2: bladeType = (java.lang.Integer)value$; break;
    case 3: configuration = (java.util.List<com.quavenor.interchange.collector.v1.KVPair>)value$; break;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  /**
   * Gets the value of the 'bladeId' field.
   * @return The value of the 'bladeId' field.
   */
  public long getBladeId() {
    return bladeId;
  }

  /**
   * Sets the value of the 'bladeId' field.
   * @param value the value to set.
   */
  public void setBladeId(long value) {
    this.bladeId = value;
  }

  /**
   * Gets the value of the 'bladeName' field.
   * @return The value of the 'bladeName' field.
   */
  public java.lang.CharSequence getBladeName() {
    return bladeName;
  }

  /**
   * Sets the value of the 'bladeName' field.
   * @param value the value to set.
   */
  public void setBladeName(java.lang.CharSequence value) {
    this.bladeName = value;
  }

  /**
   * Gets the value of the 'bladeType' field.
   * @return The value of the 'bladeType' field.
   */
  public int getBladeType() {
    return bladeType;
  }

  /**
   * Sets the value of the 'bladeType' field.
   * @param value the value to set.
   */
  public void setBladeType(int value) {
    this.bladeType = value;
  }

  /**
   * Gets the value of the 'configuration' field.
   * @return The value of the 'configuration' field.
   */
  public java.util.List<com.quavenor.interchange.collector.v1.KVPair> getConfiguration() {
    return configuration;
  }

  /**
   * Sets the value of the 'configuration' field.
   * @param value the value to set.
   */
  public void setConfiguration(java.util.List<com.quavenor.interchange.collector.v1.KVPair> value) {
    this.configuration = value;
  }

  /**
   * Creates a new BladeConfiguration RecordBuilder.
   * @return A new BladeConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.BladeConfiguration.Builder newBuilder() {
    return new com.quavenor.interchange.collector.v1.BladeConfiguration.Builder();
  }

  /**
   * Creates a new BladeConfiguration RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new BladeConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.BladeConfiguration.Builder newBuilder(com.quavenor.interchange.collector.v1.BladeConfiguration.Builder other) {
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.BladeConfiguration.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.BladeConfiguration.Builder(other);
    }
  }

  /**
   * Creates a new BladeConfiguration RecordBuilder by copying an existing BladeConfiguration instance.
   * @param other The existing instance to copy.
   * @return A new BladeConfiguration RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.BladeConfiguration.Builder newBuilder(com.quavenor.interchange.collector.v1.BladeConfiguration other) {
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.BladeConfiguration.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.BladeConfiguration.Builder(other);
    }
  }

  /**
   * RecordBuilder for BladeConfiguration instances.
   */
  @org.apache.avro.specific.AvroGenerated
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<BladeConfiguration>
    implements org.apache.avro.data.RecordBuilder<BladeConfiguration> {

    private long bladeId;
    private java.lang.CharSequence bladeName;
    private int bladeType;
    private java.util.List<com.quavenor.interchange.collector.v1.KVPair> configuration;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$, MODEL$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.BladeConfiguration.Builder other) {
      // Copying from another builder keeps that builder's set flags, so an unset field stays
      // unset; copying from a record (below) marks every field that passes validation as set.
      super(other);
      if (isValidValue(fields()[0], other.bladeId)) {
        // deepCopy gives the new builder its own bladeName and configuration, so later changes to
        // the source do not show through.
        this.bladeId = data().deepCopy(fields()[0].schema(), other.bladeId);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.bladeName)) {
        this.bladeName = data().deepCopy(fields()[1].schema(), other.bladeName);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.bladeType)) {
        this.bladeType = data().deepCopy(fields()[2].schema(), other.bladeType);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
      if (isValidValue(fields()[3], other.configuration)) {
        this.configuration = data().deepCopy(fields()[3].schema(), other.configuration);
        fieldSetFlags()[3] = other.fieldSetFlags()[3];
      }
    }

    /**
     * Creates a Builder by copying an existing BladeConfiguration instance
     * @param other The existing instance to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.BladeConfiguration other) {
            super(SCHEMA$, MODEL$);
      if (isValidValue(fields()[0], other.bladeId)) {
        this.bladeId = data().deepCopy(fields()[0].schema(), other.bladeId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.bladeName)) {
        this.bladeName = data().deepCopy(fields()[1].schema(), other.bladeName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.bladeType)) {
        this.bladeType = data().deepCopy(fields()[2].schema(), other.bladeType);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.configuration)) {
        this.configuration = data().deepCopy(fields()[3].schema(), other.configuration);
        fieldSetFlags()[3] = true;
      }
    }

    /**
      * Gets the value of the 'bladeId' field.
      * @return The value.
      */
    public long getBladeId() {
      return bladeId;
    }

    /**
      * Sets the value of the 'bladeId' field.
      * @param value The value of 'bladeId'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder setBladeId(long value) {
      validate(fields()[0], value);
      this.bladeId = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'bladeId' field has been set.
      * @return True if the 'bladeId' field has been set, false otherwise.
      */
    public boolean hasBladeId() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'bladeId' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder clearBladeId() {
      // Only the flag is cleared for primitive fields; the old value stays in the builder but is
      // ignored by build(), which uses the schema default instead.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'bladeName' field.
      * @return The value.
      */
    public java.lang.CharSequence getBladeName() {
      return bladeName;
    }

    /**
      * Sets the value of the 'bladeName' field.
      * @param value The value of 'bladeName'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder setBladeName(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.bladeName = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'bladeName' field has been set.
      * @return True if the 'bladeName' field has been set, false otherwise.
      */
    public boolean hasBladeName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'bladeName' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder clearBladeName() {
      // Reference fields are also nulled when cleared, so the builder does not keep the old object
      // alive.
      bladeName = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'bladeType' field.
      * @return The value.
      */
    public int getBladeType() {
      return bladeType;
    }

    /**
      * Sets the value of the 'bladeType' field.
      * @param value The value of 'bladeType'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder setBladeType(int value) {
      validate(fields()[2], value);
      this.bladeType = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'bladeType' field has been set.
      * @return True if the 'bladeType' field has been set, false otherwise.
      */
    public boolean hasBladeType() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'bladeType' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder clearBladeType() {
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'configuration' field.
      * @return The value.
      */
    public java.util.List<com.quavenor.interchange.collector.v1.KVPair> getConfiguration() {
      return configuration;
    }

    /**
      * Sets the value of the 'configuration' field.
      * @param value The value of 'configuration'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder setConfiguration(java.util.List<com.quavenor.interchange.collector.v1.KVPair> value) {
      validate(fields()[3], value);
      this.configuration = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'configuration' field has been set.
      * @return True if the 'configuration' field has been set, false otherwise.
      */
    public boolean hasConfiguration() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'configuration' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.BladeConfiguration.Builder clearConfiguration() {
      configuration = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    public BladeConfiguration build() {
      try {
        BladeConfiguration record = new BladeConfiguration();
        // An unset field falls back to the schema default. None of these fields declares a
        // default, so building without setting one makes defaultValue fail; for bladeId and
        // bladeType a null result would also fail when it is unboxed.
        record.bladeId = fieldSetFlags()[0] ? this.bladeId : (java.lang.Long) defaultValue(fields()[0]);
        record.bladeName = fieldSetFlags()[1] ? this.bladeName : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.bladeType = fieldSetFlags()[2] ? this.bladeType : (java.lang.Integer) defaultValue(fields()[2]);
        record.configuration = fieldSetFlags()[3] ? this.configuration : (java.util.List<com.quavenor.interchange.collector.v1.KVPair>) defaultValue(fields()[3]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter<BladeConfiguration>
    WRITER$ = (org.apache.avro.io.DatumWriter<BladeConfiguration>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Java serialization is routed through Avro binary encoding, so the serialized form is the
    // Avro encoding of SCHEMA$, not Java's default field layout.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader<BladeConfiguration>
    READER$ = (org.apache.avro.io.DatumReader<BladeConfiguration>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Tells the Avro runtime to use customEncode and customDecode below instead of generic
   * reflection-based field access.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  /**
   * Writes fields in schema order: long, string, int, then the array. A null bladeName or
   * configuration is not handled here and fails during encoding.
   */
  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    out.writeLong(this.bladeId);

    out.writeString(this.bladeName);

    out.writeInt(this.bladeType);

    // The item count is written before the elements; if the list changes size while it is being
    // iterated, the stream already holds a wrong count, so the mismatch is reported after the
    // array is closed. For example, a count of 3 written but 4 elements iterated raises the
    // exception.
    long size0 = this.configuration.size();
    out.writeArrayStart();
    out.setItemCount(size0);
    long actualSize0 = 0;
    for (com.quavenor.interchange.collector.v1.KVPair e0: this.configuration) {
      actualSize0++;
      out.startItem();
      e0.customEncode(out);
    }
    out.writeArrayEnd();
    // Comparing the counted elements with size0 detects a list whose length changed during
    // encoding, which would otherwise leave a corrupt array block in the output.
    if (actualSize0 != size0)
      throw new java.util.ConcurrentModificationException("Array-size written was " + size0 + ", but element count was " + actualSize0 + ".");

  }

  /**
   * Decodes in place, reusing this record's existing bladeName Utf8 and configuration list so
   * repeated reads into one instance allocate less; any previous field values are overwritten, and
   * the old list contents are cleared.
   */
  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // Null means the writer's schema lists fields in the same order as SCHEMA$, so fields can be
    // read straight through; otherwise the array gives the writer's order and each field is
    // dispatched by its position in this schema.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      this.bladeId = in.readLong();

      this.bladeName = in.readString(this.bladeName instanceof Utf8 ? (Utf8)this.bladeName : null);

      this.bladeType = in.readInt();

      long size0 = in.readArrayStart();
      java.util.List<com.quavenor.interchange.collector.v1.KVPair> a0 = this.configuration;
      if (a0 == null) {
        // The first block's count only sizes the new array's starting capacity; later blocks still
        // grow it through add(). The cast to int assumes that count fits in an int.
        a0 = new SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair>((int)size0, SCHEMA$.getField("configuration").schema());
        this.configuration = a0;
      } else a0.clear();
      SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair> ga0 = (a0 instanceof SpecificData.Array ? (SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair>)a0 : null);
      // Avro arrays arrive as a series of blocks; the outer loop fetches the next block's count
      // from arrayNext() and stops at zero, and the inner loop consumes that block's items. For
      // example, blocks of 3 and 2 items give size0 = 3, then 2, then 0.
      for ( ; 0 < size0; size0 = in.arrayNext()) {
        for ( ; size0 != 0; size0--) {
          // peek() hands back an element left in the array's backing storage after clear(), so a
          // KVPair from an earlier decode can be refilled instead of allocated; it is null when no
          // spare element exists or the list is not a SpecificData.Array.
          com.quavenor.interchange.collector.v1.KVPair e0 = (ga0 != null ? ga0.peek() : null);
          if (e0 == null) {
            e0 = new com.quavenor.interchange.collector.v1.KVPair();
          }
          e0.customDecode(in);
          a0.add(e0);
        }
      }

    } else {
      // Exactly four iterations, one per field in SCHEMA$; adding a field to the schema requires
      // changing this bound and the switch together.
      for (int i = 0; i < 4; i++) {
        switch (fieldOrder[i].pos()) {
        case 0:
          this.bladeId = in.readLong();
          break;

        case 1:
          this.bladeName = in.readString(this.bladeName instanceof Utf8 ? (Utf8)this.bladeName : null);
          break;

        case 2:
          this.bladeType = in.readInt();
          break;

        case 3:
          long size0 = in.readArrayStart();
          java.util.List<com.quavenor.interchange.collector.v1.KVPair> a0 = this.configuration;
          if (a0 == null) {
            a0 = new SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair>((int)size0, SCHEMA$.getField("configuration").schema());
            this.configuration = a0;
          } else a0.clear();
          SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair> ga0 = (a0 instanceof SpecificData.Array ? (SpecificData.Array<com.quavenor.interchange.collector.v1.KVPair>)a0 : null);
          for ( ; 0 < size0; size0 = in.arrayNext()) {
            for ( ; size0 != 0; size0--) {
              com.quavenor.interchange.collector.v1.KVPair e0 = (ga0 != null ? ga0.peek() : null);
              if (e0 == null) {
                e0 = new com.quavenor.interchange.collector.v1.KVPair();
              }
              e0.customDecode(in);
              a0.add(e0);
            }
          }
          break;

        default:
          // Positions come from this schema's four fields, so any other value means the decoder
          // handed back a field order that does not match SCHEMA$.
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
