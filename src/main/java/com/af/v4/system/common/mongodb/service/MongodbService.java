/*
 * Stores, changes, deletes, reads and aggregates MongoDB documents through a shared MongoTemplate,
 * exchanging data as org.json objects and naming the collection on every call. Writes turn JSON
 * into Maps; reads fetch LinkedHashMaps, turn the ObjectId "_id" into its hex string and wrap
 * results in ordered JSON so field order survives. String ids go through SimpleQuery, where a
 * malformed id makes ObjectId throw IllegalArgumentException before any database call. Save
 * methods return ids as strings, while update and remove methods return affected-document counts.
 */
package com.af.v4.system.common.mongodb.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONParserConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class MongodbService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MongodbService.class);

    private final MongoTemplate mongoTemplate;

    public MongodbService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public static class SimpleQuery {
        public static Query byId(String id) {
            // Matches only documents whose _id is an ObjectId, so a document stored with a plain
            // string _id is never found by id.
            return new Query(Criteria.where("_id").is(new ObjectId(id)));
        }

        public static Query byIds(Collection<?> ids) {
            // Each element is turned into a string first, so JSON string ids and ObjectId values
            // both work here.
            return new Query(Criteria.where("_id").in(ids.stream().map(item -> new ObjectId(item.toString())).toList()));
        }

    }

    public String save(JSONObject value, String collectionName) {
        // A map without _id is inserted and gets a generated ObjectId, which is read back from the
        // returned map.
        var result = mongoTemplate.save(value.toMap(), collectionName);
        var id = (ObjectId) result.get("_id");
        return id.toString();
    }

    public JSONArray save(JSONArray value, String collectionName) {
        var resultIds = new JSONArray(value.length());
        // Saves one element per round trip, so the returned ids follow input order; every element
        // must be a JSONObject.
        value.forEach((item) -> {
            var result = mongoTemplate.save(((JSONObject) item).toMap(), collectionName);
            var id = (ObjectId) result.get("_id");
            resultIds.put(id.toString());
        });
        return resultIds;
    }

    public Long update(String id, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        // Each top-level key becomes its own $set, so nested objects replace whole subdocuments:
        // {"a":1,"b":{"c":2}} sets a to 1 and b to {c:2}.
        updateContent.toMap().forEach(update::set);
        var updateResult = mongoTemplate.updateMulti(SimpleQuery.byId(id), update, collectionName);
        // Counts only documents that actually changed, so writing values already stored returns 0
        // even when the id matches.
        return updateResult.getModifiedCount();
    }

    public Long updateUnset(String id, String fieldName, String collectionName) {
        Update update = new Update().unset(fieldName);
        var updateResult = mongoTemplate.updateMulti(SimpleQuery.byId(id), update, collectionName);
        return updateResult.getModifiedCount();
    }

    public Long update(Criteria criteria, JSONObject updateContent, String collectionName) {
        Update update = new Update();
        updateContent.toMap().forEach(update::set);
        var updateResult = mongoTemplate.updateMulti(new Query(criteria), update, collectionName);
        return updateResult.getModifiedCount();
    }

    public Long removeOne(String id, String collectionName) {
        // Map.class only drives mapping; the deleted count is what callers get.
        var result = mongoTemplate.remove(SimpleQuery.byId(id), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long removeByIds(JSONArray ids, String collectionName) {
        var result = mongoTemplate.remove(SimpleQuery.byIds(ids.toList()), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public Long remove(Criteria criteria, String collectionName) {
        var result = mongoTemplate.remove(new Query(criteria), Map.class, collectionName);
        return result.getDeletedCount();
    }

    public JSONObject findOne(String id, String collectionName) {
        var result = mongoTemplate.findById(new ObjectId(id), LinkedHashMap.class, collectionName);
        // The _id is stored as text so the JSON holds a plain string rather than an ObjectId
        // value.
        if (result != null) result.put("_id", result.get("_id").toString());
        return new JSONObject(result, new JSONParserConfiguration().setOrdered(true));
    }

    public JSONArray findByIds(JSONArray ids, String collectionName) {
        var result = mongoTemplate.find(SimpleQuery.byIds(ids.toList()), LinkedHashMap.class, collectionName)
                .stream().peek(item -> item.put("_id", item.get("_id").toString())).toList();
        return new JSONArray(result, new JSONParserConfiguration().setOrdered(true));
    }

    public JSONArray find(Criteria criteria, String collectionName) {
        var result = mongoTemplate.find(new Query(criteria), LinkedHashMap.class, collectionName)
                .stream().peek(item -> item.put("_id", item.get("_id").toString())).toList();
        return new JSONArray(result, new JSONParserConfiguration().setOrdered(true));
    }

    public JSONArray aggregate(Aggregation aggregation, String collectionName) {
        var results = mongoTemplate.aggregate(aggregation, collectionName, LinkedHashMap.class);
        JSONArray jsonArray = new JSONArray();
        // Unlike the find methods, _id values are left as returned by the pipeline, unconverted.
        for (var map : results) {
            jsonArray.put(new JSONObject(map, new JSONParserConfiguration().setOrdered(true)));
        }
        return jsonArray;
    }

    /**
     * Lets callers run template operations this class does not wrap.
     */
    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }
}
