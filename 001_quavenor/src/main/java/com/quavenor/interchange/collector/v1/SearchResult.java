package com.quavenor.interchange.collector.v1;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.avro.util.Utf8;

@AvroGenerated
public class SearchResult extends SpecificRecordBase implements SpecificRecord {
	private static final long serialVersionUID = 356684008420809671L;
/**
 * KVPairGroup is defined inline inside others and then referred to by name for messages and
 * queryResults, so all three fields share one nested record type.
 */
public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"SearchResult\",\"namespace\":\"com.quavenor.interchange.collector.v1\",\"fields\":[{\"name\":\"bladeId\",\"type\":\"long\"},{\"name\":\"searchName\",\"type\":\"string\"},{\"name\":\"searchString\",\"type\":\"string\"},{\"name\":\"resultsStartAt\",\"type\":\"long\"},{\"name\":\"resultsEndAt\",\"type\":\"long\"},{\"name\":\"sessionId\",\"type\":\"string\"},{\"name\":\"searchUrl\",\"type\":\"string\"},{\"name\":\"others\",\"type\":{\"type\":\"record\",\"name\":\"KVPairGroup\",\"fields\":[{\"name\":\"group\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"KVPair\",\"fields\":[{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"string\"}]}}}]}},{\"name\":\"messages\",\"type\":{\"type\":\"array\",\"items\":\"KVPairGroup\"}},{\"name\":\"queryResults\",\"type\":{\"type\":\"array\",\"items\":\"KVPairGroup\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * One model, encoder and decoder are shared by every instance, so serializing and deserializing
   * always use SCHEMA$ as the writer schema.
   */
  private static final SpecificData MODEL$ = new SpecificData();
  private static final BinaryMessageEncoder<SearchResult> ENCODER =
      new BinaryMessageEncoder<SearchResult>(MODEL$, SCHEMA$);
  private static final BinaryMessageDecoder<SearchResult> DECODER =
      new BinaryMessageDecoder<SearchResult>(MODEL$, SCHEMA$);

  /** Return the BinaryMessageEncoder instance used by this class.
   * @return the message encoder used by this class
   */
  public static BinaryMessageEncoder<SearchResult> getEncoder() {
    return ENCODER;
  }

  /** Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<SearchResult> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<SearchResult> createDecoder(SchemaStore resolver) {
    // The resolver lets the decoder find writer schemas by fingerprint, so messages written with
    // another compatible schema can still be read into this class.
    return new BinaryMessageDecoder<SearchResult>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this SearchResult to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a SearchResult from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a SearchResult instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static SearchResult fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    // Decoding reads the message header and fails when the schema fingerprint is not known to this
    // decoder.
    return DECODER.decode(b);
  }

  private long bladeId;
  private java.lang.CharSequence searchName;
  private java.lang.CharSequence searchString;
  private long resultsStartAt;
  private long resultsEndAt;
  private java.lang.CharSequence sessionId;
  private java.lang.CharSequence searchUrl;
  private KVPairGroup others;
  private java.util.List<KVPairGroup> messages;
  private java.util.List<KVPairGroup> queryResults;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public SearchResult() {}

  /**
   * All-args constructor.
   * @param bladeId The new value for bladeId
   * @param searchName The new value for searchName
   * @param searchString The new value for searchString
   * @param resultsStartAt The new value for resultsStartAt
   * @param resultsEndAt The new value for resultsEndAt
   * @param sessionId The new value for sessionId
   * @param searchUrl The new value for searchUrl
   * @param others The new value for others
   * @param messages The new value for messages
   * @param queryResults The new value for queryResults
   */
  public SearchResult(java.lang.Long bladeId, java.lang.CharSequence searchName, java.lang.CharSequence searchString, java.lang.Long resultsStartAt, java.lang.Long resultsEndAt, java.lang.CharSequence sessionId, java.lang.CharSequence searchUrl, KVPairGroup others, java.util.List<KVPairGroup> messages, java.util.List<KVPairGroup> queryResults) {
    // The boxed Long arguments are unboxed, so passing null for bladeId, resultsStartAt or
    // resultsEndAt throws NullPointerException.
    this.bladeId = bladeId;
    this.searchName = searchName;
    this.searchString = searchString;
    this.resultsStartAt = resultsStartAt;
    this.resultsEndAt = resultsEndAt;
    this.sessionId = sessionId;
    this.searchUrl = searchUrl;
    this.others = others;
    this.messages = messages;
    this.queryResults = queryResults;
  }

