// Stand-in for the laser engraver (GRBL-style controller on an ESP32): text protocol on TCP port 23, SD card over HTTP port 80.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: java stubs/device/src/standin/LaserDevice.java [address] [sdDir]  (defaults 127.0.0.1, ./sd)
 * In tests: LaserDevice d = LaserDevice.start("127.0.0.1", sdDir); ... d.stop();
 * Jogs move at their real feed rate; a file run walks its moves in about RUN_SECONDS (at 100% feed).
 * When the file is read out, "print finish" is said and the run stays in Run at SD:100.00 for
 * DRAIN_TICKS (its last buffered blocks), then the state is Idle.
 */
public class LaserDevice {
    static final double RUN_SECONDS = 3;
    static final int TICK_MS = 50;
    static final int DRAIN_TICKS = 30;
    static final long CARD_BYTES = 4L << 30;
    static final Pattern WORD = Pattern.compile("([A-Z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");

    /** Parser state: machine position, G92 offset (work = machine - offset), modes, F and S. */
    static class Modal {
        double x, y, offX, offY, f = 1000, s;
        boolean abs = true;
        int moves; // lines with X or Y (not G92) applied so far

        Modal copy() {
            Modal m = new Modal();
            m.x = x; m.y = y; m.offX = offX; m.offY = offY; m.f = f; m.s = s; m.abs = abs;
            return m;
        }
    }

