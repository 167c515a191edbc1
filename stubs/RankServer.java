import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's ranking and account server. It is not part of the game and not the real
 * server: a small desktop HTTP server on 127.0.0.1 that speaks the protocol RankManager and
 * HttpRequestTask use, keeping accounts and best scores in memory only (lost when it stops).
 *
 * Start it with {@code java -cp <classes> RankServer 8089} (the port, default 8089), or from a test
 * with {@code RankServer.start(port)} and {@code RankServer.stop()}. The game finds it through the
 * {@code rankServer} key of /data/config.txt (host and port, e.g. 127.0.0.1:8089).
 *
 * Protocol: POST to a path ending in /payServer.do; the body is a big-endian short op followed by
 * the op's fields (UTF = 2-byte length and modified UTF-8); the reply is short op (echoed), byte rc
 * (1 = success) and UTF text.
 * <ul>
 * <li>3 login: UTF user, UTF password. Replies "nickname=..." or refuses a wrong password.</li>
 * <li>4 register: UTF user, UTF password, UTF phone. Refuses a name already taken.</li>
 * <li>7 upload score: UTF user, UTF password, UTF game, byte board, int score. Keeps the best.</li>
 * <li>8 rank list: UTF game, byte board, UTF user, short page, short rows. Replies the rank:
 * ... rankEnd table (rank TAB user TAB nickname TAB score) and yourRank=/yourScore=.</li>
 * <li>9 best score: UTF game, UTF user, UTF password, byte board. Replies the number, or refuses
 * with 没有该积分记录 when the user has none.</li>
 * </ul>
 */
public final class RankServer {
    private static HttpServer server;
    /** user name to {password, nickname, phone} */
    private static final Map<String, String[]> accounts = new HashMap<String, String[]>();
    /** user name to best score */
    private static final Map<String, Integer> bestScores = new HashMap<String, Integer>();
    /** user names in the order their first score arrived, to break ties */
    private static final List<String> scoreOrder = new ArrayList<String>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        port = start(port);
        System.out.println("RankServer stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Starts the stand-in on 127.0.0.1 with empty accounts and scores and returns the port it
     * listens on (port 0 picks a free one). A running stand-in is stopped first.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        synchronized (accounts) {
            accounts.clear();
            bestScores.clear();
            scoreOrder.clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/payServer.do")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] reply = answer(readAll(exchange.getRequestBody()));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    /** Builds the reply to one request body. */
    static byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        short op = 0;
        try {
            op = in.readShort();
            synchronized (accounts) {
                if (op == 3) {
                    return login(op, in.readUTF(), in.readUTF());
                } else if (op == 4) {
                    return register(op, in.readUTF(), in.readUTF(), in.readUTF());
                } else if (op == 7) {
                    String user = in.readUTF();
                    String password = in.readUTF();
                    in.readUTF();
                    in.readByte();
                    return upload(op, user, password, in.readInt());
                } else if (op == 8) {
                    in.readUTF();
                    in.readByte();
                    String user = in.readUTF();
                    in.readShort();
                    return rankList(op, user, in.readShort());
                } else if (op == 9) {
                    in.readUTF();
                    String user = in.readUTF();
                    String password = in.readUTF();
                    in.readByte();
                    return bestScore(op, user, password);
                }
                return reply(op, false, "未知请求");
            }
        } catch (IOException e) {
            return reply(op, false, "请求格式错误");
        }
    }

    private static byte[] login(short op, String user, String password) throws IOException {
        String[] account = accounts.get(user);
        if (account == null || !account[0].equals(password)) {
            return reply(op, false, "用户名或密码错误");
        }
        return reply(op, true, "nickname=" + account[1]);
    }

    private static byte[] register(short op, String user, String password, String phone) throws IOException {
        if (user.length() == 0 || password.length() == 0) {
            return reply(op, false, "请填写用户名和密码");
        }
        if (accounts.containsKey(user)) {
            return reply(op, false, "该用户名已被注册");
        }
        // A new account has no nickname of its own ("0" means none).
        accounts.put(user, new String[]{password, "0", phone});
        return reply(op, true, "注册成功，请登录");
    }

    private static byte[] upload(short op, String user, String password, int score) throws IOException {
        String[] account = accounts.get(user);
        if (account == null || !account[0].equals(password)) {
            return reply(op, false, "用户名或密码错误");
        }
        Integer best = bestScores.get(user);
        if (best == null) {
            scoreOrder.add(user);
        }
        if (best == null || score > best.intValue()) {
            bestScores.put(user, Integer.valueOf(score));
        }
        return reply(op, true, "上传成功");
    }

    private static byte[] rankList(short op, String user, int rows) throws IOException {
        List<String> ranked = ranking();
        StringBuilder text = new StringBuilder("rank:\n");
        for (int i = 0; i < ranked.size() && i < rows; i++) {
            String name = ranked.get(i);
            text.append(i + 1).append('\t').append(name).append('\t').append(accounts.get(name)[1])
                    .append('\t').append(bestScores.get(name)).append('\n');
        }
        text.append("rankEnd\n");
        int yourRank = ranked.indexOf(user) + 1;
        text.append("yourRank=").append(yourRank).append('\n');
        text.append("yourScore=").append(yourRank > 0 ? bestScores.get(user).intValue() : 0).append('\n');
        return reply(op, true, text.toString());
    }

    private static byte[] bestScore(short op, String user, String password) throws IOException {
        String[] account = accounts.get(user);
        if (account == null || !account[0].equals(password)) {
            return reply(op, false, "用户名或密码错误");
        }
        Integer best = bestScores.get(user);
        if (best == null) {
            return reply(op, false, "没有该积分记录");
        }
        return reply(op, true, String.valueOf(best));
    }

    /** User names with a score, best first; equal scores keep the order they first arrived in. */
    private static List<String> ranking() {
        List<String> ranked = new ArrayList<String>(scoreOrder);
        Collections.sort(ranked, new Comparator<String>() {
            public int compare(String a, String b) {
                return bestScores.get(b).compareTo(bestScores.get(a));
            }
        });
        return ranked;
    }

    private static byte[] reply(short op, boolean ok, String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        out.writeShort(op);
        out.writeByte(ok ? 1 : 0);
        out.writeUTF(text);
        return bos.toByteArray();
    }
}
