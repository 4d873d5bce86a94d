// Stand-in for the dispatch server that the app reports to (no such server can be had here).
// Plain JDK HTTP on a loopback port. It answers the app's requests from stubs/server/data.xml and
// keeps what the app sends. Start: java stubs/server/stubserver/DispatchServer.java [port] [data file]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DispatchServer {

	/** One report line the app sent: its type, device id, employee ("8" lines), decoded payload, event time and the line itself. */
	public static class Report {
		public final String line;
		public final int type;
		public final String device;
		public final String employee;
		public final String payload;
		public final long time;

		Report(String line, int type, String device, String employee, String payload, long time) {
			this.line = line;
			this.type = type;
			this.device = device;
			this.employee = employee;
			this.payload = payload;
			this.time = time;
		}
	}

	private final String m_Data;
	private final HttpServer m_Server;
	private final List<String> m_Transactions = new ArrayList<String>();
	private final Map<String, String> m_Tasks = new LinkedHashMap<String, String>();
	private final Map<String, ByteArrayOutputStream> m_Files = new LinkedHashMap<String, ByteArrayOutputStream>();
	private final Map<String, byte[]> m_Downloads = new LinkedHashMap<String, byte[]>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<String> logEvents = new ArrayList<String>();
	private final String m_MyEmployeeGuid;
	private int m_SequentialNumber = 1000;

	public DispatchServer(int port, String dataFile) throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Data = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)
				.replace("{TODAY}", new SimpleDateFormat("ddMMyyyy").format(new Date()))
				.replace("{UTCNOW}", "" + System.currentTimeMillis())
				.replace("{BASE}", "http://127.0.0.1:" + getPort())
				.replace("&#13;&#10;", "\r\n");
		m_MyEmployeeGuid = tag(tag(m_Data, "Config"), "EmployeeGuid");
		for (String t : all(tag(m_Data, "Transactions"), "Transaction"))
			m_Transactions.add(t);
		for (String t : all(tag(m_Data, "Tasks"), "Task")) {
			m_Tasks.put(tag(t, "Guid"), t);
			if (m_MyEmployeeGuid.equals(tag(t, "ResourceGuid")))
				m_Transactions.add("<TransactionOperation>28</TransactionOperation>" + t);
		}
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	public int getPort() {
		return m_Server.getAddress().getPort();
	}

	public void stop() {
		m_Server.stop(0);
	}

	public synchronized List<Report> reportsOfType(int type) {
		List<Report> res = new ArrayList<Report>();
		for (Report r : reports)
			if (r.type == type)
				res.add(r);
		return res;
	}

	public synchronized byte[] uploadedFile(String guid) {
		ByteArrayOutputStream f = m_Files.get(guid);
		return f == null ? null : f.toByteArray();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		if (path.endsWith("/api/events/raw")) {
			logEvents.add(new String(body, StandardCharsets.UTF_8));
			status = 201;
			answer = new byte[0];
		} else if (query != null && query.startsWith("DownloadServerProxiedFileGuid=")) {
			answer = m_Downloads.get(query.substring(query.indexOf('=') + 1));
			if (answer == null) {
				status = 404;
				answer = new byte[0];
			}
		} else if (path.endsWith("/Registration")) {
			answer = bytes("<ReturnValue>OK</ReturnValue>");
		} else if (path.contains("/ws/")) {
			answer = bytes(webService(form(new String(body, StandardCharsets.UTF_8))));
		} else {
			String data = form(new String(body, StandardCharsets.UTF_8)).get("Data");
			if (data == null) {
				status = 400;
				answer = new byte[0];
			} else if (data.equals("GetProtocols"))
				answer = bytes("<OfficeTrack>26</OfficeTrack>");
			else
				answer = bytes(report(data));
		}
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(answer);
		}
	}

	/** Answers one report line: "8,<b64 device>,<hex type>,...,<payload>". */
	private String report(String line) {
		String[] f = line.replace("\r\n", "").split(",", -1);
		int n = f.length;
		if (f[n - 1].equals("Offline"))
			n--;
		int type = Integer.parseInt(f[2], 16);
		String device = new String(Base64.getDecoder().decode(f[1]), StandardCharsets.UTF_8);
		int payloadField = f[0].equals("8") ? 13 : f[0].equals("7") ? 12 : 11;
		String raw = n > payloadField ? f[payloadField] : "";
		String payload = (type == 0xe7 || type == 0xf1 || raw.isEmpty()) ? raw
				: new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8);
		// the line's event timestamp (field 11, not in "4" lines; outbox entries carry their own time), else the receive time
		long time = f[0].equals("4") || f[10].isEmpty() || f[10].equals("0") ? System.currentTimeMillis() : Long.parseLong(f[10]);
		Report report = new Report(line, type, device, f[0].equals("8") ? f[12] : "", payload, time);
		reports.add(report);
		System.out.println("report 0x" + Integer.toHexString(type) + " from " + device + ": " + payload);

		String ack = tag(payload, "EntryAckGuid");
		if (!ack.isEmpty())
			m_Transactions.add("<TransactionOperation>255</TransactionOperation><Guid>" + ack + "</Guid>");

		switch (type) {
			case 0x1:
				return reply("6A", "<DevIP>" + device + "</DevIP>" + tag(m_Data, "ConfigReply"));
			case 0x6:
				return reply("6D", "<DevIP>" + (device.isEmpty() ? "DEV-" + UUID.randomUUID() : device) + "</DevIP>");
			case 0x5:
			case 0xb:
				return reply("6C", taskList(payload));
			case 0x9:
				return reply("6F", tag(m_Data, "Employees"));
			case 0xc8:
				return reply("C8", tag(m_Data, "TaskTypes"));
			case 0xcd:
			case 0xef:
				return reply("CB", tag(m_Data, "Mobiles"));
			case 0xe4:
			case 0xe5:
			case 0xf6:
				return reply("DB", transactions(payload));
			case 0xe6: {
				ByteArrayOutputStream file = m_Files.get(tag(payload, "Guid"));
				return reply("DC", "<FileExists>" + (file == null ? 0 : 1) + "</FileExists><FileSize>"
						+ (file == null ? 0 : file.size()) + "</FileSize>");
			}
			case 0xe7:
			case 0xf1: {
				String guid = tag(payload, "File0Guid");
				if (!m_Files.containsKey(guid))
					m_Files.put(guid, new ByteArrayOutputStream());
				byte[] chunk = Base64.getDecoder().decode(tag(payload, "File0"));
				m_Files.get(guid).write(chunk, 0, chunk.length);
				return reply("DD", "<Success>1</Success>");
			}
			case 0xe9:
				return reply("DE", "<Number>" + (++m_SequentialNumber) + "</Number>");
			case 0xea:
				return reply("DF", attendanceLog(payload, tag(payload, "EmployeeGuid").isEmpty() ? report.employee : tag(payload, "EmployeeGuid")));
			case 0xeb:
				return reply("E0", "<JobGuid>" + UUID.randomUUID() + "</JobGuid>");
			case 0xec:
				return reply("E1", "<Status>3</Status><Progress>100</Progress>");
			case 0xee:
				for (String bid : all(tag(m_Data, "BidQueries"), "Bid"))
					if (tag(bid, "Guid").equals(tag(payload, "BidGuid")))
						return reply("E5", "<Bid>" + bid + "</Bid>");
				return reply("CD", "");
			case 0xf0:
				return reply("E4", download("File " + tag(payload, "FileId") + " of task " + tag(payload, "TaskGuid")));
			case 0xf2:
				return reply("E6", tag(m_Data, "OrderHistory"));
			case 0xf3:
				return reply("E7", tag(m_Data, "CustomerVisits"));
			case 0xf4:
				return reply("E8", download("%PDF-1.4\n% visit report of task " + tag(payload, "TaskGuid") + "\n%%EOF\n"));
			case 0x29:
				reassign(tag(payload, "TaskNum"), tag(payload, "NewEmployeeGuid"));
				break;
			case 0xe8:
				for (int i = 0; !tag(payload, "Task" + i).isEmpty(); i++)
					taskTag(tag(tag(payload, "Task" + i), "TaskGuid"), "OrderInRoute", "" + (i + 1));
				break;
			case 0x46:
			case 0x47:
				bidStatus(tag(payload, "BidGuid"), type == 0x46 ? "2" : "32");
				break;
			case 0xcb:
				createTask(payload);
				break;
			case 0xd2:
				m_Transactions.add("<TransactionOperation>8</TransactionOperation><Guid>" + UUID.randomUUID() + "</Guid>" + payload);
				break;
			default:
				String status = TASK_STATUS.get(type);
				if (status != null)
					taskStatus(taskGuid(payload), status);
		}
		return reply("CC", "");
	}

	/** The task status (Task.getTaskStatusAsInt) that each task entry type leads to. */
	private static final Map<Integer, String> TASK_STATUS = new LinkedHashMap<Integer, String>();
	static {
		int[][] map = { { 23, 8 }, { 24, 16 }, { 25, 4 }, { 26, 32 }, { 28, 32 }, { 29, 128 }, { 30, 4096 }, { 31, 8192 },
				{ 34, 256 }, { 35, 512 }, { 36, 1024 }, { 42, 65536 }, { 43, 131072 }, { 44, 262144 }, { 45, 524288 } };
		for (int[] m : map)
			TASK_STATUS.put(m[0], "" + m[1]);
	}

	/** The entry's task: its TaskGuid, or the task with its TaskNum (the grouped list sends the number alone). */
	private String taskGuid(String payload) {
		for (Map.Entry<String, String> e : m_Tasks.entrySet())
			if (tag(payload, "TaskGuid").isEmpty() && tag(e.getValue(), "TaskNum").equals(tag(payload, "TaskNum")))
				return e.getKey();
		return tag(payload, "TaskGuid");
	}

	private void taskStatus(String taskGuid, String status) {
		taskTag(taskGuid, "Status", status);
	}

	/** A task's new value of one tag, sent to its employee as a changed task (op 28). */
	private void taskTag(String taskGuid, String name, String value) {
		String task = m_Tasks.get(taskGuid);
		if (task == null)
			return;
		task = task.replaceFirst("<" + name + ">[^<]*</" + name + ">", "<" + name + ">" + value + "</" + name + ">");
		m_Tasks.put(taskGuid, task);
		m_Transactions.add("<TransactionOperation>28</TransactionOperation>" + task);
	}

	private void reassign(String taskNum, String employeeGuid) {
		for (Map.Entry<String, String> e : m_Tasks.entrySet()) {
			String task = e.getValue();
			if (!tag(task, "TaskNum").equals(taskNum))
				continue;
			boolean wasMine = m_MyEmployeeGuid.equals(tag(task, "ResourceGuid"));
			task = task.replaceFirst("<ResourceGuid>[^<]*</ResourceGuid>", "<ResourceGuid>" + employeeGuid + "</ResourceGuid>");
			for (String emp : all(tag(m_Data, "Employees"), "E"))
				if (tag(emp, "G").equals(employeeGuid))
					task = task.replaceFirst("<EmployeeName>[^<]*</EmployeeName>", "<EmployeeName>" + tag(emp, "N") + "</EmployeeName>");
			e.setValue(task);
			if (m_MyEmployeeGuid.equals(employeeGuid))
				m_Transactions.add("<TransactionOperation>28</TransactionOperation>" + task);
			else if (wasMine)
				m_Transactions.add("<TransactionOperation>29</TransactionOperation><Guid>" + e.getKey() + "</Guid>");
			return;
		}
	}

	private void createTask(String payload) {
		String guid = UUID.randomUUID().toString();
		String task = "<Guid>" + guid + "</Guid><TaskNum>" + (m_Tasks.size() + 1001) + "</TaskNum><ResourceGuid>" + m_MyEmployeeGuid
				+ "</ResourceGuid><Status>1</Status>" + payload;
		m_Tasks.put(guid, task);
		m_Transactions.add("<TransactionOperation>28</TransactionOperation>" + task);
	}

	private void bidStatus(String bidGuid, String status) {
		for (int i = m_Transactions.size() - 1; i >= 0; i--) {
			String t = m_Transactions.get(i);
			if (tag(t, "TransactionOperation").equals("38") && tag(t, "Guid").equals(bidGuid)) {
				m_Transactions.add(t.replaceFirst("<Status>[^<]*</Status>", "<Status>" + status + "</Status>"));
				return;
			}
		}
	}

	/** Transactions after the id the app names, numbered by their place in the log (ids from 1). */
	private String transactions(String payload) {
		long from = tag(payload, "TransactionID").isEmpty() ? 0 : Long.parseLong(tag(payload, "TransactionID").trim());
		int max = tag(payload, "MaxTransactions").isEmpty() ? 20 : Integer.parseInt(tag(payload, "MaxTransactions").trim());
		StringBuilder sb = new StringBuilder("<TotalTransactionsInDB>" + m_Transactions.size() + "</TotalTransactionsInDB><Transactions>");
		for (long id = from + 1; id <= m_Transactions.size() && id <= from + max; id++)
			sb.append("<Transaction><TransactionId>").append(id).append("</TransactionId>")
					.append(m_Transactions.get((int) id - 1)).append("</Transaction>");
		return sb.append("</Transactions>").toString();
	}

	/** The task list reply: unassigned tasks, an employee's tasks, or my closed and not done ones. */
	private String taskList(String payload) {
		String search = tag(payload, "SearchString");
		String employee = payload.contains("<UnassignedTasks>1") ? "" : tag(payload, "EmployeeGuid");
		if (employee.isEmpty() && !payload.contains("<UnassignedTasks>1"))
			employee = m_MyEmployeeGuid;
		boolean closed = payload.contains("<OnlyClosedAndNotDone>1");
		StringBuilder sb = new StringBuilder();
		for (String t : m_Tasks.values()) {
			String status = tag(t, "Status");
			if (!tag(t, "ResourceGuid").equals(employee) || (closed && !status.equals("32") && !status.equals("128"))
					|| (!search.isEmpty() && !(tag(t, "TaskNum") + tag(t, "Description")).contains(search)))
				continue;
			sb.append("<TASKS><DESCRIPTION>").append(tag(t, "Description")).append("</DESCRIPTION><TASKNUM>").append(tag(t, "TaskNum"))
					.append("</TASKNUM><EMPLOYEENAME>").append(tag(t, "EmployeeName")).append("</EMPLOYEENAME><ADDRESS>")
					.append(tag(t, "Address")).append("</ADDRESS><STATUS>").append(status).append("</STATUS><X>").append(tag(t, "X"))
					.append("</X><Y>").append(tag(t, "Y")).append("</Y><DUEDATEFROMEPOCH>").append(epoch(tag(t, "DueDate")))
					.append("</DUEDATEFROMEPOCH><STARTDATEFROMEPOCH>").append(epoch(tag(t, "StartDate")))
					.append("</STARTDATEFROMEPOCH><CUSTOMERNAME>").append(tag(t, "CustomerName")).append("</CUSTOMERNAME><Guid>")
					.append(tag(t, "Guid")).append("</Guid></TASKS>");
		}
		return sb.toString();
	}

	/** The employee's attendance entries (PunchIn 21, PunchOut 22, Vacation 100 to AbsentEnd 120 but Free 103 and Busy 104)
	 * between FromDate and ToDate (ddMMyyyy), in the order of their event times. */
	public synchronized String attendanceLog(String payload, String employee) {
		SimpleDateFormat day = new SimpleDateFormat("ddMMyyyy");
		StringBuilder sb = new StringBuilder();
		try {
			Date from = day.parse(tag(payload, "FromDate"));
			Date to = new Date(day.parse(tag(payload, "ToDate")).getTime() + 24L * 60 * 60 * 1000);
			List<Report> punches = new ArrayList<Report>(reports);
			punches.sort((a, b) -> Long.compare(a.time, b.time));
			for (Report r : punches)
				if ((r.type == 21 || r.type == 22 || (r.type >= 100 && r.type <= 120 && r.type != 103 && r.type != 104)) && r.employee.equals(employee) && !new Date(r.time).before(from) && new Date(r.time).before(to))
					sb.append("<Entry><Type>").append(r.type).append("</Type><TimeStamp>")
							.append(new SimpleDateFormat("ddMMyyyyHHmm").format(new Date(r.time))).append("</TimeStamp></Entry>");
		} catch (Exception e) {
		}
		return sb.toString();
	}

	/** A form's web-service field: answers with the number of fields in the posted form. */
	private String webService(Map<String, String> params) {
		String form = params.values().isEmpty() ? "" : params.values().iterator().next();
		int fields = all(tag(form, "Fields"), "Field").size();
		return "<ReturnValue><Value>" + fields + "</Value><ShortText>" + fields + " fields received</ShortText><LongText></LongText><Action></Action></ReturnValue>";
	}

	private String download(String content) {
		String guid = UUID.randomUUID().toString();
		m_Downloads.put(guid, bytes(content));
		return "<DownloadGuid>" + guid + "</DownloadGuid>";
	}

	private static long epoch(String ddMMyyyyHHmm) {
		try {
			return new SimpleDateFormat("ddMMyyyyHHmm").parse(ddMMyyyyHHmm).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** The app's reply wrapper: every UTF-16 unit of the data as four hex digits. */
	static String reply(String msgType, String data) {
		StringBuilder sb = new StringBuilder("<MsgType>" + msgType + "</MsgType><Data>");
		for (char c : data.toCharArray())
			sb.append(String.format("%04X", (int) c));
		return sb.append("</Data>").toString();
	}

	static String tag(String s, String name) {
		int start = s.indexOf("<" + name + ">");
		int end = start < 0 ? -1 : s.indexOf("</" + name + ">", start);
		return end < 0 ? "" : s.substring(start + name.length() + 2, end);
	}

	static List<String> all(String s, String name) {
		List<String> res = new ArrayList<String>();
		int at = 0;
		while (true) {
			int start = s.indexOf("<" + name + ">", at);
			int end = start < 0 ? -1 : s.indexOf("</" + name + ">", start);
			if (end < 0)
				return res;
			res.add(s.substring(start + name.length() + 2, end));
			at = end + name.length() + 3;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				res.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return res;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		DispatchServer server = new DispatchServer(port, args.length > 1 ? args[1] : "stubs/server/data.xml");
		System.out.println("Dispatch stand-in on http://127.0.0.1:" + server.getPort() + "/ot");
	}
}
