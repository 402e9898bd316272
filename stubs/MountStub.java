// Stand-in for the mount's control unit: a plain program that answers the serial commands of
// ../shared/mount-commands.md from its own state, over the pty that stubs/mount.sh links as
// /dev/ttyUSB0. It is not the unit's firmware.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class MountStub {
    static final Map<String, String> state = new HashMap<>();
    static final BlockingQueue<Integer> input = new LinkedBlockingQueue<>();
    static OutputStream out;
    static byte[] nvm;
    static int nvmMask;
    static boolean loadMode, scanned, notReady;
    static int joinCalls;
    static String saveDir = System.getProperty("java.io.tmpdir");
    static final String[][] networks = {{"HomeNet", "6", "letmein1"}, {"Observatory", "6", "dark&sky#42"}, {"Cafe", "0", ""}};

    public static void main(String[] args) throws Exception {
        String[] ip = localAddress();
        set("V", "CU1-P02-15"); set("GR", "00:00:00.0"); set("GD", "+90*00:00"); set("G\u0005", "388");
        set("G\u000e", "4711"); set("Gp", "123"); set("G_S", "120"); set("$RA", "60"); set("$DA", "10");
        set("ICp", ip[0]); set("ICD", "1"); set("ICM", "00:11:22:33:44:55"); set("ICH", "mount-eth");
        set("ICP", ip[0]); set("ICN", ip[1]); set("ICG", gateway(ip[0], ip[1])); set("ICn", ip[1]); set("ICI", "1");
        set("IWO", "1"); set("IWH", "mount-wifi"); set("IWM", "00:11:22:33:44:66"); set("IWC", "US");
        set("IWI", "1"); set("IWR", "1"); set("IWV", "VNET-1.2");
        set("IAS", "Mount-Hotspot"); set("IAK", "hotspot99"); set("IAE", "6"); set("IAC", "6"); set("IAp", ip[0]);
        set("ISS", "HomeNet"); set("ISE", "6"); set("ISp", ip[0]); set("ISn", ip[1]); set("ISD", "0");
        int size = 0x4000;
        String port = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--version": set("V", args[++i]); break;
                case "--nvm": size = args[++i].startsWith("8") ? 0x2000 : 0x4000; break;
                case "--mask": set("G\u0005", args[++i]); set("G_E", args[i]); break;
                case "--save": saveDir = args[++i]; break;
                case "--load-mode": loadMode = true; break;
                case "--away": set("GR", "05:30:00.0"); set("GD", "+45*00:00"); break;
                case "--not-ready": notReady = true; break;
                default: port = args[i];
            }
        }
        state.putIfAbsent("G_E", state.get("G\u0005"));
        nvm = new byte[size];
        nvmMask = size - 1;
        for (int i = 0; i < size; i++) nvm[i] = (byte) (i * 7 + i / 97);
        out = new FileOutputStream(port);
        InputStream in = new FileInputStream(port);
        Thread reader = new Thread(() -> {
            try { for (int b; (b = in.read()) >= 0; ) input.put(b); } catch (Exception e) { }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("mount stand-in on " + port + ", version " + state.get("V"));
        StringBuilder cmd = new StringBuilder();
        while (true) {
            if (loadMode) { receiveBatch(); continue; }
            int b = input.take();
            if (b != '#') { cmd.append((char) b); continue; }
            String c = cmd.toString();
            cmd.setLength(0);
            int colon = c.indexOf(':'), dollar = c.indexOf('$');
            int start = colon < 0 ? dollar : dollar < 0 ? colon : Math.min(colon, dollar);
            if (start >= 0) answer(c.substring(start));
        }
    }

    static void set(String key, String value) { state.put(key, value); }

    static void write(String s) throws IOException { out.write(s.getBytes("ISO-8859-1")); out.flush(); }

    static void answer(String c) throws Exception {
        System.out.println("got " + c + "#");
        String body = c.startsWith(":") ? c.substring(1) : c;
        if (body.equals("Q") || body.equals("RT9") || body.equals("U") || body.equals("PO") || body.equals("KR")) return;
        if (body.equals("ds")) { loadMode = true; return; }
        if (body.startsWith("SB") || body.startsWith("SL") || body.startsWith("SC")) { write("1"); return; }
        if (body.equals("IWS")) { scanned = true; write("1"); return; }
        if (body.equals("IWs")) { write(scanned ? scanJson() : "{\"scan\":0}"); return; }
        if (body.startsWith("IWJ?")) { join(body.substring(4)); return; }
        if (body.startsWith("Gmw")) {
            String[] p = body.substring(3).split(",");
            int adr = Integer.parseInt(p[0]);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Integer.parseInt(p[1]); i++)
                s.append(i > 0 ? "," : "").append((nvm[(adr + 2 * i) & nvmMask] & 0xff) + 256 * (nvm[(adr + 2 * i + 1) & nvmMask] & 0xff));
            write(s + "#");
            return;
        }
        if (body.startsWith("Smw")) {
            String[] p = body.substring(3).split("=");
            int adr = Integer.parseInt(p[0]), word = Integer.parseInt(p[1]);
            nvm[adr & nvmMask] = (byte) word;
            nvm[(adr + 1) & nvmMask] = (byte) (word >> 8);
            write("1");
            return;
        }
        if (body.startsWith("Gm")) { write(nvm[Integer.parseInt(body.substring(2)) & nvmMask] + "#"); return; }
        if (body.startsWith("Sm")) {
            String[] p = body.substring(2).split("=");
            nvm[Integer.parseInt(p[0]) & nvmMask] = (byte) Integer.parseInt(p[1]);
            write("1");
            return;
        }
        String key = c.startsWith("$") ? c.substring(0, Math.min(3, c.length())) : null;
        for (int n = 3; key == null && n > 0; n--)
            if (body.length() >= n && state.containsKey(body.substring(0, n))) key = body.substring(0, n);
        if (key == null) { write("0"); return; }
        String value = c.startsWith("$") ? c.substring(key.length()) : body.substring(key.length());
        if (value.isEmpty()) write(state.get(key) + "#");
        else { set(key, value); write("1"); }
    }

    static String scanJson() {
        StringBuilder s = new StringBuilder("{\"scan\":1,\"nets\":[");
        boolean joined = state.get("IWO").equals("2");
        for (String[] n : networks)
            s.append(String.format("{\"net\":\"%s\",\"sec\":\"%s\",\"stat\":\"%s\"},", n[0], n[1], joined && n[0].equals(state.get("ISS")) ? "1" : "0"));
        s.append(String.format("{\"net\":\"%s\",\"sec\":\"%s\",\"stat\":\"0\"}]}", state.get("IAS"), state.get("IAE")));
        return s.toString();
    }

    static void join(String query) throws IOException {
        if (joinCalls++ % 2 == 0) { write("Joining..."); return; }
        Map<String, String> q = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        for (String[] n : networks) {
            if (n[0].equals(q.get("SSID")) && (n[1].equals("0") || n[2].equals(q.get("PASS")))) {
                set("IWO", "2"); set("ISS", n[0]); set("ISE", n[1]); set("IWR", notReady ? "0" : "1");
                write("Joined " + n[0] + "#");
                return;
            }
        }
        write("Join Failed: wrong SSID or password#");
    }

    // Load mode: a YModem batch receiver. It writes 'C' once a second and for each byte that
    // starts no block, until a batch arrives.
    static void receiveBatch() throws Exception {
        ByteArrayOutputStream file = null;
        String name = null;
        int size = 0, expected = 0;
        StringBuilder ignored = new StringBuilder();
        while (true) {
            Integer b = input.poll(1, TimeUnit.SECONDS);
            if (b == null || (b != 1 && b != 2 && b != 4)) {
                if (b != null) ignored.append((char) (int) b);
                if (b != null && b == '#') { System.out.println("got (load mode) " + ignored); ignored.setLength(0); }
                write("C");
                continue;
            }
            if (b == 4) {
                write("\u0006");
                if (file != null) saveFile(name, Arrays.copyOf(file.toByteArray(), size));
                file = null;
                write("C");
                continue;
            }
            byte[] block = new byte[(b == 2 ? 1024 : 128) + 4];
            boolean complete = true;
            for (int i = 0; i < block.length && complete; i++) {
                Integer x = input.poll(1, TimeUnit.SECONDS);
                if (x == null) complete = false; else block[i] = (byte) (int) x;
            }
            byte[] data = Arrays.copyOfRange(block, 2, block.length - 2);
            int crc = (block[block.length - 2] & 0xff) << 8 | (block[block.length - 1] & 0xff);
            if (!complete || (block[0] ^ block[1]) != -1 || crc != crc16(data)) { input.clear(); write("\u0015"); continue; }
            int number = block[0] & 0xff;
            if (file == null && number == 0) {
                if (data[0] == 0) {
                    write("\u0006");
                    loadMode = false;
                    write("\r\nDownload complete  \r\n");
                    return;
                }
                String[] header = new String(data, "ISO-8859-1").split("\0");
                name = header[0];
                size = Integer.parseInt(header[1].trim().split(" ")[0]);
                String ext = name.substring(name.lastIndexOf('.') + 1);
                if (ext.matches("pt[123]") && !name.startsWith(state.get("V").split("-")[0])) {
                    write("\u0018\u0018");
                    loadMode = false;
                    write("\r\nFile for different HW  \r\n");
                    return;
                }
                file = new ByteArrayOutputStream();
                expected = 1;
                write("\u0006C");
            } else if (file != null && number == (expected & 0xff)) {
                file.write(data);
                expected++;
                write("\u0006");
            } else write(file != null && number == ((expected - 1) & 0xff) ? "\u0006" : "\u0015");
        }
    }

    static void saveFile(String name, byte[] data) throws IOException {
        Files.createDirectories(Paths.get(saveDir));
        Files.write(Paths.get(saveDir, name), data);
        if (name.endsWith(".pt2")) set("V", name.substring(0, name.length() - 4));
        System.out.println("received " + name + ", " + data.length + " bytes");
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte d : data) {
            crc ^= (d & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    static String[] localAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InterfaceAddress a : ni.getInterfaceAddresses())
                if (a.getAddress() instanceof Inet4Address && !a.getAddress().isLoopbackAddress()) {
                    int m = a.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - a.getNetworkPrefixLength());
                    return new String[] {a.getAddress().getHostAddress(), dotted(m)};
                }
        return new String[] {"127.0.0.1", "255.0.0.0"};
    }

    static String dotted(int v) { return (v >>> 24) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255); }

    static String gateway(String ip, String mask) {
        String[] a = ip.split("\\."), m = mask.split("\\.");
        int v = 0;
        for (int i = 0; i < 4; i++) v = v << 8 | (Integer.parseInt(a[i]) & Integer.parseInt(m[i]));
        return dotted(v + 1);
    }
}
