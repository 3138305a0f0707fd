package com.quavenor.collector.input

import java.util.UUID

/**
  * Saved input poll position.
  *
  * @param inputId An [[Input]] ID.
  * @param position Opaque position.
  * @param inputUuidOpt Optional [[Input]] UUID.
  */
case class InputPosition(inputId: String, position: String, inputUuidOpt: Option[UUID])
