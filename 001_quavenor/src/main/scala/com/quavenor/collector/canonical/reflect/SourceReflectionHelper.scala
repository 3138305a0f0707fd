/*
 * Reads, writes and copies the source-specific properties of Source objects through Scala runtime
 * reflection, guided by annotations on their fields and methods. Discovery turns term and method
 * symbols into SourcePropertyName records flagged as method, password or internal, and caches them
 * per class in concurrent maps. The getter and setter check those flags against serialization flag
 * sets to hide, mask or skip values, and the setters fall back to defaultValue when no value is
 * given. copy joins these steps: it makes a new instance, sets its base first, then reads each
 * property from the original and writes it into the new source.
 */
package com.quavenor.collector.canonical.reflect

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.collector.canonical._
import com.quavenor.util.log.Logging
import com.quavenor.util.macros.{Converter, SourcePropertyName}
import com.quavenor.util.validation._
import com.quavenor.util.validation.ValidationNel._
import java.util.concurrent.ConcurrentHashMap
import scala.ScalaReflectionException
import scala.jdk.CollectionConverters._
import scala.collection.concurrent

object SourceReflectionHelper extends Logging with DynamicProperties {

  import ReflectionHelper._
  import ru._

  /**
   * Case-class equality covers all four fields, so the filter on baseField below only drops a
   * "base" entry whose flags are all false.
   */
  private[reflect] case class SourcePropertyNameImpl(
                                                      override val name: String,
                                                      override val isMethod: Boolean = false,
                                                      override val isPassword: Boolean = false,
                                                      override val isInternal: Boolean = false
                                                    ) extends SourcePropertyName

  /**
   * Reflection stores a val's backing field under its name plus the local suffix, so this maps a
   * property name to the field term rather than to its accessor.
   */
  private def toTermName(name: String) = name + ru.termNames.LOCAL_SUFFIX_STRING

  /**
   * Field symbol for Source's base, resolved once when the object starts; overrideBase writes
   * through it directly.
   */
  private val baseFieldTerm = termFor(toTermName("base"), classOf[Source])
  private val baseField = SourcePropertyNameImpl("base")

  private val messagePerRequestFieldName = "messagePerRequest"

  private val enableSudoAccessFieldName = "enableSudoAccess"

  /**
   * Keyed by runtime class, so repeated lookups for the same class skip the reflection walk.
   */
  private val sourceSpecificPropertyCache: concurrent.Map[Class[_], Set[SourcePropertyName]] =
    new ConcurrentHashMap[Class[_], Set[SourcePropertyName]]().asScala
  private val classPropertyNamesCache: concurrent.Map[Class[_], Set[SourcePropertyName]] =
    new ConcurrentHashMap[Class[_], Set[SourcePropertyName]]().asScala

  /**
   * Read through get on each call; when true, a missing messagePerRequest defaults to false,
   * otherwise it falls through to the type-based defaults.
   */
  private[reflect] val useDefaultValueForMessagePerRequest =
    dynamicBooleanProperty("api.use.default.value.for.message.per.request", false)

  def getCanonicalClass(mirrorClass: Class[_]): Class[_ <: Source] = {
    // Use annotations to turn a mirror into it's canonical equivalent
    findAnnotations(mirrorClass, classOf[SourceRef].asInstanceOf[Class[_ <: scala.annotation.Annotation]]) match {
      case Some(annotations) if annotations.size == 1 =>
        m.runtimeClass(annotations.head._2.asInstanceOf[Type]).asInstanceOf[Class[_ <: Source]]
      case _ =>
        throw new IllegalStateException(
          s"Can't convert to canonical source; class ${mirrorClass} missing a SourceRef annotation.")
    }
  }

  def getClassPropertyNames(clazz: Class[_]): Set[SourcePropertyName] = {
    classPropertyNamesCache.getOrElseUpdate(clazz, {
      val fieldProperties = getAllTermSymbols(clazz) map (termToSourcePropertyName) filter (_.name != "<none>")
      fieldProperties.toSet
    })
  }