  public org.apache.avro.specific.SpecificData getSpecificData() { return MODEL$; }
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return bladeId;
    case 1: return searchName;
    case 2: return searchString;
    case 3: return resultsStartAt;
    case 4: return resultsEndAt;
    case 5: return sessionId;
    case 6: return searchUrl;
    case 7: return others;
    case 8: return messages;
    case 9: return queryResults;
    // Indexes follow field order in SCHEMA$ from 0 to 9. Any other index throws.
    default: throw new IndexOutOfBoundsException("Invalid index: " + field$);
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A boxed Long is cast and then unboxed into the long field, so putting null here throws
    // NullPointerException.
    case 0: bladeId = (java.lang.Long)value$; break;
    case 1: searchName = (java.lang.CharSequence)value$; break;
    case 2: searchString = (java.lang.CharSequence)value$; break;
    case 3: resultsStartAt = (java.lang.Long)value$; break;
    case 4: resultsEndAt = (java.lang.Long)value$; break;
    case 5: sessionId = (java.lang.CharSequence)value$; break;
    case 6: searchUrl = (java.lang.CharSequence)value$; break;
    case 7: others = (KVPairGroup)value$; break;
    case 8: messages = (java.util.List<KVPairGroup>)value$; break;
    case 9: queryResults = (java.util.List<KVPairGroup>)value$; break;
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
   * Gets the value of the 'searchName' field.
   * @return The value of the 'searchName' field.
   */
  public java.lang.CharSequence getSearchName() {
    return searchName;
  }

  /**
   * Sets the value of the 'searchName' field.
   * @param value the value to set.
   */
  public void setSearchName(java.lang.CharSequence value) {
    this.searchName = value;
  }

  /**
   * Gets the value of the 'searchString' field.
   * @return The value of the 'searchString' field.
   */
  public java.lang.CharSequence getSearchString() {
    return searchString;
  }

  /**
   * Sets the value of the 'searchString' field.
   * @param value the value to set.
   */
  public void setSearchString(java.lang.CharSequence value) {
    this.searchString = value;
  }

  /**
   * Gets the value of the 'resultsStartAt' field.
   * @return The value of the 'resultsStartAt' field.
   */
  public long getResultsStartAt() {
    return resultsStartAt;
  }

  /**
   * Sets the value of the 'resultsStartAt' field.
   * @param value the value to set.
   */
  public void setResultsStartAt(long value) {
    this.resultsStartAt = value;
  }

  /**
   * Gets the value of the 'resultsEndAt' field.
   * @return The value of the 'resultsEndAt' field.
   */
  public long getResultsEndAt() {
    return resultsEndAt;
  }

  /**
   * Sets the value of the 'resultsEndAt' field.
   * @param value the value to set.
   */
  public void setResultsEndAt(long value) {
    this.resultsEndAt = value;
  }

  /**
   * Gets the value of the 'sessionId' field.
   * @return The value of the 'sessionId' field.
   */
  public java.lang.CharSequence getSessionId() {
    return sessionId;
  }

  /**
   * Sets the value of the 'sessionId' field.
   * @param value the value to set.
   */
  public void setSessionId(java.lang.CharSequence value) {
    this.sessionId = value;
  }

  /**
   * Gets the value of the 'searchUrl' field.
   * @return The value of the 'searchUrl' field.
   */
  public java.lang.CharSequence getSearchUrl() {
    return searchUrl;
  }

  /**
   * Sets the value of the 'searchUrl' field.
   * @param value the value to set.
   */
  public void setSearchUrl(java.lang.CharSequence value) {
    this.searchUrl = value;
  }

  /**
   * Gets the value of the 'others' field.
   * @return The value of the 'others' field.
   */
  public KVPairGroup getOthers() {
    return others;
  }

  /**
   * Sets the value of the 'others' field.
   * @param value the value to set.
   */
  public void setOthers(KVPairGroup value) {
    this.others = value;
  }

