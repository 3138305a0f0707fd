/*
 * Checks the JSON source serializer against three sources given as one JSON document. Each entry
 * is parsed to a Source, validated, and printed back to JSON to be compared with its input, and
 * the printed text of sources that hold passwords is checked for masking. The `entries`,
 * `deserialize` and `failures` helpers unwrap the document and the validation results, so a test
 * fails with the offending result in its message. A second test carries one source on to the Avro
 * blade configuration, and a third edits the JSON entries to reach the regex and missing-field
 * failures.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.avro.CanonicalAvroSourceConfigurationSerializer
import com.quavenor.collector.canonical.json.{JsonCanonicalCentralBlueprint, JsonSourceSerializer}
import com.quavenor.interchange.collector.SourceType
import com.quavenor.interchange.types.CollectorId
import com.quavenor.collector.canonical.reflect.Flags
import com.quavenor.util.validation.{Failure, Success, ValidationNel}
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SourceJsonTest {
  /**
   * Held in a val shared by every test, so each round trip below serializes and deserializes
   * through the same blueprint and flags.
   */
  private val serializer = new JsonSourceSerializer(JsonCanonicalCentralBlueprint, Flags.SystemSerialization, Flags.FullDeserialization)

  /**
   * The tests destructure this list and rely on its order: LocalFile, Syslog, RemoteFile. The
   * doubled backslash in the JSON parses to a single one, matching the Scala literal `card=(\\d+)`
   * in the assertion below.
   */
  private val sourcesJson =
    """{"api.version": "v1", "sources": [
      |  {"sourceType": "LocalFile", "name": "app", "collectorId": 42, "category": "prod/app",
      |   "pathExpression": "/var/log/app/*.log", "denylist": ["/var/log/app/old*.log"],
      |   "scanInterval": 2000, "maxThreads": 4,
      |   "filters": [{"filterType": "Exclude", "name": "no-debug", "regexp": ".*DEBUG.*"},
      |               {"filterType": "Mask", "name": "card", "regexp": "card=(\\d+)", "mask": "####"}]},
      |  {"sourceType": "Syslog", "name": "syslog", "collectorId": 42, "protocol": "UDP", "port": 514,
      |   "filters": [{"filterType": "Include", "name": "auth", "regexp": ".*(sshd).*"}]},
      |  {"sourceType": "RemoteFile", "name": "remote", "collectorId": 42, "remotePath": "/var/log/x.log",
      |   "remoteHosts": ["host1"], "remotePort": 22, "remoteUser": "ops", "remotePassword": "s3cret",
      |   "authMethod": "password"}
      |]}""".stripMargin

  /**
   * A document without a `sources` array, or with an entry that is not an object, fails here with
   * a ClassCastException rather than an assertion.
   */
  private def entries(json: String): List[JObject] = (parse(json) \ "sources").asInstanceOf[JArray].arr.map(_.asInstanceOf[JObject])

  /**
   * Any result other than Success fails the test and shows that result in the message.
   */
  private def deserialize(json: JObject): Source = serializer.deserialize(json) match {
    case Success(source) => source
    case failure => fail(s"not deserialized: $failure")
  }

  /**
   * The inverse of deserialize: returns the non-empty failure list, and fails the test if
   * validation passed.
   */
  private def failures(result: ValidationNel[CollectorStoreValidationFailure, _]): List[CollectorStoreValidationFailure] =
    result match {
      case Failure(errors) => errors
      case Success(_) => fail("expected a validation failure")
    }

  @Test def sourcesRoundTripValidateAndPrintMasked(): Unit = {
    val sources = entries(sourcesJson).map(deserialize)
    // The pattern checks both the count and the type of each source, so a reordered or extra entry
    // throws a MatchError.
    val List(local: LocalFileSource, syslog: SyslogSource, remote: RemoteFileSource) = sources
    assertEquals("/var/log/app/*.log", local.pathExpression)
    assertEquals(List(ExcludeFilter("no-debug", ".*DEBUG.*"), MaskFilter("card", "card=(\\d+)", "####")), local.filters)
    assertEquals(42L, local.collectorId.id)
    assertEquals(514, syslog.port.port)
    assertEquals(Some("s3cret"), remote.remotePassword)

    // The source name is passed as the assertion message, so a failure points at the source that
    // broke.
    sources.foreach(source => assertEquals(Success(()), source.validate, source.name))

    entries(sourcesJson).zip(sources).foreach { case (input, source) =>
      val output = serializer.serialize(source)
      // every field given comes back unchanged; the rest are defaults
      val Diff(changed, _, deleted) = input.diff(output)
      assertEquals((JNothing, JNothing), (changed, deleted), source.name)
      // Serializing the deserialized output again must give the same JSON, so defaults filled in
      // on the first pass stay stable on the second.
      assertEquals(output, serializer.serialize(deserialize(output)))
    }

    // toString prints the source as JSON with the password replaced by eight asterisks, while
    // other fields such as remoteUser stay readable and parseable.
    val printed = remote.toString
    assertFalse(printed.contains("s3cret"), printed)
    assertTrue(printed.contains("\"remotePassword\":\"********\""), printed)
    assertEquals(JString("ops"), parse(printed) \ "remoteUser")

    // a universal source's password field, masked at each place it stands in the config
    val universal = UniversalSource(SourceBaseProperties(collectorId = CollectorId(42), name = "universal"),
      schemaRef = SourceSchemaRef("api", "latest"), passwordFields = List("password"),
      config = """{"primary": {"password": "s3cret-1"}, "backups": [{"password": "s3cret-2"}]}""")
    // Only the absence of both password values is checked, covering the nested primary entry and
    // the entry inside the backups array.
    assertFalse(universal.toString.contains("s3cret"), universal.toString)
  }

  @Test def sourceBecomesTheBladeConfigurationTheCollectorReceives(): Unit = {
    val local = deserialize(entries(sourcesJson).head)
    // The blade type is the SourceType id, and the configuration comes as key/value pairs of Avro
    // strings, hence the toString on each side.
    val blade = CanonicalAvroSourceConfigurationSerializer.serialize(local)
    assertEquals(SourceType.LocalFile.id, blade.getBladeType)
    assertEquals("app", blade.getBladeName.toString)
    val pairs = blade.getConfiguration.asScala.map(p => p.getKey.toString -> p.getValue.toString).toMap
    assertEquals("/var/log/app/*.log", pairs("pathExpression"))
    // The JSON field `category` reaches the blade under the key `sourceCategory`.
    assertEquals("prod/app", pairs("sourceCategory"))
  }

  @Test def badFilterRegexAndMissingFieldsFail(): Unit = {
    // Raw JSON entries rather than sources, so fields can be edited before deserializing.
    val List(local, syslog, _) = entries(sourcesJson)
    // Only the Exclude filter's regexp is replaced. The unclosed group still deserializes, since
    // deserialize would fail the test otherwise, and is caught later by validate.
    val badRegex = local.transformField { case JField("regexp", JString(".*DEBUG.*")) => JField("regexp", JString("(unclosed")) }
    val source = deserialize(badRegex.asInstanceOf[JObject])
    assertTrue(failures(source.validate).exists {
      case InvalidFilterRegex(_, "(unclosed") => true
      case _ => false
    })

    // A missing type-specific field fails deserialization with a MissingProperty naming that
    // field.
    val noPath = failures(serializer.deserialize(local.removeField(_._1 == "pathExpression").asInstanceOf[JObject]))
    assertEquals(List("pathExpression"), noPath.collect { case MissingProperty(name) => name.name })

    // A missing base field such as the name yields MissingBaseProperties, and nothing else.
    val noName = failures(serializer.deserialize(syslog.removeField(_._1 == "name").asInstanceOf[JObject]))
    assertEquals(List(MissingBaseProperties("name")), noName)
  }
}
