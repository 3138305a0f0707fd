package com.quavenor.collector.blade.docker

import com.quavenor.collector.input.Input

/**
 * An input of a docker blade. Its messages are pushed in from the docker streams its manager's
 * client opens, so it has no reading loop of its own.
 */
trait DockerInput[O <: DockerMessage] extends Input[O] {

  protected def manager: IDockerManager

  protected def client: DockerDelegate = manager.client

  def safeRun(): Unit = {}
}
