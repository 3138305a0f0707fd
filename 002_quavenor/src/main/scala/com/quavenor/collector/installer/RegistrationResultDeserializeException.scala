/*
 * Thrown when the registration result file exists but cannot be deserialized.
 */
package com.quavenor.collector.installer

class RegistrationResultDeserializeException extends Exception
