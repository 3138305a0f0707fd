/*
 * A path variant with a bucket and path expression; scanInterval defaults to Some(5.minutesAsMs)
 * through the TimeIntWrapper implicit.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.util.time.TimeConstants.TimeIntWrapper

case class KinesisLogPath
(
  bucketName: String,
  pathExpression: String,
  scanInterval: Option[Long] = Some(5.minutesAsMs)
) extends ThirdPartyPath
