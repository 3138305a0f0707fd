/*
 * Converts configuration values between their stored form (comma-separated text, JSON text, Java
 * collections, plain numbers and flags) and the Scala form the collector uses (lists, sets,
 * options, enumeration values, files and schema or health records). Each class is a `Converter`
 * that reads a stored value in `apply` or `applySafe` and writes it back in `unapply` or
 * `unapplySafe`. Classes that override `apply` or `unapply` directly handle null themselves. The
 * JSON converters share json4s `DefaultFormats`, and the chained classes combine two converters
 * declared here.
 */
package com.quavenor.collector.canonical.reflect.converters

import java.io.File

import com.quavenor.collector.canonical.fields._
import com.quavenor.collector.canonical.util.RichString
import com.quavenor.collector.canonical.{CollectionHealthState, RemoteFileAuthentication, SourceSchemaRef}
import com.quavenor.interchange.types.{ProcessMetrics, SourceSchemaId, WMIQuery, SelectedMetric}
import com.quavenor.util.Util
import com.quavenor.util.macros.Converter
import org.json4s.DefaultFormats
import org.json4s.native.Serialization.{write => writeJson, read => readJson}
import org.json4s.native.JsonMethods.{parse => parseJson}

import scala.language.postfixOps
import scala.jdk.CollectionConverters._

/**
 * Splits on commas and trims each piece, so "a, b" gives List("a", "b"). Null or "" gives an empty
 * list. Writing back joins with a bare comma, so that value is stored again as "a,b".
 */
class StringToListConverter  extends Converter {
	override def apply(any: Any): Any = any match {
		case null =>
			List.empty
		case x =>
			val value = x.toString
			if (value.nonEmpty)
				value.split(",").map(_.trim).toList
			else
				List.empty
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[List[_]].mkString (",")
}

/**
 * Same split as the list converter, but duplicates collapse, so "a, a, b" gives Set("a", "b"). The
 * written-back order follows the set's iteration order.
 */
class StringToSetConverter  extends Converter {
	override def apply(any: Any): Any = any match {
		case null =>
			Set.empty
		case x =>
			val value = x.toString

			if (value.nonEmpty)
				value.split(",").map(_.trim).toSet
			else
				Set.empty
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Set[_]].mkString (",")
}

class ListToSetConverter extends Converter {
	/**
	 * Null becomes an empty set and, when written back, an empty list, so a null value is never
	 * returned in either direction.
	 */
	override def apply(any: Any): Any = any match {
		case null =>
			Set.empty
		case x =>
			val value = x.asInstanceOf[List[_]]
			value.toSet
	}

	override def unapply(any: Any): Any = any match {
		case null =>
			List.empty
		case x =>
			val value = x.asInstanceOf[Set[_]]
			value.toList
	}
}

class ToOptionConverter  extends Converter {
	/**
	 * Null gives None, and writing back None gives null.
	 */
	override def apply(any: Any): Any = Option(any)

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[_]].getOrElse(null)
}

/**
 * Any value that is not a String, null included, reads as None. None writes back as "".
 */
class StringToOptionConverter extends Converter with RichString{
	def convert(string: String) = string.filterEmpty

	override def apply(any: Any): Any = any match {
		case any: String => convert(any)
		case _ => None
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[String]].getOrElse("")
}

/**
 * Reading never yields true for a missing flag: a non-Boolean or null gives None, and only on
 * writing back does None become true.
 */
class BooleanToOptionNoneAsTrueConverter extends Converter {
	override def apply(any: Any): Any = any match {
		case any: Boolean => Some(any)
		case _ => None
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[Boolean]].getOrElse(true)
}

/**
 * Same reading as the None-as-true variant, but None writes back as false.
 */
class BooleanToOptionNoneAsFalseConverter extends Converter {
	override def apply(any: Any): Any = any match {
		case any: Boolean => Some(any)
		case _ => None
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[Boolean]].getOrElse(false)
}

