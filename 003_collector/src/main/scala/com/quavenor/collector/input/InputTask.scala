/*
 * Declares a blade that builds byte-carrying tasks from its own parameter type and turns such
 * tasks back into inputs.
 */
package com.quavenor.collector.input

import com.quavenor.collector.blade.Blade
import com.quavenor.interchange.types.SourceId

class InputTask(sourceId: SourceId, bytes: Array[Byte])

trait SerializableInputs extends Blade {
  type TaskBuildParameters

  def createTask(taskParameters: TaskBuildParameters): InputTask

  def createInput(task: InputTask): Input[_]
}
