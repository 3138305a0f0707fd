/*
 * Turns asynchronous quota responses into blocking calls. reportQuotaUsage registers a zero-permit
 * semaphore under the request id, sends the report, and waits up to ten seconds for
 * onQuotaUsageAck or onQuotaUsageError to store the response and release the semaphore. An error
 * response becomes an exception through ReportUsageException. OfflineSupport wraps the call: it
 * records each ack's wait time in a ten-entry window, and on any exception it returns an ack
 * carrying the window's average.
 */
package com.quavenor.collector.quota

import java.util.concurrent.{ConcurrentHashMap, Semaphore, TimeUnit}

import com.quavenor.interchange.collector.quota.{QuotaErrorType, ResourceType}
import ResourceType.ResourceType
import com.quavenor.util.log.Logging
import org.apache.commons.collections4.queue.CircularFifoQueue

import scala.jdk.CollectionConverters._

class QuotaManagerStub(val resourceType: ResourceType, val sender: QuotaMessageSenderWithAcks)
  extends QuotaEventsListener with Logging {

  type RequestId = Long

  /**
   * The response stays None until a listener callback fills it. The semaphore has no permits at
   * first, so the caller blocks until a response arrives.
   */
  case class RequestStatus(semaphore: Semaphore, response: Option[QuotaResponse])
  private val pendingRequests = new ConcurrentHashMap[RequestId, RequestStatus]

  private def onResponse(response: QuotaResponse): Unit = {
    // The lock makes the unknown-id check, the duplicate check and the put one step against
    // concurrent responses.
    synchronized {
      val requestId = response.requestId

      if (!pendingRequests.containsKey(requestId)) {
        throw new IllegalStateException(s"Received response for unknown request $requestId. pending = $pendingRequests")
      }

      if (pendingRequests.get(requestId).response.isDefined) {
        throw new IllegalStateException(s"Received multiple responses for request $requestId. pending = $pendingRequests")
      }

      pendingRequests.get(requestId) match {
        case RequestStatus(semaphore, _) =>
          pendingRequests.put(requestId, RequestStatus(semaphore, Some(response)))
          semaphore.release()
      }
    }
  }

  override def onQuotaUsageAck(ack: QuotaUsageAck): Unit = {
    onResponse(ack)
  }

  override def onQuotaUsageError(error: QuotaUsageError): Unit = {
    onResponse(error)
  }

  def reportQuotaUsage(requestId: RequestId, bytes: Long): QuotaUsageAck = {
    val semaphore = new Semaphore(0)

    // The request is registered before sending so that a fast response finds its entry. A
    // duplicate id is rejected before anything is sent.
    if (pendingRequests.putIfAbsent(requestId, RequestStatus(semaphore, None)) != null) {
      throw new IllegalStateException("A request with this id already exists")
    }

    try {
      // block until timeslice is received
      sender.reportQuotaUsage(requestId, bytes, resourceType, expectAck = true)
      if (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
        info(s"reportQuotaUsage request $requestId timed out!")
        throw new RuntimeException("request timed out")
      }
      pendingRequests.remove(requestId) match {
        case RequestStatus(_, response) =>
          response match {
            case Some(ack: QuotaUsageAck) =>
              ack
            case Some(error: QuotaUsageError) =>
              // ReportUsageException.apply throws in every case, so this branch ends in the catch
              // below rather than returning.
              ReportUsageException(error)
            case None =>
              throw new IllegalStateException(s"Response missing for request $requestId")
          }
        case _ => throw new IllegalStateException(s"Status missing for request $requestId")
      }
    } catch {
      case e: Exception =>
        debug(e, "Error while sending quota report")
        // Dropping the entry frees the id for reuse. A response that arrives after a timeout then
        // fails the unknown-request check.
        pendingRequests.remove(requestId)
        throw e
    }
  }
}

object ReportUsageException {
  def apply(error: QuotaUsageError) = {
    error.errorType match {
      case QuotaErrorType.ResourceUnavailable =>
        throw new ResourceUnavailableException()
      case _ =>
        throw new IllegalStateException("Received unknown quota usage error")
    }
  }
}

/**
 * Mix in to support offline mode. Tracks average wait time success responses and uses this for timeslicing when
 * receiving no response.
 */
trait OfflineSupport extends QuotaManagerStub with Logging {
  val resourceType: ResourceType

  private val ResponseWindowSize = 10

  /**
   * Once full, the queue evicts its oldest entry, so only the last ten successful waits count.
   */
  private val averageWaitTimes = new CircularFifoQueue[Long](ResponseWindowSize)

  def addWaitTime(time: Long) = {
    synchronized(averageWaitTimes.add(time))
  }

  /**
   * Uses integer division, and max keeps an empty window at 0 instead of dividing by zero. Waits
   * 100 and 251 give 175.
   */
  def averageWaitTime: RequestId = {
    synchronized {
      val waits = averageWaitTimes.iterator().asScala.toList
      waits.sum / math.max(1L, waits.size)
    }
  }

  override def reportQuotaUsage(requestId: RequestId, bytes: Long): QuotaUsageAck = {
    try {
      val ack = super.reportQuotaUsage(requestId, bytes)
      addWaitTime(ack.timeUntilNextRequest)
      ack
    } catch {
      case e: Exception =>
        debug(s"In offline mode, inserting wait time of $averageWaitTime")
        // This fallback ack is not added to the window, so only real responses shape the average.
        QuotaUsageAck(requestId, resourceType, averageWaitTime)
    }
  }
}

class ResourceUnavailableException() extends Exception("Resource unavailable")
