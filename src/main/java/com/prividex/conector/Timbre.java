package com.prividex.conector;

/*
*
* La clase Respuesta Timbre contiene los datos regresados por el servicio de timbrado
*
*/

public class Timbre {

    /*
    *
    * Cuando el timbrado ha sido exitoso, se asigna un status=200,
    * Cualquier otro status es un error en procesar el timbre, 
    * el error se regresa en el campo error
    * 
    * */
    
    public int status;
    
    /*
    *
    * El error es parte de la respuesta, por lo que debe ser revisado
    * el status primero y en caso de un status!=200, entonces
    * puede revisar este error para obtener un mayor detalle
    *
    * */
    
    public String error;
    
    /*
    *
    * El xml_timbrado es el xml que se regresa con el timbre ya incluido
    * en el complemento
    * A este xml NO se debe de hacer ningun otro cambio una vez que ha sido timbrado
    * 
    * Si el status!=200 entonces el timbre no se define y es null
    * Debe revisar primero el status para que verifique si hay
    * un xml_timbrado disponible
    * 
    * */
    
    public String xml_timbrado;
    
    /*
    *
    * El codigo uuid es el identificador del timbre
    * 
    * Si el status!=200 entonces el uuid no se define y es null
    *  
    * */
    
    public String uuid;
    
    /**
    *
    * El timbre es el xml del complemento del timbre
    *
    * Si el status!=200 entonces el timbre no se define y es null
    * Debe revisar primero el status para que verifique si hay
    * un timbre disponible
    *
    * \brief :Descripcion del timbre
    */
    
    public String timbre;
    
    /**
    * \brief: Cuando se timbra una factura, el servicio regresa un nuevo header llamado
    *"cadena", este campo lo puede necesitar el sistema para generar el codigo bidimensional
    *en la factura, es de caracter opcional (muchos sistemas no lo utilizan)
    *
    */
    
    public String cadena;
    
    /**
    * \brief: Cuando se timbra una factura, el servicio regresa un nuevo header llamado
    *"saldo", este campo lo puede necesitar el sistema para mostrar el saldo actual de 
    *folios que tiene el usuario despues del timbrado, es de caracter opcional
    *
    */
    
    public int saldo;
    
}
