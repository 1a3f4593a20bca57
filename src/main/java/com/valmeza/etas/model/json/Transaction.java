package com.valmeza.etas.model.json;

/**
 * The transaction a request belongs to.
 */
public class Transaction {
    private String id;
    /**
     * payload has only a setter: it goes out in the request JSON and is never read back here.
     */
    private String payload;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
