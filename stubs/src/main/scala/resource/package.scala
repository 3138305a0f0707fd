// Small working replacement of scala-arm's `resource.managed` (no Scala 2.13 build is served): a
// resource used in a for-comprehension is closed once the body has run, also when the body throws.
package object resource {
  def managed[R <: AutoCloseable](open: => R): ManagedResource[R] = new ManagedResource(() => open)
}

package resource {
  /** Opens the resource when used, hands it to the body and closes it after. */
  class ManagedResource[R <: AutoCloseable](open: () => R) {
    def foreach[U](body: R => U): Unit = {
      val r = open()
      try body(r) finally r.close()
    }
  }
}
