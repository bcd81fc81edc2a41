package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A component archive's checksums, as its manifest gives them; null when absent. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginArchive {
    private String md5;
    private String sha1;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
