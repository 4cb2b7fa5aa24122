/*
*
* Stand-in del servicio de timbrado (no es el servicio real): un servidor HTTPS en este equipo
* para las pruebas y el ejemplo. Atiende una sola cuenta (RFC y PWD) con un numero de folios.
* Uso, desde la raiz del proyecto: java stubs/ServicioTimbrado.java PUERTO RFC PWD FOLIOS
* Su llave y certificado (localhost) estan en stubs/localhost.p12, clave "conector".
*
*/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class ServicioTimbrado {

    static final String rfc_prov_certif = "AAA010101AAA";
    static String rfc, pwd, no_certificado;
    static int folios;
    static PrivateKey llave;
    static final Map<String, String> timbrados = new HashMap<>(); // UUID -> RFC
    static final HashSet<String> cancelados = new HashSet<>();

    public static void main(String[] args) throws Exception {
        rfc = args[1].toUpperCase();
        pwd = args[2];
        folios = Integer.parseInt(args[3]);

        char[] clave = "conector".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            ks.load(in, clave);
        }
        llave = (PrivateKey) ks.getKey("localhost", clave);
        no_certificado = ((X509Certificate) ks.getCertificate("localhost")).getSerialNumber().toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/timbre/timbrar.aspx", ex -> atender(ex, true));
        server.createContext("/cancela/uuid.aspx", ex -> atender(ex, false));
        server.start();
        System.out.println("Servicio de timbrado en https://localhost:" + args[0]);
    }

    static synchronized void atender(HttpExchange ex, boolean timbrar) throws IOException {
        Map<String, String> q = campos(ex.getRequestURI().getRawQuery(), "&");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!rfc.equals(URLDecoder.decode(q.getOrDefault("rfc", ""), StandardCharsets.UTF_8)) || !pwd.equals(URLDecoder.decode(q.getOrDefault("pwd", ""), StandardCharsets.UTF_8))) {
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        String respuesta;
        try {
            respuesta = timbrar ? timbrar(body, ex) : cancelar(campos(new String(body, StandardCharsets.UTF_8), "\n"));
        } catch (Exception e) {
            respuesta = "@@ERROR 600: " + e;
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // Lineas o parametros "LLAVE=valor"; la llave se recorta ("RFC =..." es RFC)
    static Map<String, String> campos(String texto, String separador) {
        Map<String, String> ret = new HashMap<>();
        for (String campo : String.valueOf(texto).split(separador)) {
            int pos = campo.indexOf('=');
            if (pos > 0) {
                ret.put(campo.substring(0, pos).trim(), campo.substring(pos + 1).trim());
            }
        }
        return ret;
    }

    static String fecha() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // El xml se lee como bytes: si no es UTF-8 valido esta mal formado
    static String timbrar(byte[] xml, HttpExchange ex) throws Exception {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return "@@ERROR 301: XML mal formado";
        }
        if (!doc.getDocumentElement().getTagName().equals("cfdi:Comprobante")) {
            return "@@ERROR 301: El nodo raiz debe ser cfdi:Comprobante";
        }
        if (doc.getElementsByTagName("tfd:TimbreFiscalDigital").getLength() > 0) {
            return "@@ERROR 307: El comprobante ya contiene un timbre";
        }
        if (folios <= 0) {
            return "@@ERROR 402: No hay folios disponibles";
        }

        String uuid = UUID.randomUUID().toString().toUpperCase();
        String fecha = fecha();
        String sello_cfd = doc.getDocumentElement().getAttribute("Sello");
        String cadena = String.format("||1.1|%s|%s|%s|%s|%s||", uuid, fecha, rfc_prov_certif, sello_cfd, no_certificado);
        Signature firma = Signature.getInstance("SHA256withRSA");
        firma.initSign(llave);
        firma.update(cadena.getBytes(StandardCharsets.UTF_8));
        String sello_sat = Base64.getEncoder().encodeToString(firma.sign());

        folios--;
        timbrados.put(uuid, rfc);
        ex.getResponseHeaders().add("cadena", cadena);
        ex.getResponseHeaders().add("saldo", String.valueOf(folios));
        return String.format("<tfd:TimbreFiscalDigital xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"1.1\""
                + " UUID=\"%s\" FechaTimbrado=\"%s\" RfcProvCertif=\"%s\" SelloCFD=\"%s\" NoCertificadoSAT=\"%s\" SelloSAT=\"%s\"/>",
                uuid, fecha, rfc_prov_certif, sello_cfd, no_certificado, sello_sat);
    }

    static String cancelar(Map<String, String> c) {
        String uuid = c.get("UUID");
        String rfc_emisor = String.valueOf(c.get("RFC")).toUpperCase();
        if (!rfc_emisor.equals(timbrados.get(uuid))) {
            return "@@ERROR 205: UUID no existe para el RFC";
        }
        if (cancelados.contains(uuid)) {
            return "@@ERROR 202: UUID previamente cancelado";
        }
        for (String llave : new String[] {"PWDK", "KEYF", "CERT"}) {
            if (c.getOrDefault(llave, "").isEmpty()) {
                return "@@ERROR 203: Falta " + llave;
            }
        }
        cancelados.add(uuid);
        return String.format("<Acuse Fecha=\"%s\" RfcEmisor=\"%s\"><Folios><UUID>%s</UUID><EstatusUUID>201</EstatusUUID></Folios></Acuse>",
                fecha(), rfc_emisor, uuid);
    }
}
