/*
 * Subscribes to a MongoDB change stream on one collection and hands each event, wrapped in a
 * MongoDbMessageContext, to a consumer supplied by the caller. start builds and starts a listener
 * container, then registers the request and returns its Subscription. main runs this from the
 * command line and prints, for every event, each key of MongoDbMessageContext.getTypeMap with its
 * value.
 */
package io.toro.martini.endpoint;

import com.mongodb.client.MongoClients;

import java.util.function.Consumer;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.messaging.ChangeStreamRequest;
import org.springframework.data.mongodb.core.messaging.DefaultMessageListenerContainer;
import org.springframework.data.mongodb.core.messaging.Subscription;

public final class MongoDbEndpoint
{
    static Subscription start(final MongoTemplate template, final String collection,
            final Consumer<MongoDbMessageContext> service)
    {
        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer(template);
        container.start();
        return container.register(ChangeStreamRequest.<Document>builder(
                message -> service.accept(new MongoDbMessageContext(message))).collection(collection).build(),
                Document.class);
    }

    public static void main(final String[] args)
    {
        // The args are, in order, the connection string, the database name and the collection to
        // watch.
        start(new MongoTemplate(MongoClients.create(args[0]), args[1]), args[2], context ->
        {
            MongoDbMessageContext.getTypeMap().keySet()
                    .forEach(key -> System.out.println(key + ": " + context.get(key)));
            System.out.println();
        });
    }
}
