package com.quavenor.collector.canonical.reflect

import java.util.TimeZone

import com.quavenor.collector.canonical.{HashAlgorithmEnum, Source}
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.util.macros.SourcePropertyName

object AsteriskSourceSerializerMasker extends SourceSerializerMaskingHelper {

  override protected def overridePassword(password: Any) = SourceReflectionHelper.maskPassword(password)
}

abstract class SourceSerializerMaskingHelper {

  import ReflectionHelper._

  /**
    * Overrides sensitive information of a source's base as well as the source itself
    *
    * @param source the source whose base and itself need to be masked
    */
  def maskSource(source: Source): Source = {
    // The base is masked before the source itself; both are changed in place and the same instance
    // is returned.
    maskObject(source.base)
    maskObject(source)
    source
  }

  /* ------------------------------------- Asterisk Masker --------------------------------------- */

  /**
    * Recursively finds and masks the fields of an object that are marked as passwords.
    *
    * @param obj is the object to be masked
    */

  def maskObject(obj: Any): Unit = {
    // A null object yields two empty sets, so masking a null does nothing.
    val (leaves, nonLeaves) = getLeafAndNonLeafChildren(obj)
    maskLeaves(obj, leaves)
    maskNonLeaves(obj, nonLeaves)
  }

  private def maskLeaves(obj: Any, leaves: Set[(SourcePropertyName, Any)]) =
    // Only leaves whose property name is flagged as a password are masked; a non-leaf field is
    // never replaced, only recursed into.
    leaves.filter(_._1.isPassword) foreach {
      case (fieldName, _) => maskField(fieldName, obj)
    }

  private def maskNonLeaves(obj: Any, nonLeaves: Set[(SourcePropertyName, Any)]) = {
    nonLeaves foreach {
      case (fieldName, fieldValue) => {
        fieldValue match {
          // An Option is unwrapped so the contained object is masked rather than the Some wrapper.
          case Some(value) => maskObject(value)
          case _ => maskObject(fieldValue)
        }
        // This writes back the same reference that was just masked in place.
        setTerm(fieldName.name, obj, fieldValue)
      }
    }
  }

  private def maskField(fieldName: SourcePropertyName, obj: Any): Unit = {
    // A field that getTerm cannot read is skipped.
    getTerm(fieldName.name, obj) foreach {
      case fieldValue => setTerm(fieldName.name, obj, overridePassword(fieldValue))
    }
  }

  /* ------------------------------------- Override --------------------------------------- */

  /**
    * Overrides the fields of an object with the values of the old object unless those old
    * values have been asterisked out. {@code overrideWithMaskedObject} traverses an object and its child
    * objects. If the old value of a field is masked, we keep the new value of the field,
    * otherwise the old value is copied.
    *
    * @param obj is the object that need to be overridden
    * @param maskedObj is the old object that contains old information of the fields.
    * @tparam T is the type of the object
    */
  def overrideWithMaskedObject[T](obj: T, maskedObj: T): Unit = {
    val (leaves, nonLeaves) = getLeafAndNonLeafChildren(obj)
    overrideLeaves(obj, maskedObj, leaves)
    overrideNonLeaves(obj, maskedObj, nonLeaves)
  }

  /**
    * Helper method that overrides leaf nodes in an object tree.
    *
    * Each leaf of obj is replaced by its equivalent in maskedObj,
    * unless the value in maskedObj is masked, in which case obj keeps its own value.
    *
    * @param obj is the object whose leaves are overridden
    * @param maskedObj is the old copy.
    * @tparam T is the type of the object
    */
  def overrideLeaves[T](obj: T, maskedObj: T): Unit =
    overrideLeaves(obj, maskedObj, getLeafChildren(obj))

  private def overrideLeaves[T](obj: T, maskedObj: T, leaves: Set[(SourcePropertyName, Any)]) =
    leaves foreach {
      case (fieldName, fieldValue) =>
        // A masked value in maskedObj is not copied, so obj keeps its own value there. Any other
        // value, including None, overwrites obj.
        getTerm(fieldName.name, maskedObj).filter(shouldCopy).foreach { x =>
          setTerm(fieldName.name, obj, x)
        }
    }

