/*
 * Wraps Scala runtime reflection and ClassGraph classpath scanning to read, write and copy object
 * fields, call no-argument methods, read annotation arguments, build instances and find classes in
 * a package. Symbol, type and annotation lookups go through syncIfNotInCache, which keeps each
 * result in a per-kind ConcurrentHashMap, so repeat lookups for the same class or symbol skip
 * reflection. The symbol-based getTerm, setTerm and callMethod, and copyObject, call
 * initializeBaseClasses on the object's class before reflecting the object through the shared
 * mirror m. Package scans open a ClassGraph ScanResult, run the caller's function, then close it
 * in a finally block. The companion object is one shared instance, so its caches are shared too.
 */
package com.quavenor.collector.canonical.reflect

import java.util.concurrent.ConcurrentHashMap

import com.quavenor.collector.canonical.fields.Port
import com.quavenor.util.log.Logging
import io.github.classgraph.ClassGraph

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/**
  * Some helpful methods for using reflection, with cached reflection lookups.
  */
class ReflectionHelper extends Logging {

  val ru: scala.reflect.api.JavaUniverse = scala.reflect.runtime.universe

  import ru._

  /**
   * The mirror is built over the class loader that loaded ReflectionHelper, so every class and
   * symbol lookup resolves through that loader.
   */
  val m: ru.Mirror = runtimeMirror(getClass.getClassLoader)

  /**
   * Keyed by (name, class) because the same name can mean different symbols on different classes.
   */
  private val termForCache = new ConcurrentHashMap[(String, Class[_]), TermSymbol]()
  private val typeCache = new ConcurrentHashMap[TermSymbol, Type]()
  private val fieldNameCache = new ConcurrentHashMap[TermSymbol, String]()
  private val termSymbolCache = new ConcurrentHashMap[Class[_], Iterable[TermSymbol]]()
  private val methodSymbolCache = new ConcurrentHashMap[Class[_], Iterable[MethodSymbol]]()
  private val classAnnotationCache = new ConcurrentHashMap[(Class[_], Class[_ <: scala.annotation.Annotation]), Option[Map[String, Any]]]()
  private val symbolAnnotationCache = new ConcurrentHashMap[(Symbol, Class[_ <: scala.annotation.Annotation]), Option[Map[String, Any]]]()
  private val baseClassesCache = new ConcurrentHashMap[Class[_], Unit]()
  private val classTypeCache = new ConcurrentHashMap[Class[_], Type]()

  /**
   * Not atomic: two threads missing the same key may both run f. putIfAbsent keeps the first
   * stored value, but each caller returns the value it computed itself. f must not yield null,
   * since ConcurrentHashMap rejects null values.
   */
  private def syncIfNotInCache[A, B](map: ConcurrentHashMap[A, B], key: A)(f: => B) = {
    Option(map.get(key)) match {
      case Some(v) => v
      case None =>
        val v = f
        map.putIfAbsent(key, v)
        v
    }
  }

  /**
   * Uses decl, so only members declared on clazz itself are found, not inherited ones. A missing
   * name gives NoSymbol, and asTerm then throws.
   */
  def termFor(termName: String, clazz: Class[_]): TermSymbol = {
    syncIfNotInCache(termForCache, (termName, clazz))({
      val objectType = m.classSymbol(clazz).toType
      objectType.decl(TermName(termName)).asTerm
    })
  }

  /**
   * A Scala val's underlying field symbol is named with the local suffix (a trailing space), so
   * "port" is looked up as "port ".
   */
  private def fieldFor(termName: String, clazz: Class[_]): TermSymbol = {
    termFor(termName + termNames.LOCAL_SUFFIX_STRING, clazz)
  }

  def getType(termName: String, clazz: Class[_]): Type = {
    val field = fieldFor(termName, clazz)
    syncIfNotInCache(typeCache, field)(field.typeSignature)
  }

  def isSubType(typeA: Type, typeB: Type): Boolean = {
    typeA <:< typeB
  }

  /**
    * Get the name of the field.
    */
  def fieldName(field: TermSymbol): String = {
    // A Scala field symbol's name carries the local suffix, so the plain name comes from its
    // getter. Java fields have no getter and use their own name.
    syncIfNotInCache(fieldNameCache, field)({
      if (field.isJava)
        field.name.decodedName.toString
      else
        field.getter.name.decodedName.toString
    })
  }

  /**
    * All vals or vars on the object.
    */
  def getAllTermSymbols(clazz: Class[_]): Iterable[TermSymbol] = {
    // Only vals and vars declared on clazz itself are kept; getter methods are dropped by the
    // !isMethod filter.
    syncIfNotInCache(termSymbolCache, clazz)({
      val objectType = m.classSymbol(clazz).toType
      objectType.decls.filter { x =>
        !x.isMethod && x.isTerm
      }.map {
        _.asTerm
      }.filter { t =>
        t.isVal || t.isVar
      }
    })
  }

