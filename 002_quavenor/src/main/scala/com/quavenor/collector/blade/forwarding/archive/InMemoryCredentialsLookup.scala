/*
 * Keeps AWS session credentials per archive sink id in a Guava loading cache, alongside a map from
 * role ARN to the ids of the sinks using that role. Credentials that arrive per role are then
 * written to every sink under it. updateRoleArnToSinksMap has to run after each sink set change,
 * because setAwsCredentials and invalidate only reach sink ids already recorded in that map.
 */
package com.quavenor.collector.blade.forwarding.archive

import java.util.concurrent.TimeUnit

import com.amazonaws.auth.BasicSessionCredentials
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.quavenor.collector.blade.forwarding.{ArchiveSink, Sink}
import com.quavenor.collector.canonical.thirdparty.AWSRoleBasedAuthentication
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ListBuffer

class InMemoryCredentialsLookup(outboundCollectorProtocol: OutboundCollectorProtocol) extends Logging {
  /**
   * Rebuilt on every updateRoleArnToSinksMap call; each role ARN maps to the ids of the archive
   * sinks that authenticate with it.
   */
  private val roleArnToSinks = collection.mutable.Map[String, collection.mutable.Set[Long]]()

  //use guava loading cache
  private lazy val awsCacheBySinkId: LoadingCache[Long, (BasicSessionCredentials)] = CacheBuilder.newBuilder.refreshAfterWrite(30.minutesAsMs, TimeUnit.MILLISECONDS)
    .build(new CacheLoader[Long, (BasicSessionCredentials)]() {
      override def load(sinkId: Long): BasicSessionCredentials = {
        outboundCollectorProtocol.getRoleBasedAuthCredentialsBySinkIds(List(Long.box(sinkId)).asJava)
        throw new UninitializedError
      }

      override def loadAll(sinkIds: java.lang.Iterable[_ <: Long]): java.util.Map[Long, (BasicSessionCredentials)] = {
        val sinkIdList = ListBuffer[Long]()
        // Copies the Java iterable into a Scala buffer so it can be turned back into a boxed Java
        // list for the protocol call.
        sinkIds.forEach(sinkId => sinkIdList += sinkId)
        outboundCollectorProtocol.getRoleBasedAuthCredentialsBySinkIds(sinkIdList.map(Long.box).asJava)
        throw new UninitializedError
      }
    })

  def getAwsCredentialsBySinkId(sinkId: Long): BasicSessionCredentials = {
    try {
      // A missing entry goes through the cache loader; any Exception is logged with the sink id
      // and rethrown unchanged.
      awsCacheBySinkId.get(sinkId)
    }catch {
      case ex: Exception => {
        error(s"Unable to get credentials for sinkId: $sinkId")
        throw ex
      }
    }
  }

  def setAwsCredentials(roleArn: String, accessKeyId: String, accessSecretKey: String, sessionToken: String): Unit = {
    // Each sink id under the role gets credentials built from the same three values; an ARN absent
    // from the map does nothing.
    roleArnToSinks.getOrElse(roleArn, List.empty).foreach(id => awsCacheBySinkId.put(id, new BasicSessionCredentials(accessKeyId, accessSecretKey, sessionToken)))
  }

  def invalidate(roleArn: String): Unit = {
    // Evicts the entry of every sink under the role, so the next read of that sink goes through
    // the loader.
    roleArnToSinks.getOrElse(roleArn, List.empty).foreach(id => awsCacheBySinkId.invalidate(id))
  }

  def updateRoleArnToSinksMap(sinks: Set[Sink]): Unit = {
    // Only ArchiveSink ids count here, so cached entries for removed or non-archive sinks are
    // evicted below.
    val archiveSinkIds = sinks.filter{
      case sink: ArchiveSink => true
      case _ => false
    }.map(sink => sink.id)
    awsCacheBySinkId.asMap().keySet().forEach{
      existingKey: Long => {
        if(!archiveSinkIds.contains(existingKey)){
          awsCacheBySinkId.invalidate(existingKey);
        }
      }
    }
    // Clearing first drops roles no sink uses any more; for example, archive sinks 5 and 7 sharing
    // role ARN r end up as r -> {5, 7}.
    roleArnToSinks.clear()
    sinks.foreach {
      case sink: ArchiveSink =>
        sink.locator.authentication match {
          case auth: AWSRoleBasedAuthentication =>
            if(roleArnToSinks.contains(auth.roleARN)) {
              roleArnToSinks(auth.roleARN) += sink.id
            } else {
              roleArnToSinks(auth.roleARN) = collection.mutable.Set[Long](sink.id)
            }
          case _ => //skip non-role based sinks
        }

      case _ => //skip non-archive sinks
    }
  }
}