class LongToOptionConverter extends Converter {
	/**
	 * The literal pattern uses Scala's numeric equality, so both Int 0 and Long 0L give None. Any
	 * other Int widens to Long, so 5 gives Some(5L). Any other type, null included, throws a
	 * MatchError.
	 */
	override def apply(any: Any): Any = any match {
		case 0 => None
		case any: Long => Option(any)
		case any: Int => Option(any).map(_.toLong)
	}

	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[Long]].getOrElse(0L)
}

class WinActiveDirectoryIntervalLongToOptionConverter extends LongToOptionConverter {
	/**
	 * The zero case is left out, so 0 reads as Some(0L) here rather than None.
	 */
	override def apply(any: Any): Any = any match {
		case any: Long => Option(any)
		case any: Int => Option(any).map(_.toLong)
	}

	// 24 hours is the default winActiveDirectoryInterval value
	override protected def unapplySafe(any: Any): Any = any.asInstanceOf[Option[Long]].getOrElse(86400L)
}

class JavaListConverter extends Converter {
	/**
	 * Copies the Java list into an immutable Scala List. The reverse direction wraps the Scala
	 * list as a java.util.List.
	 */
	override protected def applySafe(any: Any): Any = {
		any.asInstanceOf[java.util.List[_]].asScala.toList
	}

	override def unapply(any: Any): Any = {
		any.asInstanceOf[List[_]].asJava
	}
}

class JavaSetConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		any.asInstanceOf[java.util.Set[_]].asScala.toSet
	}

	override def unapply(any: Any): Any = {
		any.asInstanceOf[Set[_]].asJava
	}
}

/**
 * Turns a Java list into a Scala set by passing it first through the Java list converter and then
 * through the list-to-set converter.
 */
class LogNamesJavaConverter extends ChainedConverter(new JavaListConverter, new ListToSetConverter)

class AuthMethodConverter extends Converter {
  override protected def applySafe(any: Any): Any = {
    // Lowercases before the `withName` lookup, so "KEY" and "key" look up the same name.
    val authMethod = any.toString.toLowerCase()
    RemoteFileAuthentication.withName(authMethod)
  }

  override protected def unapplySafe(any: Any): Any = {
    any.asInstanceOf[RemoteFileAuthentication.Value].toString
  }
}

class StringToProtocolConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		// Uppercases before the lookup, so "tcp" and "TCP" resolve to the same protocol value.
		NetworkProtocol.withName(any.toString.toUpperCase)
	}

	override def unapplySafe(any: Any): Any = {
		any.asInstanceOf[NetworkProtocol.Value].toString
	}
}

class StringToFileConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		new File(any.toString)
	}

	override protected def unapplySafe(any: Any): Any = {
		any.asInstanceOf[File].toString
	}
}

class StringToAuthTypeConverter extends Converter {

	override protected def applySafe(any: Any): Any = {
		val s = any.toString.toLowerCase()

		// Matching is case-insensitive: "Key" gives Key. Any other text throws
		// IllegalArgumentException. Writing back lowercases the value's name.
		s match {
			case "key" => RemoteFileAuthentication.Key
			case "password" => RemoteFileAuthentication.Password
			case _ => throw new IllegalArgumentException(s"Unable to convert $s to a remote file authentication")
		}
	}

	override def unapplySafe(any: Any): Any = {

		any.asInstanceOf[RemoteFileAuthentication.Value].toString.toLowerCase
	}
}

class ToWMIQueryConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		// Each map must have "name" and "query" keys, and `Map.apply` throws
		// NoSuchElementException if one is missing. This converter only reads.
		any.asInstanceOf[List[Map[String, Any]]] map {
			entry =>
				WMIQuery(entry("name").asInstanceOf[String], entry("query").asInstanceOf[String])
		}
	}
}