  /**
    * All methods on the object that are applicable.
    */
  def getAllMethodSymbols(clazz: Class[_]): Iterable[MethodSymbol] = {
    // Drops constructors, getters, setters and compiler-generated methods. Methods that take
    // parameters are still included.
    syncIfNotInCache(methodSymbolCache, clazz)({
      val objectType = m.classSymbol(clazz).toType
      objectType.decls.filter { x =>
        x.isMethod
      }.map { x =>
        x.asMethod
      }.filter { m =>
        !m.isConstructor && !m.isAccessor && !m.isSynthetic
      }
    })
  }

  /**
   * Runs at most once per class per cache entry. The computed base-class list is discarded; only
   * its evaluation matters.
   */
  private def initializeBaseClasses(clazz: Class[_]): Unit = {
    syncIfNotInCache(baseClassesCache, clazz)({
      val clazzType = toType(clazz)
      clazzType.baseClasses // Ignore return value
    })
  }

  /**
   * Any exception while reading, such as a symbol that is not a field of obj's class, becomes None
   * instead of propagating.
   */
  def getTerm(field: TermSymbol, obj: Any): Option[Any] = {
    initializeBaseClasses(obj.getClass)
    val instanceMirror = m.reflect(obj)
    try {
      Some(instanceMirror.reflectField(field).get)
    } catch {
      case ex: Exception => {
        None
      }
    }
  }

  def getTerm(termName: String, obj: Any): Option[Any] = {
    getTerm(termFor(termName, obj.getClass), obj)
  }

  def setTerm(term: TermSymbol, obj: Any, value: Any): Unit = {
    initializeBaseClasses(obj.getClass)
    val instanceMirror = m.reflect(obj)

    // Shares typeCache with getType, so a field's type signature is computed once.
    val clazz = syncIfNotInCache(typeCache, term)(term.typeSignature)

    // Convert between Int and Port when the field's type requires it
    value match {
      // Matches on the printed type name. A boxed Integer is wrapped for a Port-typed field, so
      // 443 is stored as Port(443). A Port is unwrapped to its number for a field whose type name
      // ends in "Int". Anything else is set unchanged.
      case number: Integer if clazz.toString.endsWith("com.quavenor.collector.canonical.fields.Port") =>
        instanceMirror.reflectField(term).set(Port(number))
      case port: Port if clazz.toString.endsWith("Int") =>
        instanceMirror.reflectField(term).set(port.port)
      case _ => instanceMirror.reflectField(term).set(value)
    }
  }

  def setTerm(termName: String, obj: Any, value: Any): Unit = {
    setTerm(termFor(termName, obj.getClass), obj, value)
  }

  /**
   * Invokes with an empty argument list; any exception, including one from a method that needs
   * arguments, becomes None.
   */
  def callMethod(method: MethodSymbol, obj: Any): Option[Any] = {
    initializeBaseClasses(obj.getClass)
    val instanceMirror = m.reflect(obj)

    try {
      Some(instanceMirror.reflectMethod(method).apply())
    } catch {
      case ex: Exception => {
        None
      }
    }
  }

  def callMethod(name: String, obj: Any): Option[Any] = {
    // The cast happens outside callMethod's try block, so a failure here throws instead of
    // yielding None.
    callMethod(termFor(name, obj.getClass).asInstanceOf[MethodSymbol], obj)
  }

  /**
   * Builds a field-for-field copy by passing every parameter of copy's first parameter list the
   * current value of the same-named field. A parameter with no readable field throws
   * UnsupportedOperationException, and a class without a declared copy fails in termFor.
   */
  def copyObject[T: ClassTag](obj: T): T = {
    initializeBaseClasses(obj.getClass)
    val instanceMirror = m.reflect(obj)
    val copyMethodSymbol = termFor("copy", obj.getClass).asMethod
    val copyMirror = instanceMirror.reflectMethod(copyMethodSymbol)
    val methodParamNames = copyMethodSymbol.paramLists.head.map(_.name.toString)
    // Each copy parameter takes the current value of the term with the same name
    val originalValues = methodParamNames.map(paramName => getTerm(paramName, obj).getOrElse(
      throw new UnsupportedOperationException(s"Object $obj does not have supported copy method.")))
    copyMirror.apply(originalValues: _*).asInstanceOf[T]
  }

