package com.quavenor.collector.canonical.reflect.blueprints

import com.quavenor.collector.canonical.Source
import com.quavenor.collector.canonical.reflect.{ReflectionHelper, ReflectionTranslator, SourceRef, SourceReflectionHelper}
import com.quavenor.util.log.Logging
import com.quavenor.util.macros.{FieldSerializationBlueprint, SourcePropertyName}

/**
 * Central blueprint built from source blueprint classes annotated with @SourceRef.
 *
 * Every canonical source class gets a default blueprint; blueprints that reference a
 * canonical class through their @SourceRef annotation replace the default one.
 * Throws when a blueprint has no @SourceRef annotation or the annotation lacks the
 * canonical class.
 *
 * @param blueprints source blueprints
 * @param canonicalClasses canonical source classes that get a default blueprint
 * @tparam MirrorType mirror type of the central blueprint
 */
abstract class DslBasedCentralBlueprint[MirrorType](blueprints: List[Class[_ <: StaticSourceSerializationBlueprint]],
                                                    canonicalClasses: List[Class[_ <: Source]])
    extends MapBasedCentralBlueprint[MirrorType] {
  val ClassFieldInAnnotation: String = "canonicalClass"

  private def finalizeSourceBlueprint(blueprint: StaticSourceSerializationBlueprint,
                                      canonicalClass: Class[_ <: Source]): StaticSourceSerializationBlueprint = {
    blueprint.baseFieldBlueprints = SourceReflectionHelper
      .getSourceSpecificProperties(canonicalClass)
      .map(term => new FieldSerializationBlueprint(term, None, None))

    blueprint.translator = new ReflectionTranslator(canonicalClass)

    // Runs only after baseFieldBlueprints and translator are assigned.
    blueprint.createMaps()

    blueprint
  }

  private def createDefaultMap(canonicalSources: Set[Class[_ <: Source]]
                              ): Map[Class[_ <: Source], SourceSerializationBlueprint] = {
    canonicalSources
      .map(canonicalSource => {
        // Each canonical class gets its own instance, because finalizeSourceBlueprint assigns
        // fields on the blueprint it receives.
        val sourceBlueprint = new StaticSourceSerializationBlueprint {}

        canonicalSource -> finalizeSourceBlueprint(sourceBlueprint, canonicalSource)
      })
      .toMap
  }

  private def createSourceToBlueprintPair(blueprint: Class[_ <: StaticSourceSerializationBlueprint]
                                         ): (Class[_ <: Source], SourceSerializationBlueprint) = {
    val annotation = ReflectionHelper.findAnnotations(blueprint,
      classOf[SourceRef].asInstanceOf[Class[_ <: scala.annotation.Annotation]])
    val annotationMap = annotation.getOrElse(
      throw new IllegalArgumentException(s"A @SourceRef annotation is missing on source blueprint: $blueprint")
    )
    val canonicalClazz = annotationMap
      .get(ClassFieldInAnnotation)
      .map {
        // A canonicalClass value that is not a Type is not matched and throws a MatchError.
        case canonicalType: ReflectionHelper.ru.Type =>
          ReflectionHelper.toClass(canonicalType).asInstanceOf[Class[_ <: Source]]
      }
      .getOrElse(
        throw new IllegalArgumentException(s"Missing field $ClassFieldInAnnotation")
      )

    // Each blueprint class needs an accessible no-argument constructor; otherwise reflection
    // throws here.
    canonicalClazz -> finalizeSourceBlueprint(blueprint.getDeclaredConstructor().newInstance(), canonicalClazz)
  }

  def createSourceBlueprints(): Map[Class[_ <: Source], SourceSerializationBlueprint] = {
    val defaultMap = createDefaultMap(canonicalClasses.toSet)
    // The right side of ++ wins, so annotated blueprints replace defaults. If two blueprints name
    // the same canonical class, toMap keeps the one later in the list.
    defaultMap ++ blueprints.map(createSourceToBlueprintPair).toMap
  }

  /**
   * Blueprints by canonical source class; annotated blueprints override the default ones
   */
  override val sourceBlueprints: Map[Class[_ <: Source], SourceSerializationBlueprint] =
    // Built while this class is constructed, so ClassFieldInAnnotation must stay declared above
    // this val; moved below it, the key would still be null during the lookup.
    createSourceBlueprints()
}

object PackageNamesBasedDslCentralBlueprint extends Logging {
  def getBlueprints(packageNames: List[String]): List[Class[_ <: StaticSourceSerializationBlueprint]] = {
    val blueprints = packageNames
      .map(
        packageName =>
          ReflectionHelper
          // find all classes in this package having the @SourceRef annotation
            .classesWithAnnotation(packageName,
                                   classOf[SourceRef])
          // we only want to use those which are static source blueprints
            .toList
            .collect {
              // Annotated classes that are not static source blueprints are silently dropped.
              case clazz: Class[_] if classOf[StaticSourceSerializationBlueprint].isAssignableFrom(clazz) =>
                clazz.asInstanceOf[Class[_ <: StaticSourceSerializationBlueprint]]
          }
      )
      .flatten

    info(s"From packages: $packageNames, found blueprints:\n${blueprints.mkString("\n- ")}")

    blueprints
  }

  /**
   * Classes found in several packages appear more than once; the toSet in createSourceBlueprints
   * removes the duplicates.
   */
  def getCanonicalClasses(packageNames: List[String]): List[Class[_ <: Source]] = {
    packageNames
      .map(
        packageName =>
          ReflectionHelper
          // find all classes in this package extending from Source
            .classesForPackage(packageName, classOf[Source])
            .toList
      )
      .flatten
  }
}

abstract class PackageNamesBasedDslCentralBlueprint[MirrorType](sourceBlueprintsPackage: List[String],
                                                                canonicalSourcesPackage: List[String])
    extends DslBasedCentralBlueprint[MirrorType](
      PackageNamesBasedDslCentralBlueprint.getBlueprints(sourceBlueprintsPackage),
      PackageNamesBasedDslCentralBlueprint.getCanonicalClasses(canonicalSourcesPackage)
    ) {

  /** Constructor taking a single package for each kind of class */
  def this(sourceBlueprintsPackage: String, canonicalSourcesPackage: String) =
    // Equivalent to passing one-element package lists.
    this(List(sourceBlueprintsPackage), List(canonicalSourcesPackage))
}