class StringToWMIQueryConverter extends Converter {
	implicit val formats = DefaultFormats

	override protected def applySafe(any: Any): Any = {
		// Expects a JSON array of objects with name and query fields.
		readJson[List[WMIQuery]](any.asInstanceOf[String])
	}

	override protected def unapplySafe(any: Any): Any = {
		writeJson(any.asInstanceOf[List[WMIQuery]])
	}
}

class JsonProcessMetricsConverter extends Converter {
	implicit val formats = DefaultFormats

	/**
	 * Rebuilds the list by writing it to JSON and extracting it again, so the result holds
	 * instances json4s built from the serialized fields.
	 */
	override protected def applySafe(any: Any): Any = {
		val json = writeJson(any.asInstanceOf[List[ProcessMetrics]])

		readJson[List[ProcessMetrics]](json)
	}
}

class StringToProcessMetricsConverter extends Converter {
	implicit val formats = DefaultFormats

	override protected def applySafe(any: Any): Any = {
		readJson[List[ProcessMetrics]](any.asInstanceOf[String])
	}

	override protected def unapplySafe(any: Any): Any = {
		writeJson(any.asInstanceOf[List[ProcessMetrics]])
	}
}

class ToSelectedMetricConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		any.asInstanceOf[List[Map[String, String]]] map {
			entry =>
				// `distinct` keeps the first of equal entries in their original order, so two
				// identical category and metric pairs become one.
				SelectedMetric(entry("category"), entry("metric"))
		} distinct
	}
}

class StringToSelectedMetricConverter extends Converter {
	implicit val formats = DefaultFormats

	override protected def applySafe(any: Any): Any = {
		readJson[List[SelectedMetric]](any.asInstanceOf[String]) distinct
	}

	override protected def unapplySafe(any: Any): Any = {
		// Duplicates are removed on writing as well as on reading, so the stored JSON never
		// repeats a pair.
		writeJson(any.asInstanceOf[List[SelectedMetric]] distinct)
	}
}

class StringToFileOptionConverter extends ChainedConverter(new StringToFileConverter(), new ToOptionConverter())

class NonNullStringToFileOptionConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		// Only "" gives None; any other value, such as "/tmp/x", gives Some(File) of its text.
		// None writes back as "".
		any match {
			case "" =>
				None
			case x =>
				Some(new File(x.toString))

		}
	}

	override protected def unapplySafe(any: Any): Any = {
		any.asInstanceOf[Option[File]].map(_.toString).getOrElse("")
	}
}

class IntegerToSidStyleOptionConverter extends Converter {
	/**
	 * Never yields None: a non-Int, null included, reads as Some(UserName). Null or None writes
	 * back as UserName's id.
	 */
	override def apply(any: Any): Any = any match {
		case any: Int => Some(SidStyle(any))
		case _ => Some(SidStyle.UserName)
	}

	override def unapply(any: Any): Any = any match {
		case null => SidStyle.UserName.id
		case x: Any =>
			val value = x.asInstanceOf[Option[SidStyle.Value]]
			value.getOrElse(SidStyle.UserName).id
	}

}

class IntegerToEventFormatOptionConverter  extends Converter {
	/**
	 * Falls back to PlainText on reading a non-Int and on writing back null or None.
	 */
	override def apply(any: Any): Any = any match {
		case any: Int => Some(EventFormat(any))
		case _ => Some(EventFormat.PlainText)
	}

	override def unapply(any: Any): Any = any match {
		case null => EventFormat.PlainText.id
		case any: Any =>
			val value = any.asInstanceOf[Option[EventFormat.Value]]
			value.getOrElse(EventFormat.PlainText).id
	}
}

class IntegerToEventMessageOptionConverter  extends Converter {
	/**
	 * Falls back to FirstLine on reading a non-Int and on writing back null or None.
	 */
	override def apply(any: Any): Any = any match {
		case any: Int => Some(EventMessage(any))
		case _ => Some(EventMessage.FirstLine)
	}

