/*
 * Turns key/value data into Jackson ObjectNode trees, either from a Scala Map of plain values or
 * from any object Jackson can convert to a Java Map. Both methods sort entries by key unless told
 * not to and walk each entry. They recurse into nested maps with the same sort flag, and write
 * lists as array nodes and scalars as matching fields. A new ObjectMapper is made on each call, so
 * calls share no state.
 */
package com.quavenor.collector.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.quavenor.util.log.Logging

import java.math.BigInteger
import java.util
import java.util.ArrayList

import scala.jdk.CollectionConverters._

object JsonHelper extends Logging {
  /**
    * Converts a scala Map with scala data types into a Jackson ObjectNode.
    *
    * @param config The configuration to convert
    * @param sort Whether to sort the output by key
    * @throws RuntimeException if we don't know how to convert one of the types inside an iterable value.
    */
  def toJsonObject(config: scala.collection.Map[String, Any], sort: Boolean = true): ObjectNode = {
    val jsonObject: ObjectNode = new ObjectMapper().createObjectNode()

    // Sorting uses String comparison of UTF-16 code units, so keys "b", "a", "C" come out as "C",
    // "a", "b".
    val list = if (sort) config.toList.sortWith(_._1 < _._1) else config.toList
    list.foreach {
      // The Map test must come before the Iterable test, because a Scala Map is itself Iterable
      // and would otherwise become an array of pairs.
      case element if element._2.isInstanceOf[scala.collection.Map[_, _]] =>
        jsonObject.set(element._1, toJsonObject(element._2.asInstanceOf[scala.collection.Map[String, Any]], sort))
      case element if element._2.isInstanceOf[Iterable[_]] =>
        val arrayNode = jsonObject.putArray(element._1)
        // Any element type not listed below, including null, makes this match throw a MatchError.
        element._2.asInstanceOf[Iterable[_]].foreach {
          case elem: Map[_, _] =>
            arrayNode.add(toJsonObject(elem.asInstanceOf[Map[String, Any]], sort))
          case int: Int => arrayNode.add(int)
          case double: Double => arrayNode.add(double)
          case boolean: Boolean => arrayNode.add(boolean)
          case bytes: Array[Byte] => arrayNode.add(bytes)
          case long: Long => arrayNode.add(long)
          case string: String => arrayNode.add(string)
          case float: Float => arrayNode.add(float)
        }
      case element if element._2.isInstanceOf[Int] => jsonObject.put(element._1, element._2.asInstanceOf[Int])
      case element if element._2.isInstanceOf[Double] => jsonObject.put(element._1, element._2.asInstanceOf[Double])
      case element if element._2.isInstanceOf[Boolean] => jsonObject.put(element._1, element._2.asInstanceOf[Boolean])
      // Jackson stores a byte array as a binary node, which is written as base64 text when
      // serialized.
      case element if element._2.isInstanceOf[Array[Byte]] => jsonObject.put(element._1, element._2.asInstanceOf[Array[Byte]])
      case element if element._2.isInstanceOf[Long] => jsonObject.put(element._1, element._2.asInstanceOf[Long])
      case element if element._2.isInstanceOf[String] => jsonObject.put(element._1, element._2.asInstanceOf[String])
      case element if element._2.isInstanceOf[Float] => jsonObject.put(element._1, element._2.asInstanceOf[Float])
      // Null fails every isInstanceOf test above, so only a null value reaches this case.
      case element if element._2 == null => jsonObject.putNull(element._1)
      // The key is left out of the result, and the message is passed to error from Logging.
      case unknown => error(s"Can't convert object ${unknown._2.getClass}: ${unknown._2}")
    }
    jsonObject
  }

  /**
    * Converts something from Jackson-serializable to a JsonNode
    */
  def toJsonObjectFromSerializable(config: AnyRef, sort: Boolean = true): ObjectNode = {
    val mapper = new ObjectMapper()
    val jsonObject: ObjectNode = mapper.createObjectNode()

    // Jackson's conversion yields Java maps, ArrayLists, boxed numbers, and BigInteger for
    // integers too large for Long, which the cases below mirror.
    val propertyList = mapper.convertValue(config, classOf[util.Map[String, Any]]).asScala.toList
    val list = if (sort) propertyList.sortWith(_._1 < _._1) else propertyList
    list.foreach {
      case element if element._2.isInstanceOf[util.Map[_, _]] =>
        // The nested map goes back through convertValue, which yields an equivalent map, and is
        // then sorted like the outer level.
        jsonObject.set(element._1, toJsonObjectFromSerializable(element._2.asInstanceOf[util.Map[String, Any]], sort))
      case element if element._2.isInstanceOf[ArrayList[_]] =>
        val arrayNode = jsonObject.putArray(element._1)
        element._2.asInstanceOf[ArrayList[_]].asScala.foreach {
          case elem: util.Map[_, _] =>
            arrayNode.add(toJsonObjectFromSerializable(elem.asInstanceOf[util.Map[String, Any]], sort))
          case int: Integer => arrayNode.add(int)
          case double: java.lang.Double => arrayNode.add(double)
          case boolean: java.lang.Boolean => arrayNode.add(boolean)
          case long: java.lang.Long => arrayNode.add(long)
          case string: String => arrayNode.add(string)
          case float: java.lang.Float => arrayNode.add(float)
          // A BigInteger is written as its decimal string, so 2^70 becomes
          // "1180591620717411303424" with no precision lost.
          case bigInt: BigInteger => arrayNode.add(bigInt.toString)
          // Unlike in toJsonObject, an unknown array element does not throw here: it is passed to
          // error and skipped.
          case element => error(s"Can't convert object ${element.getClass}: $element")
        }
      case element if element._2.isInstanceOf[Integer] => jsonObject.put(element._1, element._2.asInstanceOf[Integer])
      case element if element._2.isInstanceOf[java.lang.Double] => jsonObject.put(element._1, element._2.asInstanceOf[java.lang.Double])
      case element if element._2.isInstanceOf[java.lang.Boolean] => jsonObject.put(element._1, element._2.asInstanceOf[java.lang.Boolean])
      case element if element._2.isInstanceOf[java.lang.Long] => jsonObject.put(element._1, element._2.asInstanceOf[java.lang.Long])
      case element if element._2.isInstanceOf[String] => jsonObject.put(element._1, element._2.asInstanceOf[String])
      case element if element._2.isInstanceOf[java.lang.Float] => jsonObject.put(element._1, element._2.asInstanceOf[java.lang.Float])
      case element if element._2.isInstanceOf[BigInteger] => jsonObject.put(element._1, element._2.asInstanceOf[BigInteger].toString)
      case element if element._2 == null => jsonObject.putNull(element._1)
      case unknown => error(s"Can't convert object ${unknown._2.getClass}: ${unknown._2}")
    }
    jsonObject
  }
}
