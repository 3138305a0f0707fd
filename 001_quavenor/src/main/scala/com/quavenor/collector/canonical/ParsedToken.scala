/*
 * Pairs a source identifier with the credential key parsed for it.
 */
package com.quavenor.collector.canonical

import com.quavenor.interchange.types.SourceId

case class ParsedToken(sourceId: SourceId, credentialKey: String)
