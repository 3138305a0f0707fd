/*
 * Immutable record of one stored schema, whose description, manifest and id are optional and whose
 * version and two timestamps default to zero.
 */
package com.quavenor.collector.canonical

/*** Summary object for a stored schema
 */
case class SchemaBase(schemaVersion : String,
                      description : Option[String] = None,
                      `type` : String,
                      family : String,
                      schema : String,
                      manifest : Option[String] = None,
                      id: Option[Long] = None,
                      version:Long = 0L,
                      createdAt:Long = 0L,
                      modifiedAt:Long = 0L) {

  /**
   * Prints id first, ahead of schemaVersion, so the field order here differs from the
   * constructor's.
   */
  override def toString =
    s"SchemaBase($id, $schemaVersion, $description, ${`type`}, $family, $schema, $manifest, $version, $createdAt, $modifiedAt)"
}