  def getSourceSpecificProperties(clazz: Class[_ <: Source]): Set[SourcePropertyName] = {
    sourceSpecificPropertyCache.getOrElseUpdate(clazz, {
      // Methods marked @Excluded are filtered before conversion because methodToSourcePropertyName
      // throws on them.
      val fieldProperties = getAllTermSymbols(clazz) map (termToSourcePropertyName) filterNot (_ == baseField)
      val methodProperties = getAllMethodSymbols(clazz) filterNot (isExcluded) map (methodToSourcePropertyName)
      (fieldProperties ++ methodProperties).toSet
    })
  }

  def getSourceProperty(clazz: Class[_ <: Source], name: String): SourcePropertyName = {
    // The name is first resolved as given; an accessor is resolved again as its backing field so
    // that field's annotations are read, and anything else is treated as a method, which throws if
    // it is @Excluded.
    val symbol = termFor(name, clazz)
    if (symbol.isAccessor) {
      termToSourcePropertyName(termFor(toTermName(name), clazz))
    } else {
      methodToSourcePropertyName(symbol.asMethod)
    }
  }

  private def termToSourcePropertyName(symbol: TermSymbol): SourcePropertyName = {
    SourcePropertyNameImpl(fieldName(symbol), isPassword = isPassword(symbol), isInternal = isInternal(symbol))
  }

  private def methodToSourcePropertyName(symbol: MethodSymbol): SourcePropertyName = {
    if (isExcluded(symbol)) {
      throw new IllegalArgumentException(s"Method ${symbol} is not a source property since it has been marked @Excluded")
    }
    SourcePropertyNameImpl(symbol.name.decodedName.toString, isMethod = true, isPassword = isPassword(symbol), isInternal = isInternal(symbol))
  }

  private def isPassword(symbol: TermSymbol): Boolean =
    findAnnotationsForSymbol(symbol, classOf[Password]).isDefined

  private def isInternal(symbol: TermSymbol): Boolean =
    findAnnotationsForSymbol(symbol, classOf[com.quavenor.collector.canonical.Internal]).isDefined

  private def isExcluded(symbol: TermSymbol): Boolean =
    findAnnotationsForSymbol(symbol, classOf[Excluded]).isDefined

  /**
   * Unwraps one level of Some so the inner value is checked for masking; None and other values use
   * their own toString.
   */
  private def toFlattenedString(propertyValue: Any): String = propertyValue match {
    case Some(x) => x.toString
    case _ => propertyValue.toString
  }

  /**
   * The first match wins: scan interval for the listed content types, paused=false for
   * AzureEventHubLog, messagePerRequest behind the flag, enableSudoAccess=false, then Some(None)
   * for Option fields and Some(List.empty) for List fields. None means no default, which callers
   * report as MissingProperty. For example, an absent Option[String] field is set to None instead
   * of failing.
   */
  private def defaultValue(propertyName: SourcePropertyName, obj: Source): Option[Any] = {
    val clazz = obj.getClass
    val termName = propertyName.name
    def isOption = {
      val tpe = getType(termName, clazz)
      isSubType(tpe, ru.typeOf[Option[Any]])
    }
    def isList = {
      val tpe = getType(termName, clazz)
      isSubType(tpe, ru.typeOf[List[Any]])
    }
    def isMessagePerRequestProperty = (termName == messagePerRequestFieldName)

    // A source with no content type is looked up with an empty ContentType; the result may be
    // null, hence the null checks below.
    val value = ContentTypeDefaultValue(obj.contentType.getOrElse(ContentType("")), termName)
    val isScanInterval = (value != null
      && value.contentType != null
      && Seq(ContentTypeEnum.AwsMoose, 
        ContentTypeEnum.AwsSecurityLake,
        ContentTypeEnum.AwsS3OnDemand,
        ContentTypeEnum.AzureEventHubLog).contains(value.contentType.contentType)
      && "scanInterval".equals(value.propertyName))
    if (isScanInterval) {
      ContentTypeDefaultValue.SecurityLakeScanIntervalDefaultValue
    } else if (value != null && value.contentType != null && ContentTypeEnum.AzureEventHubLog == value.contentType.contentType && "paused".equals(value.propertyName)) {
      Some(false)
    } else if (isMessagePerRequestProperty && useDefaultValueForMessagePerRequest.get) {
      Some(false)
    } else if (termName == enableSudoAccessFieldName) {
      Some(false)
    } else if (isOption) {
      Some(None)
    } else if (isList) {
      Some(List.empty)
    } else {
      None
    }
  }