  /**
   * Gets the value of the 'messages' field.
   * @return The value of the 'messages' field.
   */
  public java.util.List<KVPairGroup> getMessages() {
    return messages;
  }

  /**
   * Sets the value of the 'messages' field.
   * @param value the value to set.
   */
  public void setMessages(java.util.List<KVPairGroup> value) {
    this.messages = value;
  }

  /**
   * Gets the value of the 'queryResults' field.
   * @return The value of the 'queryResults' field.
   */
  public java.util.List<KVPairGroup> getQueryResults() {
    return queryResults;
  }

  /**
   * Sets the value of the 'queryResults' field.
   * @param value the value to set.
   */
  public void setQueryResults(java.util.List<KVPairGroup> value) {
    this.queryResults = value;
  }

  /**
   * Creates a new SearchResult RecordBuilder.
   * @return A new SearchResult RecordBuilder
   */
  public static SearchResult.Builder newBuilder() {
    return new SearchResult.Builder();
  }

  /**
   * Creates a new SearchResult RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new SearchResult RecordBuilder
   */
  public static SearchResult.Builder newBuilder(SearchResult.Builder other) {
    // A null source builder gives an empty builder instead of throwing.
    if (other == null) {
      return new SearchResult.Builder();
    } else {
      return new SearchResult.Builder(other);
    }
  }

  /**
   * Creates a new SearchResult RecordBuilder by copying an existing SearchResult instance.
   * @param other The existing instance to copy.
   * @return A new SearchResult RecordBuilder
   */
  public static SearchResult.Builder newBuilder(SearchResult other) {
    // A null source record gives an empty builder instead of throwing.
    if (other == null) {
      return new SearchResult.Builder();
    } else {
      return new SearchResult.Builder(other);
    }
  }

  /**
   * RecordBuilder for SearchResult instances.
   */
  @AvroGenerated
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<SearchResult>
    implements org.apache.avro.data.RecordBuilder<SearchResult> {

    private long bladeId;
    private java.lang.CharSequence searchName;
    private java.lang.CharSequence searchString;
    private long resultsStartAt;
    private long resultsEndAt;
    private java.lang.CharSequence sessionId;
    private java.lang.CharSequence searchUrl;
    private KVPairGroup others;
    private KVPairGroup.Builder othersBuilder;
    private java.util.List<KVPairGroup> messages;
    private java.util.List<KVPairGroup> queryResults;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$, MODEL$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(SearchResult.Builder other) {
      super(other);
      // A builder copy keeps the other builder's set flags, so a field that was cleared stays
      // cleared in the copy. The values themselves are deep-copied, so later changes to either
      // builder do not show in the other.
      if (isValidValue(fields()[0], other.bladeId)) {
        this.bladeId = data().deepCopy(fields()[0].schema(), other.bladeId);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.searchName)) {
        this.searchName = data().deepCopy(fields()[1].schema(), other.searchName);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.searchString)) {
        this.searchString = data().deepCopy(fields()[2].schema(), other.searchString);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
      if (isValidValue(fields()[3], other.resultsStartAt)) {
        this.resultsStartAt = data().deepCopy(fields()[3].schema(), other.resultsStartAt);
        fieldSetFlags()[3] = other.fieldSetFlags()[3];
      }
      if (isValidValue(fields()[4], other.resultsEndAt)) {
        this.resultsEndAt = data().deepCopy(fields()[4].schema(), other.resultsEndAt);
        fieldSetFlags()[4] = other.fieldSetFlags()[4];
      }
      if (isValidValue(fields()[5], other.sessionId)) {
        this.sessionId = data().deepCopy(fields()[5].schema(), other.sessionId);
        fieldSetFlags()[5] = other.fieldSetFlags()[5];
      }
      if (isValidValue(fields()[6], other.searchUrl)) {
        this.searchUrl = data().deepCopy(fields()[6].schema(), other.searchUrl);
        fieldSetFlags()[6] = other.fieldSetFlags()[6];
      }
      if (isValidValue(fields()[7], other.others)) {
        this.others = data().deepCopy(fields()[7].schema(), other.others);
        fieldSetFlags()[7] = other.fieldSetFlags()[7];
      }
      // The nested builder is copied as a builder of its own, so edits through this copy's
      // getOthersBuilder do not reach the source builder.
      if (other.hasOthersBuilder()) {
        this.othersBuilder = KVPairGroup.newBuilder(other.getOthersBuilder());
      }
      if (isValidValue(fields()[8], other.messages)) {
        this.messages = data().deepCopy(fields()[8].schema(), other.messages);
        fieldSetFlags()[8] = other.fieldSetFlags()[8];
      }
      if (isValidValue(fields()[9], other.queryResults)) {
        this.queryResults = data().deepCopy(fields()[9].schema(), other.queryResults);
        fieldSetFlags()[9] = other.fieldSetFlags()[9];
      }
    }

