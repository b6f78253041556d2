package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.proxysup.alarmservice.servlet.AlarmDisplay;
import com.caltarex.proxysup.alarmservice.servlet.AlarmOperation;
import com.caltarex.proxysup.alarmservice.servlet.DisplayableAlarm;
import com.caltarex.proxysup.alarmservice.servlet.Handler;
import com.caltarex.proxysup.alarmservice.servlet.Request;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Example doing the web admin's part, which is not rebuilt here: it loads the alarm manager
 * plug-in, then reads requests from standard input, one a line, written as a query string
 * (code, id, operation, index, order, detail, opvalue, apply.x, cancel.x, chinesizeSwitch), fills
 * the plug-in's Request from it as the form page would, and prints the right the request needs,
 * the page, the staged operation and one row per alarm:
 * key;severity;code;host;instance;last repetition;representation[;acknowledged ...].
 */
public class WebAdminExample {

	public static void main(String[] args) throws Exception {
		Handler plugin = new Handler();
		plugin.initPlugin(new Plugin());
		System.out.println("plugin: " + plugin.getLabel() + " " + plugin.getUrl() + " ["
			+ plugin.getOperationList(null) + "]");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0)
				continue;
			HttpServletRequest request;
			try {
				request = request(line.trim());
			} catch (NumberFormatException e) {
				System.out.println("bad request: " + e.getMessage());
				continue;
			}
			HttpSession session = request.getSession();
			RightsOperation right = plugin.acceptClientRequest(null, session, request);
			System.out.println("right: " + (right == null ? null : right.getName()));
			ResponseBean page = plugin.processClientRequest(null, session, request);
			System.out.println("page: " + (page == null ? null : page.getPageFile()));
			if (page instanceof AlarmDisplay) {
				AlarmDisplay display = (AlarmDisplay) page;
				AlarmOperation op = display.getAlarmOperation();
				if (op != null)
					System.out.println("operation: " + op.getName() + " " + op.getOperation() + " on " + op.getId()
						+ " by " + op.getUsername());
				System.out.println("chinesize: " + display.isChinesizeSwitch() + ", alarms: " + display.getCount());
				for (int i = 0; i < display.getCount(); i++) {
					DisplayableAlarm da = display.getAt(i);
					AlarmMessage alarm = da.getAlarm();
					System.out.println(DisplayableAlarm.keyToString(da.getKey()) + ";" + alarm.getSeverity() + ";"
						+ alarm.getAlarmCode() + ";" + alarm.getHost() + ";" + alarm.getInstanceName() + ";"
						+ alarm.getRepetitions().lastElement() + ";" + da.getRepresentation()
						+ (alarm.getAcknowledgment() == null ? "" : ";acknowledged " + alarm.getAcknowledgment()));
				}
			}
			System.out.flush();
		}
		plugin.destroyPlugin();
	}

	/**
	 * The request the web admin hands the plug-in for a query string: its parameters, and the
	 * plug-in's Request filled from them as the form page does, in the attribute "alarmMgrRequest".
	 */
	public static HttpServletRequest request(String query) throws NumberFormatException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Request req = new Request();
		req.setCode(Integer.parseInt(params.getOrDefault("code", "-1")));
		req.setOperation(Integer.parseInt(params.getOrDefault("operation", "-1")));
		req.setOrder(Integer.parseInt(params.getOrDefault("order", "0")));
		req.setDetail(Integer.parseInt(params.getOrDefault("detail", "-1")));
		req.setIndex(params.get("index"));
		req.setId(params.getOrDefault("id", "-1"));
		req.setOpvalue(params.get("opvalue"));
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("alarmMgrRequest", req);
		attributes.put("proxysup.almsrv.chinesizeSwitch", params.get("chinesizeSwitch"));

		HttpSession session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getId") ? "example" : null);
		return proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
				case "getAttribute": return attributes.get(a[0]);
				case "getParameter": return params.get(a[0]);
				case "getRemoteUser": return System.getProperty("user.name");
				case "getRemoteHost": return InetAddress.getLoopbackAddress().getHostName();
				case "getRemoteAddr": return InetAddress.getLoopbackAddress().getHostAddress();
				case "getSession": return session;
				default: return null;
			}
		});
	}

	private static <T> T proxy(Class<T> type, InvocationHandler answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, answers));
	}
}
