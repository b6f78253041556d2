/*
 * Immutable record of one operation requested on the alarm page: a name, a user, an id and an
 * integer operation code, all set once by the constructor and read through getters.
 */
package com.caltarex.proxysup.alarmservice.servlet;

public class AlarmOperation {

    private String name = null;

    private String who = null;

    private String id = null;

    private int opcode = -1;

    public AlarmOperation(String _name, String _who, String _id, int code) {
        name = _name;
        who = _who;
        id = _id;
        opcode = code;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return who;
    }

    public String getId() {
        return id;
    }

    public int getOperation() {
        return opcode;
    }
}
