package com.prividex.conector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Servicios {
    
    static final String host_pruebas = System.getProperty("conector.host_pruebas", "pruebas.timbrado.example");
    static final String host_prod = "ws.timbrado.example";    
    
    public static Cancelacion cancelar(String uuid, String rfc, String pwd, String llave_privada, String pwd_llave, String cert, boolean prueba) {       
        Cancelacion respuesta = new Cancelacion();
        String body = String.format("RFC =%s\nUUID=%s\nPWDW=%s\nPWDK=%s\nKEYF=%s\nCERT=%s\nACUS=SI", rfc, uuid, pwd, pwd_llave, llave_privada, cert);

        respuesta.status = 200;
        try {
            String query = String.format("rfc=%s&pwd=%s", URLEncoder.encode(rfc.toUpperCase(), StandardCharsets.UTF_8), URLEncoder.encode(pwd, StandardCharsets.UTF_8));
            URI uri;
            if (prueba) {
                uri = new URI("https://" + host_pruebas + "/cancela/uuid.aspx?" + query);
            } else {
                uri = new URI("https://" + host_prod + "/cancela/uuid.aspx?" + query);
            }

            URL url = uri.toURL();

            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setConnectTimeout(90000); // 90 segundos como Timeout
            httpCon.setRequestProperty("Content-Type", "text/xml");

            OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), StandardCharsets.UTF_8);

            // Escribir el body de la peticion http
            out.write(body);
            out.close();

            // SEGUNDO PASO: obtener la respuesta de la peticion HTTP
            int status = httpCon.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                respuesta.status = 500;
                respuesta.error = "El servidor regreso un codigo de HTTP diferente al 200/OK: " + status + " " + httpCon.getResponseMessage();
                return respuesta;
            }

            InputStream is = httpCon.getInputStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            String NL = System.getProperty("line.separator");
            StringBuffer response = new StringBuffer();

            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append(NL);
            }

            rd.close();

            /* Validar la respuesta del servicio */
            String acuse = response.toString().trim();

            if (acuse.charAt(0) != '<') {
                // Si la primera letra de la respuesta no es "<", entonces la respuesta tiene un error
                if (acuse.charAt(0) == '@' && acuse.charAt(1) == '@') {
                    // Respuesta con formato "@@": el codigo de error esta en las posiciones 8 a 11 y el mensaje a partir de la 13
                    respuesta.error = acuse.substring(13, acuse.length());
                    try {
                        respuesta.status = Integer.parseInt(acuse.substring(8, 11));
                    } catch (Exception ex) {
                        // error desconocido
                        respuesta.status = 300;
                        respuesta.error = acuse;
                    }
                } else {
                    respuesta.status = 300;
                    respuesta.error = acuse;
                }
            } else {
                respuesta.acuse = acuse;
            }
        } catch (MalformedURLException e) {
            respuesta.status = 601;
            respuesta.error = "Error en la formacion del URL";
        } catch (IOException e) {
            respuesta.status = 602;
            respuesta.error = "Error Net IO";
        } catch (URISyntaxException e) {
            respuesta.status = 601;
            respuesta.error = "Error en la formacion del URI";
        } catch (Exception ex) {
            respuesta.status = 600;
            respuesta.error = "Error interno del Conector: " + ex.toString();
        }

        return respuesta;
    }
    
    public static Timbre timbrar(String xml, String rfc, String pwd, boolean prueba) {
        Timbre respuesta = new Timbre();
        respuesta.status = 200;
        try {
            // PRIMER PASO: mandar la peticion al servicio de timbrado
            String query = String.format("rfc=%s&pwd=%s", URLEncoder.encode(rfc.toUpperCase(), StandardCharsets.UTF_8), URLEncoder.encode(pwd, StandardCharsets.UTF_8));
            URI uri;
            if (prueba) {
                uri = new URI("https://" + host_pruebas + "/timbre/timbrar.aspx?" + query);
            } else {
                uri = new URI("https://" + host_prod + "/timbre/timbrar.aspx?" + query);
            }
            
            URL url = uri.toURL();
            
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setConnectTimeout(90000); // 90 segundos como Timeout
            httpCon.setRequestProperty("Content-Type", "text/xml");
            
            OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), StandardCharsets.UTF_8);
            
            // Escribir el body de la peticion http
            out.write(xml);
            out.close();
            
            // SEGUNDO PASO: obtener la respuesta de la peticion HTTP
            int status = httpCon.getResponseCode();
            
            if (status != HttpURLConnection.HTTP_OK) {
                respuesta.status = 500;
                respuesta.error = "El servidor regreso un codigo de HTTP diferente al 200/OK: " + status + " " + httpCon.getResponseMessage();
                return respuesta;
            }
            
            respuesta.cadena = httpCon.getHeaderField("cadena");
            
            try {
                respuesta.saldo = Integer.parseInt(httpCon.getHeaderField("saldo"));
            } catch (Exception ex) {
                // Header "saldo" ausente o invalido
                respuesta.saldo = -1;
            }
            
            
            InputStream is = httpCon.getInputStream();
            
            // Obtener el valor de la respuesta del servicio de timbrado
            
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            
            String line;
            String NL = System.getProperty("line.separator");
            StringBuffer response = new StringBuffer();
            
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append(NL);
            }
            
            rd.close();
            
            /* Validar la respuesta del servicio */
            String timbre = response.toString().trim();
            
            if (timbre.charAt(0) != '<') {
                respuesta.error = "El servicio de timbrado regreso un error";
                // Si la primera letra de la respuesta no es "<", entonces la respuesta tiene un error
                if (timbre.charAt(0) == '@' && timbre.charAt(1) == '@') {
                    // Respuesta con formato "@@": el codigo de error esta en las posiciones 8 a 11 y el mensaje a partir de la 13
                    respuesta.error = timbre.substring(13, timbre.length());
                    try {
                        respuesta.status = Integer.parseInt(timbre.substring(8, 11));
                    } catch (Exception ex) {
                        // error desconocido
                        respuesta.status = 300;
                        respuesta.error = timbre;
                    }
                } else {
                    respuesta.status = 300;
                    respuesta.error = timbre;
                }
            } else {
                respuesta.timbre = timbre;
    
                respuesta.xml_timbrado = agregarTimbre(xml, timbre);
                respuesta.uuid = getUuid(timbre);
            }
        } catch (MalformedURLException e) {
            respuesta.status = 601;
            respuesta.error = "Error en la formacion del URL";
        } catch (IOException e) {
            respuesta.status = 602;
            respuesta.error = "Error Net IO";
        } catch (URISyntaxException e) {
            respuesta.status = 601;
            respuesta.error = "Error en la formacion del URI";
        } catch (Exception ex) {
            respuesta.status = 600;
            respuesta.error = "Error interno del Conector: " + ex.toString();
        }
        
        return respuesta;
    }
  
    private static String agregarTimbre(String xml, String timbre) {
        
        if(xml.contains("<tfd:TimbreFiscalDigital")) {
            return xml;
        }
        
        String complemento;
        int pos;
        if (xml.contains("</cfdi:Complemento>")) {
            // Si el xml ya contiene un complemento, entonces se adiciona el timbre al final de los otros complementos
            pos = xml.indexOf("</cfdi:Complemento>");
            return xml.substring(0, pos) + "\n" + timbre + "\n" + xml.substring(pos);
        }
        
        // Si el xml NO contiene un complemento, se genera con el nuevo timbre
        complemento = String.format("<cfdi:Complemento>%s</cfdi:Complemento>", timbre);
        
        // Un complemento vacio (<cfdi:Complemento/>) se reemplaza por el nuevo
        Matcher vacio = Pattern.compile("<cfdi:Complemento\\s*/>").matcher(xml);
        if (vacio.find()) {
            return xml.substring(0, vacio.start()) + complemento + xml.substring(vacio.end());
        }
        
        // Buscar la posicion del final del comprobante
        pos = xml.indexOf("</cfdi:Comprobante>");     
        
        return xml.substring(0, pos) + "\n" + complemento + "\n" + xml.substring(pos);
    }
    
    private static String getUuid(String xml) {
        // Obtener el UUID del timbre
        Matcher matcher = Pattern.compile("UUID=\"([^\"]*)\"").matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
}
