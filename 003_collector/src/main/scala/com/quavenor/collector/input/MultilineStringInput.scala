/*
 * Fixes multiline input to String messages and mixes in StringConvertibleImplement.
 */
package com.quavenor.collector.input

trait MultilineStringInput extends MultilineInput[String] with StringConvertibleImplement {

}