  private def setPropertyValue(propertyName: SourcePropertyName, obj: Source, value: Option[Any]): ValidationNel[_ <: CollectorStoreValidationFailure, Any] = {
    // A supplied value wins over the default; with neither, the result is a MissingProperty
    // failure and nothing is written.
    val valueOrDefault = value.orElse(defaultValue(propertyName, obj))
    val validatedValue = valueOrDefault.toSuccess(MissingProperty(propertyName))

    try {
      validatedValue foreach {
        setTerm(propertyName.name, obj, _)
      }
      validatedValue
    } catch {
      // setTerm rejects a value of the wrong runtime type with IllegalArgumentException, which is
      // reported as InvalidValueType with the declared class and the supplied value's class.
      case x: IllegalArgumentException =>
        val expectedType = getType(propertyName.name, obj.getClass)
        val actualType = value.head.getClass
        InvalidValueType(propertyName, toClass(expectedType), actualType).failure
    }
  }

  def setSourceSpecificProperty(propertyName: SourcePropertyName, obj: Source, value: Option[Any], flags: DeserializationFlagSet): ValidationNel[_ <: CollectorStoreValidationFailure, Any] = {
    try {
      // The branch order matters: method properties succeed without writing, then internal, then
      // password, then the normal set.
      if (propertyName.isMethod) {
        // TODO: invoking "set" methods via reflection not supported yet.
        ().success
      } else if (flags(SkipInternalFields) && propertyName.isInternal) {
        // Fails with InternalProperty if a value was supplied, else succeeds with unit; in both
        // cases nothing is written.
        value map { _ => InternalProperty(propertyName) } toFailure { () }
      } else if (flags(SkipMaskedPasswords) && propertyName.isPassword) {
        val valueOrDefault = value.orElse(defaultValue(propertyName, obj))
        val propertyValue = valueOrDefault.toSuccess(MissingProperty(propertyName))

        propertyValue foreach { pv =>
          // A value that is still masked is not written, so the masked text from a serialized form
          // does not replace the stored password, yet the result still reports success.
          if (!CollectorPasswordUtils.isMasked(toFlattenedString(pv))) {
            setTerm(propertyName.name, obj, pv)
          }
        }

        propertyValue
      } else {
        setPropertyValue(propertyName, obj, value)
      }
    } catch {
      case x: ScalaReflectionException =>
        // Reflection errors are rethrown as IllegalArgumentException, with the value and property
        // in the message.
        throw new IllegalArgumentException(s"Unable to set value: ${value} into source-specific property: ${propertyName}", x)
    }
  }

  def getSourceSpecificProperty(propertyName: SourcePropertyName, obj: Source, flags: SerializationFlagSet): Option[Any] = {
    // A def, so it runs only in the branches that return it; hidden methods are never invoked, and
    // an empty read throws.
    def value = {
      val valueOpt = if (propertyName.isMethod) {
        callMethod(propertyName.name, obj)
      } else {
        getTerm(propertyName.name, obj)
      }
      valueOpt.getOrElse {
        throw new IllegalArgumentException(s"Unable to get value from source-specific property ${propertyName}")
      }
    }

    
    if (propertyName.isMethod && !flags(WithMethods)) {
      // don't show methods in serialized representation
      None
    } else if (propertyName.isInternal && flags(HideInternalFields)) {
      None
    } else if (propertyName.isPassword && flags(MaskPasswords)) {
      Some(maskPassword(value))
    } else {
      Some(value)
    }
  }

