/*
 * Turns a source's base settings, filters and source-specific properties into a BladeConfiguration
 * whose configuration is a flat list of key/value pairs. Each value goes through addPair: a
 * MultiEntrySequence is spread over numbered keys, and any other value is stored as its string.
 * Filters are grouped by their exact runtime class and encoded as strings, with forward filters
 * written twice, once in the colon format and once as JSON. Converting back from a
 * BladeConfiguration always throws.
 */
package com.quavenor.collector.canonical.avro

import com.quavenor.collector.canonical.avro.blueprints.MultiEntrySequence
import com.quavenor.collector.canonical.json.ThirdPartyRefSerializer
import com.quavenor.collector.canonical.reflect.Flags.{FullDeserialization, FullSerialization}
import com.quavenor.collector.canonical.reflect._
import com.quavenor.collector.canonical.reflect.blueprints.{CentralBlueprint, StaticSourceSerializationBlueprint}
import com.quavenor.collector.canonical.{HashFilter, _}
import com.quavenor.interchange.collector.v1.{BladeConfiguration, KVPair}
import org.digitalresearch.avrox.util.ListArray
import org.json4s.DefaultFormats
import org.json4s.native.Serialization.write

/**
 * dynamicPropertyVerifier is passed on as updateSerializationVersion and defaults to a function
 * returning false.
 */
