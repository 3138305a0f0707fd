/*
 * Subclasses WinEventLogJNIBlade with no changes, so only the class name differs.
 */
package com.quavenor.collector.blade.win

import com.quavenor.collector.blade.BladeContext

class WinEventLogJNILocalBlade(context: BladeContext) extends WinEventLogJNIBlade(context) {
}
