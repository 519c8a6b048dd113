/*
 * Stand-in BI server for tests and the example: answers the SDK stand-in's serialized calls
 * (see StandInBindingStub) on one loopback dispatch URL, from a content-store file. It keeps the
 * sessions (passports) and the asynchronous report conversations.
 * Usage: java standin.StandInServer <content-store file> <port>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

import com.cognos.developer.schemas.bibus._3.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
    private static final long WAIT_MILLIS = 200;

    /** A report run: its output and the time from which it is ready. */
    private static class Conversation {
        final byte[] output;
        final long readyAt;
        boolean ended;

        Conversation(byte[] output, long readyAt) {
            this.output = output;
            this.readyAt = readyAt;
        }
    }

    private final ContentStore store;
    private final ReportEngine engine;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, ContentStore.Item> sessions = new ConcurrentHashMap<String, ContentStore.Item>();
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();

    private StandInServer(String storeFile, int port) throws Exception {
        store = new ContentStore(storeFile);
        engine = new ReportEngine(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.StandInServer <content-store file> <port>");
            System.exit(2);
        }
        StandInServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("http://localhost:" + server.getPort() + "/p2pd/servlet/dispatch");
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static StandInServer start(String storeFile, int port) throws Exception {
        StandInServer s = new StandInServer(storeFile, port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Object[] reply;
        try {
            InputStream body = exchange.getRequestBody();
            Object[] request = (Object[]) new ObjectInputStream(body).readObject();
            Object[] args = request[1] == null ? new Object[0] : (Object[]) request[1];
            reply = call((String) request[0], args, (BiBusHeader) request[2]);
        } catch (Exception e) {
            reply = new Object[] { null, new BiBusHeader(), null,
                    new String[] { "error", "srvBadRequest", "SRV-SYS-0001 The request could not be read: " + e } };
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(reply);
        out.close();
        // Every reply, faults included, is sent as a Java-serialized array with HTTP status 200. A
        // SOAP server such as the Cognos dispatcher instead answers in XML and returns a SOAP
        // fault with HTTP 500.
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream os = exchange.getResponseBody();
        os.write(bytes.toByteArray());
        os.close();
    }

    /** One call: {result, response header, attachment, fault}. */
    private Object[] call(String operation, Object[] args, BiBusHeader header) {
        Object[] reply = { null, header != null ? header : new BiBusHeader(), null, null };
        try {
            if ("logon".equals(operation)) {
                reply[1] = logon((XmlEncodedXML) args[0]);
                return reply;
            }
            ContentStore.Item user = header == null || header.getPassport() == null ? null
                    : sessions.get(header.getPassport());
            if (user == null && store.anonymous)
                user = store.anonymousAccount;
            if (user == null) {
                if ("query".equals(operation) && "~".equals(path(args[0]).trim())) {
                    reply[0] = new BaseClass[0];
                    return reply;
                }
                throw new Fault("camNoSession", "SRV-AUT-0002 The request has no valid passport; log on first.");
            }
            if ("logoff".equals(operation)) {
                if (header != null && header.getPassport() != null)
                    sessions.remove(header.getPassport());
                reply[1] = new BiBusHeader();
            } else if ("query".equals(operation)) {
                reply[0] = query(path(args[0]), user, (Sort[]) args[2]);
            } else if ("determineRouting".equals(operation)) {
                SearchPathSingleObject[] objects = (SearchPathSingleObject[]) args[0];
                ContentStore.Item pkg = store.findOne(objects == null || objects.length == 0 ? "" : path(objects[0]),
                        user, "package", "cmNoPackage", "SRV-CMS-0020 The object");
                reply[0] = pkg.attr("routingGroup");
            } else if ("run".equals(operation)) {
                reply[0] = run(report(args[0], user), (ParameterValue[]) args[1], (Option[]) args[2]);
            } else if ("runSpecification".equals(operation)) {
                String text = specText((AsynchSpecification) args[0]);
                if (args[0] instanceof ReportServiceMetadataSpecification) {
                    AsynchDetailReportMetadata detail = new AsynchDetailReportMetadata();
                    detail.setMetadata(new XmlEncodedXML(engine.metadata(text == null ? "" : text)));
                    reply[0] = reply(AsynchReplyStatusEnum.complete, newId(), detail);
                } else {
                    reply[0] = run(text, (ParameterValue[]) args[1], (Option[]) args[2]);
                }
            } else if ("getParameters".equals(operation) || "getParametersSpecification".equals(operation)) {
                String text = "getParameters".equals(operation) ? report(args[0], user)
                        : specText((ReportServiceReportSpecification) args[0]);
                AsynchDetailParameters detail = new AsynchDetailParameters();
                detail.setParameters(engine.parameters(engine.parseSpec(text)));
                reply[0] = reply(AsynchReplyStatusEnum.complete, newId(), detail);
            } else if ("wait".equals(operation)) {
                reply[0] = await((AsynchRequest) args[0]);
            } else if ("getOutput".equals(operation)) {
                AsynchRequest request = (AsynchRequest) args[0];
                reply[2] = end(request).output;
                reply[0] = reply(AsynchReplyStatusEnum.conversationComplete, request.getConversationContext());
            } else if ("cancel".equals(operation)) {
                end((AsynchRequest) args[0]);
            } else {
                throw new Fault("srvUnknownOperation", "SRV-SYS-0002 The operation '" + operation + "' is not known.");
            }
        } catch (Fault f) {
            reply[0] = null;
            reply[3] = f.toFields();
        } catch (Exception e) {
            reply[0] = null;
            reply[3] = new String[] { "error", "srvInternal", "SRV-SYS-0003 The request failed: " + e };
        }
        return reply;
    }

    private BiBusHeader logon(XmlEncodedXML credential) throws Fault {
        Element root = ReportEngine.parse(credential == null || credential.getValue() == null ? ""
                : credential.getValue().trim(), "credential");
        ContentStore.Item account = store.logon(ReportEngine.text(root, "namespace"),
                ReportEngine.text(root, "username"), ReportEngine.text(root, "password"));
        if (account == null)
            throw new Fault("camAuthFailed", "SRV-AUT-0001 The user name or the password is not valid.");
        String passport = UUID.randomUUID().toString();
        // Sessions stay in this map until logoff or until the server stops, so a passport here
        // never expires on its own. The real server's passports do time out.
        sessions.put(passport, account);
        BiBusHeader header = new BiBusHeader();
        header.setPassport(passport);
        return header;
    }

    private static String path(Object searchPath) {
        if (searchPath instanceof SearchPathMultipleObject)
            return ((SearchPathMultipleObject) searchPath).get_value();
        if (searchPath instanceof SearchPathSingleObject)
            return ((SearchPathSingleObject) searchPath).get_value();
        return "";
    }

    private BaseClass[] query(String path, ContentStore.Item user, Sort[] sorts) throws Fault {
        List<ContentStore.Item> found = new ArrayList<ContentStore.Item>(store.find(path, user));
        if (sorts != null) {
            for (int i = sorts.length - 1; i >= 0; i--) {
                final Sort sort = sorts[i];
                if (sort == null || sort.getPropName() != PropEnum.objectClass
                        && sort.getPropName() != PropEnum.defaultName)
                    continue;
                Collections.sort(found, new Comparator<ContentStore.Item>() {
                    public int compare(ContentStore.Item a, ContentStore.Item b) {
                        int cmp = sort.getPropName() == PropEnum.objectClass ? a.cls.compareTo(b.cls)
                                : a.name.compareTo(b.name);
                        return sort.getOrder() == OrderEnum.descending ? -cmp : cmp;
                    }
                });
            }
        }
        BaseClass[] result = new BaseClass[found.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = toSdk(found.get(i));
        return result;
    }

    private BaseClass toSdk(ContentStore.Item item) throws Fault {
        BaseClass b;
        if (item.cls.equals("account")) {
            b = new Account();
        } else if (item.cls.equals("folder")) {
            b = new Folder();
        } else if (item.cls.equals("content")) {
            b = new Content();
        } else if (item.cls.equals("dataSource")) {
            b = new DataSource();
        } else if (item.cls.equals("package")) {
            b = new ModelPackage();
        } else if (item.cls.equals("configuration")) {
            StringBuilder sb = new StringBuilder("<settings>");
            for (Map.Entry<String, String> e : store.settings.entrySet())
                sb.append("<setting name=\"").append(ReportEngine.escape(e.getKey())).append("\">")
                        .append(ReportEngine.escape(e.getValue())).append("</setting>");
            Configuration c = new Configuration();
            c.setAdvancedSettings(new StringProp(sb.append("</settings>").toString()));
            b = c;
        } else {
            Report r = new Report();
            r.setSpecification(new StringProp(item.spec));
            List<ContentStore.Item> pkg = store.find(item.attr("package"), null);
            List<BaseClass> packages = new ArrayList<BaseClass>();
            for (ContentStore.Item p : pkg)
                packages.add(toSdk(p));
            r.setMetadataModelPackage(new BaseClassArrayProp(packages.toArray(new BaseClass[0])));
            b = r;
        }
        b.setDefaultName(new StringProp(item.name));
        b.setSearchPath(new StringProp(item.searchPath));
        return b;
    }

    /** The specification of the report a run or getParameters names. */
    private String report(Object searchPath, ContentStore.Item user) throws Fault {
        return store.findOne(path(searchPath), user, "report", "rsvNoReport", "SRV-RSV-0008 The object").spec;
    }

    private static String specText(AsynchSpecification spec) {
        return spec == null || spec.getValue() == null ? null : spec.getValue().getValue();
    }

    /** Computes the output at once and opens a conversation that completes after the package delay. */
    private AsynchReply run(String specText, ParameterValue[] values, Option[] options) throws Exception {
        ReportEngine.Spec spec = engine.parseSpec(specText);
        List<String[]> rows = engine.rows(spec, values);
        boolean xml = false;
        for (Option option : options == null ? new Option[0] : options) {
            if (option instanceof RunOptionData && ((RunOptionData) option).getValue() == DataEnum.previewWithNoData)
                rows.clear();
            if (option instanceof RunOptionStringArray
                    && ((RunOptionStringArray) option).getName() == RunOptionEnum.outputFormat) {
                String[] formats = ((RunOptionStringArray) option).getValue();
                xml = formats != null && formats.length > 0 && "XML".equalsIgnoreCase(formats[0]);
            }
        }
        byte[] output = xml ? engine.xml(spec, rows) : engine.csv(spec, rows);
        long delay = 0;
        try {
            delay = Long.parseLong(spec.pkg.attr("delay").trim());
        } catch (NumberFormatException e) {
            delay = 0;
        }
        String id = newId();
        // The output is computed in full before the reply. The package's delay attribute only sets
        // when the conversation counts as ready, whereas the real server actually runs the report
        // during that time.
        conversations.put(id, new Conversation(output, System.currentTimeMillis() + delay));
        return reply(AsynchReplyStatusEnum.working, id);
    }

    private AsynchReply await(AsynchRequest request) throws Fault, InterruptedException {
        Conversation c = conversation(request);
        synchronized (c) {
            long deadline = Math.min(c.readyAt, System.currentTimeMillis() + WAIT_MILLIS);
            for (long left = deadline - System.currentTimeMillis(); !c.ended && left > 0;
                    left = deadline - System.currentTimeMillis())
                c.wait(left);
            if (c.ended)
                throw ended(request);
            if (System.currentTimeMillis() < c.readyAt)
                return reply(AsynchReplyStatusEnum.stillWorking, request.getConversationContext());
        }
        AsynchReply reply = reply(AsynchReplyStatusEnum.complete, request.getConversationContext());
        reply.setSecondaryRequests(new AsynchSecondaryRequest[] { new AsynchSecondaryRequest("getOutput") });
        return reply;
    }

    private Conversation conversation(AsynchRequest request) throws Fault {
        Conversation c = request == null || request.getConversationContext() == null ? null
                : conversations.get(request.getConversationContext());
        if (c == null)
            throw ended(request);
        return c;
    }

    /** Ends a conversation (after its output or a cancel); a wait in progress on it fails. */
    private Conversation end(AsynchRequest request) throws Fault {
        Conversation c = conversation(request);
        synchronized (c) {
            c.ended = true;
            c.notifyAll();
        }
        conversations.remove(request.getConversationContext());
        return c;
    }

    private static Fault ended(AsynchRequest request) {
        return new Fault("rsvUnknownConversation", "SRV-RSV-0009 The conversation '"
                + (request == null ? null : request.getConversationContext()) + "' is unknown, ended or cancelled.");
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static AsynchReply reply(AsynchReplyStatusEnum status, String id, AsynchDetail... details) {
        AsynchReply reply = new AsynchReply();
        reply.setStatus(status);
        reply.setPrimaryRequest(new AsynchRequest(id));
        reply.setSecondaryRequests(new AsynchSecondaryRequest[0]);
        reply.setDetails(details);
        return reply;
    }
}
