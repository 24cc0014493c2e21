package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class PpmUpdateEvent extends BasicEvent implements NotObfuscated {

    private static final long serialVersionUID = 3709207073420872148L;

    private List users;
    private String event = "PpmUpdate";
    /**
     * The timestamp is fixed when the event object is built, not when it is sent.
     */
    private String timestamp = PpmUpdateEvent.dateFormat.format(LocalDateTime.now());
    /**
     * Because the field is static, Gson leaves it out of the JSON. It must be declared before any
     * instance is created, which class initialization guarantees. The formatter is immutable, so
     * instances built on several threads at once may share it.
     */
    private static transient DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");


    public PpmUpdateEvent(String applicationName, String applicationInstance) {
        super(applicationName, applicationInstance);
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUsers(List users) {
        this.users = users;
    }

    public List getUsers() {
        return users;
    }

    /**
     * The users list is created lazily, so getUsers stays null until the first entry is added.
     */
    public void addEntry(PpmUserEntry entry) {
        if ( users == null ) {
            users = new ArrayList();
        }

        users.add(entry);
    }

    public String getTimestamp() {
        return timestamp;
    }

}
