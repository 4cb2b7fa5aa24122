/*
*
* Ejemplo: timbra el CFDI del archivo dado con prueba=true y despues cancela su UUID
* Uso: java -cp target/classes examples/Ejemplo.java CFDI RFC PWD LLAVE PWD_LLAVE CERT
*
*/

import com.prividex.conector.Cancelacion;
import com.prividex.conector.Servicios;
import com.prividex.conector.Timbre;
import java.nio.file.Files;
import java.nio.file.Path;

public class Ejemplo {

    public static void main(String[] args) throws Exception {
        String xml = Files.readString(Path.of(args[0]));

        Timbre timbre = Servicios.timbrar(xml, args[1], args[2], true);
        System.out.println("timbrar status: " + timbre.status);
        if (timbre.status != 200) {
            System.out.println("error: " + timbre.error);
            return;
        }
        System.out.println("uuid: " + timbre.uuid);
        System.out.println("saldo: " + timbre.saldo);
        System.out.println("cadena: " + timbre.cadena);

        Cancelacion cancelacion = Servicios.cancelar(timbre.uuid, args[1], args[2], args[3], args[4], args[5], true);
        System.out.println("cancelar status: " + cancelacion.status);
        System.out.println(cancelacion.status == 200 ? "acuse: " + cancelacion.acuse : "error: " + cancelacion.error);
    }
}
