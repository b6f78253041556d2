package com.caltarex.proxysup.alarmservice.servlet;

/**
 * Prepared from information coming from either index.jsp or operation.jsp
 */
public class Request {

	/**
	 * -1 means no code was set; Handler treats any unknown code as a plain listing.
	 */
	private int code = -1;
	public void setCode(int c) { code = c; }
	public int getCode() { return code; }

	// parameter used to get indication of pending operation.
	private int operation = -1;
	/**
	 * Operation staged on the confirmation page: 1 ack, 2 clear, 6 log.
	 */
	public void setOperation(int o) { operation = o; }
	public int getOperation() { return operation; }

    /** Name of the index. */
	private String index = null;
    public void setIndex(String i) { index = i; }
    public String getIndex() { return index; }

    /** Order of the index. */
	private int ordering = 0;
    public void setOrder(int o) { ordering = o; }
    public int getOrder() { return ordering; }

    /** Detail level of the list. */
	private int detail = -1;
    public void setDetail(int d) { detail = d; }
    public int getDetail() { return detail; }

    // Alarm id to be acted upon.
    private String id = "-1";
    public void setId(String s) { id = s; }
    public String getId() { return id; }
    
    /**
     * Free-text comment; Handler trims it and treats a blank one as none.
     */
    private String opvalue = null;
    public void setOpvalue(String op) { opvalue = op; }
    public String getOpvalue() { return opvalue; }
}
