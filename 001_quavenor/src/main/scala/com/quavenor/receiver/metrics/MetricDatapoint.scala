/*
 * Holds one metric sample and renders its name plus merged, key-sorted dimensions and metadata as
 * a single string.
 */
package com.quavenor.receiver.metrics

case class MetricDatapoint
(
  timestamp: Long,
  average: Option[Double],
  units: String,
  name: String,
  dimensions: Map[String, String],
  metadata: Map[String, String]
) {

  // dimensions and metadata together, sorted by key
  private lazy val sortedKeyValuePairs : scala.collection.immutable.TreeMap[String, String] = {
    import scala.collection.immutable.TreeMap
    // On a shared key, dimensions override metadata: metadata host=a and dimensions host=b give
    // host=b; compareTo sorts uppercase keys before lowercase.
    TreeMap((metadata ++ dimensions).toSeq: _*)((x: String, y: String) => x.compareTo(y))
  }

  def nameDimensionMetadataString: String = {
    // For name cpu with pairs b=2 and a=1, this yields "cpu a=1,b=2"; empty maps leave a trailing
    // space.
    s"$name ${sortedKeyValuePairs.map { case (key, value) => s"$key=$value" }.mkString(",")}"
  }
}
