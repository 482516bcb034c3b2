package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker's account login (GET /ap2005/ca_login.php on order2.broker.example),
 * holding the accounts of stubs/data/accounts.txt. The reply is Big5 text
 * "M000#item#item$key=value#key=value"; a wrong account or password gets an error status and text.
 * The query's parameter names are blank in the app, so values are taken by position
 * (password, account, Client, version, ...).
 */
final class LoginStub {
    static final class Account {
        String id, password, idno, name, items;
        boolean agreed;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Token issued at the last login of each account. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    LoginStub(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account();
            a.id = f[0];
            a.password = f[1];
            a.idno = f[2];
            a.name = f[3];
            a.agreed = f[4].equals("Y");
            a.items = f[5];
            accounts.put(a.id, a);
        }
    }

    Account first() {
        return accounts.values().iterator().next();
    }

    Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    Account byIdno(String idno) {
        for (Account a : accounts.values()) if (a.idno.equals(idno)) return a;
        return null;
    }

    /** True when pw is the account's password, plain or as its lower-case MD5 hex. */
    boolean check(String id, String pw) {
        Account a = account(id);
        return a != null && pw != null && (pw.equals(a.password) || pw.equalsIgnoreCase(md5(a.password)));
    }

    /** The account of a key-less "<id><md5(pw)>" field, or null. */
    Account fromJoined(String joined) {
        for (Account a : accounts.values()) {
            if (joined.equals(a.id + md5(a.password))) return a;
        }
        return null;
    }

    boolean validToken(String token) {
        return token != null && tokens.containsValue(token);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange ex, String quoteHost) throws IOException {
        List<String[]> q = Http.pairs(ex.getRequestURI().getRawQuery(), true);
        String pw = q.size() > 0 ? q.get(0)[1] : "";
        String id = q.size() > 1 ? q.get(1)[1] : "";
        Charset big5 = Charset.forName("Big5");
        Account a = account(id);
        String reply;
        if (a == null) {
            reply = "M102 查無此帳號";
        } else if (!a.password.equals(pw)) {
            reply = "M101 密碼錯誤";
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(a.id, token);
            StringBuilder sb = new StringBuilder("M000");
            String nameHex = String.format("%x", new BigInteger(1, a.name.getBytes(big5)));
            for (String item : a.items.split(";")) {
                String[] f = item.split(",");
                // type,prefix,?,id,value,<name as Big5 hex>,Y/N,Y/N,Y/N
                sb.append('#').append(f[0]).append(',').append(f[1]).append(',').append(f[2]).append(',')
                        .append(f[3]).append(',').append(f[4]).append(',').append(nameHex).append(',')
                        .append(f[5]).append(',').append(f[6]).append(',').append(f[7]);
            }
            sb.append("$sol_check=https://").append(quoteHost).append("/SubManagerPreCheck/")
                    .append("#sol_gw=https://").append(quoteHost)
                    .append("#CA_STATUS=1,{https://").append(ex.getRequestHeaders().getFirst("Host")).append("/ap2005/}")
                    .append("#Token=").append(token)
                    .append("#IDNO=").append(a.idno);
            reply = sb.toString();
        }
        Http.reply(ex, 200, "text/plain", reply, big5);
    }
}
