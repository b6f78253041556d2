/*
 * Connects the web administration console to an alarm service and turns each console request about
 * alarms into a permission name and a response page. The connection is built as a chain:
 * configuration and tracing, then the alarm service, then an AlarmDisplay fed by a Listener thread
 * that watches the dynamic store. The service, listener, display, configuration and tracer flag
 * are fields shared by every request, and release() tears them down. processClientRequest rebuilds
 * the chain when it is missing and reloads the display's indexes when proxysup.properties changes.
 * Acknowledge, clear and comment actions take two requests: one shows the operation page, and a
 * confirming request with the apply button then calls the service.
 */
package com.caltarex.proxysup.alarmservice.servlet;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.AlarmCustomFormat;
import com.caltarex.mgmt.api.AlarmIndex;
import com.caltarex.mgmt.api.AlarmService;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.proxysup.alarmservice.DefaultAlarmService;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler implements PluginInterface {
	
	private String msgClass = null;
	private String srvClass = null;

	private FastCache dbl = null;
	private AlarmService almsrv = null;
	private Config cnf = null;
	private Listener dblisten = null;
	private AlarmDisplay almdisp = null;
	/**
	 * Set only from handleConnectionToService; isConnectionEstablished also requires the
	 * properties file to still exist.
	 */
	private boolean connectionEstablished = false;
	private File resource = null;
	/**
	 * Modification time in milliseconds of proxysup.properties when it was last read;
	 * processClientRequest compares against it to decide when to reload indexes.
	 */
	private long timePropsModified = 0;
	/**
	 * Ensures TracerManager.init runs once per connection; release() flushes the tracer and clears
	 * this so the next connection initialises tracing again.
	 */
	private boolean tracerInit = false;
	private String installDir = null;

	/** The label used in the webadmin. */
	public String getLabel() {
		return Codes.LABEL;
	}

	/** The image used in the webadmin. */
	public String getOnTab() {
		return null;
	}

	/** The image used in the webadmin. */
	public String getOffTab() {
		return null;
	}

	/** The URL to use when accessing a page in this plugin. */
	public String getUrl() {
		return Codes.CLIENT_URL;
	}

	public boolean getHidden() {
		return false;
	}

	/**
	 * The same three names are returned whatever parentOp is, and they are the only names
	 * acceptClientRequest assigns.
	 */
	public String getOperationList(String parentOp) {
		return "alarm.ack,alarm.clear,alarm.list";
	}

	/**
	 * Returns null when the request carries no alarmMgrRequest attribute. Only a confirmation
	 * submitted with apply.x whose pending operation is acknowledge or clear needs that right;
	 * cancelling, listing, and confirming a comment all map to alarm.list.
	 */
	public RightsOperation acceptClientRequest(ServletConfig conf,
			HttpSession session, HttpServletRequest request) {

		Request req = (Request) (request.getAttribute("alarmMgrRequest"));

		if (req == null) {
			return null;
		}
		int cmd = req.getCode();
		RightsOperation op = new RightsOperation();
		switch (cmd) {
		case Codes.MSG_ALM_ACK: // acknowledge
			op.setName("alarm.ack");
			break;
		case Codes.MSG_ALM_CLEAR: // clear
			op.setName("alarm.clear");
			break;
		case Codes.MSG_OPERATION: // operation confirmation
			if (request.getParameter("apply.x") != null && req.getOperation() == Codes.MSG_ALM_ACK) {
				op.setName("alarm.ack");
			} else if (request.getParameter("apply.x") != null && req.getOperation() == Codes.MSG_ALM_CLEAR) {
				op.setName("alarm.clear");
			} else {
				op.setName("alarm.list");
			}
			break;
		case Codes.MSG_ALM_LOG: // log / comment
		default:
			op.setName("alarm.list");
		}
		return op;
	}

	public void initPlugin(Plugin p) throws ServletException {
		// A missing bundle or key throws out of initPlugin; a failed service connection does not,
		// and processClientRequest retries it.
		installDir = ResourceBundle.getBundle("environment").getString("environment.INSTALL_DIR");
		resource = new File(installDir + "/resource/proxysup.properties");
		connectionEstablished = handleConnectionToService();
                
                // The Chinese alarm texts are optional: any failure, such as a missing file, is
                // printed and ignored. The finally block closes the stream even when load fails.
                try{
                    Properties pro = new Properties();
                    FileInputStream in = new FileInputStream(installDir + "/resource/SnmpAlarm_zh_CN.properties");
                    try {
                        pro.load(in);
                    } finally {
                        in.close();
                    }
                    AlarmDisplay.setAlarmZhPro(pro);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
	}

	public void destroyPlugin() {
		release();
	}

	public ResponseBean processClientRequest(ServletConfig conf,
			HttpSession session, HttpServletRequest request) {

		Request req = (Request) (request.getAttribute("alarmMgrRequest"));

		if (req == null) {
			return null;
		}

		// release() runs first so partly built state is discarded and tracerInit is cleared before
		// the retry. When the retry fails, ServiceUnavailable points the container at the
		// no-service page.
		if (!isConnectionEstablished()) {
			release();
			try {
				connectionEstablished = handleConnectionToService();
			} catch (ServletException e) {
				MgmtServlet.logEvent("Exception while trying to connect to alarm service ["
								+ e.getMessage() + "]");
				connectionEstablished = false;
			}
			if (!isConnectionEstablished()) {
				return new ServiceUnavailable();
			}
		}

		// handleConnectionToService has already stored the current time, so a fresh connection
		// does not reload here; only a later edit of the file does, and updateIndexes(true) also
		// re-reads the configuration.
		if (timePropsModified < resource.lastModified()) {
			updateIndexes(true);
			timePropsModified = resource.lastModified();
		}
		int cmd = -1;
		// almdisp is shared by all requests, so the page is reset to the list page each time and
		// changed below only for operations.
		almdisp.setPageToShow(Codes.MSG_PAGE);

		// Converts the request code into a command. Acknowledge, clear and log switch to the
		// operation page. A confirmation becomes OP_SET or OP_CANCEL depending on which image
		// button was sent. A confirmation with neither button keeps MSG_OPERATION, which reaches
		// the final default and returns null. Any other code becomes a plain listing.
		switch (req.getCode()) {
		case Codes.MSG_ALM_ACK: // acknowledge
			almdisp.setPageToShow(Codes.OPERATION_PAGE);
			cmd = req.getCode();
			break;

		case Codes.MSG_ALM_CLEAR: // clear
			almdisp.setPageToShow(Codes.OPERATION_PAGE);
			cmd = req.getCode();
			break;

		case Codes.MSG_ALM_LOG: // log / comment
			almdisp.setPageToShow(Codes.OPERATION_PAGE);
			cmd = req.getCode();
			break;

		case Codes.MSG_OPERATION: // operation confirmation
			// Drops the pending operation before it is applied or cancelled, so the page shown
			// afterwards carries no operation form.
			almdisp.setAlarmOperation(null);
			if (request.getParameter("apply.x") != null) {
				cmd = Codes.OP_SET; // apply
			} else if (request.getParameter("cancel.x") != null) {
				cmd = Codes.OP_CANCEL; // cancel
			} else {
				cmd = req.getCode();
			}
			break;

		default:
			cmd = Codes.MSG_LIST; // plain listing
		}

		String id = req.getId();
		AlarmOperation alo = null;
		byte[] key = null;
		String comment = null;

		switch (cmd) {
		case Codes.MSG_LIST:
			int detail = req.getDetail();
			// An id of "-1", the Request default, is converted like any other id.
			almdisp.setRepresentation(
					DisplayableAlarm.stringToKey(id), detail);
			String indexing = req.getIndex();
			int order = req.getOrder();
			MgmtServlet.logEvent("Setting indexing to ["
					+ indexing + "], ordering [" + order + "]");
			// The current index and order are kept when the request names no index.
			if (indexing != null) {
				almdisp.selectIndex(indexing, order);
			}
			
                        String chinesizeSwitch = (String)request.getAttribute("proxysup.almsrv.chinesizeSwitch");
                        // parseBoolean gives false for a missing attribute or any text other than
                        // "true" in any case.
                        boolean flag = Boolean.parseBoolean(chinesizeSwitch);
                        MgmtServlet.logEvent("proxysup.almsrv.chinesizeSwitch:"+flag);
                        almdisp.setChinesizeSwitch(flag);
                        
			return almdisp;

		case Codes.MSG_ALM_ACK:
			// This only records the pending action on the display for the operation page; the
			// service is changed later, in OP_SET.
			alo = new AlarmOperation("Acknowledge",
					getUserInfo(request), id, cmd);
			almdisp.setAlarmOperation(alo);
			return almdisp;

		case Codes.MSG_ALM_CLEAR:
			alo = new AlarmOperation("Clear",getUserInfo(request),
					id, cmd);
			almdisp.setAlarmOperation(alo);
			return almdisp;

		case Codes.MSG_ALM_LOG:
			alo = new AlarmOperation("Log", getUserInfo(request),
					id, cmd);
			almdisp.setAlarmOperation(alo);
			return almdisp;

		case Codes.OP_SET:
			// The alarm is named by the id again in the confirming request, and its operation
			// comes from req.getOperation(), the pending action carried by the form.
			key = DisplayableAlarm.stringToKey(id);
			comment = req.getOpvalue();
			// A blank comment is passed on as null; for example "  " trims to length 0 and becomes
			// null.
			if (comment != null) {
				comment = comment.trim();
				if (comment.length() == 0) {
					comment = null;
				}
			}
			switch (req.getOperation()) {
			case Codes.MSG_ALM_ACK:
				almsrv
						.acknowledge(key,
								getUserInfo(request), comment);
				break;

			case Codes.MSG_ALM_CLEAR:
				almsrv
						.clear(key, getUserInfo(request),
								comment);
				break;

			case Codes.MSG_ALM_LOG:
				almsrv.addComment(key, getUserInfo(request),
						comment);
				break;

			default:
                            MgmtServlet.logEvent("Unknown operation code received: "+cmd);
				return null;
			}
			return almdisp;

		case Codes.OP_CANCEL:
			// The pending operation was already cleared above, so the display just shows the list
			// again.
			return almdisp;

		default:
                    MgmtServlet.logEvent("Unknown command code received: " + cmd);
			return null;
		}

	}

	
    /**
     * Returns true only when the listener thread has been started. Every early return and every
     * failure runs through the finally block, which releases whatever was created. A
     * ConfigException is logged and gives false; an exception outside the inner try is rethrown as
     * a ServletException. tracerInit is not reset here; the release() call in processClientRequest
     * clears it before a retry.
     */
    private boolean handleConnectionToService() throws ServletException {
    	boolean ok = false;
    	try { 
                if (getConfig(true) == null) {
                    return ok;
                }
                // Stored so the first request does not reload indexes that were just loaded.
                timePropsModified = resource.lastModified();
                if (! initializeTracing()) {
                    MgmtServlet.logEvent("We could not get a valid TracerManager which prevent us to ever get a valid persistent log. Do not start.");
                    return ok;
                }

                // These are the JVM-wide system properties, so the implementation class names
                // become visible to everything else in the same JVM.
                Properties cnfprops = System.getProperties();
                cnfprops.setProperty("alarm.service.implementation", cnf.getString("alarm.service.implementation"));
                cnfprops.setProperty("alarm.message.implementation", cnf.getString("alarm.message.implementation"));
                almsrv = AlarmService.getInstance();
                if (almsrv == null) {
                	MgmtServlet.logEvent("AlarmService.getInstance() returned null. Class used was ["+cnf.getString("alarm.service.implementation")+"]");
                	return ok;
                }
	            try {
	                String dbhost = GWUtils.getDbaseAddress();
	                int dbport = GWUtils.getDbasePort();
	                // By default the dynamic store is reached at the database address joined with
	                // its port, for example host "dbhost" and port 1234 give "dbhost:1234".
	                almsrv.init(null,
	                			cnf.getString("alarm.service.persconninfo", "alarmlog"),
	                			cnf.getString("alarm.service.dynconninfo", dbhost + ":" + dbport));
	                // The configured lifespan is in days and is converted to seconds: 7 gives
	                // 7*24*3600 = 604800. Values above 24855 days overflow int.
	                almsrv.setMaxLifespan(cnf.getInt("proxysup.almsrv.maxtime",0) * 24 * 3600);
	                almsrv.setClearTimeout(cnf.getInt("proxysup.almsrv.cleartimeout",0));

	                // setup custom persistent storage handler implementation and class.
	                AlarmCustomFormat custom = createCustomLogger(cnf.getString("proxysup.almsrv.perscustomlogfmt", null));
	                if (custom != null) {
	                	almsrv.setCustomFormatHandler(custom);
	                }
	                custom = createCustomLogger(cnf.getString("proxysup.almsrv.dyncustomlogfmt", null));
	                if (custom != null) {
	                	almsrv.setCustomFormatHandler(custom);
	                }
	
	                
	                // The alarm table, 95, lies inside the 10..255 range that Listener accepts.
	                dblisten = new Listener(DefaultAlarmService.DYNAMIC_STORE, dbhost, dbport, almsrv);
					if (dblisten == null) {
						MgmtServlet.logEvent("Could not setup listener on dynamic store");
					}
					else {
						// The display is built on the new service, and its indexes come from the
						// configuration already loaded, without a reload.
						almdisp = new AlarmDisplay(almsrv);
						if (almdisp != null) {
							updateIndexes(false);
						}
						else {
							MgmtServlet.logEvent("Failed to instanciate AlarmDisplay.");
						}

						// The display must be set before start(), because the thread's first
						// action after activating its listener is removeAllAlarms on it, followed
						// by event dispatch.
						dblisten.setListener(almdisp);
						dblisten.start();
						ok = true;
					}
	            }
	            catch (Exception e) {
	            	MgmtServlet.logEvent("Initialisation error. Exception is ["+e.getMessage()+"]");
	            	e.printStackTrace();
	            }
            } 
            catch (ConfigException e1) {
        		e1.printStackTrace();
        		MgmtServlet.logEvent("Handler.java (2) Failed to obtain valid configuration instance, we will retry later on. Exception was ["+e1.getMessage()+"]");
            }
            catch (Exception e2) {
            	MgmtServlet.logEvent("Generic catch handler for handleConnectionToService. Message is ["+e2.getMessage()+"]");
            	throw new ServletException(e2);
            }
            finally {
                // On failure each part built so far is undone: the display is released, the
                // listener thread stopped and the service released.
                if (! ok) {
                    if (almdisp != null) {
                        almdisp.release();
                        almdisp = null;
                    }
                    if (dblisten != null) {
                        dblisten.stop();
                        dblisten = null;
                    }
                    if (almsrv != null) {
                        almsrv.release();
                        almsrv = null;
                    }
                }
            }
            return ok;
    }

    public boolean isConnectionEstablished() {
		// Becomes false when the properties file is deleted, which makes the next request rebuild
		// the connection.
		return connectionEstablished && resource.exists();
    }
    
    /**
     * Perform release and cleanup operations.
     */
	private void release () {
        if (almsrv != null) {
            almsrv.release();
            almsrv = null;
        }
        if (dblisten != null) {
            dblisten.stop();
            dblisten = null;
        }
        if (almdisp != null) {
            almdisp.release();
            almdisp = null;
        }
        if (tracerInit) {
        	TracerManager.flush();
        	tracerInit = false;
        }
    }
	
	/**
     * Extract relevant user information from a request
     * @param req the HttpServletRequest object from which to extract a user information.
     * @return a String describing the user identity, it contains remote user name, host, address
     * and session identifier when the user's name is not available.
     */
    private String getUserInfo (HttpServletRequest req) {
        String ret = null;
        if (req != null) {
            ret = req.getRemoteUser() + //...@
                "@" + req.getRemoteHost () + //...host/
                "/" + req.getRemoteAddr (); //address
            if (req.getRemoteUser() == null) {
            	String mainpart = "unauthenticated user for session "+
            		req.getSession().getId();
                Principal princ = req.getUserPrincipal();
                if (princ == null) {
                	ret = mainpart + " (principal is null)";
                }
                else {
                	ret = mainpart + " (principal user is " + princ.getName() + ")";
                }
            }
        }
        return ret;
    }
 
	/**
	 * Clears the display's indexes and adds one new instance per comma-separated class name in
	 * proxysup.almsrv.indexes. Each class needs a public no-argument constructor, and classes that
	 * are not AlarmIndex are skipped. An exception, such as an unknown class, stops the loop, and
	 * indexes added before it stay in place.
	 */
	private void updateIndexes (boolean reload) {
    	try { 
    		if ((cnf == null) || reload) {
    			cnf = getConfig(reload);
    		}
    		if (cnf != null) {
    			if (almdisp != null) {
    				almdisp.clearIndexes();
					String[] indexes = cnf.getStringArray("proxysup.almsrv.indexes",",", true);
					if (indexes != null) {
						for (int i=0; i < indexes.length; i++) {
							Class indexcl = Class.forName(indexes[i]);
							if (indexcl != null) {
								Object ndx = indexcl.newInstance();
								if (ndx != null) {
									if (AlarmIndex.class.isInstance(ndx)) {
										if (! almdisp.addIndex((AlarmIndex)ndx)) {
											MgmtServlet.logEvent("Failed to properly setup index ["+((AlarmIndex)ndx).getName()+"]");
										}
									}
								}
							}
						}
					}
					else {
						MgmtServlet.logEvent("No indexes specified at all ...");
					}
				}
				else {
					MgmtServlet.logEvent("We do not have a valid AlarmDisplay response bean to work with (null).");
				}
    		}
    	}
    	catch (Exception x) {
			x.printStackTrace();
			MgmtServlet.logEvent("Failed to obtain valid configuration instance when update was required.");
    	}
	}
	
	/**
	 * With reload false a cached configuration is returned unchanged. A new load rewrites
	 * tracer.logDir under the install directory: the default "var/log" with install dir "/opt/ps"
	 * becomes "/opt/ps/var/log". A ConfigException leaves cnf null and returns null.
	 */
	private Config getConfig(boolean reload) {
    	{
    	try {
			if ((cnf == null) || reload) {
				cnf = null;
				cnf = new Config("proxysup.properties");
				if (cnf == null) {
					MgmtServlet.logEvent("Failed to obtain valid configuration instance. No exception just a null returned on constructor.");
				}
				// and add a relative path to the Tracer logging directory.
	    	      if (installDir != null) {
		    	String trcdir = cnf.getString("tracer.logDir", "var/log");
		    	String newpath = installDir + "/" + trcdir;
		    	cnf.setProperty("tracer.logDir", newpath);
		    	MgmtServlet.logEvent("Info: logging of alarms operations (ack, clear and comments) will occur in ["+newpath+"/alarmmanager/alarmlog.log]");
	    	      }
			}
    	}
    	catch (ConfigException x) {
    		MgmtServlet.logEvent("Config exception in getConfig() ["+x.getMessage()+"]");
    		cnf = null;
    	}
	}
	   	return cnf;
	}
	
	/**
	 * Initialises tracing only when a configuration exists and tracing is not yet marked
	 * initialised. Any other case, a null configuration or tracerInit already true, takes the else
	 * branch, which clears tracerInit and returns false.
	 */
	private boolean initializeTracing() {

	    if (cnf != null && !tracerInit) {
			try {
				TracerManager.init(cnf, "alarmmanager");
				tracerInit = true;
			} catch (ConfigException confex) {
				MgmtServlet.logEvent("Failed to initialize tracer manager due to exception ["+confex.getMessage()+"]");
				confex.printStackTrace();
			}
	    }
	    else {
	    	MgmtServlet.logEvent("failed to initialize tracer manager due to missing config");
	    	tracerInit = false;
	    }
		return tracerInit;
	}

	/**
	 * A null or blank name gives null. A class that cannot be loaded or instantiated, or that is
	 * not an AlarmCustomFormat (the cast fails), is logged and also gives null.
	 */
	private AlarmCustomFormat createCustomLogger(String clsname) {
		AlarmCustomFormat ret = null;
		Class cls = null;
		if (clsname != null) {
			String cmp = clsname.trim();
			try {
				if (cmp.length() > 0) {
					cls = Class.forName(cmp);
					if (cls == null) {
						return ret;
					}
					ret = (AlarmCustomFormat) cls.newInstance();
				}
			}
			catch (Exception x) {
				MgmtServlet.logEvent("Could not instanciate custom persistent logger ["+x.getMessage()+"]");
				ret = null;
			}
		}
		return ret;
	}
	
}
