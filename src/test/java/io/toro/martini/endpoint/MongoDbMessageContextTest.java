/*
 * Tests the endpoint end to end against an in-memory mongo-java-server, and checks how
 * MongoDbMessageContext maps a change event to keys. The first test inserts and deletes one
 * document and reads the two resulting contexts from a queue that the service fills. The second
 * decodes an update event from JSON and wraps it in a hand-made Message.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.*;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.time.Duration;
import java.util.concurrent.*;

import org.bson.*;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonReader;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.messaging.Message;

public class MongoDbMessageContextTest
{
    @Test
    public void changesReachTheService() throws Exception
    {
        MemoryBackend backend = new MemoryBackend();
        // Change streams read the oplog, so without it the listener would receive no events.
        backend.enableOplog();
        MongoServer server = new MongoServer(backend);
        MongoTemplate template = new MongoTemplate(MongoClients.create(server.bindAndGetConnectionString()), "shop");
        BlockingQueue<MongoDbMessageContext> service = new LinkedBlockingQueue<>();
        // Waiting until the subscription is active means the insert below happens after the stream
        // is open, so its event is not missed.
        MongoDbEndpoint.start(template, "orders", service::add).await(Duration.ofSeconds(9));
        Document pen = new Document("_id", 1);
        template.insert(pen, "orders");
        template.remove(pen, "orders");
        long clusterTime = 0;
        // Each row holds the expected operationType and full document. A delete carries no full
        // document, so fullDocument and body are both null for it.
        for (Object[] change : new Object[][] {{"insert", pen}, {"delete", null}})
        {
            MongoDbMessageContext context = service.poll(9, TimeUnit.SECONDS);
            assertEquals(change[0], context.get("operationType"));
            assertEquals(change[1], context.get("fullDocument"));
            assertEquals(change[1], context.get("body"));
            assertEquals(pen.toBsonDocument(), context.get("documentKey"));
            assertEquals("orders", context.get("collectionName"));
            // Cluster times must start above zero and strictly increase from one event to the
            // next.
            assertTrue((Long) context.get("clusterTime") > clusterTime);
            clusterTime = (Long) context.get("clusterTime");
            // Every key in the type map must hold either null or an instance of its declared type.
            MongoDbMessageContext.getTypeMap().forEach((key, type) ->
                    assertTrue(key, context.get(key) == null || type.isInstance(context.get(key))));
        }
        server.shutdownNow();
    }

    @Test
    public void eventWithNamespaceAndNoProperties()
    {
        ChangeStreamDocument<Document> raw = ChangeStreamDocument
                .createCodec(Document.class, MongoClientSettings.getDefaultCodecRegistry())
                .decode(new JsonReader("{operationType: 'update', ns: {db: 's', coll: 'o'}, documentKey: {_id: 1},"
                        + " updateDescription: {updatedFields: {n: 3}}}"), DecoderContext.builder().build());
        // This Message has a null body and null properties, so only the raw event can supply
        // values.
        MongoDbMessageContext context = new MongoDbMessageContext(new Message<>()
        {
            public ChangeStreamDocument<Document> getRaw()
            {
                return raw;
            }

            public Document getBody()
            {
                return null;
            }

            public MessageProperties getProperties()
            {
                return null;
            }
        });
        assertEquals("s.o", context.get("namespace"));
        assertEquals(BsonDocument.parse("{db: 's', coll: 'o'}"), context.get("namespaceDocument"));
        assertEquals("update", context.get("operationType"));
        assertSame(raw.getUpdateDescription(), context.get("updateDescription"));
        // These are expected to be null here, even though ns names both a database and a
        // collection.
        assertNull(context.get("databaseName"));
        assertNull(context.get("collectionName"));
        assertNull(context.get("clusterTime"));
    }
}