  def canInsertInto(sourceClass: Class[_ <: Source], collectorClass: Class[_ <: Collector]): Boolean = {
    findAnnotations(sourceClass, classOf[ForCollector]) match {
      // True when the annotated collector type is a subtype of the given class, so a source
      // annotated for a subclass can be inserted into its superclass.
      case Some(annotations) if annotations.size == 1 =>
        val annotatedCollectorType = annotations.head._2.asInstanceOf[Type]
        annotatedCollectorType <:< toType(collectorClass)
      case _ =>
        throw new IllegalArgumentException(s"Source class ${sourceClass} is not annotated with a ForCollector annotation")
    }
  }

  def getAnnotatedCollectorType(sourceClass: Class[_ <: Source]): Class[_ <: Collector] = {
    findAnnotations(sourceClass, classOf[ForCollector]) match {
      case Some(annotations) if annotations.size == 1 =>
        toClass(annotations.head._2.asInstanceOf[Type]).asInstanceOf[Class[_ <: Collector]]
      case _ =>
        throw new IllegalArgumentException(s"Source class ${sourceClass} is not annotated with a ForCollector annotation")
    }
  }

  def isHostedSource(source: Source): Boolean =
    // Compares classes exactly, so a source annotated with a subclass of HostedCollector gives
    // false.
    getAnnotatedCollectorType(source.getClass) == classOf[HostedCollector]

  /**
   * null passes through, an Option has its inner value masked by its toString and None stays None;
   * any other type throws.
   */
  private[reflect] def maskPassword(password: Any): Any = password match {
    case null => null
    case s: String => CollectorPasswordUtils.maskPassword(s)
    case o: Option[_] => o.map(_.toString).map(CollectorPasswordUtils.maskPassword)
    case x => throw new IllegalArgumentException("can only mask String or Option[String]!")
  }

  def getMaskedBase(base: SourceBaseProperties): SourceBaseProperties = {
    // The deep copy is masked, so the caller's base keeps its clear values.
    val baseCopy = base.deepCopy
    AsteriskSourceSerializerMasker.maskObject(baseCopy)
    baseCopy
  }

  def overrideBase(source: Source, base: SourceBaseProperties): Unit = {
    setTerm(baseFieldTerm, source, base)
  }

  def overrideSourceWithMaskedBase(source: Source, newBaseMasked: SourceBaseProperties): Unit = {
    // With no base, the masked object is installed directly; otherwise the base is first replaced
    // by its own deep copy, so the merge changes a fresh copy rather than the object the source
    // held before.
    source.base match {
        case null =>
          setTerm(baseFieldTerm, source, newBaseMasked)
        case _ =>
          overrideBase(source, source.base.deepCopy)
          AsteriskSourceSerializerMasker.overrideWithMaskedObject(source.base, newBaseMasked)
    }
  }

  def newSource(sourceClass: Class[_ <: Source]): Source = {
    newInstance(toType(sourceClass)).asInstanceOf[Source]
  }

  def newConverter(converterClass: Class[_ <: Converter]): Converter = {
    newInstance(toType(converterClass)).asInstanceOf[Converter]
  }

  def copy(source: Source): Source = {
    copy(source, source.base)
  }

  def copy(source: Source, newBase: SourceBaseProperties): Source = {
    // The base is set before the properties, then each source-specific property is read and
    // written through the same get/set path that serialization uses, with default-constructed flag
    // sets, so empty values pick up the defaults from defaultValue.
    val theNewSource = SourceReflectionHelper.newSource(source.getClass)
    val properties = SourceReflectionHelper.getSourceSpecificProperties(source.getClass)

    SourceReflectionHelper.overrideBase(theNewSource, newBase)

    properties foreach { property =>
      val propertyValue = SourceReflectionHelper.getSourceSpecificProperty(property, source, SerializationFlagSet())
      SourceReflectionHelper.setSourceSpecificProperty(property, theNewSource, propertyValue, DeserializationFlagSet())
    }

    theNewSource
  }
}
