package com.quavenor.collector.input.multiline

import scala.collection.mutable

import com.quavenor.util.log.Logging

class MultilineTrie extends Logging {
  case class Node(c: Char,
                  children: mutable.Map[Char, Node] = mutable.Map.empty[Char, Node],
                  var weight: Long = 0,
                  var firstLine: Boolean = false) {
    /**
     * Nodes on the first inserted line's path score 32 times their weight, so a non-whitespace
     * first line of weight 16 scores 512.
     */
    def getNormalizedWeight = if (firstLine) 32 * weight else weight
  }

  private val root = new Node('\u0000')
  private var firstLine = true

  @volatile private var bestPrefix: Option[(CharSequence, Long)] = None

  def insert(fingerprint: CharSequence) {
    val weight = getWeight(fingerprint)

    var node = root
    for (i <- 0 until fingerprint.length) {
      val c = fingerprint.charAt(i)
      node = node.children.getOrElseUpdate(c, new Node(c))
      node.weight += weight

      if (firstLine) {
        node.firstLine = firstLine
      }

      if (isBetter(node, i + 1)) {
        // The stored weight is a snapshot, so another prefix can only overtake it when an insert
        // revisits that prefix's node.
        bestPrefix = Some(fingerprint.subSequence(0, i + 1), node.getNormalizedWeight)
      }
    }

    firstLine = false
  }

  // Lines that do not start with whitespace weigh 16 times more.
  private def getWeight(fingerprint: CharSequence): Int = {
    var weight = 1
    // An empty fingerprint fails here at charAt(0), before any node is touched.
    if (fingerprint.charAt(0) != Tokens.Whitespace) {
      weight *= 16
    }

    weight
  }

  /*
   * Checks whether the node just visited now gives a better prefix than the best one seen so far.
   * Prefixes shorter than MinPrefixLength never qualify; a higher normalized weight wins,
   * and on equal weight the longer (more specific) prefix wins.
   */
  private def isBetter(node: Node, length: Int) = {
    if (length < MultilineConstants.MinPrefixLength) {
      false
    } else {
      if (bestPrefix.isEmpty ||
        node.getNormalizedWeight > bestPrefix.get._2 ||
        (node.getNormalizedWeight == bestPrefix.get._2 && length > bestPrefix.get._1.length)) {
        true
      } else {
        false
      }
    }
  }

  def getBestPrefix: CharSequence = bestPrefix match {
    case Some((prefix, _)) => prefix
    // This is returned until some prefix reaches MinPrefixLength.
    case None => ""
  }
}
