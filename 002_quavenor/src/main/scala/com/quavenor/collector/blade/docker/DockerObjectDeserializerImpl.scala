package com.quavenor.collector.blade.docker

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer
import com.fasterxml.jackson.databind.{BeanDescription, DeserializationContext, JsonDeserializer, JsonNode, ObjectMapper}
import com.github.dockerjava.api.model.{DockerObject, DockerObjectAccessor}

/**
 * Reads a DockerObject with the mapper that lacks this wrapper, and keeps all the JSON fields it
 * came from (known or not) as its raw values.
 */
class DockerObjectDeserializerImpl(deserializer: JsonDeserializer[_], beanDesc: BeanDescription, originalObjectMapper: ObjectMapper)
    extends DelegatingDeserializer(deserializer) {

  override protected def newDelegatingInstance(newDelegatee: JsonDeserializer[_]): JsonDeserializer[_] =
    new DockerObjectDeserializerImpl(newDelegatee, beanDesc, originalObjectMapper)

  override def deserialize(p: JsonParser, ctxt: DeserializationContext): AnyRef = {
    val node: JsonNode = p.readValueAsTree()
    val value = originalObjectMapper.treeToValue(node, beanDesc.getBeanClass.asInstanceOf[Class[AnyRef]])
    value match {
      case o: DockerObject =>
        DockerObjectAccessor.overrideRawValues(o, originalObjectMapper.convertValue(node, classOf[java.util.HashMap[String, AnyRef]]))
      case _ =>
    }
    value
  }
}
