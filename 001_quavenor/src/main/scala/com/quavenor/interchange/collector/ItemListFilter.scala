package com.quavenor.interchange.collector

import com.quavenor.util.log.Logging

import scala.util.Try

object ItemListFilter extends Logging {
  // Filters starting with "!" deny matching items; the others form an allowlist.
  def filterItem(item: String, filters: List[String]) = {
    val (denylist, allowlist) = filters.partition(_.startsWith("!"))

    val inAllowlist = allowlist.exists(filter =>
      matchFilter(filter, item)
    )

    // Strip the leading "!" before matching; any deny match rejects the item, even when it is also
    // allowlisted.
    val inDenylist = denylist.map(_.substring(1)).exists(filter =>
      matchFilter(filter, item)
    )

    (allowlist.isEmpty || inAllowlist) && !inDenylist
  }

  // The filter is matched literally, except that "*" matches any sequence of characters.
  private def matchFilter(filter: String, item: String) = {
    // "a*c" becomes \Qa\E.*\Qc\E and must match the whole item; an invalid pattern counts as no
    // match.
    Try(
      item.matches(s"\\Q${filter}\\E".replace("*", "\\E.*\\Q"))
    ).getOrElse {
      warn(s"Error matching item '$item' with filter '$filter'")
      false
    }
  }
}
