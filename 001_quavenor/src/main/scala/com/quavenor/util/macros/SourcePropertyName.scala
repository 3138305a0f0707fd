package com.quavenor.util.macros

/**
 * A canonical source property, as reflection finds it.
 */
trait SourcePropertyName {
  def name: String
  def isMethod: Boolean
  def isPassword: Boolean
  def isInternal: Boolean
}

/**
 * Turns a property name into its SourcePropertyName. As a String => SerializationBlueprintDSL it
 * also serves, when implicit, as the conversion that lets blueprints write "name".use(...).
 */
trait SourcePropertyNameTranslator extends (String => SerializationBlueprintDSL[Nothing]) {
  def translate(name: String): SourcePropertyName

  override def apply(name: String): SerializationBlueprintDSL[Nothing] = new SerializationBlueprintDSL(name)
}
