package com.quavenor.util.validation

/**
 * The result of a check: a Success with a value, or a Failure with every error found.
 * Combining results with +++ gathers the errors of both sides.
 */
sealed abstract class ValidationNel[+E, +A] {
  def isSuccess: Boolean = this match {
    case Success(_) => true
    case Failure(_) => false
  }

  def map[B](f: A => B): ValidationNel[E, B] = this match {
    case Success(a) => Success(f(a))
    case failure@Failure(_) => failure
  }

  def foreach(f: A => Unit): Unit = this match {
    case Success(a) => f(a)
    case Failure(_) => ()
  }

  /**
   * Both failures: the errors of both, left first. One failure: that one. Both successes: the right one.
   */
  def +++[E1 >: E, B](that: ValidationNel[E1, B]): ValidationNel[E1, B] = (this, that) match {
    case (Failure(errors), Failure(more)) => Failure(errors ++ more)
    case (failure@Failure(_), _) => failure
    case _ => that
  }
}

final case class Success[+A](value: A) extends ValidationNel[Nothing, A]

final case class Failure[+E](errors: List[E]) extends ValidationNel[E, Nothing]

object ValidationNel {

  implicit class ValidateWrapper[A](private val value: A) extends AnyVal {
    def success: ValidationNel[Nothing, A] = Success(value)
    def successNel: ValidationNel[Nothing, A] = Success(value)
    def failure: ValidationNel[A, Nothing] = Failure(List(value))
    def failureNel: ValidationNel[A, Nothing] = Failure(List(value))
  }

  implicit class OptionValidateWrapper[A](private val option: Option[A]) extends AnyVal {
    /** Some(a) is a success with a; None fails with error. */
    def toSuccess[E](error: => E): ValidationNel[E, A] = option.fold[ValidationNel[E, A]](Failure(List(error)))(Success(_))
    /** Some(e) is a failure with e; None succeeds with value. */
    def toFailure[B](value: => B): ValidationNel[A, B] = option.fold[ValidationNel[A, B]](Success(value))(e => Failure(List(e)))
  }
}
