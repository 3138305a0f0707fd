// Stand-in for the avrox library's ListArray (not served by any registry): an ArrayList that is an Avro
// GenericArray. The schema given is the array's schema or its element's.
package org.digitalresearch.avrox.util

import org.apache.avro.Schema
import org.apache.avro.generic.GenericArray

class ListArray[T](capacity: Int, schema: Schema) extends java.util.ArrayList[T](capacity) with GenericArray[T] {
  def this(schema: Schema) = this(10, schema)
  def this(capacity: Int, elementType: Schema.Type) = this(capacity, Schema.create(elementType))

  private val arraySchema = if (schema.getType == Schema.Type.ARRAY) schema else Schema.createArray(schema)

  override def getSchema: Schema = arraySchema
  override def peek(): T = null.asInstanceOf[T]
  override def reverse(): Unit = java.util.Collections.reverse(this)
}
