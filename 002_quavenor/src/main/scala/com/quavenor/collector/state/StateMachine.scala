/*
 * Builds MINA state-machine proxies whose transitions run Scala functions. States first receive
 * transitions through the ScalaTransition helpers. StateMachine.apply then turns those states into
 * a proxy of the given interface, where each interface call becomes an event that fires a matching
 * transition. Because apply replaces the shared context lookup, getCurrentState and the ancestry
 * checks read the context of the most recently built proxy.
 */
package com.quavenor.collector.state

import java.lang.reflect.{Method, InvocationHandler, Proxy}

import com.quavenor.util.log.Logging
import com.quavenor.util.management.ManagementUtil
import org.apache.mina.statemachine.context.{DefaultStateContextFactory, SingletonStateContextLookup}
import org.apache.mina.statemachine.State
import org.apache.mina.statemachine.transition.AbstractTransition
import org.apache.mina.statemachine.event.Event
import org.apache.mina.statemachine.StateMachineProxyBuilder

object ScalaTransition {
  // Registers a transition that does nothing; without a target state it stays in the current one.
  def noop(in: State, eventId: String, n: State = null) {
    val next = if (n == null) in else n
    transition(in, eventId, next)(_ => ())
  }

  def transition(in: State, eventId: String, next: State)(f: Event => Unit) {
    transition(Array(in), eventId, next)(f)
  }

  /**
   * Creates a single transition object and adds it to every state in the array with the same
   * weight, so one event can be handled from several states.
   */
  def transition(in: Array[State], eventId: String, next: State, weight: Int = 100)(f: Event => Unit) {
    val transition = new ScalaTransition(eventId, next, f)
    in.foreach(_.addTransition(transition, weight))
  }
}

class ScalaTransition(eventId: String, next: State, f: Event => Unit) extends AbstractTransition(eventId, next) with Logging {
  /**
   * Logs the move before running f, using the current state id when next is null, and returns true
   * so the transition counts as executed.
   */
  def doExecute(event: Event) = {
    val currentState = event.getContext.getCurrentState.getId
    val nextState = Option(next) match {
      case Some(state) => state.getId
      case _ => currentState
    }

    info("Received event '%s', transitioning from state '%s' to state '%s'".format(event.getId, currentState, nextState))

    f(event)
    true
  }
}

trait StateMachineMBean {
  def getCurrentStateName: String
}

class StateMachine(component: String = null) extends StateMachineMBean {
  // The bean is registered only for a non-null component, whose name becomes part of the JMX
  // object name.
  if(component != null) {
    ManagementUtil.registerMBean(this, "com.quavenor:component=%s,type=StateMachine".format(component))
  }

  var contextLookup = new SingletonStateContextLookup()

  def getCurrentState: State = {
    contextLookup.lookup(null).getCurrentState
  }

  def getCurrentStateName: String = {
    val state = getCurrentState
    if (state != null) {
      return state.toString
    }
    // Returned when the lookup yields no current state.
    return "unknown state"
  }

  def apply[T](clazz: Class[T],
               states: Array[State],
               initialState: State): T = {
    apply(clazz, states, initialState, sync = false)
  }

  def apply[T](clazz: Class[T],
               states: Array[State],
               initialState: State,
               sync: Boolean): T = {
    // A fresh lookup on each call gives every build a new context, and earlier proxies stop being
    // the ones this object reports on.
    contextLookup = new SingletonStateContextLookup(new DefaultStateContextFactory())
    val nonsyncProxy = new StateMachineProxyBuilder()
      .setStateContextLookup(contextLookup)
      .create(clazz, new org.apache.mina.statemachine.StateMachine(states, initialState.getId))
    if (sync) {
      val nonsyncInvocationHandler = Proxy.getInvocationHandler(nonsyncProxy)

      // Wraps the state machine proxy so that every call is serialized on one handler.
      Proxy.newProxyInstance(clazz.getClassLoader, Array[Class[_]](clazz), new InvocationHandler {
        def invoke(proxy: scala.AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
          // The lock is the anonymous handler itself, so calls through this proxy serialize with
          // each other but not with the unsynchronized proxy.
          this.synchronized {
            nonsyncInvocationHandler.invoke(proxy, method, args)
          }
        }
      }).asInstanceOf[T]
    } else {
      nonsyncProxy
    }
  }

  /**
   * Walks up the parent chain starting at state itself: with C whose parent is B whose parent is
   * A, isDescendantOf(A, C) checks C, then B, then A and returns true. A null state gives false.
   */
  def isDescendantOf(desired: State, state: State): Boolean = {
    var checking = state
    var isAncestor = false
    while (!isAncestor && checking != null) {
      if (desired.equals(checking)) {
        isAncestor = true
      } else {
        checking = checking.getParent
      }
    }
    isAncestor
  }

  def isCurrentStateDescendantOf(desired: State): Boolean = {
    isDescendantOf(desired, getCurrentState)
  }
}
