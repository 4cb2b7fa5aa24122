package com.prividex.conector;

/*
*
* La clase Cancelacion contiene los datos regresados por el servicio de cancelacion
*
*/

public class Cancelacion {

    /*
    *
    * Cuando la cancelacion ha sido exitosa, se asigna un status=200,
    * Cualquier otro status es un error en procesar la cancelacion, 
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
    * El acuse es el xml de respuesta de la cancelacion
    * Si el status!=200 entonces el acuse no se define y es null
    * Debe revisar primero el status para que verifique si hay
    * un acuse disponible
    *
    * */
    
    public String acuse;
}