	override def unapply(any: Any): Any = any match {
		case null => EventMessage.FirstLine.id
		case any: Any =>
			val value = any.asInstanceOf[Option[EventMessage.Value]]
			value.getOrElse(EventMessage.FirstLine).id
	}
}

class NumberToPositiveLongOptionConverter extends Converter {
	override def apply(any: Any): Any = any match {
		// The test uses the truncated long value, so 2.7 gives Some(2), 0.5 gives None and
		// negatives give None. None writes back as 0L.
		case n: java.lang.Number if n.longValue() > 0 => Some(n.longValue())
		case _ => None
	}

	override protected def unapplySafe(any: Any): Any = {
		any.asInstanceOf[Option[Any]].map(_.asInstanceOf[Long]).getOrElse(0L)
	}
}

class StringConfigToJSONConverter extends Converter {
	implicit val formats = DefaultFormats

	/**
	 * Reading serializes the map to JSON text. Writing back parses that text into a json4s AST
	 * value, not back into a Map.
	 */
	override protected def applySafe(any: Any): Any = writeJson(any.asInstanceOf[Map[String, _]])

	override protected def unapplySafe(any: Any): Any = parseJson(any.toString)
}

class LongToSourceSchemaIdConverter extends Converter {
	/**
	 * Goes through `toString.toLong`, so an Int, a Long or a decimal numeric String all work, and
	 * non-numeric text throws NumberFormatException.
	 */
	override protected def applySafe(any: Any): Any = new SourceSchemaId(any.toString.toLong)

	override protected def unapplySafe(any: Any): Any = Util.parseHex(any.toString)
}

class JsonToSourceSchemaRefConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		val map = any.asInstanceOf[Map[String, _]]
		// "type" is required, and `Map.apply` throws if it is absent. A missing "version" becomes
		// null.
		SourceSchemaRef(map("type").asInstanceOf[String], map.getOrElse("version", null).asInstanceOf[String])
	}
}

class StringToSourceSchemaRefConverter extends Converter {
	implicit val formats = DefaultFormats

	override protected def applySafe(any: Any): Any = readJson[SourceSchemaRef](any.asInstanceOf[String])

	override protected def unapplySafe(any: Any): Any = writeJson(any.asInstanceOf[SourceSchemaRef])
}

class JsonToHealthStateConverter extends Converter {
	override protected def applySafe(any: Any): Any = {
		val map = any.asInstanceOf[Map[String, Any]]
		// Only "state" is required, and its absence throws NoSuchElementException. The other three
		// fields become None when missing or of the wrong type.
		CollectionHealthState(
			parseJsonStringField("state", map).getOrElse(throw new NoSuchElementException("CollectionHealthState state field not found")),
			parseJsonStringField("errorType", map),
			parseJsonIntField("errorCode", map),
			parseJsonStringField("errorInfo", map)
		)
	}

	private def parseJsonStringField(field: String, map: Map[String, Any]): Option[String] = {
		map.getOrElse(field, None) match {
			case x: String => Some(x)
			case _ => None
		}
	}

	private def parseJsonIntField(field: String, map: Map[String, Any]): Option[Int] = {
		// Only a BigInt counts, which is how json4s represents integers. An Int or Long value
		// gives None. `toInt` keeps only the low 32 bits of a larger number.
		map.getOrElse(field, None) match {
			case x: BigInt => Some(x.toInt)
			case _ => None
		}
	}
}

class StringToHealthStateConverter extends Converter {
	implicit val formats = DefaultFormats

	/**
	 * Reads and writes the whole health record as JSON through json4s extraction.
	 */
	override protected def applySafe(any: Any): Any = readJson[CollectionHealthState](any.asInstanceOf[String])

	override protected def unapplySafe(any: Any): Any = writeJson(any.asInstanceOf[CollectionHealthState])
}
