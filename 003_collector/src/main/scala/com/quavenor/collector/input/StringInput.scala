/*
 * Fixes log input to String messages and mixes in StringConvertibleImplement.
 */
package com.quavenor.collector.input

trait StringInput extends LogInput[String] with StringConvertibleImplement {

}
