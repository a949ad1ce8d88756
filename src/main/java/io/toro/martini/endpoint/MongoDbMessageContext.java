/*
 * Turns a Spring Data MongoDB change-stream message into a key/value context backed by a new
 * HashMap. It copies the body, the database and collection names, and, when the raw change event
 * is present, its namespace, operation type, full document, document key, update description and
 * cluster time under fixed string keys. A static map, fixed at class load, records the Java type
 * stored under each key and is exposed through getTypeMap.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoNamespace;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.UpdateDescription;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.springframework.data.mongodb.core.messaging.Message;

final class MongoDbMessageContext extends DelegatingContext
{
    private static final String KEY_BODY = "body";

    private static final String KEY_DATABASE_NAME = "databaseName";
    private static final String KEY_COLLECTION_NAME = "collectionName";
    private static final String KEY_NAMESPACE = "namespace";
    private static final String KEY_NAMESPACE_DOCUMENT = "namespaceDocument";
    private static final String KEY_OPERATION_TYPE = "operationType";
    private static final String KEY_FULL_DOCUMENT = "fullDocument";
    private static final String KEY_DOCUMENT_KEY = "documentKey";
    private static final String KEY_CLUSTER_TIME = "clusterTime";
    private static final String KEY_UPDATE_DESCRIPTION = "updateDescription";

    /**
     * Maps each key to the type of value stored under it; Guava's ImmutableMap.copyOf makes the
     * shared table unmodifiable.
     */
    private static final Map<String, Class> TYPE_MAP;

    static
    {
        Map<String, Class> map = new HashMap<>();
        map.put(KEY_BODY, Document.class);
        map.put(KEY_DATABASE_NAME, String.class);
        map.put(KEY_COLLECTION_NAME, String.class);
        map.put(KEY_NAMESPACE, String.class);
        map.put(KEY_NAMESPACE_DOCUMENT, BsonDocument.class);
        map.put(KEY_OPERATION_TYPE, String.class);
        map.put(KEY_FULL_DOCUMENT, Document.class);
        map.put(KEY_DOCUMENT_KEY, BsonDocument.class);
        map.put(KEY_UPDATE_DESCRIPTION, UpdateDescription.class);
        map.put(KEY_CLUSTER_TIME, Long.class);
        TYPE_MAP = ImmutableMap.copyOf(map);
    }

    MongoDbMessageContext(final Message<ChangeStreamDocument<Document>, ? extends Document> message)
    {
        // The backing map starts empty and is filled right away by setMessage.
        super(new MapContext(new HashMap<>()));
        setMessage(message);
    }

    /**
     * Only writes entries; nothing here clears keys set by an earlier message, so a key the new
     * message lacks keeps its old value.
     */
    void setMessage(final Message<ChangeStreamDocument<Document>, ? extends Document> message)
    {
        put(KEY_BODY, message.getBody());

        Message.MessageProperties messageProperties = message.getProperties();
        // Without properties, the database and collection names are not written at all.
        if (messageProperties != null)
        {
            put(KEY_DATABASE_NAME, messageProperties.getDatabaseName());
            put(KEY_COLLECTION_NAME, messageProperties.getCollectionName());
        }

        // raw instance of ChangeStreamDocument, if available
        ChangeStreamDocument<Document> raw = message.getRaw();
        // With no raw event, only the body and possibly the names are set.
        if (raw != null)
        {
            // namespace
            MongoNamespace mongoNamespace = raw.getNamespace();
            if (mongoNamespace != null)
                put(KEY_NAMESPACE, mongoNamespace.getFullName());

            // namespace document
            put(KEY_NAMESPACE_DOCUMENT, raw.getNamespaceDocument());

            // operation type
            put(KEY_OPERATION_TYPE, raw.getOperationType().getValue());

            // full document
            put(KEY_FULL_DOCUMENT, raw.getFullDocument());

            // document key
            put(KEY_DOCUMENT_KEY, raw.getDocumentKey());

            // update description
            put(KEY_UPDATE_DESCRIPTION, raw.getUpdateDescription());

            // cluster time
            BsonTimestamp clusterTime = raw.getClusterTime();
            // Stored as BsonTimestamp.getValue(), the single long packing seconds and increment,
            // matching Long in the type map.
            if (clusterTime != null)
                put(KEY_CLUSTER_TIME, clusterTime.getValue());
        }
    }

    /**
     * Hands out the shared immutable table, not a copy.
     */
    static Map<String, Class> getTypeMap()
    {
        return TYPE_MAP;
    }
}