  /**
    * Helper method that overrides non-leaf nodes in an object tree.
    *
    * It recursively compares each node of obj with its equivalent in maskedObj
    *
    * If the node is from the same class, then the node of obj is overridden from the node of the masked object
    * and then set back on the destination object.
    *
    * If the node is not from the same class, then we simply override the node from the masked object.
    *
    * @param obj is the object whose non-leaf nodes are overridden
    * @param maskedObj is the old copy.
    * @tparam T is the type of the object
    */
  def overrideNonLeaves[T](obj: T, maskedObj: T): Unit =
    overrideNonLeaves(obj, maskedObj, getNonLeafChildren(obj))

  private def overrideNonLeaves[T](obj: T, maskedObj: T, nonLeaves: Set[(SourcePropertyName, Any)]) = {
      nonLeaves foreach {
        case (fieldName, oldFieldValue) =>
          getTerm(fieldName.name, maskedObj).foreach { o =>
            // oldFieldValue comes from obj, not maskedObj. If either side is null or the classes
            // differ, maskedObj's value replaces it whole, and a failing set surfaces as
            // ClassCastException.
            if (!verifyCompatibility(oldFieldValue, o)) {
              try {
                setTerm(fieldName.name, obj, o)
              }
              catch {
                case e: Exception =>
                  throw new ClassCastException("Cannot override field with object of different class. " + e)
              }
            } else {
              // When the classes match, the recursion keeps obj's values only where maskedObj
              // holds masked strings.
              overrideWithMaskedObject(oldFieldValue, o)
              setTerm(fieldName.name, obj, oldFieldValue)
            }
          }
      }
  }

  def getLeafChildren(obj: Any): Set[(SourcePropertyName, Any)] = {
    filterChildren(obj, isLeafType)
  }

  def getNonLeafChildren(obj: Any): Set[(SourcePropertyName, Any)] = {
    filterChildren(obj, !isLeafType(_))
  }

  /**
   * Fields that getTerm cannot read are dropped, and the rest are split in a single reflective
   * pass.
   */
  private[reflect] def getLeafAndNonLeafChildren(obj: Any): (Set[(SourcePropertyName, Any)], Set[(SourcePropertyName, Any)]) = {
    if (obj == null){
      return (Set.empty, Set.empty)
    }

    SourceReflectionHelper.getClassPropertyNames(obj.getClass) flatMap { fieldName =>
      getTerm(fieldName.name, obj) map (fieldName -> _)
    } partition (tpl => isLeafType(tpl._2))
  }

  private def filterChildren(obj: Any, someFilter: Any => Boolean): Set[(SourcePropertyName, Any)] = {
    if (obj == null) {
      return Set.empty
    }

    SourceReflectionHelper.getClassPropertyNames(obj.getClass) flatMap { fieldName =>
      getTerm(fieldName.name, obj) match {
        case Some(fieldValue) if someFilter(fieldValue) => Some((fieldName, fieldValue))
        case _ => None
      }
    }
  }

  def verifyCompatibility(firstObj: Any, secondObj: Any): Boolean = {
    if (firstObj == null || secondObj == null) {
      return false
    }
    firstObj.getClass == secondObj.getClass
  }

  /**
   * Some("...") is unwrapped, so an Option holding a masked string is not copied either.
   * Non-string values are always copied.
   */
  def shouldCopy(fieldValue: Any): Boolean = {
    fieldValue match {
      case value: String => !CollectorPasswordUtils.isMasked(value)
      case Some(value) => shouldCopy(value)
      case _ => true
    }
  }

  /**
   * Map, Nil and None are treated as leaves and never recursed into. A non-empty List is not Nil,
   * so it counts as non-leaf.
   */
  def isLeafType(obj: Any): Boolean = {
    obj match {
      case x: String => true
      case x: Boolean => true
      case x: Int => true
      case x: Long => true
      case x: Double => true
      case x: TimeZone => true
      case x: HashAlgorithmEnum.Value => true
      case x: Map[_, _] => true
      case Nil => true
      case None => true
      case Some(x) => isLeafType(x)
      case _ => false
    }
  }

  /**
   * Receives the raw field value, which may still be wrapped in an Option.
   */
  protected def overridePassword(password: Any): Any
}
