/*
 * Runs the stub stamping server as a child process on a free local port and points Servicios at it
 * through system properties, then calls Servicios.timbrar and Servicios.cancelar with prueba=true
 * and checks the status, error and payload fields of the returned Timbre and Cancelacion. The
 * server process, its folio count and its record of stamped and cancelled UUIDs are shared by
 * every test. No test relies on another having run first, because each one stamps its own
 * comprobante.
 */
package com.prividex.conector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
*
* Pruebas de Servicios contra el stand-in del servicio de timbrado (stubs/ServicioTimbrado.java)
*
*/

public class ServiciosTest {

    /**
     * Must equal the RFC passed to the server in iniciarServicio, or every request is refused.
     */
    static final String RFC = "EKU9003173C9";
    /**
     * The server URL-decodes pwd from the raw query before comparing it, so any escaping error
     * would show up as the 401 failure checked in passwordIncorrecto.
     */
    static final String PWD = "12345678a&=+"; // con caracteres que se escapan en el query
    /**
     * Child JVM that runs the server; it is started once and destroyed in detenerServicio.
     */
    static Process servicio;
    /**
     * Read once and shared; tests derive variants with replace, which returns a new string and
     * leaves this one unchanged.
     */
    static String xml;

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the child can bind
        // that same port.
        int puerto;
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        System.setProperty("conector.host_pruebas", "localhost:" + puerto);
        // The JVM reads the default trust store properties when its default SSL context is first
        // built, so they must be set before any HTTPS call; this store lets the client accept the
        // server's localhost certificate.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "conector");
        // The same JVM runs the server as a single source file with arguments port, RFC, PWD and
        // 100 folios; stderr is merged so the readLine below also returns if startup fails.
        servicio = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServicioTimbrado.java",
                String.valueOf(puerto), RFC, PWD, "100").redirectErrorStream(true).start();
        // El servicio imprime una linea cuando ya esta escuchando
        new BufferedReader(new InputStreamReader(servicio.getInputStream())).readLine();
        // Relative paths require the working directory to be the project root.
        xml = Files.readString(Path.of("examples/factura.xml"));
    }

    @AfterClass
    public static void detenerServicio() {
        servicio.destroy();
    }

    @Test
    public void timbrar() {
        Timbre t = Servicios.timbrar(xml, RFC, PWD, true);
        // The message argument comes first, so the service's error text is shown when the status
        // is not 200.
        assertEquals(t.error, 200, t.status);
        assertTrue(t.timbre.startsWith("<tfd:TimbreFiscalDigital"));
        assertTrue(t.timbre.contains(" UUID=\"" + t.uuid + "\" "));
        // With no Complemento in the input, a new one holding the timbre is expected just before
        // the closing root tag.
        assertTrue(t.xml_timbrado.contains("<cfdi:Complemento>" + t.timbre + "</cfdi:Complemento>\n</cfdi:Comprobante>"));
        assertTrue(t.cadena.startsWith("||1.1|" + t.uuid + "|"));
        // The server starts with 100 folios and every successful stamp in any test lowers the
        // balance, so it is below 100 after this stamp.
        assertTrue(t.saldo >= 0 && t.saldo < 100);
    }

    @Test
    public void timbrarConComplemento() {
        String con_complemento = xml.replace("</cfdi:Comprobante>", "<cfdi:Complemento><otro/></cfdi:Complemento></cfdi:Comprobante>");
        Timbre t = Servicios.timbrar(con_complemento, RFC, PWD, true);
        assertEquals(t.error, 200, t.status);
        // An existing Complemento receives the timbre inside it, with a newline on each side.
        assertTrue(t.xml_timbrado.contains("<cfdi:Complemento><otro/>\n" + t.timbre + "\n</cfdi:Complemento></cfdi:Comprobante>"));

        // Complemento vacio
        t = Servicios.timbrar(xml.replace("</cfdi:Comprobante>", "<cfdi:Complemento/></cfdi:Comprobante>"), RFC, PWD, true);
        assertEquals(t.error, 200, t.status);
        // A self-closing Complemento is expanded around the timbre without newlines.
        assertTrue(t.xml_timbrado.contains("<cfdi:Complemento>" + t.timbre + "</cfdi:Complemento></cfdi:Comprobante>"));

        // Solo un complemento de concepto
        t = Servicios.timbrar(xml.replace("ObjetoImp=\"01\"/>", "ObjetoImp=\"01\"><cfdi:ComplementoConcepto/></cfdi:Concepto>"), RFC, PWD, true);
        assertEquals(t.error, 200, t.status);
        // A ComplementoConcepto inside a Concepto does not count, so a new comprobante-level
        // Complemento is added as in timbrar.
        assertTrue(t.xml_timbrado.contains("<cfdi:Complemento>" + t.timbre + "</cfdi:Complemento>\n</cfdi:Comprobante>"));
    }

    @Test
    public void timbrarConAcentos() {
        // Las pruebas corren con file.encoding=ISO-8859-1 (pom.xml); el xml se manda en UTF-8
        Timbre t = Servicios.timbrar(xml.replace("ESCUELA KEMPER URGATE", "COMPAÑÍA ÉXITO"), RFC, PWD, true);
        assertEquals(t.error, 200, t.status);
        assertTrue(t.xml_timbrado.contains("COMPAÑÍA ÉXITO"));
    }

    @Test
    public void timbrarRechazado() {
        Timbre t = Servicios.timbrar("no es xml", RFC, PWD, true);
        // The server answers HTTP 200 with the body "@@ERROR 301: XML mal formado"; the expected
        // result is code 301 as the status and the text after the colon as the error.
        assertEquals(301, t.status);
        assertEquals("XML mal formado", t.error);
        assertEquals(null, t.timbre);
    }

    @Test
    public void passwordIncorrecto() {
        Timbre t = Servicios.timbrar(xml, RFC, "otro", true);
        // On a bad password the server replies HTTP 401 with no body; this is expected to surface
        // as status 500 with the HTTP code in the error.
        assertEquals(500, t.status);
        assertTrue(t.error, t.error.contains("401"));
    }

    @Test
    public void cancelar() {
        Timbre t = Servicios.timbrar(xml, RFC, PWD, true);
        // The server only checks that the key, key password and certificate fields are non-empty,
        // so short base64 strings are enough.
        Cancelacion c = Servicios.cancelar(t.uuid, RFC, PWD, "TExhdmU=", "12345678a", "Q2VydA==", true);
        assertEquals(c.error, 200, c.status);
        assertTrue(c.acuse.contains("<UUID>" + t.uuid + "</UUID>"));

        // Cancelar otra vez el mismo UUID
        c = Servicios.cancelar(t.uuid, RFC, PWD, "TExhdmU=", "12345678a", "Q2VydA==", true);
        // The server keeps every cancelled UUID, so a second cancellation returns code 202 and no
        // acuse.
        assertEquals(202, c.status);
        assertEquals("UUID previamente cancelado", c.error);
        assertEquals(null, c.acuse);
    }
}
