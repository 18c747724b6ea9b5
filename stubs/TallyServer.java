/*
 * Stand-in for the accounting host's (Tally's) XML-over-HTTP server, for development and tests only.
 * Run: java stubs/TallyServer.java [port] [seed]   (JDK classes only; port 9000, seed stubs/tally-seed.xml)
 * Listens on 127.0.0.1. Keeps companies and their objects in memory, each object a DOM element kept as sent;
 * the seed's objects are loaded through the same import as requests. Names match case-insensitively.
 * Company = <SVCURRENTCOMPANY> (empty -> the first company). Requests understood:
 *  - GET / (or an empty POST): <RESPONSE>Server is Running</RESPONSE>
 *  - Import Data: LEDGER GROUP STOCKITEM STOCKGROUP UNIT GODOWN VOUCHERTYPE VOUCHER in TALLYMESSAGE,
 *    ACTION Create/Alter/Delete/Cancel (vouchers found by VCHTYPE, DATE, TAGNAME/TAGVALUE) -> RESPONSE counters;
 *    refusals (LINEERROR): name/alias exists, voucher number used in its type, unknown ledger, totals not 0;
 *    a created voucher's VOUCHERTYPENAME/VCHTYPE take the voucher type's own spelling.
 *  - Export Collection: TDL COLLECTION <TYPE> (Company, Group, Ledger, StockItem, Unit, Godown, VoucherType,
 *    Voucher, ...), FILTER formulae `$Field OP value` (ANDed), SVFROMDATE/SVTODATE for vouchers.
 *  - Export Data with SQLREQUEST: select $A, $B from Type [where $F = 'v' and|or ...] -> RESULTDATA/ROW/COL
 *    (also `$F like '%v%'`, % = any text).
 *  - Export Data ID "Day Book" (SVEXPORTFORMAT ASCII): lines d-MMM-yy,"Party","Abbr",debit,credit, + "(No. :n)",
 *    (Abbr = the voucher type's ABBR, else its name).
 *  - Export Data ID containing "Licen": LICENSEINFO with the fields of tally.dto.LicenseInfo in upper case
 *    (dates yyyyMMdd, flags Yes/No); DATAPATH = <tmp>/tally-stub-data, one folder per COMPANYNUMBER.
 * Fields: $X = the top-level element X (else attribute X; $Name = NAME attribute). Computed fields:
 *  $_Alias (2nd NAME of LANGUAGENAME.LIST/NAME.LIST), $_Address1..5 (top-level ADDRESS.LIST first), $_PrimaryGroup (group under Primary via PARENT),
 *  $_HSN (HSNCODE, nested too), $_IGST (RATEDETAILS.LIST rate with head IGST/Integrated Tax),
 *  $_GSTIN (PARTYGSTIN else nested GSTIN), $_State (STATENAME, LEDSTATENAME, else nested STATE).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TallyServer {
    static class Company { Element el; List<Element> objs = new ArrayList<>(); int masterId, alterId; }

    static final List<Company> companies = new ArrayList<>();
    static final Map<String, String> LABELS = Map.of("LEDGER", "Ledger", "GROUP", "Group", "STOCKITEM", "Stock Item",
            "STOCKGROUP", "Stock Group", "UNIT", "Unit", "GODOWN", "Godown", "VOUCHERTYPE", "Voucher Type", "VOUCHER", "Voucher");
    static final Path DATA = Path.of(System.getProperty("java.io.tmpdir"), "tally-stub-data");
    static final Pattern CMP = Pattern.compile("\\s*\\$(\\w+)\\s*(=|!=|<>|>=|<=|>|<|(?i:like))\\s*(.*?)\\s*");
    static final Pattern SQL = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final String OK_HEAD = "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA>";
    static final String OK_TAIL = "</DATA></BODY></ENVELOPE>";
    static Document store;
    // indexes of the import counters
    static final int CREATED = 0, ALTERED = 1, DELETED = 2, CANCELLED = 3, IGNORED = 4, ERRORS = 5, EXCEPTIONS = 6, LASTVCH = 7;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        store = parse(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/tally-seed.xml")));
        for (Element c : kids(store.getDocumentElement(), "COMPANY")) {
            Company co = new Company();
            co.el = c;
            companies.add(co);
            List<Element> objs = new ArrayList<>();
            for (Element m : kids(c, "TALLYMESSAGE")) { objs.addAll(kids(m, null)); c.removeChild(m); }
            String r = importAll(co, objs);
            if (r.contains("<LINEERROR>")) System.out.println("Seed " + c.getAttribute("NAME") + ": " + r);
        }
        writeDataFolders();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TallyServer::handle);
        server.start();
        System.out.println("TallyServer on 127.0.0.1:" + port + ", companies: " + companies.size());
    }

    static void handle(HttpExchange x) {
        String out;
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            Charset cs = in.length > 1 && (in[0] == (byte) 0xFF || in[0] == (byte) 0xFE) ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
            String body = new String(in, cs);
            out = body.isBlank() ? "<RESPONSE>Server is Running</RESPONSE>" : answer(body);
        } catch (Throwable e) {
            out = error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        try {
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String error(String msg) {
        return "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>0</STATUS></HEADER><BODY><DATA><LINEERROR>" + esc(msg)
                + "</LINEERROR></DATA></BODY></ENVELOPE>";
    }

    static String answer(String body) throws Exception {
        Element env;
        try {
            env = parse(body.replace("&#4;", "")).getDocumentElement();
        } catch (Exception e) {
            return error("Could not read the request: " + e.getMessage());
        }
        String cn = text(find(env, "SVCURRENTCOMPANY"));
        if (text(find(env, "TALLYREQUEST")).toLowerCase().contains("import")) {
            List<Element> objs = new ArrayList<>();
            for (Element m : all(env, "TALLYMESSAGE")) objs.addAll(kids(m, null));
            return importAll(company(cn), objs);
        }
        if (find(env, "SQLREQUEST") != null) return rows(cn, text(find(env, "SQLREQUEST")));
        Element head = find(env, "HEADER");
        String id = text(child(head, "ID"));
        if (text(child(head, "TYPE")).equalsIgnoreCase("Collection")) return collection(cn, env);
        if (id.toLowerCase().contains("licen")) return licence();
        if (id.equalsIgnoreCase("Day Book") || text(find(env, "SVEXPORTFORMAT")).toUpperCase().contains("ASCII"))
            return dayBook(company(cn), env);
        return error("Unknown Request, cannot be processed");
    }

    static Company company(String name) {
        if (companies.isEmpty()) throw new IllegalStateException("No company is loaded");
        if (name.isBlank()) return companies.get(0);
        for (Company c : companies) if (c.el.getAttribute("NAME").equalsIgnoreCase(name.trim())) return c;
        throw new IllegalArgumentException("Could not find Company '" + name + "'");
    }

    // ---------------------------------------------------------------- import

    static String importAll(Company co, List<Element> objs) {
        int[] n = new int[8];
        StringBuilder errs = new StringBuilder();
        for (Element sent : objs) {
            String msg;
            try {
                msg = apply(co, (Element) store.importNode(sent, true), n);
            } catch (Exception e) {
                n[EXCEPTIONS]++;
                msg = "Exception: " + e;
            }
            if (msg != null) errs.append("<LINEERROR>").append(esc(msg)).append("</LINEERROR>");
        }
        return "<RESPONSE><CREATED>" + n[CREATED] + "</CREATED><ALTERED>" + n[ALTERED] + "</ALTERED><DELETED>" + n[DELETED]
                + "</DELETED><LASTVCHID>" + n[LASTVCH] + "</LASTVCHID><LASTMID>0</LASTMID><COMBINED>0</COMBINED><IGNORED>"
                + n[IGNORED] + "</IGNORED><ERRORS>" + n[ERRORS] + "</ERRORS><CANCELLED>" + n[CANCELLED] + "</CANCELLED><EXCEPTIONS>"
                + n[EXCEPTIONS] + "</EXCEPTIONS>" + errs + "</RESPONSE>";
    }

    /** Applies one object; returns the LINEERROR text or null. */
    static String apply(Company co, Element o, int[] n) {
        String tag = o.getTagName().toUpperCase(), act = o.getAttribute("ACTION").toLowerCase();
        if (!LABELS.containsKey(tag)) { n[IGNORED]++; return null; }
        boolean vch = tag.equals("VOUCHER");
        String err = vch ? applyVoucher(co, o, act, n) : applyMaster(co, tag, o, act, n);
        if (err != null) n[ERRORS]++;
        return err;
    }

    static String applyMaster(Company co, String tag, Element o, String act, int[] n) {
        String name = o.getAttribute("NAME"), label = LABELS.get(tag);
        if (act.isEmpty() || act.equals("create")) {
            List<String> names = names(o);
            if (names.isEmpty()) return label + " has no name!";
            // Creation checks only the object's own names, not that its PARENT group exists, so a
            // ledger under an unknown group is stored here, whereas Tally refuses such a master.
            for (String nm : names) if (findMaster(co, tag, nm) != null) return label + " '" + nm + "' already exists!";
            if (name.isEmpty()) o.setAttribute("NAME", names.get(0));
            if (child(o, "LANGUAGENAME.LIST") == null) {
                Element l = store.createElement("LANGUAGENAME.LIST"), nl = store.createElement("NAME.LIST"), nm = store.createElement("NAME");
                nl.setAttribute("TYPE", "String");
                nm.setTextContent(names.get(0));
                nl.appendChild(nm);
                l.appendChild(nl);
                o.insertBefore(l, o.getFirstChild());
            }
            stamp(co, o, true);
            co.objs.add(o);
            n[CREATED]++;
            return null;
        }
        Element old = findMaster(co, tag, name);
        if (old == null) return label + " '" + name + "' does not exist!";
        if (act.equals("alter")) {
            List<String> newNames = listNames(o);
            for (String nm : newNames) {
                Element other = findMaster(co, tag, nm);
                if (other != null && other != old) return label + " '" + nm + "' already exists!";
            }
            replaceChildren(old, o);
            if (!newNames.isEmpty()) old.setAttribute("NAME", newNames.get(0));
            stamp(co, old, false);
            n[ALTERED]++;
        } else if (act.equals("delete")) {
            co.objs.remove(old);
            co.alterId++;
            n[DELETED]++;
        } else {
            n[IGNORED]++;
        }
        return null;
    }

    static String applyVoucher(Company co, Element o, String act, int[] n) {
        String type = o.getAttribute("VCHTYPE");
        if (type.isEmpty()) type = text(child(o, "VOUCHERTYPENAME"));
        if (act.isEmpty() || act.equals("create")) {
            String num = text(child(o, "VOUCHERNUMBER"));
            Element vt = findMaster(co, "VOUCHERTYPE", type);
            // A voucher whose type matches no VOUCHERTYPE is still stored here, under the type
            // name as sent, whereas Tally refuses a voucher of an unknown type.
            if (vt != null) type = vt.getAttribute("NAME"); // stored under the type's own spelling
            set(o, "VOUCHERTYPENAME", type);
            o.setAttribute("VCHTYPE", type);
            if (child(o, "DATE") == null) set(o, "DATE", o.getAttribute("DATE"));
            if (child(o, "ISCANCELLED") == null) set(o, "ISCANCELLED", "No");
            for (Element e : kids(o, null)) // as the host's export: each ledger entry says whether it is the party's
                if (e.getTagName().toUpperCase().endsWith("LEDGERENTRIES.LIST") && child(e, "ISPARTYLEDGER") == null)
                    set(e, "ISPARTYLEDGER", text(child(e, "LEDGERNAME")).equalsIgnoreCase(text(child(o, "PARTYLEDGERNAME"))) ? "Yes" : "No");
            if (!num.isEmpty()) for (Element v : objects(co, "VOUCHER"))
                if (val(v, "VOUCHERTYPENAME", co).equalsIgnoreCase(type) && val(v, "VOUCHERNUMBER", co).equalsIgnoreCase(num))
                    return "Voucher Number '" + num + "' already exists!";
            List<Element> refs = all(o, "LEDGERNAME");
            if (child(o, "PARTYLEDGERNAME") != null) refs.add(0, child(o, "PARTYLEDGERNAME"));
            for (Element r : refs)
                if (!text(r).isEmpty() && findMaster(co, "LEDGER", text(r)) == null) return "Ledger '" + text(r) + "' does not exist!";
            double sum = 0;
            for (Element e : kids(o, null)) {
                String t = e.getTagName().toUpperCase();
                if (t.equals("ALLLEDGERENTRIES.LIST") || t.equals("LEDGERENTRIES.LIST")) sum += num(text(child(e, "AMOUNT")));
                if (t.equals("ALLINVENTORYENTRIES.LIST") || t.equals("INVENTORYENTRIES.LIST")) {
                    List<Element> acc = kids(e, "ACCOUNTINGALLOCATIONS.LIST");
                    if (acc.isEmpty()) sum += num(text(child(e, "AMOUNT")));
                    for (Element a : acc) sum += num(text(child(a, "AMOUNT")));
                }
            }
            if (Math.abs(sum) > 0.01) return "Voucher totals do not match!";
            stamp(co, o, true);
            co.objs.add(o);
            n[CREATED]++;
            n[LASTVCH] = Integer.parseInt(text(child(o, "MASTERID")));
            return null;
        }
        // Alter / Delete / Cancel: the voucher named by TAGNAME/TAGVALUE (else VOUCHERNUMBER), type and date
        String field = o.getAttribute("TAGNAME").replace(" ", ""), value = o.getAttribute("TAGVALUE");
        if (field.isEmpty()) { field = "VOUCHERNUMBER"; value = text(child(o, "VOUCHERNUMBER")); }
        String date = ymd(o.getAttribute("DATE").isEmpty() ? text(child(o, "DATE")) : o.getAttribute("DATE"));
        Element old = null;
        for (Element v : objects(co, "VOUCHER"))
            if (val(v, field, co).equalsIgnoreCase(value) && (type.isEmpty() || val(v, "VOUCHERTYPENAME", co).equalsIgnoreCase(type))
                    && (date.isEmpty() || ymd(val(v, "DATE", co)).equals(date))) old = v;
        if (old == null) return "Voucher '" + value + "' (" + type + ") does not exist!";
        if (act.equals("delete")) {
            co.objs.remove(old);
            co.alterId++;
            n[DELETED]++;
        } else if (act.equals("cancel")) {
            set(old, "ISCANCELLED", "Yes");
            stamp(co, old, false);
            n[CANCELLED]++;
        } else if (act.equals("alter")) {
            replaceChildren(old, o);
            stamp(co, old, false);
            n[ALTERED]++;
        } else {
            n[IGNORED]++;
        }
        return null;
    }

    /** Each child element of sent replaces the same-named children of old. */
    static void replaceChildren(Element old, Element sent) {
        for (Element c : kids(sent, null)) {
            List<Element> same = kids(old, c.getTagName());
            if (same.isEmpty()) old.appendChild(c);
            else old.replaceChild(c, same.get(0));
            for (Element d : same.subList(Math.min(1, same.size()), same.size())) old.removeChild(d);
        }
    }

    static void stamp(Company co, Element o, boolean isNew) {
        if (isNew) {
            o.removeAttribute("ACTION");
            co.masterId++;
            if (text(child(o, "GUID")).isEmpty()) set(o, "GUID", UUID.randomUUID() + String.format("-%08x", co.masterId));
            set(o, "MASTERID", String.valueOf(co.masterId));
        }
        set(o, "ALTERID", String.valueOf(++co.alterId));
    }

    static Element findMaster(Company co, String tag, String name) {
        if (co == null || name == null || name.isBlank()) return null;
        for (Element o : objects(co, tag))
            for (String nm : names(o)) if (nm.equalsIgnoreCase(name.trim())) return o;
        return null;
    }

    /** NAME attribute, the names of LANGUAGENAME.LIST/NAME.LIST, else a NAME child. */
    static List<String> names(Element o) {
        List<String> r = new ArrayList<>();
        if (!o.getAttribute("NAME").isEmpty()) r.add(o.getAttribute("NAME"));
        for (String s : listNames(o)) if (r.stream().noneMatch(s::equalsIgnoreCase)) r.add(s);
        if (r.isEmpty() && !text(child(o, "NAME")).isEmpty()) r.add(text(child(o, "NAME")));
        return r;
    }

    static List<String> listNames(Element o) {
        List<String> r = new ArrayList<>();
        for (Element nm : kids(child(child(o, "LANGUAGENAME.LIST"), "NAME.LIST"), "NAME")) if (!text(nm).isEmpty()) r.add(text(nm));
        return r;
    }

    // ---------------------------------------------------------------- export

    static List<Element> objects(Company co, String type) {
        List<Element> r = new ArrayList<>();
        if (type.equalsIgnoreCase("COMPANY")) for (Company c : companies) r.add(c.el);
        else for (Element o : co.objs) if (o.getTagName().equalsIgnoreCase(type)) r.add(o);
        return r;
    }

    static String collection(String cn, Element env) {
        Element col = find(env, "COLLECTION");
        if (col == null) return error("No COLLECTION in the request");
        String type = text(child(col, "TYPE")).replace(" ", "");
        Company co = type.equalsIgnoreCase("Company") ? null : company(cn);
        List<String> formulae = new ArrayList<>();
        for (Element f : kids(col, null)) {
            if (!f.getTagName().toUpperCase().startsWith("FILTER")) continue;
            for (String fn : text(f).split(","))
                for (Element s : all(env, "SYSTEM"))
                    if (s.getAttribute("NAME").equalsIgnoreCase(fn.trim())) formulae.add(text(s));
        }
        // Only a single $Field OP value comparison per formula is read. Anything else, such as the
        // TDL functions or nested conditions that Tally evaluates, is answered with an error.
        for (String f : formulae) if (!CMP.matcher(f).matches()) return error("Formula not understood: " + f);
        String from = ymd(text(find(env, "SVFROMDATE"))), to = ymd(text(find(env, "SVTODATE")));
        StringBuilder sb = new StringBuilder(OK_HEAD).append("<COLLECTION ISMSTDEPTYPE=\"Yes\">");
        for (Element o : objects(co, type)) {
            if (type.equalsIgnoreCase("Voucher")) {
                String d = ymd(val(o, "DATE", co));
                if (!from.isEmpty() && d.compareTo(from) < 0 || !to.isEmpty() && d.compareTo(to) > 0) continue;
            }
            if (formulae.stream().allMatch(f -> test(o, f, co))) ser(o, sb);
        }
        return sb.append("</COLLECTION>").append(OK_TAIL).toString();
    }

    static String rows(String cn, String sql) {
        Matcher m = SQL.matcher(sql);
        if (!m.matches()) return error("Could not read the SQL: " + sql);
        String type = m.group(2), where = m.group(3) == null ? "" : m.group(3);
        Company co = type.equalsIgnoreCase("Company") ? null : company(cn);
        // When any "or" appears, every condition is ORed. A where clause that mixes and with or is
        // therefore not grouped as SQL groups it, with and binding first.
        boolean or = Pattern.compile("\\s+or\\s+\\$", Pattern.CASE_INSENSITIVE).matcher(where).find();
        List<String> conds = where.isBlank() ? List.of() : Arrays.asList(where.split("(?i)\\s+(and|or)\\s+(?=\\$)"));
        for (String c : conds) if (!CMP.matcher(c).matches()) return error("Condition not understood: " + c);
        StringBuilder sb = new StringBuilder("<ENVELOPE><RESULTDATA>");
        for (Element o : objects(co, type)) {
            if (!conds.isEmpty() && (or ? conds.stream().noneMatch(c -> test(o, c, co)) : !conds.stream().allMatch(c -> test(o, c, co))))
                continue;
            sb.append("<ROW>");
            for (String c : m.group(1).split(",")) sb.append("<COL>").append(esc(val(o, c.trim().replaceFirst("^\\$", ""), co))).append("</COL>");
            sb.append("</ROW>");
        }
        return sb.append("</RESULTDATA></ENVELOPE>").toString();
    }

    /** One comparison `$Field OP value`: quoted value compares as text, else as numbers when both are numbers. */
    static boolean test(Element o, String expr, Company co) {
        Matcher m = CMP.matcher(expr);
        if (!m.matches()) return false;
        String a = val(o, m.group(1), co), b = m.group(3), op = m.group(2);
        boolean quoted = b.length() > 1 && (b.startsWith("\"") || b.startsWith("'"));
        if (quoted) b = b.substring(1, b.length() - 1);
        // Only % acts as a wildcard here; SQL's single-character wildcard _ is matched as a plain
        // character.
        if (op.equalsIgnoreCase("like")) return a.toLowerCase().matches(("\\Q" + b.toLowerCase() + "\\E").replace("%", "\\E.*\\Q"));
        int c;
        try {
            c = quoted ? a.compareToIgnoreCase(b) : Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            c = a.compareToIgnoreCase(b);
        }
        switch (op) {
            case "=": return c == 0;
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            default: return c != 0;
        }
    }

    /** A plain or computed ($_...) field of an object. */
    static String val(Element o, String f, Company co) {
        String k = f.toLowerCase();
        switch (k) {
            case "name": return o.hasAttribute("NAME") ? o.getAttribute("NAME") : text(child(o, "NAME"));
            case "_alias": { List<String> l = listNames(o); return l.size() > 1 ? l.get(1) : ""; }
            case "_primarygroup": return primaryGroup(o, co);
            case "_hsn": return first(text(child(o, "HSNCODE")), text(find(o, "HSNCODE")));
            case "_gstin": return first(text(child(o, "PARTYGSTIN")), text(find(o, "GSTIN")));
            case "_state": return first(text(child(o, "STATENAME")), text(child(o, "LEDSTATENAME")), text(find(o, "STATE")));
            case "_igst":
                for (Element r : all(o, "RATEDETAILS.LIST")) {
                    String h = text(child(r, "GSTRATEDUTYHEAD"));
                    if (h.equalsIgnoreCase("IGST") || h.equalsIgnoreCase("Integrated Tax")) return text(child(r, "GSTRATE"));
                }
                return "";
            default:
        }
        if (k.matches("_address[1-5]")) {
            Element al = child(o, "ADDRESS.LIST");
            List<Element> l = kids(al != null ? al : find(o, "ADDRESS.LIST"), "ADDRESS");
            int i = k.charAt(8) - '1';
            return i < l.size() ? text(l.get(i)) : "";
        }
        Element c = child(o, f);
        if (c != null) return text(c);
        for (int i = 0; i < o.getAttributes().getLength(); i++)
            if (o.getAttributes().item(i).getNodeName().equalsIgnoreCase(f)) return o.getAttributes().item(i).getNodeValue();
        return "";
    }

    /** The group directly under Primary, following PARENT from the object (a group starts at itself). */
    static String primaryGroup(Element o, Company co) {
        String tag = o.getTagName().toUpperCase(), gtag = tag.startsWith("STOCK") ? "STOCKGROUP" : "GROUP";
        String g = tag.equals(gtag) ? val(o, "NAME", co) : text(child(o, "PARENT"));
        for (int i = 0; i < 50; i++) {
            Element ge = findMaster(co, gtag, g);
            if (ge == null) return g;
            String p = text(child(ge, "PARENT"));
            if (p.isEmpty() || p.replaceAll("[^A-Za-z]", "").equalsIgnoreCase("Primary")) return val(ge, "NAME", co);
            g = p;
        }
        return g;
    }

    static String dayBook(Company co, Element env) {
        String from = ymd(text(find(env, "SVFROMDATE"))), to = ymd(text(find(env, "SVTODATE")));
        List<Element> vs = new ArrayList<>();
        for (Element v : objects(co, "VOUCHER")) {
            String d = ymd(val(v, "DATE", co));
            if ((from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0)) vs.add(v);
        }
        vs.sort(Comparator.comparing((Element v) -> ymd(val(v, "DATE", co))).thenComparingDouble(v -> num(val(v, "MASTERID", co))));
        List<String> lines = new ArrayList<>();
        for (Element v : vs) {
            String type = val(v, "VOUCHERTYPENAME", co), party = val(v, "PARTYLEDGERNAME", co), debit = "", credit = "";
            Element vt = findMaster(co, "VOUCHERTYPE", type);
            String abbr = vt == null ? "" : text(child(vt, "ABBR"));
            List<Element> entries = kids(v, "ALLLEDGERENTRIES.LIST");
            entries.addAll(kids(v, "LEDGERENTRIES.LIST"));
            Element entry = entries.isEmpty() ? null : entries.get(0);
            for (Element e : entries) if (text(child(e, "LEDGERNAME")).equalsIgnoreCase(party)) entry = e;
            if (party.isEmpty()) party = text(child(entry, "LEDGERNAME"));
            double amt = num(text(child(entry, "AMOUNT")));
            if (!val(v, "ISCANCELLED", co).equalsIgnoreCase("Yes") && amt != 0) {
                if (amt < 0) debit = String.format(Locale.ROOT, "%.2f", -amt);
                else credit = String.format(Locale.ROOT, "%.2f", amt);
            }
            String d = ymd(val(v, "DATE", co));
            d = d.isEmpty() ? "" : LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("d-MMM-yy", Locale.ENGLISH));
            lines.add(d + ",\"" + party + "\",\"" + (abbr.isEmpty() ? type : abbr) + "\"," + debit + "," + credit + ",");
            lines.add("\"(No. :" + val(v, "VOUCHERNUMBER", co) + ")\",");
        }
        return String.join("\n", lines);
    }

    static String licence() throws Exception {
        writeDataFolders();
        String now = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), cwd = Path.of("").toAbsolutePath().toString();
        boolean win = System.getProperty("os.name").toLowerCase().contains("win");
        // Every field is either fixed or read from this machine, such as the serial number, the
        // user name, the MAC address and a licence ending one year from today, whereas Tally
        // reports its installed licence.
        String[][] f = {{"ENDINGAT", LocalDate.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE)}, {"USERNAME", "stand-in"},
                {"SERIALNUMBER", "700000001"}, {"MODULENAME", "Silver"}, {"MACADDRESS", "00-00-00-00-00-00"},
                {"WINDOWSVERSION", System.getProperty("os.name")}, {"IPADDRESS", "127.0.0.1"}, {"ISADMIN", "Yes"},
                {"SYSTEMNAME", "localhost"}, {"ISEDUCATIONALMODE", "No"}, {"ISSILVER", "Yes"}, {"ISGOLD", "No"}, {"ISINDIAN", "Yes"},
                {"REMOTESERIALNUMBER", "0"}, {"ISREMOTEACCESSMODE", "No"}, {"ISLICCLIENTMODE", "No"}, {"APPLICATIONPATH", cwd},
                {"DATAPATH", DATA.toString()}, {"USERLEVEL", "Owner"}, {"PLANNAME", "Silver"}, {"CURRENTPATH", cwd},
                {"SYSTEMDATE", now}, {"SYSTEMTIME", LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))},
                {"SYSTEMTIMEHMS", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}, {"ISWINDOWS", win ? "Yes" : "No"},
                {"WINDOWSUSER", System.getProperty("user.name")}, {"RUNNINGIPV4ADDR", "127.0.0.1"}, {"RUNNINGIPV6ADDR", "::1"},
                {"ISOSX64", "No"}, {"TALLYINADMINMODE", "No"}, {"UACSTATUS", "No"}};
        StringBuilder sb = new StringBuilder(OK_HEAD).append("<LICENSEINFO>");
        for (String[] p : f) sb.append('<').append(p[0]).append('>').append(esc(p[1])).append("</").append(p[0]).append('>');
        return sb.append("</LICENSEINFO>").append(OK_TAIL).toString();
    }

    /** One folder per company number under DATA, holding the company and its vouchers as files. */
    static void writeDataFolders() throws Exception {
        for (Company c : companies) {
            String num = text(child(c.el, "COMPANYNUMBER"));
            if (num.isEmpty()) continue;
            Path dir = Files.createDirectories(DATA.resolve(num));
            StringBuilder co = new StringBuilder(), tr = new StringBuilder();
            ser(c.el, co);
            for (Element o : c.objs) ser(o, o.getTagName().equalsIgnoreCase("VOUCHER") ? tr : co);
            // Company.900 and Tran.900 hold this stub's own XML text of the company and its
            // objects, split into vouchers and the rest, not Tally's data format.
            Files.writeString(dir.resolve("Company.900"), co);
            Files.writeString(dir.resolve("Tran.900"), tr);
        }
    }

    // ---------------------------------------------------------------- DOM helpers

    static Document parse(String s) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s)));
    }

    /** Direct child elements with the tag (any tag when null), case-insensitive. */
    static List<Element> kids(Element e, String tag) {
        List<Element> r = new ArrayList<>();
        if (e == null) return r;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (tag == null || ((Element) c).getTagName().equalsIgnoreCase(tag))) r.add((Element) c);
        return r;
    }

    static Element child(Element e, String tag) {
        List<Element> l = kids(e, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /** All descendant elements with the tag, in document order. */
    static List<Element> all(Element e, String tag) {
        List<Element> r = new ArrayList<>();
        for (Element c : kids(e, null)) {
            if (c.getTagName().equalsIgnoreCase(tag)) r.add(c);
            r.addAll(all(c, tag));
        }
        return r;
    }

    static Element find(Element e, String tag) {
        List<Element> l = all(e, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    static void set(Element o, String tag, String value) {
        Element c = child(o, tag);
        if (c == null) o.appendChild(c = store.createElement(tag));
        c.setTextContent(value);
    }

    static String first(String... s) {
        for (String x : s) if (!x.isEmpty()) return x;
        return "";
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** yyyyMMdd from yyyyMMdd or d-MMM-yy(yy); "" otherwise. */
    static String ymd(String s) {
        s = s.trim();
        if (s.matches("\\d{8}")) return s;
        for (String p : new String[]{"d-MMM-yyyy", "d-MMM-yy"})
            try {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern(p, Locale.ENGLISH)).format(DateTimeFormatter.BASIC_ISO_DATE);
            } catch (Exception ignored) {
            }
        return "";
    }

    static void ser(Element e, StringBuilder sb) {
        sb.append('<').append(e.getTagName());
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            sb.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
        sb.append('>');
        List<Element> k = kids(e, null);
        if (k.isEmpty()) sb.append(esc(e.getTextContent()));
        for (Element c : k) ser(c, sb);
        sb.append("</").append(e.getTagName()).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