  /**
   * Cached per (class, annotation class) pair; the class's own type symbol is searched through
   * findAnnotationsForSymbol.
   */
  def findAnnotations(clazz: Class[_], annotationClazz: Class[_ <: scala.annotation.Annotation]): Option[Map[String, Any]] = {
    syncIfNotInCache(classAnnotationCache, (clazz, annotationClazz))({
      val classSymbol = m.classSymbol(clazz).toType.typeSymbol
      findAnnotationsForSymbol(classSymbol, annotationClazz)
    })
  }

  def toType(clazz: Class[_]): Type = {
    syncIfNotInCache(classTypeCache, clazz)({
      m.classSymbol(clazz).toType
    })
  }

  def toClass(ruType: ru.Type): Class[_] = {
    m.runtimeClass(ruType)
  }

  /**
   * Takes the first annotation whose type conforms to annotationClazz and keeps only its literal
   * javaArgs, keyed by decoded argument name. For example, name = "x" becomes Map("name" -> "x").
   * The result is None when no annotation matches.
   */
  def findAnnotationsForSymbol(symbol: Symbol, annotationClazz: Class[_ <: scala.annotation.Annotation]): Option[Map[String, Any]] = {
    syncIfNotInCache(symbolAnnotationCache, (symbol, annotationClazz))({
      val annotationType = m.classSymbol(annotationClazz).toType

      val annotations = symbol.annotations
      annotations.collect {
        case ann: Annotation if ann.tree.tpe <:< annotationType => (ann.javaArgs: Map[Name, Any]).collect {
          case (name, arg: scala.reflect.internal.SymbolTable#LiteralAnnotArg) => name.decodedName.toString -> arg.const.value
        }
      }.headOption
    })
  }

  def newInstance[T](classType: Type): T = {
    val constructorSymbol = classType.decl(termNames.CONSTRUCTOR).asTerm

    // Pick the constructor with the fewest parameters in its first parameter list.
    val bestConstructorSymbol = constructorSymbol.alternatives.sortBy(_.asMethod.paramLists.head.size).head.asMethod

    val constructorMirror = m.reflectClass(classType.typeSymbol.asClass)
    val constructor = constructorMirror.reflectConstructor(bestConstructorSymbol)
    // The constructor is called with no arguments, so this only succeeds when the chosen
    // constructor has an empty parameter list.
    constructor().asInstanceOf[T]
  }

  def newInstance[T](clazz: Class[T]): T = {
    // Needs a declared no-argument constructor; reflection exceptions from lookup or invocation
    // propagate to the caller.
    clazz.getDeclaredConstructor().newInstance()
  }

  /**
    * Helper method for dealing with ClassGraph's requirement that we cleanup the ScanResult
    * when we're done with it.
    */
  private def withClassGraphScanResult[T](packageName: String,
                                          searchSubPackages: Boolean = false)
                                         (f: io.github.classgraph.ScanResult => T): T = {
    // acceptPackages also scans subpackages; acceptPackagesNonRecursive limits the scan to
    // packageName itself.
    val scanResult =
      if (searchSubPackages) {
        new ClassGraph().enableAllInfo()
          .removeTemporaryFilesAfterScan()
          .acceptPackages(packageName)
          .scan()
      } else {
        new ClassGraph().enableAllInfo()
          .removeTemporaryFilesAfterScan()
          .acceptPackagesNonRecursive(packageName)
          .scan()
      }

    // f must finish its work inside this block, because the ScanResult is closed as soon as f
    // returns or throws.
    try {
      f(scanResult)
    } finally {
      scanResult.close()
    }
  }

  def classesForPackage[T](packageName: String,
                           subtype: Class[T],
                           searchSubPackages: Boolean = false): Set[Class[_ <: T]] = {
    withClassGraphScanResult(packageName, searchSubPackages) { scanResult =>
      // For an interface, implementing classes are searched; otherwise, subclasses are searched.
      val res = if (subtype.isInterface)
        scanResult.getClassesImplementing(subtype.getName)
      else
        scanResult.getSubclasses(subtype.getName)
      res
        .loadClasses(subtype)
        .asScala
        // Filter out anonymous classes
        .filterNot(_.getName.contains("$$anon"))
        .toSet
    }
  }

  def classesWithAnnotation[T](packageName: String,
                               annotation: Class[_ <: java.lang.annotation.Annotation],
                               searchSubPackages: Boolean = false): Set[Class[_]] = {
    withClassGraphScanResult(packageName, searchSubPackages) { scanResult =>
      val res = scanResult.getClassesWithAnnotation(annotation.getName)
      res
        .loadClasses()
        .asScala
        // Keep only classes whose names start with the requested package
        .filter(_.getName.startsWith(packageName))
        .toSet
    }
  }
}

/**
 * One shared instance, so every caller that uses the object shares the same caches.
 */
object ReflectionHelper extends ReflectionHelper
