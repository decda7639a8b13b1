/*
 * Lists detection points, each with a short string id that getId returns in place of the constant
 * name; CommandInjection, for example, gives "cmdi" and NullByte gives "null".
 */
package io.tcell.appsensor;

public enum DetectionPoint {
    XSS("xss"),
    XXE("xxe"),
    SQLI("sqli"),
    CommandInjection("cmdi"),
    FilePathTraversal("fpt"),
    NullByte("null"),
    ReturnCharacter("retr"),
    ResponseCode401("s401"),
    ResponseCode403("s403"),
    ResponseCode404("s404"),
    ResponseCode4xx("s4xx"),
    ResponseCode500("s500"),
    ResponseCode5xx("s5xx"),
    RequestSize("reqsz"),
    ResponseSize("rspsz"),
    UAEmpty("uaempty");

    private String id;
    
    DetectionPoint(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
