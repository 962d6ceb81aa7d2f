/*
 * Stand-in for the org.json build with ordered parsing. The served org.json keeps no key order,
 * so setOrdered is accepted and field order is not kept.
 */
package org.json;

public class JSONParserConfiguration extends ParserConfiguration {
    public JSONParserConfiguration setOrdered(boolean ordered) {
        return this;
    }

    public boolean isOverwriteDuplicateKey() {
        return false;
    }

    public boolean isStrictMode() {
        return false;
    }

    public boolean isUseNativeNulls() {
        return false;
    }
}
