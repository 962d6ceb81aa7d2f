/*
 * Tests MongodbService against one in-memory mongo-java-server started once for the class,
 * wrapping a MongoTemplate on a database named test. Each test writes to its own collection, so
 * state on the shared server does not leak between tests in any run order. Results come back as
 * org.json objects and arrays, which the tests compare as plain maps and sets so that row order
 * does not matter.
 */
package com.af.v4.system.common.mongodb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;

class MongodbServiceTest {
    private static MongoServer server;
    private static MongodbService service;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // The service wraps the template directly, with no Spring context; the client points at
        // the freshly bound port.
        service = new MongodbService(new MongoTemplate(MongoClients.create(server.bindAndGetConnectionString()), "test"));
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /**
     * Collects one field from every row into a set so assertions ignore row order;
     * JSONArray.toList turns each row object into a Map.
     */
    private static Set<Object> values(JSONArray rows, String key) {
        return rows.toList().stream().map(row -> ((Map<?, ?>) row).get(key)).collect(Collectors.toSet());
    }

    @Test
    void saveAndFindOne() {
        String id = service.save(new JSONObject("{name:'a',n:1}"), "one");
        // The returned id is a 24-character lowercase hex ObjectId string.
        assertTrue(id.matches("[0-9a-f]{24}"));
        // Reading back yields _id as that same hex string, not as an ObjectId.
        assertEquals(Map.of("_id", id, "name", "a", "n", 1), service.findOne(id, "one").toMap());
        // A well-formed id that matches nothing gives an empty object, while a string that is not
        // hex throws.
        assertTrue(service.findOne(new ObjectId().toHexString(), "one").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> service.findOne("not-an-id", "one"));
    }

    @Test
    void saveManyAndFindByIds() {
        JSONArray ids = service.save(new JSONArray("[{k:1},{k:2},{k:3}]"), "many");
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, service.findOne(ids.getString(i), "many").getInt("k"));
        }
        JSONArray found = service.findByIds(new JSONArray().put(ids.getString(0)).put(ids.getString(2)), "many");
        assertEquals(Set.of(ids.getString(0), ids.getString(2)), values(found, "_id"));
        assertTrue(service.findByIds(new JSONArray(), "many").isEmpty());
    }

    @Test
    void find() {
        service.save(new JSONArray("[{t:'x',n:1},{t:'y',n:2},{t:'x',n:3}]"), "find");
        assertEquals(Set.of(1, 3), values(service.find(where("t").is("x"), "find"), "n"));
    }

    @Test
    void updateById() {
        String id = service.save(new JSONObject("{a:1}"), "update");
        assertEquals(1L, service.update(id, new JSONObject("{a:2,b:'c'}"), "update"));
        // Writing the same values again reports 0, so the count is of documents modified, not
        // matched.
        assertEquals(0L, service.update(id, new JSONObject("{a:2,b:'c'}"), "update"));
        assertEquals(Map.of("_id", id, "a", 2, "b", "c"), service.findOne(id, "update").toMap());
    }

    @Test
    void updateUnset() {
        String id = service.save(new JSONObject("{a:1,b:2}"), "unset");
        assertEquals(1L, service.updateUnset(id, "a", "unset"));
        assertEquals(Map.of("_id", id, "b", 2), service.findOne(id, "unset").toMap());
    }

    @Test
    void updateByCriteria() {
        service.save(new JSONArray("[{g:1},{g:1},{g:2}]"), "updateAll");
        // A criteria update applies to every match, and two documents have g = 1.
        assertEquals(2L, service.update(where("g").is(1), new JSONObject("{h:true}"), "updateAll"));
    }

    @Test
    void remove() {
        JSONArray ids = service.save(new JSONArray("[{k:1},{k:2},{k:3},{k:4},{k:5}]"), "remove");
        assertEquals(1L, service.removeOne(ids.getString(0), "remove"));
        assertEquals(2L, service.removeByIds(new JSONArray().put(ids.getString(1)).put(ids.getString(2)), "remove"));
        assertEquals(1L, service.remove(where("k").is(4), "remove"));
        // Of the five ids, one, two and then one document were removed, so looking up all five
        // finds only k = 5.
        assertEquals(Set.of(5), values(service.findByIds(ids, "remove"), "k"));
    }

    @Test
    void aggregate() {
        service.save(new JSONArray("[{c:'a'},{c:'a'},{c:'b'}]"), "aggregate");
        JSONArray rows = service.aggregate(Aggregation.newAggregation(Aggregation.group("c").count().as("n")), "aggregate");
        // The assertion expects each group key under _id and its count as an integer.
        assertEquals(Set.of(Map.of("_id", "a", "n", 2), Map.of("_id", "b", "n", 1)), new HashSet<>(rows.toList()));
    }
}
