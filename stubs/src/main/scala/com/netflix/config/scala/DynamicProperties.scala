// Small working replacement of the Scala wrappers over archaius dynamic properties (package
// com.netflix.config.scala; no Scala 2.13 build is served). Each property hands on to archaius-core's
// Java dynamic property of the same name, so it follows configuration changes.
package com.netflix.config.scala

import com.netflix.config.{DynamicPropertyFactory, DynamicStringMapProperty => JavaStringMapProperty}

import scala.jdk.CollectionConverters._

/** Mix in to declare dynamic properties: `dynamicIntProperty("name", default)` and the like. */
trait DynamicProperties {
  def dynamicIntProperty(name: String, default: Int) = new DynamicIntProperty(name, default)
  def dynamicIntProperty(name: String)(default: Int)(implicit d: DummyImplicit) = new DynamicIntProperty(name, default)
  def dynamicLongProperty(name: String, default: Long) = new DynamicLongProperty(name, default)
  def dynamicBooleanProperty(name: String, default: Boolean) = new DynamicBooleanProperty(name, default)
  def dynamicStringProperty(name: String, default: String) = new DynamicStringProperty(name, default)
  def dynamicDoubleProperty(name: String, default: Double) = new DynamicDoubleProperty(name, default)
  def dynamicStringMapProperty(name: String, default: Map[String, String]) = new DynamicStringMapProperty(name, default)
}

/** The current value of a dynamic property: `get`. */
abstract class DynamicProperty[T](val name: String, val default: T) {
  def get(): T
  override def toString: String = s"$name=$get"
}

class DynamicIntProperty(name: String, default: Int) extends DynamicProperty[Int](name, default) {
  private val property = DynamicPropertyFactory.getInstance().getIntProperty(name, default)
  def get(): Int = property.get
}

class DynamicLongProperty(name: String, default: Long) extends DynamicProperty[Long](name, default) {
  private val property = DynamicPropertyFactory.getInstance().getLongProperty(name, default)
  def get(): Long = property.get
}

class DynamicBooleanProperty(name: String, default: Boolean) extends DynamicProperty[Boolean](name, default) {
  private val property = DynamicPropertyFactory.getInstance().getBooleanProperty(name, default)
  def get(): Boolean = property.get
}

class DynamicStringProperty(name: String, default: String) extends DynamicProperty[String](name, default) {
  private val property = DynamicPropertyFactory.getInstance().getStringProperty(name, default)
  def get(): String = property.get
}

class DynamicDoubleProperty(name: String, default: Double) extends DynamicProperty[Double](name, default) {
  private val property = DynamicPropertyFactory.getInstance().getDoubleProperty(name, default)
  def get(): Double = property.get
}

/**
 * A map written as `key=value` entries separated by ';' (so values may hold commas), e.g.
 * `typeA=1,2;typeB=all`.
 */
class DynamicStringMapProperty(name: String, default: Map[String, String])
  extends DynamicProperty[Map[String, String]](name, default) {
  private val property = new JavaStringMapProperty(name, default.asJava, ";")
  def get(): Map[String, String] = property.getMap.asScala.toMap
}
