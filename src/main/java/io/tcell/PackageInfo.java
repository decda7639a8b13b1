/*
 * Value pairing an archive file name with its SHA-1 hex string, mapped to the JSON keys "archive"
 * and "sha1". Equality and hashing use both fields, so a set of these drops repeated packages.
 */
package io.tcell;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class PackageInfo {
    private String name;
    private String sha1;

    @JsonCreator
    public PackageInfo(@JsonProperty("archive") String name, @JsonProperty("sha1") String sha1) {

        // name must not be null, or this throws NullPointerException; sha1 may be null, which
        // equals and hashCode handle through Objects.
        this.name = Objects.requireNonNull(name);
        this.sha1 = sha1;
    }

    @JsonProperty("archive")
    public String getName() {
        return name;
    }

    @JsonProperty("sha1")
    public String getSha1() {
        return sha1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageInfo that = (PackageInfo) o;

        return name.equals(that.name) &&
                Objects.equals(sha1, that.sha1);

    }

    @Override
    public int hashCode() {
        return Objects.hash(name, sha1);
    }
}
