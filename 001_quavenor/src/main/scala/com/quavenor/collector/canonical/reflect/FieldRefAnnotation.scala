package com.quavenor.collector.canonical.reflect

import com.quavenor.util.macros.Converter

import scala.annotation.ConstantAnnotation

/**
 * On a member of a mirror class: the canonical property it holds (empty: the member's own
 * name) and the converter between the two.
 */
class FieldRefAnnotation(canonicalName: String = "", converter: Class[_ <: Converter] = null) extends ConstantAnnotation
