/*
 * Starts an in-memory mongo-java-server, boots the Spring application against it, and drives
 * MongodbService through one pass over a goods collection: save, read back, filter, update, group,
 * remove, then list what is left.
 */
package com.af.v4.system.common.mongodb;

import com.af.v4.system.common.mongodb.service.MongodbService;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Runs MongodbService in a Spring Boot application. mongo-java-server, in memory on loopback,
 * stands in for MongoDB.
 */
@SpringBootApplication
public class MongodbServiceExample {
    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Appending a path to the bound connection string selects the example database for the
        // context.
        String uri = server.bindAndGetConnectionString() + "/example";
        // The URI passed as a command-line property overrides any configured one;
        // try-with-resources closes the context before the finally block shuts the server, so the
        // client closes while the server still answers.
        try (var context = SpringApplication.run(MongodbServiceExample.class, "--spring.data.mongodb.uri=" + uri)) {
            MongodbService service = context.getBean(MongodbService.class);
            String id = service.save(new JSONObject("{name:'tea',price:3}"), "goods");
            System.out.println("saved: " + service.findOne(id, "goods"));
            JSONArray ids = service.save(new JSONArray("[{name:'cake',price:5},{name:'milk',price:3}]"), "goods");
            System.out.println("saved ids: " + ids);
            System.out.println("price 3: " + service.find(Criteria.where("price").is(3), "goods"));
            // The printed count would be 0 if the document already held these values, as the test
            // below shows.
            System.out.println("updated: " + service.update(id, new JSONObject("{price:4}"), "goods"));
            // After the update the prices are tea 4, cake 5 and milk 3, so this prints three
            // groups with a count of 1 each.
            System.out.println("by price: " + service.aggregate(
                    Aggregation.newAggregation(Aggregation.group("price").count().as("count")), "goods"));
            // Removing cake and milk leaves only tea at price 4 to match price > 0 below.
            System.out.println("removed: " + service.removeByIds(ids, "goods"));
            System.out.println("left: " + service.find(Criteria.where("price").gt(0), "goods"));
        } finally {
            server.shutdown();
        }
    }
}
