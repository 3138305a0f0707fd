/*
 * Fills Mustache templates from named scopes of string maps supplied by getContext, writing values
 * without HTML escaping. resolve renders each distinct text against the context as it stands at
 * that moment and caches the output under the input text, so later context changes never reach a
 * text already resolved. SystemTokenResolver exposes the process environment as the sys scope.
 */
package com.quavenor.collector.token

import java.io._
import java.util.concurrent.ConcurrentHashMap

import com.github.mustachejava.{DefaultMustacheFactory, MustacheException}
import scala.jdk.CollectionConverters._

trait TokenResolver {
  def getContext: Map[String, collection.mutable.Map[String, String]]

  private val cached = new ConcurrentHashMap[String, String]()

  def resolve(plainText: String): String = {
    if (cached.containsKey(plainText)) return cached.get(plainText)
    val writer: StringWriter = new StringWriter
    val mf = new NonEscapingMustacheFactory()
    val resolved = try {
      val mustache = mf.compile(new StringReader(plainText), "resolver")
      val context = getContext.mapValues(_.asJava).toMap.asJava
      mustache.execute(writer, context)
      writer.toString
    } catch {
      // Any failure, including the MustacheException thrown by encode, yields the input text
      // unchanged, and that result is cached as well.
      case ex: Exception => plainText
    }
    cached.put(plainText, resolved)
    return resolved
  }
}

/**
 * Mustache factory that writes values as they are, without HTML escaping.
 */
class NonEscapingMustacheFactory extends DefaultMustacheFactory {
  override def encode(value: String, writer: Writer): Unit = {
    try {
      writer.write(value);
    }
    catch {
      case e: Exception => {
        throw new MustacheException("Failed to encode value: " + value);
      }
    }
  }
}

class SystemTokenResolver extends TokenResolver {
  private val scopes = Map("sys" -> System.getenv().asScala)

  override def getContext = scopes
}