    /**
     * Creates a Builder by copying an existing SearchResult instance
     * @param other The existing instance to copy.
     */
    private Builder(SearchResult other) {
      super(SCHEMA$, MODEL$);
      // Copying from a record marks every copied field as set, because a built record holds a
      // value for each field.
      if (isValidValue(fields()[0], other.bladeId)) {
        this.bladeId = data().deepCopy(fields()[0].schema(), other.bladeId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.searchName)) {
        this.searchName = data().deepCopy(fields()[1].schema(), other.searchName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.searchString)) {
        this.searchString = data().deepCopy(fields()[2].schema(), other.searchString);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.resultsStartAt)) {
        this.resultsStartAt = data().deepCopy(fields()[3].schema(), other.resultsStartAt);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.resultsEndAt)) {
        this.resultsEndAt = data().deepCopy(fields()[4].schema(), other.resultsEndAt);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.sessionId)) {
        this.sessionId = data().deepCopy(fields()[5].schema(), other.sessionId);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.searchUrl)) {
        this.searchUrl = data().deepCopy(fields()[6].schema(), other.searchUrl);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.others)) {
        this.others = data().deepCopy(fields()[7].schema(), other.others);
        fieldSetFlags()[7] = true;
      }
      // A copy taken from a record starts with no nested builder. getOthersBuilder makes one from
      // the copied others the first time it is asked for.
      this.othersBuilder = null;
      if (isValidValue(fields()[8], other.messages)) {
        this.messages = data().deepCopy(fields()[8].schema(), other.messages);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.queryResults)) {
        this.queryResults = data().deepCopy(fields()[9].schema(), other.queryResults);
        fieldSetFlags()[9] = true;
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
    public SearchResult.Builder setBladeId(long value) {
      // validate rejects a value the schema does not allow for this field, for example null for a
      // required string, before the set flag is raised.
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
    public SearchResult.Builder clearBladeId() {
      // Long fields keep their old value when cleared. Only the flag is reset, so build falls back
      // to the schema default instead.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'searchName' field.
      * @return The value.
      */
    public java.lang.CharSequence getSearchName() {
      return searchName;
    }

    /**
      * Sets the value of the 'searchName' field.
      * @param value The value of 'searchName'.
      * @return This builder.
      */
    public SearchResult.Builder setSearchName(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.searchName = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'searchName' field has been set.
      * @return True if the 'searchName' field has been set, false otherwise.
      */
    public boolean hasSearchName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'searchName' field.
      * @return This builder.
      */
    public SearchResult.Builder clearSearchName() {
      searchName = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'searchString' field.
      * @return The value.
      */
    public java.lang.CharSequence getSearchString() {
      return searchString;
    }

    /**
      * Sets the value of the 'searchString' field.
      * @param value The value of 'searchString'.
      * @return This builder.
      */
    public SearchResult.Builder setSearchString(java.lang.CharSequence value) {
      validate(fields()[2], value);
      this.searchString = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'searchString' field has been set.
      * @return True if the 'searchString' field has been set, false otherwise.
      */
    public boolean hasSearchString() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'searchString' field.
      * @return This builder.
      */
    public SearchResult.Builder clearSearchString() {
      searchString = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'resultsStartAt' field.
      * @return The value.
      */
    public long getResultsStartAt() {
      return resultsStartAt;
    }

    /**
      * Sets the value of the 'resultsStartAt' field.
      * @param value The value of 'resultsStartAt'.
      * @return This builder.
      */
    public SearchResult.Builder setResultsStartAt(long value) {
      validate(fields()[3], value);
      this.resultsStartAt = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'resultsStartAt' field has been set.
      * @return True if the 'resultsStartAt' field has been set, false otherwise.
      */
    public boolean hasResultsStartAt() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'resultsStartAt' field.
      * @return This builder.
      */
    public SearchResult.Builder clearResultsStartAt() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'resultsEndAt' field.
      * @return The value.
      */
    public long getResultsEndAt() {
      return resultsEndAt;
    }

    /**
      * Sets the value of the 'resultsEndAt' field.
      * @param value The value of 'resultsEndAt'.
      * @return This builder.
      */
    public SearchResult.Builder setResultsEndAt(long value) {
      validate(fields()[4], value);
      this.resultsEndAt = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'resultsEndAt' field has been set.
      * @return True if the 'resultsEndAt' field has been set, false otherwise.
      */
    public boolean hasResultsEndAt() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'resultsEndAt' field.
      * @return This builder.
      */
    public SearchResult.Builder clearResultsEndAt() {
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'sessionId' field.
      * @return The value.
      */
    public java.lang.CharSequence getSessionId() {
      return sessionId;
    }

    /**
      * Sets the value of the 'sessionId' field.
      * @param value The value of 'sessionId'.
      * @return This builder.
      */
    public SearchResult.Builder setSessionId(java.lang.CharSequence value) {
      validate(fields()[5], value);
      this.sessionId = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'sessionId' field has been set.
      * @return True if the 'sessionId' field has been set, false otherwise.
      */
    public boolean hasSessionId() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'sessionId' field.
      * @return This builder.
      */
    public SearchResult.Builder clearSessionId() {
      sessionId = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'searchUrl' field.
      * @return The value.
      */
    public java.lang.CharSequence getSearchUrl() {
      return searchUrl;
    }

    /**
      * Sets the value of the 'searchUrl' field.
      * @param value The value of 'searchUrl'.
      * @return This builder.
      */
    public SearchResult.Builder setSearchUrl(java.lang.CharSequence value) {
      validate(fields()[6], value);
      this.searchUrl = value;
      fieldSetFlags()[6] = true;
      return this;
    }

    /**
      * Checks whether the 'searchUrl' field has been set.
      * @return True if the 'searchUrl' field has been set, false otherwise.
      */
    public boolean hasSearchUrl() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'searchUrl' field.
      * @return This builder.
      */
    public SearchResult.Builder clearSearchUrl() {
      searchUrl = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /**
      * Gets the value of the 'others' field.
      * @return The value.
      */
    public KVPairGroup getOthers() {
      return others;
    }

    /**
      * Sets the value of the 'others' field.
      * @param value The value of 'others'.
      * @return This builder.
      */
    public SearchResult.Builder setOthers(KVPairGroup value) {
      validate(fields()[7], value);
      // Setting a plain value throws away any nested builder. Otherwise build would use that
      // builder and ignore this value.
      this.othersBuilder = null;
      this.others = value;
      fieldSetFlags()[7] = true;
      return this;
    }

    /**
      * Checks whether the 'others' field has been set.
      * @return True if the 'others' field has been set, false otherwise.
      */
    public boolean hasOthers() {
      return fieldSetFlags()[7];
    }

    /**
     * Gets the Builder instance for the 'others' field and creates one if it doesn't exist yet.
     * @return The builder for the 'others' field.
     */
    public KVPairGroup.Builder getOthersBuilder() {
      // The nested builder is made lazily, seeded from the current others if that was set.
      // setOthersBuilder then clears the plain value, so from here on build uses the builder.
      if (othersBuilder == null) {
        if (hasOthers()) {
          setOthersBuilder(KVPairGroup.newBuilder(others));
        } else {
          setOthersBuilder(KVPairGroup.newBuilder());
        }
      }
      return othersBuilder;
    }

    /**
     * Sets the Builder instance for the 'others' field
     * @param value The builder instance that must be set.
     * @return This builder.
     */
    public SearchResult.Builder setOthersBuilder(KVPairGroup.Builder value) {
      // Clearing first drops any plain others value and its set flag. That way the builder given
      // here is the only source build reads.
      clearOthers();
      othersBuilder = value;
      return this;
    }

    /**
     * Checks whether the 'others' field has an active Builder instance
     * @return True if the 'others' field has an active Builder instance
     */
    public boolean hasOthersBuilder() {
      return othersBuilder != null;
    }

    /**
      * Clears the value of the 'others' field.
      * @return This builder.
      */
    public SearchResult.Builder clearOthers() {
      others = null;
      othersBuilder = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /**
      * Gets the value of the 'messages' field.
      * @return The value.
      */
    public java.util.List<KVPairGroup> getMessages() {
      return messages;
    }

    /**
      * Sets the value of the 'messages' field.
      * @param value The value of 'messages'.
      * @return This builder.
      */
    public SearchResult.Builder setMessages(java.util.List<KVPairGroup> value) {
      validate(fields()[8], value);
      this.messages = value;
      fieldSetFlags()[8] = true;
      return this;
    }

    /**
      * Checks whether the 'messages' field has been set.
      * @return True if the 'messages' field has been set, false otherwise.
      */
    public boolean hasMessages() {
      return fieldSetFlags()[8];
    }


    /**
      * Clears the value of the 'messages' field.
      * @return This builder.
      */
    public SearchResult.Builder clearMessages() {
      messages = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /**
      * Gets the value of the 'queryResults' field.
      * @return The value.
      */
    public java.util.List<KVPairGroup> getQueryResults() {
      return queryResults;
    }

    /**
      * Sets the value of the 'queryResults' field.
      * @param value The value of 'queryResults'.
      * @return This builder.
      */
    public SearchResult.Builder setQueryResults(java.util.List<KVPairGroup> value) {
      validate(fields()[9], value);
      this.queryResults = value;
      fieldSetFlags()[9] = true;
      return this;
    }

    /**
      * Checks whether the 'queryResults' field has been set.
      * @return True if the 'queryResults' field has been set, false otherwise.
      */
    public boolean hasQueryResults() {
      return fieldSetFlags()[9];
    }


    /**
      * Clears the value of the 'queryResults' field.
      * @return This builder.
      */
    public SearchResult.Builder clearQueryResults() {
      queryResults = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SearchResult build() {
      try {
        SearchResult record = new SearchResult();
        // A field that was never set falls back to the schema default. None of these fields
        // declares a default, so building without setting one fails with
        // AvroMissingFieldException. For the long fields, a null default would also fail to unbox.
        record.bladeId = fieldSetFlags()[0] ? this.bladeId : (java.lang.Long) defaultValue(fields()[0]);
        record.searchName = fieldSetFlags()[1] ? this.searchName : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.searchString = fieldSetFlags()[2] ? this.searchString : (java.lang.CharSequence) defaultValue(fields()[2]);
        record.resultsStartAt = fieldSetFlags()[3] ? this.resultsStartAt : (java.lang.Long) defaultValue(fields()[3]);
        record.resultsEndAt = fieldSetFlags()[4] ? this.resultsEndAt : (java.lang.Long) defaultValue(fields()[4]);
        record.sessionId = fieldSetFlags()[5] ? this.sessionId : (java.lang.CharSequence) defaultValue(fields()[5]);
        record.searchUrl = fieldSetFlags()[6] ? this.searchUrl : (java.lang.CharSequence) defaultValue(fields()[6]);
        // A live nested builder wins over any plain others value. setOthersBuilder and setOthers
        // each clear the other one, so at most one of them is in use at a time.
        if (othersBuilder != null) {
          try {
            record.others = this.othersBuilder.build();
          } catch (org.apache.avro.AvroMissingFieldException e) {
            // The missing-field error is given the path through others, so the message names the
            // nested field under this record and not just the bare inner name.
            e.addParentField(record.getSchema().getField("others"));
            throw e;
          }
        } else {
          record.others = fieldSetFlags()[7] ? this.others : (KVPairGroup) defaultValue(fields()[7]);
        }
        record.messages = fieldSetFlags()[8] ? this.messages : (java.util.List<KVPairGroup>) defaultValue(fields()[8]);
        record.queryResults = fieldSetFlags()[9] ? this.queryResults : (java.util.List<KVPairGroup>) defaultValue(fields()[9]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<SearchResult>
    WRITER$ = (org.apache.avro.io.DatumWriter<SearchResult>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Java serialization is carried out as Avro binary through the same writer, so both sides have
    // to agree on SCHEMA$.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<SearchResult>
    READER$ = (org.apache.avro.io.DatumReader<SearchResult>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Fields are read into this same instance, so the reuse rules in customDecode apply here as
    // well.
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Returning true makes the specific writer and reader call customEncode and customDecode instead
   * of walking the fields through get and put.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  /**
   * Fields are written in schema order with no tags, so this order has to match SCHEMA$ and
   * customDecode exactly. A null string, a null others, or a null list makes this throw, because
   * every field in the schema is required and none of them can be null.
   */
  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    out.writeLong(this.bladeId);

    out.writeString(this.searchName);

    out.writeString(this.searchString);

    out.writeLong(this.resultsStartAt);

    out.writeLong(this.resultsEndAt);

    out.writeString(this.sessionId);

    out.writeString(this.searchUrl);

    // others is written as the nested KVPairGroup fields inline, with no null marker, so it has to
    // be non-null here.
    this.others.customEncode(out);

    // The count is taken before the loop, because Avro writes the item count ahead of the items.
    // If the list changes while it is being written, the counted items no longer match that count,
    // and the check after the loop throws instead of leaving a stream that cannot be read back.
    long size0 = this.messages.size();
    out.writeArrayStart();
    out.setItemCount(size0);
    long actualSize0 = 0;
    for (KVPairGroup e0: this.messages) {
      actualSize0++;
      out.startItem();
      e0.customEncode(out);
    }
    out.writeArrayEnd();
    if (actualSize0 != size0)
      throw new java.util.ConcurrentModificationException("Array-size written was " + size0 + ", but element count was " + actualSize0 + ".");

    long size1 = this.queryResults.size();
    out.writeArrayStart();
    out.setItemCount(size1);
    long actualSize1 = 0;
    for (KVPairGroup e1: this.queryResults) {
      actualSize1++;
      out.startItem();
      e1.customEncode(out);
    }
    out.writeArrayEnd();
    if (actualSize1 != size1)
      throw new java.util.ConcurrentModificationException("Array-size written was " + size1 + ", but element count was " + actualSize1 + ".");

  }

  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // A null field order means the writer's schema lists fields in the same order as SCHEMA$, so
    // fields are read in declared order. Otherwise the decoder gives the order they come in on the
    // wire, and each is read by its position in this schema.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      this.bladeId = in.readLong();

      // An existing Utf8 value is passed in so the decoder can reuse its buffer. Any other
      // CharSequence, or null, makes the decoder return a new Utf8, so after decoding these fields
      // hold Utf8 rather than String.
      this.searchName = in.readString(this.searchName instanceof Utf8 ? (Utf8)this.searchName : null);

      this.searchString = in.readString(this.searchString instanceof Utf8 ? (Utf8)this.searchString : null);

      this.resultsStartAt = in.readLong();

      this.resultsEndAt = in.readLong();

      this.sessionId = in.readString(this.sessionId instanceof Utf8 ? (Utf8)this.sessionId : null);

      this.searchUrl = in.readString(this.searchUrl instanceof Utf8 ? (Utf8)this.searchUrl : null);

      // The nested record is decoded in place, so a KVPairGroup is created only when none exists
      // yet. A record that already has one will have it overwritten.
      if (this.others == null) {
        this.others = new KVPairGroup();
      }
      this.others.customDecode(in);

      long size0 = in.readArrayStart();
      java.util.List<KVPairGroup> a0 = this.messages;
      if (a0 == null) {
        // The block count serves only as the starting capacity. The (int) cast truncates a long
        // count, so it is a sizing hint and never a bound on how many items are read.
        a0 = new SpecificData.Array<KVPairGroup>((int)size0, SCHEMA$.getField("messages").schema());
        this.messages = a0;
      } else a0.clear();
      SpecificData.Array<KVPairGroup> ga0 = (a0 instanceof SpecificData.Array ? (SpecificData.Array<KVPairGroup>)a0 : null);
      // Avro sends an array as blocks: the outer loop reads one block count after another until a
      // count of zero ends the array, and the inner loop reads that many items. For example,
      // counts 3, 2, 0 give five items. Reading only the first count would drop every later block
      // and leave the decoder out of step with the stream.
      for ( ; 0 < size0; size0 = in.arrayNext()) {
        for ( ; size0 != 0; size0--) {
          // peek() hands back an element left over from an earlier decode of this array, when
          // there is one, so it can be decoded again in place instead of allocated. A plain List
          // gives no such reuse, and a fresh KVPairGroup is made then.
          KVPairGroup e0 = (ga0 != null ? ga0.peek() : null);
          if (e0 == null) {
            e0 = new KVPairGroup();
          }
          e0.customDecode(in);
          a0.add(e0);
        }
      }

      long size1 = in.readArrayStart();
      java.util.List<KVPairGroup> a1 = this.queryResults;
      if (a1 == null) {
        a1 = new SpecificData.Array<KVPairGroup>((int)size1, SCHEMA$.getField("queryResults").schema());
        this.queryResults = a1;
      } else a1.clear();
      SpecificData.Array<KVPairGroup> ga1 = (a1 instanceof SpecificData.Array ? (SpecificData.Array<KVPairGroup>)a1 : null);
      for ( ; 0 < size1; size1 = in.arrayNext()) {
        for ( ; size1 != 0; size1--) {
          KVPairGroup e1 = (ga1 != null ? ga1.peek() : null);
          if (e1 == null) {
            e1 = new KVPairGroup();
          }
          e1.customDecode(in);
          a1.add(e1);
        }
      }

    } else {
      // The loop bound of 10 is the number of fields in SCHEMA$ and has to change whenever a field
      // is added or removed. Each case number has to match the index that get and put use for the
      // same field.
      for (int i = 0; i < 10; i++) {
        switch (fieldOrder[i].pos()) {
        case 0:
          this.bladeId = in.readLong();
          break;

        case 1:
          this.searchName = in.readString(this.searchName instanceof Utf8 ? (Utf8)this.searchName : null);
          break;

        case 2:
          this.searchString = in.readString(this.searchString instanceof Utf8 ? (Utf8)this.searchString : null);
          break;

        case 3:
          this.resultsStartAt = in.readLong();
          break;

        case 4:
          this.resultsEndAt = in.readLong();
          break;

        case 5:
          this.sessionId = in.readString(this.sessionId instanceof Utf8 ? (Utf8)this.sessionId : null);
          break;

        case 6:
          this.searchUrl = in.readString(this.searchUrl instanceof Utf8 ? (Utf8)this.searchUrl : null);
          break;

        case 7:
          if (this.others == null) {
            this.others = new KVPairGroup();
          }
          this.others.customDecode(in);
          break;

        case 8:
          long size0 = in.readArrayStart();
          java.util.List<KVPairGroup> a0 = this.messages;
          if (a0 == null) {
            a0 = new SpecificData.Array<KVPairGroup>((int)size0, SCHEMA$.getField("messages").schema());
            this.messages = a0;
          } else a0.clear();
          SpecificData.Array<KVPairGroup> ga0 = (a0 instanceof SpecificData.Array ? (SpecificData.Array<KVPairGroup>)a0 : null);
          for ( ; 0 < size0; size0 = in.arrayNext()) {
            for ( ; size0 != 0; size0--) {
              KVPairGroup e0 = (ga0 != null ? ga0.peek() : null);
              if (e0 == null) {
                e0 = new KVPairGroup();
              }
              e0.customDecode(in);
              a0.add(e0);
            }
          }
          break;

        case 9:
          long size1 = in.readArrayStart();
          java.util.List<KVPairGroup> a1 = this.queryResults;
          if (a1 == null) {
            a1 = new SpecificData.Array<KVPairGroup>((int)size1, SCHEMA$.getField("queryResults").schema());
            this.queryResults = a1;
          } else a1.clear();
          SpecificData.Array<KVPairGroup> ga1 = (a1 instanceof SpecificData.Array ? (SpecificData.Array<KVPairGroup>)a1 : null);
          for ( ; 0 < size1; size1 = in.arrayNext()) {
            for ( ; size1 != 0; size1--) {
              KVPairGroup e1 = (ga1 != null ? ga1.peek() : null);
              if (e1 == null) {
                e1 = new KVPairGroup();
              }
              e1.customDecode(in);
              a1.add(e1);
            }
          }
          break;

        default:
          // A position outside 0 to 9 can only come from a field order that does not match this
          // schema, so decoding stops instead of reading the rest of the stream out of step.
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
