/*
 * Combines metric input of MetricDatapoint values with the MetricConvertibleImplement mixin.
 */
package com.quavenor.collector.input

import com.quavenor.receiver.metrics.MetricDatapoint

trait MetricDatapointInput extends MetricInput[MetricDatapoint] with MetricConvertibleImplement