class AvroSourceConfigurationSerializer(blueprint: CentralBlueprint[Int],
                                        dynamicPropertyVerifier: () => Boolean = () => false)
  extends SourceSerializer[Int](blueprint = blueprint,
    serializationFlags = FullSerialization,
    deserializationFlags = FullDeserialization,
    updateSerializationVersion = dynamicPropertyVerifier) {

  /**
   * A null key throws NullPointerException, while a null value is stored as an empty string.
   */
  private def pair(key: String, value: String): KVPair = {
    if (key == null) throw new NullPointerException("key is null")

    val pair = new KVPair
    pair.setKey(key)
    pair.setValue("")
    if (value != null) {
      pair.setValue(value)
    }

    pair
  }

  override type Output = BladeConfiguration

  /**
    * Serializes a source definition to one required for Avro-based collectors.
    * Note that this still represents a source as it's represented in the legacy format:
    * that is, it uses KVPairs still.
    *
    * Conversions:
    *
    * BASE PROPERTIES -> CONFIGURATION
    *
    * category -> sourceCategory
    * hostName -> sourceHostName
    * charsetName -> encoding
    * multiLineProcessing -> multilineProcessingEnabled
    * multiLineBoundaryRegex -> manualPrefixRegexp
    * cutoffTimestamp -> ignoreOlderThanStartTime
    * contentType -> contentType
    * thirdPartyRef -> thirdPartyRef
    * fields -> fields
    * hashAlgorithm -> hashAlgorithm
    *
    * filters -> filter.includes, filter.excludes, filter.masks, filter.forwards, filter.forwardsV2
    * specificProperties -> (whatever)
    */
  protected def serialize(materials: SerializationMaterials[Int]): BladeConfiguration = {
    val avroSource = new BladeConfiguration()
    val SerializationMaterials(base, sourceSpecificProperties, id) = materials

    avroSource.setBladeId(base.id)

    avroSource.setBladeName(base.name)
    avroSource.setBladeType(id)

    // The list must be created before any addPair call, because addPair appends to
    // getConfiguration. Pairs then appear in call order: filters, then source-specific properties,
    // then base properties.
    avroSource.setConfiguration(new ListArray[KVPair](KVPair.SCHEMA$))

    // Filters
    filterEntries(base.filters.sortBy(_.name)) foreach (addPair(avroSource, _))

    // Add all source-specific properties
    sourceSpecificProperties foreach {case (key, value) => addPair(avroSource, key, value)}

    // Base properties
    addPair(avroSource, "useAutolineMatching", (base.multiLineProcessing && base.multiLineBoundaryRegex.isEmpty).toString)
    addPair(avroSource, "encoding", base.charsetName)
    addPair(avroSource, "multilineProcessingEnabled", base.multiLineProcessing.toString)
    addPair(avroSource, "manualPrefixRegexp", base.multiLineBoundaryRegex getOrElse "")
    addPair(avroSource, "sourceCategory", base.category getOrElse "") // Different name!
    addPair(avroSource, "sourceHostName", base.hostName getOrElse "")
    // Every output gets isInTraining set to "true" and an empty trainedPrefix, whatever the source
    // holds.
    addPair(avroSource, "isInTraining", "true")
    addPair(avroSource, "trainedPrefix", "")
    // cutoffTimestamp goes through the Any overload, so it is stored as its toString, or as ""
    // when null.
    addPair(avroSource, "ignoreOlderThanStartTime", base.cutoffTimestamp)

    // Third-party reference and content type
    base.thirdPartyRef foreach (ref => {
      addPair(avroSource, "thirdPartyRef", ThirdPartyRefSerializer.serializeToString(ref))
    })
    base.contentType foreach (contentType => addPair(avroSource, "contentType", contentType.contentType))

    {
      // The json4s DefaultFormats implicit is scoped to this block, so only this write of fields
      // sees it.
      implicit val formats = DefaultFormats
      addPair(avroSource, "fields", write(base.fields))
    }

    base.hashAlgorithm foreach { h => addPair(avroSource, "hashAlgorithm", h.toString)}
    avroSource
  }

  /**
   * For example, a MultiEntrySequence of ("x", "y") under key "k" adds k.1=x and k.2=y, while None
   * under key "k" is stored as the string "None".
   */
  private def addPair(avroSource: BladeConfiguration, key: String, value: Any): Unit = value match {
    case multiEntrySequence: MultiEntrySequence =>
      toPairSequence(multiEntrySequence.seq, key).foreach(addPair(avroSource, _))
    case default => addPair(avroSource, pair(key, Option(default).map(_.toString).getOrElse("")))
  }

  private def addPair(avroSource: BladeConfiguration, pair: KVPair): Unit = {
    avroSource.getConfiguration.add(pair)
  }

  // Entries are numbered starting at 1: key.1, key.2, ...
  private def toPairSequence(seq: Seq[String], key: String): Seq[KVPair] =
    // For example, Seq("a", "b") with key "filter.includes" yields filter.includes.1=a and
    // filter.includes.2=b.
    seq.zipWithIndex.map { case (value, index) => pair(key + "." + (index + 1), value) }

  private def filterEntries(filters: Seq[Filter]): Seq[KVPair] = {
    // groupBy uses the exact runtime class, so a filter is picked up only if its class equals one
    // of the looked-up classes. withDefaultValue makes a missing group an empty Seq, which then
    // yields no pairs.
    val filterGroups = filters.groupBy(filter => filter.getClass).withDefaultValue(Seq.empty)
    val includes = filterGroups(classOf[IncludeFilter]).toAvroString("includes")
    val excludes = filterGroups(classOf[ExcludeFilter]).toAvroString("excludes")

    // Mask and hash filters share one numbered "masks" sequence, with all masks numbered before
    // all hashes. Within each group the name order set by serialize is kept.
    val masks = (filterGroups(classOf[MaskFilter]) ++ filterGroups(classOf[HashFilter])).toAvroString("masks")
    val forwards1 = filterGroups(classOf[ForwardFilter]).toAvroString("forwards")

    // Forward filters are written in both the version 1 and the version 2 format.
    includes ++ excludes ++ masks ++ forwards1 ++  filterGroups(classOf[ForwardFilter]).toAvroString("forwards", 2)
  }

  implicit class AvroSerializableFilterSeq[T <: Seq[Filter]](filters: T) {
    /**
     * Version 1 builds keys like filter.forwards.1; any other version appends "V" and the number,
     * so version 2 gives filter.forwardsV2.1.
     */
    def toAvroString(filterType: String, version: Int = 1): Seq[KVPair] = {
      val filterStrings = filters.map(_.toAvroString(version))
      version match {
        case 1 => toPairSequence(filterStrings, "filter." + filterType)
        case other => toPairSequence(filterStrings, "filter." + filterType + "V" + other)
      }
    }
  }

  implicit class AvroSerializableFilter(filter: Filter) {
    def toAvroString(version: Int): String = filter match {
      // The middle field of a mask string is the mask type: masks give "mask:1:regexp".
      case maskFilter: MaskFilter => {
        val maskType = 1
        maskFilter.mask + ":" + maskType + ":" + filter.regexp
      }
      // Hash filters use mask type 2 and leave the mask part empty, giving ":2:regexp".
      case hashFilter: HashFilter => {
        val maskType = 2
        ":" + maskType + ":" + filter.regexp
      }
      case includeFilter: IncludeFilter => s"${filter.regexp}"
      case excludeFilter: ExcludeFilter => s"${filter.regexp}"
      // Version 1 joins regexp, sinkId and name with colons and appends transparentForwarding only
      // when it is present. Any other version writes the whole filter as JSON.
      case forwardFilter: ForwardFilter =>
        val (regexp, sinkId, sinkName) = (forwardFilter.regexp, forwardFilter.sinkId, forwardFilter.name)
        if (version == 1)
          forwardFilter.transparentForwarding match {
            case Some(tf) => s"$regexp:$sinkId:$sinkName:$tf"
            case None => s"$regexp:$sinkId:$sinkName"
          }
        else {
          implicit val formats = DefaultFormats
          write(forwardFilter)
        }
    }
  }

  /**
   * Both arguments are ignored, since every call throws UnsupportedOperationException.
   */
  protected def deserializeIntoMaterials(mirrorSource: BladeConfiguration, oldSourceOpt: Option[Source]): SerializationMaterials[Int] = {
    // Deserialization is not supported.
    throw new UnsupportedOperationException("It's currently impossible to deserialize Avro configurations. Sorry!")
  }
}

/**
 * A StaticSourceSerializationBlueprint with a type parameter bounded by Source and no members of
 * its own.
 */
class EmptySerializationBlueprint[
  S <: Source] extends StaticSourceSerializationBlueprint
