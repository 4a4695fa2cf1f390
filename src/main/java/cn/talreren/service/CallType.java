/*
 * Three call modes, each holding its own lowercase name as the string from getValue.
 */
package cn.talreren.service;

public enum  CallType {
    sync("sync"),
    async("async"),
    oneway("oneway");

    private String value;

    public String getValue() {
        return value;
    }

    CallType(String value) {
        this.value = value;
    }
}
