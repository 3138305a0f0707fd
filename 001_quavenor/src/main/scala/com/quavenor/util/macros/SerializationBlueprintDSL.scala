/*
 * Lets a blueprint be written as "name".use(...): the implicit translator's String conversion
 * builds a SerializationBlueprintDSL, and every use overload, or use[C] through UseConverter, ends
 * in blueprint. blueprint translates the name and builds the FieldSerializationBlueprint. A
 * converter comes either as a Class value or as a type parameter read through its ClassTag.
 */
package com.quavenor.util.macros

import scala.language.implicitConversions
import scala.reflect.ClassTag

/**
 * Builds the FieldSerializationBlueprint of the property called name. The property is named
 * through the translator given, or else the implicit one in scope at the call.
 */
class SerializationBlueprintDSL[S](name: String) extends SerializationBlueprintDSL.ConverterUse(name) {

  def use(withName: String)(implicit translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
    blueprint(Some(withName), None, translator)

  /**
   * DummyImplicit gives this method an extra erased parameter; without it, it would erase to
   * use(Class, SourcePropertyNameTranslator) and clash with the explicit-translator overload
   * below.
   */
  def use(converter: Class[_ <: Converter])(implicit translator: SourcePropertyNameTranslator,
                                            d: DummyImplicit): FieldSerializationBlueprint =
    blueprint(None, Some(converter), translator)

  def use(converter: Class[_ <: Converter], translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
    blueprint(None, Some(converter), translator)

  /**
   * DummyImplicit keeps this apart from the three-argument explicit-translator overload after
   * erasure.
   */
  def use(withName: String, converter: Class[_ <: Converter])(implicit translator: SourcePropertyNameTranslator,
                                                               d: DummyImplicit): FieldSerializationBlueprint =
    blueprint(Some(withName), Some(converter), translator)

  def use(withName: String, converter: Class[_ <: Converter],
          translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
    blueprint(Some(withName), Some(converter), translator)
}

object SerializationBlueprintDSL {

  /**
   * Declares use[C], giving use[C], use[C]("withName") and use[C](translator). The other use
   * forms sit in the subclass, so that use("withName") picks them over use[C].apply.
   */
  abstract class ConverterUse(name: String) {
    /**
     * Every use form ends here; the given translator turns the raw name into its
     * SourcePropertyName.
     */
    protected[macros] def blueprint(withName: Option[String], converter: Option[Class[_ <: Converter]],
                                    translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
      FieldSerializationBlueprint(translator.translate(name), withName, converter)

    def use[C <: Converter]: UseConverter[C] = new UseConverter[C](this)
  }

  final class UseConverter[C <: Converter](dsl: ConverterUse) {
    /**
     * runtimeClass is the erased class of C, cast to Class[_ <: Converter] so it fits the
     * blueprint's converter field.
     */
    private def converter(implicit tag: ClassTag[C]) = Some(tag.runtimeClass.asSubclass(classOf[Converter]))

    def apply(withName: String)(implicit tag: ClassTag[C], translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
      dsl.blueprint(Some(withName), converter, translator)

    def apply(translator: SourcePropertyNameTranslator)(implicit tag: ClassTag[C]): FieldSerializationBlueprint =
      dsl.blueprint(None, converter, translator)
  }

  object UseConverter {
    /**
     * Lets a bare use[C] stand where one blueprint is expected, taking the translator from
     * implicit scope.
     */
    implicit def toBlueprint[C <: Converter](use: UseConverter[C])(implicit tag: ClassTag[C],
                                                                    translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
      use(translator)

    /**
     * Needed because implicit conversions do not chain: use[C] cannot go through toBlueprint and
     * then blueprint2set to become a Set.
     */
    implicit def toBlueprintSet[C <: Converter](use: UseConverter[C])(implicit tag: ClassTag[C],
                                                                       translator: SourcePropertyNameTranslator): Set[FieldSerializationBlueprint] =
      Set(use(translator))
  }
}
