/*
 * Pairs a Google Cloud validation document's name with its content; neither string is checked
 * here.
 */
package com.quavenor.collector.canonical.thirdparty

case class GoogleCloudValidationDoc(
    name: String,
    content: String
)