    private final File sdDir;
    private final ServerSocket telnet;
    private final HttpServer http;
    private final ScheduledExecutorService ticker;
    private final Thread acceptor;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    // Machine state, guarded by this.
    private final Modal dev = new Modal();
    private String state = "Idle";
    private int feedOv = 100, spindleOv = 100;
    private double moveFeed;                                 // feed of the current move, 0 when still
    private final Deque<double[]> jogs = new ArrayDeque<>(); // {x, y, feed}, machine coordinates
    private List<double[]> run;                              // {x, y, feed, s} of the running file
    private String runName;
    private int runIndex;
    private int runDrain; // ticks left in Run after "print finish"; -1 before it
    private double runLength, runDone, runSpeed, runEndS;

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        File sd = new File(args.length > 1 ? args[1] : "sd");
        sd.mkdirs();
        start(address, sd);
        System.out.println("Laser stand-in on " + address + " (telnet 23, http 80), SD folder " + sd.getAbsolutePath());
        Thread.currentThread().join();
    }

    public static LaserDevice start(String address, File sdDir) throws IOException {
        return new LaserDevice(address, sdDir);
    }

    private LaserDevice(String address, File sdDir) throws IOException {
        this.sdDir = sdDir;
        InetAddress addr = InetAddress.getByName(address);
        telnet = new ServerSocket();
        telnet.setReuseAddress(true);
        telnet.bind(new InetSocketAddress(addr, 23));
        http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
        http.createContext("/", this::http);
        http.start();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "laser-ticker"));
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        acceptor = daemon(this::accept, "laser-telnet");
        acceptor.start();
    }

    public void stop() {
        ticker.shutdownNow();
        http.stop(0);
        try {
            telnet.close();
            acceptor.join(); // the port is only free once the blocked accept has returned
        } catch (IOException | InterruptedException ignored) {
        }
        for (Client c : clients) c.close();
    }

    // Read-only views for tests.
    public synchronized double getX() { return dev.x; }
    public synchronized double getY() { return dev.y; }
    public synchronized String getState() { return state; }
    public synchronized int getFeedOverride() { return feedOv; }
    public synchronized int getSpindleOverride() { return spindleOv; }
    public synchronized double getSpindle() { return dev.s; }
    public File getSdDir() { return sdDir; }
    public List<String> getReceivedLines() { synchronized (received) { return new ArrayList<>(received); } }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- telnet (port 23)

    private void accept() {
        while (!telnet.isClosed()) {
            try {
                Client c = new Client(telnet.accept());
                clients.add(c);
                daemon(c::read, "laser-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Client {
        final Socket socket;
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int cont;          // UTF-8 continuation bytes still expected
        boolean c2;        // the sequence began with 0xC2: its second byte is a realtime command

        Client(Socket socket) { this.socket = socket; }

        void read() {
            try (InputStream in = socket.getInputStream()) {
                int b;
                while ((b = in.read()) >= 0) take(b);
            } catch (IOException ignored) {
            }
            close();
        }

        void take(int b) {
            if (cont > 0 && (b & 0xC0) == 0x80) {
                cont--;
                if (c2) realtime(this, b); else line.write(b);
                return;
            }
            cont = 0;
            if (b >= 0xC0) {
                c2 = b == 0xC2;
                cont = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
                if (!c2) line.write(b);
            } else if (b >= 0x80 || b == '?' || b == '!' || b == '~' || b == 0x18) {
                realtime(this, b);
            } else if (b == '\n') {
                String l = line.toString(StandardCharsets.UTF_8).trim();
                line.reset();
                received.add(l);
                send(command(l));
            } else if (b != '\r') {
                line.write(b);
            }
        }

        synchronized void send(String text) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized void realtime(Client c, int b) {
        switch (b) {
            case '?': c.send(status() + "\r\n"); break;
            case '!':
                // The state is reported as plain Hold here, where GRBL 1.1 reports Hold:0 or
                // Hold:1.
                if (state.equals("Run")) state = "Hold";
                else if (state.equals("Jog")) { jogs.clear(); state = "Idle"; moveFeed = 0; }
                break;
            case '~': if (state.equals("Hold")) state = "Run"; break;
            case 0x18: // soft reset: also drops the unfinished line
                c.line.reset();
                run = null; jogs.clear(); state = "Idle"; moveFeed = 0; dev.s = 0; feedOv = 100; spindleOv = 100;
                break;
            case 0x90: feedOv = 100; break;
            case 0x91: feedOv = clamp(feedOv + 10); break;
            case 0x92: feedOv = clamp(feedOv - 10); break;
            case 0x93: feedOv = clamp(feedOv + 1); break;
            case 0x94: feedOv = clamp(feedOv - 1); break;
            case 0x99: spindleOv = 100; break;
            case 0x9A: spindleOv = clamp(spindleOv + 10); break;
            case 0x9B: spindleOv = clamp(spindleOv - 10); break;
            case 0x9C: spindleOv = clamp(spindleOv + 1); break;
            case 0x9D: spindleOv = clamp(spindleOv - 1); break;
            // Rapid override bytes 0x95 to 0x97 and jog cancel 0x85 reach this branch and do
            // nothing in this stub, while GRBL 1.1 acts on them.
            default: break; // unknown realtime byte: ignored
        }
    }

    private static int clamp(int percent) {
        return Math.max(10, Math.min(200, percent));
    }

    private String status() {
        // Z in MPos is always 0.000 and the rapid override always 100 in this stub; no WCO or WPos
        // field is ever sent, even though G92 offsets are tracked, unlike GRBL, which reports Z
        // and includes WCO in some reports.
        String s = String.format(Locale.ROOT, "<%s|MPos:%.3f,%.3f,0.000|FS:%d,%d|Ov:%d,100,%d",
                state, dev.x, dev.y, Math.round(moveFeed), Math.round(dev.s), feedOv, spindleOv);
        if (run != null) {
            s += String.format(Locale.ROOT, "|SD:%.2f,%s", progress(), runName);
        }
        return s + ">";
    }

    private double progress() {
        if (runDrain >= 0) return 100;
        if (runLength > 0) return Math.min(100, runDone * 100 / runLength);
        return run.isEmpty() ? 100 : runIndex * 100.0 / run.size();
    }

    /** One command line; returns the reply text. */
    private synchronized String command(String l) {
        String upper = l.toUpperCase(Locale.ROOT);
        if (upper.startsWith("[ESP")) {
            if (run != null) return "error:67\r\n"; // SD card busy with a job
            if (upper.startsWith("[ESP210]")) return listFiles();
            if (upper.startsWith("[ESP220]")) return runFile(l.substring(8).trim());
            if (upper.startsWith("[ESP801]")) return bounds(l.substring(8).trim());
            return "error:3\r\n";
        }
        if (upper.startsWith("$J=")) {
            if (run != null) return "error:8\r\n";
            double[] from = jogs.isEmpty() ? new double[]{dev.x, dev.y} : jogs.peekLast();
            Modal m = dev.copy();
            m.x = from[0];
            m.y = from[1];
            int err = gcode(upper.substring(3), m);
            if (err != 0) return "error:" + err + "\r\n";
            jogs.add(new double[]{m.x, m.y, m.f});
            state = "Jog";
            return "ok\r\n";
        }
        // Homing here only sets the position to 0,0 at once, with no motion, where GRBL runs a
        // homing cycle.
        if (upper.equals("$H")) {
            if (run != null) return "error:8\r\n";
            jogs.clear();
            dev.x = 0;
            dev.y = 0;
            return "ok\r\n";
        }
        // This stub has no alarm state, so unlock always just answers ok.
        if (upper.equals("$X")) return "ok\r\n";
        // Every other $ command, such as $$, $G or $I, gets error:3 here, although GRBL answers
        // them.
        if (upper.startsWith("$")) return "error:3\r\n";
        int err = gcode(upper, dev);
        return err == 0 ? "ok\r\n" : "error:" + err + "\r\n";
    }

    /** Applies one G-code line to m; returns 0 or a GRBL error number. */
    static int gcode(String line, Modal m) {
        line = line.toUpperCase(Locale.ROOT).replaceAll("\\(.*?\\)|;.*", "");
        if (!WORD.matcher(line).replaceAll("").trim().isEmpty()) return 1;
        Double nx = null, ny = null;
        boolean g92 = false;
        Matcher w = WORD.matcher(line);
        while (w.find()) {
            double v = Double.parseDouble(w.group(2));
            switch (w.group(1).charAt(0)) {
                case 'G':
                    if (v == 90) m.abs = true;
                    else if (v == 91) m.abs = false;
                    else if (v == 92) g92 = true;
                    else if (v != 0 && v != 1) return 20;
                    break;
                case 'M':
                    if (v == 5) m.s = 0;
                    else if (v != 3 && v != 4) return 20;
                    break;
                case 'F': m.f = v; break;
                case 'S': m.s = v; break;
                case 'X': nx = v; break;
                case 'Y': ny = v; break;
                // Z words are parsed and dropped, so a Z move never changes the position here,
                // unlike on a GRBL machine.
                case 'Z': break;
                default: return 20;
            }
        }
        if (g92) {
            if (nx != null) m.offX = m.x - nx;
            if (ny != null) m.offY = m.y - ny;
        } else if (nx != null || ny != null) {
            m.moves++;
            if (nx != null) m.x = m.abs ? nx + m.offX : m.x + nx;
            if (ny != null) m.y = m.abs ? ny + m.offY : m.y + ny;
        }
        return 0;
    }

    // ---------------------------------------------------------------- SD card

    private File sdFile(String path) {
        return new File(sdDir, path.replaceFirst("^/+", ""));
    }

    private String listFiles() {
        File[] files = sdDir.listFiles();
        if (files == null) return "No SD Card\r\nerror:60\r\n";
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        long used = 0;
        for (File f : files) {
            if (!f.isFile()) continue;
            sb.append("[FILE:/").append(f.getName()).append("|SIZE:").append(f.length()).append("]\r\n");
            used += f.length();
        }
        sb.append("[SD Free:").append(size(CARD_BYTES - used)).append(" Used:").append(size(used))
                .append(" Total:").append(size(CARD_BYTES)).append("]\r\nok\r\n");
        return sb.toString();
    }

    private static String size(long bytes) {
        if (bytes >= 1L << 30) return String.format(Locale.ROOT, "%.2f GB", bytes / (double) (1L << 30));
        if (bytes >= 1L << 20) return String.format(Locale.ROOT, "%.2f MB", bytes / (double) (1L << 20));
        return String.format(Locale.ROOT, "%.2f KB", bytes / 1024.0);
    }

    /** The moves of a file as {x, y, feed, s}, walked from the modal state m (which ends at the file's end). */
    private static List<double[]> moves(File f, Modal m) throws IOException {
        List<double[]> moves = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int n = m.moves;
            gcode(line, m);
            if (m.moves != n) moves.add(new double[]{m.x, m.y, m.f, m.s});
        }
        return moves;
    }

    private String runFile(String path) {
        File f = sdFile(path);
        if (!f.isFile()) return "error:61\r\n";
        Modal m = dev.copy();
        m.abs = true;
        try {
            run = moves(f, m);
        } catch (IOException e) {
            return "error:61\r\n";
        }
        jogs.clear();
        runName = "/" + f.getName();
        runEndS = m.s;
        runIndex = 0;
        runDrain = -1;
        runDone = 0;
        runLength = 0;
        double px = dev.x, py = dev.y;
        for (double[] p : run) {
            runLength += Math.hypot(p[0] - px, p[1] - py);
            px = p[0];
            py = p[1];
        }
        runSpeed = runLength / RUN_SECONDS;
        state = "Run";
        return "ok\r\n";
    }

    private String bounds(String path) {
        File f = sdFile(path);
        if (!f.isFile()) return "error:61\r\n";
        List<double[]> moves;
        try {
            moves = moves(f, new Modal());
        } catch (IOException e) {
            return "error:61\r\n";
        }
        double minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int i = 0; i < moves.size(); i++) {
            double[] p = moves.get(i);
            minX = i == 0 ? p[0] : Math.min(minX, p[0]);
            minY = i == 0 ? p[1] : Math.min(minY, p[1]);
            maxX = i == 0 ? p[0] : Math.max(maxX, p[0]);
            maxY = i == 0 ? p[1] : Math.max(maxY, p[1]);
        }
        return String.format(Locale.ROOT, "Bounds:(%.3f,%.3f,%.3f,%.3f)\r\n", minX, minY, maxX, maxY);
    }

    // ---------------------------------------------------------------- motion

    private synchronized void tick() {
        double dt = TICK_MS / 1000.0;
        if (run != null) {
            if (state.equals("Hold")) {
                moveFeed = 0;
                return;
            }
            double budget = runSpeed * feedOv / 100 * dt;
            while (runIndex < run.size()) {
                double[] p = run.get(runIndex);
                dev.s = p[3];
                moveFeed = p[2] * feedOv / 100;
                double d = Math.hypot(p[0] - dev.x, p[1] - dev.y);
                if (d > budget) {
                    dev.x += (p[0] - dev.x) * budget / d;
                    dev.y += (p[1] - dev.y) * budget / d;
                    runDone += budget;
                    return;
                }
                dev.x = p[0];
                dev.y = p[1];
                budget -= d;
                runDone += d;
                runIndex++;
            }
            if (runDrain < 0) {
                runDrain = DRAIN_TICKS;
                for (Client c : clients) c.send("[MSG:print finish]\r\n");
            }
            if (runDrain-- > 0) return;
            run = null;
            state = "Idle";
            moveFeed = 0;
            dev.s = runEndS;
        } else if (!jogs.isEmpty()) {
            state = "Jog";
            double[] p = jogs.peekFirst();
            moveFeed = p[2];
            double step = p[2] / 60 * dt;
            double d = Math.hypot(p[0] - dev.x, p[1] - dev.y);
            if (d > step) {
                dev.x += (p[0] - dev.x) * step / d;
                dev.y += (p[1] - dev.y) * step / d;
            } else {
                dev.x = p[0];
                dev.y = p[1];
                jogs.pollFirst();
            }
        } else if (state.equals("Jog")) {
            state = "Idle";
            moveFeed = 0;
        }
    }

    // ---------------------------------------------------------------- HTTP (port 80)

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        int code = 200;
        if (ex.getRequestMethod().equals("POST") && path.equals("/upload")) {
            reply = upload(ex);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/SD/") && sdFile(path.substring(4)).isFile()) {
            reply = Files.readAllBytes(sdFile(path.substring(4)).toPath());
        } else {
            code = 404;
            reply = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** multipart/form-data: field "path" is the folder, each file part (e.g. "myfile[]") is stored there. */
    private byte[] upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return json("error");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps bytes 1:1, so file contents survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String folder = "/";
        List<String[]> files = new ArrayList<>(); // {file name, content}
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fileName.find()) {
                files.add(new String[]{new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), content});
            } else if (name.find() && name.group(1).equals("path")) {
                folder = content.trim();
            }
        }
        if (files.isEmpty()) return json("error");
        File dir = sdFile(folder);
        dir.mkdirs();
        for (String[] f : files) {
            Files.write(new File(dir, new File(f[0]).getName()).toPath(), f[1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return json("ok");
    }

    private static byte[] json(String status) {
        return ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
