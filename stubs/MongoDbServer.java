// A stand-in for a MongoDB server: mongo-java-server in memory, with the oplog that change streams
// read, on localhost at the port given (27017 by default).
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MongoDbServer
{
    public static void main(final String[] args)
    {
        MemoryBackend backend = new MemoryBackend();
        backend.enableOplog();
        new MongoServer(backend).bind("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
    }
}
