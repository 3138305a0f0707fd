package com.quavenor.collector.blade.script

import org.quartz.{Job, JobExecutionContext}
import com.quavenor.util.log.Logging

/**
 * Quartz job that simply trigger an run of the script.
 *
 * It looks up the referenced ScriptInput blade by using a static map that maps from blade id
 * to input blade instance.
 */
class TriggerScheduleJob extends Job with Logging {
  def execute(context: JobExecutionContext): Unit = {
    // The job data map must carry "bladeId".
    val bladeId = context.getJobDetail.getJobDataMap.getString("bladeId")

    val in = BladeIdInput.map.get(bladeId)
    // If no input is registered for this blade id, the run is skipped with a warning.
    if (in ne null) {
      in.triggerRun
    } else {
      warn("No input found for script blade " + bladeId)
    }
  }
}
