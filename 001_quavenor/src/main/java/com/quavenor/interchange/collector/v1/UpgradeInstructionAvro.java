package com.quavenor.interchange.collector.v1;

import org.apache.avro.specific.SpecificData;
import org.apache.avro.util.Utf8;

@org.apache.avro.specific.AvroGenerated
public class UpgradeInstructionAvro extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -3080507558316910635L;
  /**
   * The five fields are all nullable strings. Their order here fixes the field indexes 0 to 4 used
   * by get, put, the builder flags and the custom coders, so reordering the fields means updating
   * all of them together.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"UpgradeInstructionAvro\",\"namespace\":\"com.quavenor.interchange.collector.v1\",\"fields\":[{\"name\":\"manifestDownloadPath\",\"type\":[\"string\",\"null\"]},{\"name\":\"currentCollectorVersion\",\"type\":[\"string\",\"null\"]},{\"name\":\"latestCollectorVersion\",\"type\":[\"string\",\"null\"]},{\"name\":\"currentJREVersion\",\"type\":[\"string\",\"null\"]},{\"name\":\"latestJREVersion\",\"type\":[\"string\",\"null\"]}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static final org.apache.avro.specific.SpecificData MODEL$ = new org.apache.avro.specific.SpecificData();

  /**
   * The encoder and decoder are shared static instances built from the same model and schema. They
   * are reused by toByteBuffer and fromByteBuffer for every record.
   */
  private static final org.apache.avro.message.BinaryMessageEncoder<UpgradeInstructionAvro> ENCODER =
      new org.apache.avro.message.BinaryMessageEncoder<UpgradeInstructionAvro>(MODEL$, SCHEMA$);

  private static final org.apache.avro.message.BinaryMessageDecoder<UpgradeInstructionAvro> DECODER =
      new org.apache.avro.message.BinaryMessageDecoder<UpgradeInstructionAvro>(MODEL$, SCHEMA$);

  public static org.apache.avro.message.BinaryMessageEncoder<UpgradeInstructionAvro> getEncoder() {
    return ENCODER;
  }

  public static org.apache.avro.message.BinaryMessageDecoder<UpgradeInstructionAvro> getDecoder() {
    return DECODER;
  }

  /**
   * The given store is used to look up writer schemas for messages encoded with a schema other
   * than SCHEMA$. The shared DECODER only knows SCHEMA$.
   */
  public static org.apache.avro.message.BinaryMessageDecoder<UpgradeInstructionAvro> createDecoder(org.apache.avro.message.SchemaStore resolver) {
    return new org.apache.avro.message.BinaryMessageDecoder<UpgradeInstructionAvro>(MODEL$, SCHEMA$, resolver);
  }

  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * The buffer must hold single-object encoded bytes as produced by toByteBuffer; the read fails
   * with an IOException otherwise.
   */
  public static UpgradeInstructionAvro fromByteBuffer(java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

   private java.lang.CharSequence manifestDownloadPath;
   private java.lang.CharSequence currentCollectorVersion;
   private java.lang.CharSequence latestCollectorVersion;
   private java.lang.CharSequence currentJREVersion;
   private java.lang.CharSequence latestJREVersion;

  /**
   * Default constructor.
   */
  public UpgradeInstructionAvro() {}

  /**
   * All-args constructor.
   */
  public UpgradeInstructionAvro(java.lang.CharSequence manifestDownloadPath, java.lang.CharSequence currentCollectorVersion, java.lang.CharSequence latestCollectorVersion, java.lang.CharSequence currentJREVersion, java.lang.CharSequence latestJREVersion) {
    this.manifestDownloadPath = manifestDownloadPath;
    this.currentCollectorVersion = currentCollectorVersion;
    this.latestCollectorVersion = latestCollectorVersion;
    this.currentJREVersion = currentJREVersion;
    this.latestJREVersion = latestJREVersion;
  }

  public org.apache.avro.specific.SpecificData getSpecificData() { return MODEL$; }
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return manifestDownloadPath;
    case 1: return currentCollectorVersion;
    case 2: return latestCollectorVersion;
    case 3: return currentJREVersion;
    case 4: return latestJREVersion;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: manifestDownloadPath = (java.lang.CharSequence)value$; break;
    case 1: currentCollectorVersion = (java.lang.CharSequence)value$; break;
    case 2: latestCollectorVersion = (java.lang.CharSequence)value$; break;
    case 3: currentJREVersion = (java.lang.CharSequence)value$; break;
    case 4: latestJREVersion = (java.lang.CharSequence)value$; break;
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  /**
   * Gets the value of the 'manifestDownloadPath' field.
   * @return The value of the 'manifestDownloadPath' field.
   */
  public java.lang.CharSequence getManifestDownloadPath() {
    return manifestDownloadPath;
  }

  /**
   * Sets the value of the 'manifestDownloadPath' field.
   * @param value the value to set.
   */
  public void setManifestDownloadPath(java.lang.CharSequence value) {
    this.manifestDownloadPath = value;
  }

  /**
   * Gets the value of the 'currentCollectorVersion' field.
   * @return The value of the 'currentCollectorVersion' field.
   */
  public java.lang.CharSequence getCurrentCollectorVersion() {
    return currentCollectorVersion;
  }

  /**
   * Sets the value of the 'currentCollectorVersion' field.
   * @param value the value to set.
   */
  public void setCurrentCollectorVersion(java.lang.CharSequence value) {
    this.currentCollectorVersion = value;
  }

  /**
   * Gets the value of the 'latestCollectorVersion' field.
   * @return The value of the 'latestCollectorVersion' field.
   */
  public java.lang.CharSequence getLatestCollectorVersion() {
    return latestCollectorVersion;
  }

  /**
   * Sets the value of the 'latestCollectorVersion' field.
   * @param value the value to set.
   */
  public void setLatestCollectorVersion(java.lang.CharSequence value) {
    this.latestCollectorVersion = value;
  }

  /**
   * Gets the value of the 'currentJREVersion' field.
   * @return The value of the 'currentJREVersion' field.
   */
  public java.lang.CharSequence getCurrentJREVersion() {
    return currentJREVersion;
  }

  /**
   * Sets the value of the 'currentJREVersion' field.
   * @param value the value to set.
   */
  public void setCurrentJREVersion(java.lang.CharSequence value) {
    this.currentJREVersion = value;
  }

  /**
   * Gets the value of the 'latestJREVersion' field.
   * @return The value of the 'latestJREVersion' field.
   */
  public java.lang.CharSequence getLatestJREVersion() {
    return latestJREVersion;
  }

  /**
   * Sets the value of the 'latestJREVersion' field.
   * @param value the value to set.
   */
  public void setLatestJREVersion(java.lang.CharSequence value) {
    this.latestJREVersion = value;
  }

  /**
   * Creates a new UpgradeInstructionAvro RecordBuilder.
   * @return A new UpgradeInstructionAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder newBuilder() {
    return new com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder();
  }

  /**
   * Creates a new UpgradeInstructionAvro RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new UpgradeInstructionAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder newBuilder(com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder other) {
    // A null builder yields an empty builder instead of failing.
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder(other);
    }
  }

  /**
   * Creates a new UpgradeInstructionAvro RecordBuilder by copying an existing UpgradeInstructionAvro instance.
   * @param other The existing instance to copy.
   * @return A new UpgradeInstructionAvro RecordBuilder
   */
  public static com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder newBuilder(com.quavenor.interchange.collector.v1.UpgradeInstructionAvro other) {
    // A null record yields an empty builder instead of failing.
    if (other == null) {
      return new com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder();
    } else {
      return new com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder(other);
    }
  }

  /**
   * RecordBuilder for UpgradeInstructionAvro instances.
   */
  @org.apache.avro.specific.AvroGenerated
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<UpgradeInstructionAvro>
    implements org.apache.avro.data.RecordBuilder<UpgradeInstructionAvro> {

    private java.lang.CharSequence manifestDownloadPath;
    private java.lang.CharSequence currentCollectorVersion;
    private java.lang.CharSequence latestCollectorVersion;
    private java.lang.CharSequence currentJREVersion;
    private java.lang.CharSequence latestJREVersion;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$, MODEL$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder other) {
      // Copying from another builder also carries over that builder's set flags, so a field left
      // unset there stays unset here and still falls back to its default in build().
      super(other);
      // Each value is deep-copied so that later changes to the source builder's values do not leak
      // into this one.
      if (isValidValue(fields()[0], other.manifestDownloadPath)) {
        this.manifestDownloadPath = data().deepCopy(fields()[0].schema(), other.manifestDownloadPath);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.currentCollectorVersion)) {
        this.currentCollectorVersion = data().deepCopy(fields()[1].schema(), other.currentCollectorVersion);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.latestCollectorVersion)) {
        this.latestCollectorVersion = data().deepCopy(fields()[2].schema(), other.latestCollectorVersion);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
      if (isValidValue(fields()[3], other.currentJREVersion)) {
        this.currentJREVersion = data().deepCopy(fields()[3].schema(), other.currentJREVersion);
        fieldSetFlags()[3] = other.fieldSetFlags()[3];
      }
      if (isValidValue(fields()[4], other.latestJREVersion)) {
        this.latestJREVersion = data().deepCopy(fields()[4].schema(), other.latestJREVersion);
        fieldSetFlags()[4] = other.fieldSetFlags()[4];
      }
    }

    /**
     * Creates a Builder by copying an existing UpgradeInstructionAvro instance
     * @param other The existing instance to copy.
     */
    private Builder(com.quavenor.interchange.collector.v1.UpgradeInstructionAvro other) {
      // Copying from a record marks every valid field as set, including null values, so build()
      // reproduces the record as is instead of applying defaults.
      super(SCHEMA$, MODEL$);
      if (isValidValue(fields()[0], other.manifestDownloadPath)) {
        this.manifestDownloadPath = data().deepCopy(fields()[0].schema(), other.manifestDownloadPath);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.currentCollectorVersion)) {
        this.currentCollectorVersion = data().deepCopy(fields()[1].schema(), other.currentCollectorVersion);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.latestCollectorVersion)) {
        this.latestCollectorVersion = data().deepCopy(fields()[2].schema(), other.latestCollectorVersion);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.currentJREVersion)) {
        this.currentJREVersion = data().deepCopy(fields()[3].schema(), other.currentJREVersion);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.latestJREVersion)) {
        this.latestJREVersion = data().deepCopy(fields()[4].schema(), other.latestJREVersion);
        fieldSetFlags()[4] = true;
      }
    }

    /**
      * Gets the value of the 'manifestDownloadPath' field.
      * @return The value.
      */
    public java.lang.CharSequence getManifestDownloadPath() {
      return manifestDownloadPath;
    }

    /**
      * Sets the value of the 'manifestDownloadPath' field.
      * @param value The value of 'manifestDownloadPath'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder setManifestDownloadPath(java.lang.CharSequence value) {
      // The value is checked against the field schema before it is stored. Because the union
      // allows null, passing null is accepted and still counts as set.
      validate(fields()[0], value);
      this.manifestDownloadPath = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'manifestDownloadPath' field has been set.
      * @return True if the 'manifestDownloadPath' field has been set, false otherwise.
      */
    public boolean hasManifestDownloadPath() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'manifestDownloadPath' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder clearManifestDownloadPath() {
      // Clearing resets the flag as well as the value, so build() goes back to the field's default
      // rather than keeping an explicit null.
      manifestDownloadPath = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'currentCollectorVersion' field.
      * @return The value.
      */
    public java.lang.CharSequence getCurrentCollectorVersion() {
      return currentCollectorVersion;
    }

    /**
      * Sets the value of the 'currentCollectorVersion' field.
      * @param value The value of 'currentCollectorVersion'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder setCurrentCollectorVersion(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.currentCollectorVersion = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'currentCollectorVersion' field has been set.
      * @return True if the 'currentCollectorVersion' field has been set, false otherwise.
      */
    public boolean hasCurrentCollectorVersion() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'currentCollectorVersion' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder clearCurrentCollectorVersion() {
      currentCollectorVersion = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'latestCollectorVersion' field.
      * @return The value.
      */
    public java.lang.CharSequence getLatestCollectorVersion() {
      return latestCollectorVersion;
    }

    /**
      * Sets the value of the 'latestCollectorVersion' field.
      * @param value The value of 'latestCollectorVersion'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder setLatestCollectorVersion(java.lang.CharSequence value) {
      validate(fields()[2], value);
      this.latestCollectorVersion = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'latestCollectorVersion' field has been set.
      * @return True if the 'latestCollectorVersion' field has been set, false otherwise.
      */
    public boolean hasLatestCollectorVersion() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'latestCollectorVersion' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder clearLatestCollectorVersion() {
      latestCollectorVersion = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'currentJREVersion' field.
      * @return The value.
      */
    public java.lang.CharSequence getCurrentJREVersion() {
      return currentJREVersion;
    }

    /**
      * Sets the value of the 'currentJREVersion' field.
      * @param value The value of 'currentJREVersion'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder setCurrentJREVersion(java.lang.CharSequence value) {
      validate(fields()[3], value);
      this.currentJREVersion = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'currentJREVersion' field has been set.
      * @return True if the 'currentJREVersion' field has been set, false otherwise.
      */
    public boolean hasCurrentJREVersion() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'currentJREVersion' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder clearCurrentJREVersion() {
      currentJREVersion = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'latestJREVersion' field.
      * @return The value.
      */
    public java.lang.CharSequence getLatestJREVersion() {
      return latestJREVersion;
    }

    /**
      * Sets the value of the 'latestJREVersion' field.
      * @param value The value of 'latestJREVersion'.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder setLatestJREVersion(java.lang.CharSequence value) {
      validate(fields()[4], value);
      this.latestJREVersion = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'latestJREVersion' field has been set.
      * @return True if the 'latestJREVersion' field has been set, false otherwise.
      */
    public boolean hasLatestJREVersion() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'latestJREVersion' field.
      * @return This builder.
      */
    public com.quavenor.interchange.collector.v1.UpgradeInstructionAvro.Builder clearLatestJREVersion() {
      latestJREVersion = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public UpgradeInstructionAvro build() {
      try {
        UpgradeInstructionAvro record = new UpgradeInstructionAvro();
        // Unset fields take the schema default. No field in SCHEMA$ declares a default, so
        // building with any field unset raises AvroMissingFieldException.
        record.manifestDownloadPath = fieldSetFlags()[0] ? this.manifestDownloadPath : (java.lang.CharSequence) defaultValue(fields()[0]);
        record.currentCollectorVersion = fieldSetFlags()[1] ? this.currentCollectorVersion : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.latestCollectorVersion = fieldSetFlags()[2] ? this.latestCollectorVersion : (java.lang.CharSequence) defaultValue(fields()[2]);
        record.currentJREVersion = fieldSetFlags()[3] ? this.currentJREVersion : (java.lang.CharSequence) defaultValue(fields()[3]);
        record.latestJREVersion = fieldSetFlags()[4] ? this.latestJREVersion : (java.lang.CharSequence) defaultValue(fields()[4]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter<UpgradeInstructionAvro>
    WRITER$ = (org.apache.avro.io.DatumWriter<UpgradeInstructionAvro>)MODEL$.createDatumWriter(SCHEMA$);

  /**
   * Java serialization writes the record's Avro binary form, with no schema header, using the same
   * field layout as SCHEMA$.
   */
  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader<UpgradeInstructionAvro>
    READER$ = (org.apache.avro.io.DatumReader<UpgradeInstructionAvro>)MODEL$.createDatumReader(SCHEMA$);

  /**
   * Reading fills this existing instance in place, and relies on the stream having been written by
   * writeExternal with the same schema.
   */
  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Returning true makes the base record route binary encoding and decoding through customEncode
   * and customDecode instead of the generic reflective path. Those two methods must stay in step
   * with SCHEMA$.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    // Union branch indexes must match the schema's declared order: 0 is string, 1 is null.
    // Swapping them, or reordering the union in SCHEMA$, would make encoded data unreadable by
    // decoders built from the schema.
    if (this.manifestDownloadPath == null) {
      out.writeIndex(1);
      out.writeNull();
    } else {
      out.writeIndex(0);
      out.writeString(this.manifestDownloadPath);
    }

    if (this.currentCollectorVersion == null) {
      out.writeIndex(1);
      out.writeNull();
    } else {
      out.writeIndex(0);
      out.writeString(this.currentCollectorVersion);
    }

    if (this.latestCollectorVersion == null) {
      out.writeIndex(1);
      out.writeNull();
    } else {
      out.writeIndex(0);
      out.writeString(this.latestCollectorVersion);
    }

    if (this.currentJREVersion == null) {
      out.writeIndex(1);
      out.writeNull();
    } else {
      out.writeIndex(0);
      out.writeString(this.currentJREVersion);
    }

    if (this.latestJREVersion == null) {
      out.writeIndex(1);
      out.writeNull();
    } else {
      out.writeIndex(0);
      out.writeString(this.latestJREVersion);
    }

  }

  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // Field order is null when the writer's schema lists fields in the same order as this record's
    // schema, so the fast path can read all five unions in declaration order. A non-null array
    // means the writer ordered them differently, and each entry names which local field comes next
    // on the wire.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      // Each field is the union ["string","null"], so branch 0 is a string and any other branch is
      // the null branch. The null still has to be consumed so the decoder stays aligned with the
      // next field.
      if (in.readIndex() != 0) {
        in.readNull();
        this.manifestDownloadPath = null;
      } else {
        // Passing the current value back in when it is already a Utf8 lets the decoder reuse that
        // buffer instead of allocating a new one. Any other CharSequence, or null, is not reused
        // and a fresh Utf8 is created.
        this.manifestDownloadPath = in.readString(this.manifestDownloadPath instanceof Utf8 ? (Utf8)this.manifestDownloadPath : null);
      }

      if (in.readIndex() != 0) {
        in.readNull();
        this.currentCollectorVersion = null;
      } else {
        this.currentCollectorVersion = in.readString(this.currentCollectorVersion instanceof Utf8 ? (Utf8)this.currentCollectorVersion : null);
      }

      if (in.readIndex() != 0) {
        in.readNull();
        this.latestCollectorVersion = null;
      } else {
        this.latestCollectorVersion = in.readString(this.latestCollectorVersion instanceof Utf8 ? (Utf8)this.latestCollectorVersion : null);
      }

      if (in.readIndex() != 0) {
        in.readNull();
        this.currentJREVersion = null;
      } else {
        this.currentJREVersion = in.readString(this.currentJREVersion instanceof Utf8 ? (Utf8)this.currentJREVersion : null);
      }

      if (in.readIndex() != 0) {
        in.readNull();
        this.latestJREVersion = null;
      } else {
        this.latestJREVersion = in.readString(this.latestJREVersion instanceof Utf8 ? (Utf8)this.latestJREVersion : null);
      }

    } else {
      // The loop is fixed at five because the resolved field order covers exactly the five fields
      // of this schema. Each entry's pos() maps back to a local slot, whatever its place in the
      // stream.
      for (int i = 0; i < 5; i++) {
        switch (fieldOrder[i].pos()) {
        case 0:
          if (in.readIndex() != 0) {
            in.readNull();
            this.manifestDownloadPath = null;
          } else {
            this.manifestDownloadPath = in.readString(this.manifestDownloadPath instanceof Utf8 ? (Utf8)this.manifestDownloadPath : null);
          }
          break;

        case 1:
          if (in.readIndex() != 0) {
            in.readNull();
            this.currentCollectorVersion = null;
          } else {
            this.currentCollectorVersion = in.readString(this.currentCollectorVersion instanceof Utf8 ? (Utf8)this.currentCollectorVersion : null);
          }
          break;

        case 2:
          if (in.readIndex() != 0) {
            in.readNull();
            this.latestCollectorVersion = null;
          } else {
            this.latestCollectorVersion = in.readString(this.latestCollectorVersion instanceof Utf8 ? (Utf8)this.latestCollectorVersion : null);
          }
          break;

        case 3:
          if (in.readIndex() != 0) {
            in.readNull();
            this.currentJREVersion = null;
          } else {
            this.currentJREVersion = in.readString(this.currentJREVersion instanceof Utf8 ? (Utf8)this.currentJREVersion : null);
          }
          break;

        case 4:
          if (in.readIndex() != 0) {
            in.readNull();
            this.latestJREVersion = null;
          } else {
            this.latestJREVersion = in.readString(this.latestJREVersion instanceof Utf8 ? (Utf8)this.latestJREVersion : null);
          }
          break;

        // A position outside 0 to 4 cannot come from a resolution against this schema, so it is
        // reported as a corrupt stream rather than skipped.
        default:
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
